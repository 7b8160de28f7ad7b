/*
 * Persisted report in the "reports" table holding a title, a body, a creation time in
 * milliseconds, foreign links to its client and author, and an eagerly loaded collection of
 * ReportMedia rows that point back to it. The Sort enum pairs each sort key with a comparator and
 * a header factory defined further down, so a list ordered by one can be split into sections by
 * the other. contentEquals compares the stored fields and leaves the media out, and
 * toReportResponse turns the report into a ReportDTO.
 */
package com.velrovia.teamup.model;

import android.content.Context;

import com.velrovia.teamup.R;
import com.velrovia.teamup.connection.client.ReportDTO;
import com.velrovia.teamup.util.Header;
import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.TimeHeader;
import com.velrovia.teamup.util.Utils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

@DatabaseTable(tableName = "reports")
public class Report extends AbsSynchronizable implements Serializable {

    public static class Column extends ISynchronizable.Column {

        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String CREATION_TIME = "creation_time";
        public static final String CLIENT = "client_uuid";
        public static final String AUTHOR = "author_uuid";
        public static final String MEDIA_URIS = "media_uris";
    }

    /**
     * Each constant bundles its label resource id, the ordering and the header rule for the same
     * key, returned through the SortOption getters.
     */
    public enum Sort implements SortOption<Report> {
        TITLE(R.string.sort_title, TITLE_COMPARATOR, new TitleHeaderFactory()),
        CREATION_TIME(R.string.sort_creation_time, CREATION_TIME_COMPARATOR, new CreationTimeHeaderFactory());

        public final int i18nTitleResId;
        public final Comparator<Report> comparator;
        public final HeaderFactory<Report> headerFactory;

        Sort(int i18nTitleResId,
             Comparator<Report> comparator,
             HeaderFactory<Report> headerFactory) {
            this.i18nTitleResId = i18nTitleResId;
            this.comparator = comparator;
            this.headerFactory = headerFactory;
        }

        /**
         * Returns null, not a default, for a name that matches no constant. A null name throws
         * NullPointerException from valueOf, which this catch does not cover.
         */
        public static Sort tryValueOf(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public int getI18nTitleResId() {
            return i18nTitleResId;
        }

        @Override
        public HeaderFactory<Report> getHeaderFactory() {
            return headerFactory;
        }

        @Override
        public Comparator<Report> getComparator() {
            return comparator;
        }
    }

    /**
     * Case-insensitive by title; a null report and a null title both count as "", so they sort
     * first.
     */
    public static final Comparator<Report> TITLE_COMPARATOR = new Comparator<Report>() {
        @Override
        public int compare(Report lhs, Report rhs) {
            String lhsTitle = lhs != null ? Utils.valueOrDefault(lhs.getTitle(), "") : "";
            String rhsTitle = rhs != null ? Utils.valueOrDefault(rhs.getTitle(), "") : "";
            return lhsTitle.compareToIgnoreCase(rhsTitle);
        }
    };

    /**
     * Newest first: with lhs at 2000 and rhs at 1000, diff is 1000 and -1 puts lhs first. A null
     * report counts as time 0 and sorts last. Only the sign of diff is returned, because casting
     * the long difference to int could flip or lose it.
     */
    public static final Comparator<Report> CREATION_TIME_COMPARATOR = new Comparator<Report>() {
        @Override
        public int compare(Report lhs, Report rhs) {
            long lhsCd = lhs != null ? lhs.getCreationTime() : 0;
            long rhsCd = rhs != null ? rhs.getCreationTime() : 0;

            long diff = lhsCd - rhsCd;

            return diff < 0 ? 1
                            : diff > 0 ? -1 : 0;
        }
    };

    @DatabaseField(columnName = Column.TITLE)
    private String title = null;

    @DatabaseField(columnName = Column.BODY)
    private String body = null;

    /**
     * Primitive, so an unset time is 0; the (title, body) constructor leaves it there.
     */
    @DatabaseField(columnName = Column.CREATION_TIME)
    private long creationTime;

	// Child objects.

    @DatabaseField(columnName = Column.CLIENT, foreign = true, foreignAutoRefresh = true)
    private Client client = null;

    /**
     * Like client above, stored as the referenced row's id, and foreignAutoRefresh makes ORMLite
     * load the full User when the report is read.
     */
    @DatabaseField(columnName = Column.AUTHOR, foreign = true, foreignAutoRefresh = true)
    private User author = null;

    /**
     * Filled by ORMLite when the report is read, and eager loads all media rows with it; a report
     * built by a constructor here holds null until a collection is assigned.
     */
    @ForeignCollectionField(columnName = Column.MEDIA_URIS, eager = true)
    private ForeignCollection<ReportMedia> mediaUris;


    /**
     * The no-argument constructor ORMLite needs to create instances; it gets a random uuid, no
     * title or body, and time 0.
     */
    public Report() {
        this(null, null);
    }

    public Report(String title, String body) {
        this(UUID.randomUUID().toString(),
                title, body, 0, null, null);
    }

    /**
     * Stamps the current time; note the order author, client here versus client, author in the
     * full constructor.
     */
    public Report(String title, String body, User author, Client client) {
        this(UUID.randomUUID().toString(),
             title, body, System.currentTimeMillis(), client, author);
    }

    public Report(String uuid, String title, String body, long creationTime, Client client,
                  User author) {
        super(uuid);
        this.uuid = uuid;
        this.title = title;
        this.body = body;
        this.creationTime = creationTime;
        this.client = client;
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Takes a boxed Long that is unboxed into the primitive field, so null throws
     * NullPointerException.
     */
    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public ForeignCollection<ReportMedia> getMediaUris() {
        return mediaUris;
    }

    /**
     * Replaces the contents of the assigned collection in place with clear then addAll; with no
     * collection assigned, the list is dropped and only a warning is logged.
     */
    public void setMediaUris(List<ReportMedia> mediaUris) {
        if (this.mediaUris != null) {
            this.mediaUris.clear();
            this.mediaUris.addAll(mediaUris);
        } else {
            L.w("mediaUris was null, a collection must be assigned using Dao.assignEmptyForeignCollection()!");
        }
    }

    /**
     * Assigns the collection itself, e.g. one from Dao.assignEmptyForeignCollection, which the
     * list overload then needs.
     */
    public void setMediaUris(ForeignCollection<ReportMedia> mediaUris) {
        this.mediaUris = mediaUris;
    }

    /**
     * Compares the content of this report to another one, leaving out the media.
     */
    @Override
    public boolean contentEquals(Object o) {
        // All five fields are checked, since &= does not stop at the first mismatch; the result is
        // true only when each pair matches by the inherited equals helper.
        if (o == null || !(o instanceof Report)) return false;

        Report report = (Report) o;

        boolean contentEquals = true;

        contentEquals &= equals(title, report.title);
        contentEquals &= equals(body, report.body);
        contentEquals &= equals(creationTime, report.creationTime);
        contentEquals &= equals(client, report.client);
        contentEquals &= equals(author, report.author);

        return contentEquals;
    }

    /**
     * Same fields as contentEquals plus the mediaUris collections.
     */
    public boolean contentEqualsWithMedia(Object o) {
        if (o == null || !(o instanceof Report)) return false;

        Report report = (Report) o;

        boolean contentEquals = true;

        contentEquals &= equals(title, report.title);
        contentEquals &= equals(body, report.body);
        contentEquals &= equals(creationTime, report.creationTime);
        contentEquals &= equals(client, report.client);
        contentEquals &= equals(author, report.author);
        contentEquals &= equals(mediaUris, report.mediaUris);

        return contentEquals;
    }

    public String toDetailedString() {
        return new StringBuilder() //
                .append("Report{") //
                .append("title='").append(title).append('\'') //
                .append(", body='").append(body).append('\'') //
                .append(", creationTime=").append(creationTime) //
                .append(", client='").append(client).append('\'') //
                .append(", author='").append(author).append('\'') //
                .append(", mediaUris=").append(Utils.collectionToString(mediaUris)) //
                .append('}') //
                .append(' ').append(super.toString()) //
                .toString();
    }

    @Override
    public String toString() {
        return new StringBuilder() //
                .append("Report{") //
                .append(", client='").append(client).append('\'') //
                .append(", author='").append(author).append('\'') //
                .append('}') //
                .append(' ').append(super.toString()) //
                .toString();
    }

    public ReportDTO toReportResponse() {
        return new ReportDTO(this);
    }

    /**
     * Same key and case rule as TITLE_COMPARATOR, so a title-sorted list gets one header per
     * distinct title.
     */
    protected static class TitleHeaderFactory implements HeaderFactory<Report> {
        @Override
        public boolean needsHeader(Report t1, Report t2) {
	        String obj1Title = t1 != null ? Utils.valueOrDefault(t1.getTitle(), "") : "";
	        String obj2Title = t2 != null ? Utils.valueOrDefault(t2.getTitle(), "") : "";
	        return !obj1Title.equalsIgnoreCase(obj2Title);
        }

        @Override
        public Header produce(Context context, Report report) {
            return new Header(report != null ? Utils.valueOrDefault(report.getTitle(), "") : "");
        }
    }

    protected static class CreationTimeHeaderFactory implements HeaderFactory<Report> {
        @Override
        public boolean needsHeader(Report t1, Report t2) {
            // Compares the TimeHeader buckets of the two creation times rather than the times
            // themselves, so reports in the same bucket share one header; a null report falls in
            // TimeHeader.UNKNOWN.
            TimeHeader obj1Header = t1 != null ? TimeHeader.getHeader(t1.getCreationTime()) : TimeHeader.UNKNOWN;
            TimeHeader obj2Header = t2 != null ? TimeHeader.getHeader(t2.getCreationTime()) : TimeHeader.UNKNOWN;
            return !obj1Header.equals(obj2Header);
        }

        @Override
        public Header produce(Context context, Report report) {
            // Unlike needsHeader, this has no null guard, so the report must not be null.
            return new Header(TimeHeader.getHeader(report.getCreationTime()).getString(context));
        }
    }
}
