/*
 * Fills list rows for reports on top of ModelListAdapter's getView. newView inflates a row and
 * stores a ViewHolder as its tag. bindView reads that tag back and fills the row for the given
 * report. The header label comes from the header factory of the current sort option.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Report;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;

import java.util.Date;

/**
 * Rows of a client's reports: the title, then the creation time and the author.
 */
public class ReportAdapter extends ModelListAdapter<Report> {

    /**
     * Caches the row's child views, so binding a recycled row skips the findViewById lookups.
     * bindView casts the tag, so it only accepts views made by newView.
     */
    static class ViewHolder {
        final LinearLayout headerContainer;
        final TextView headerText;
        final TextView txtTitle;
        final TextView txtCreated;

        ViewHolder(View view) {
            headerContainer = view.findViewById(R.id.header_container);
            headerText = view.findViewById(R.id.header_text);
            txtTitle = view.findViewById(R.id.txt_report_title);
            txtCreated = view.findViewById(R.id.txt_report_created);
        }
    }

    /**
     * With a null sort option, showHeader stays false and setData keeps the given order until an
     * option is passed.
     */
    public ReportAdapter(Context context, SortOption<Report> sortOption) {
        super(context, sortOption);
    }

    @Override
    public View newView(int position, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.report_list_entry, parent, false);
        view.setTag(new ViewHolder(view));

        return view;
    }

    @Override
    public void bindView(int position, Report report, boolean showHeader, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // A null title is shown as empty text, so a recycled row does not keep the previous
        // report's title.
        holder.txtTitle.setText(Utils.valueOrDefault(report.getTitle(), ""));

        String created = TeamUpApplication.get(getContext()).formatterDayMonthHourMinute.format(new Date(report.getCreationTime()));
        User author = report.getAuthor();
        // Without a known author name only the time is shown.
        String authorName = author != null ? author.getFullName().trim() : "";
        if (Utils.isNotEmpty(authorName)) {
            created = created + " - " + authorName;
        }
        holder.txtCreated.setText(created);

        // Rows are reused, so the header is hidden whenever this row does not start a group.
        if (showHeader) {
            holder.headerContainer.setVisibility(View.VISIBLE);
            // getHeaderFactory is non-null here, because the base class passes showHeader as true
            // only while a current sort option is set.
            holder.headerText.setText(getHeaderFactory().produce(getContext(), report).getLabel());
        } else {
            holder.headerContainer.setVisibility(View.GONE);
        }
    }
}
