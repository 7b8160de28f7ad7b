package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.velrovia.teamup.R;
import com.velrovia.teamup.model.Availability;
import com.velrovia.teamup.model.Reachability;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.util.L;

/**
 * Circular view with a border indicating current availability of user
 * and a badge for reachability on second or first line.
 *
 */
public class TeamUpAvatarView extends BadgeCircleImageView {

    private static final boolean LOG = false;

    private Availability availability = Availability.UNKNOWN;
    private boolean availabilityShared = false;
    private Reachability reachability = Reachability.UNKNOWN;
    private boolean reachabilityShared = false;

    private Drawable reachableBadgeDrawable;
    private Drawable secondLineBadgeDrawable;

    public TeamUpAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attrs is null when the view is built in code. Both badge drawables then stay null, and
        // setBadge gets null.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TeamUpAvatarView);
            reachableBadgeDrawable = typedArray.getDrawable(R.styleable.TeamUpAvatarView_tav_reachable_badge);
            secondLineBadgeDrawable = typedArray.getDrawable(R.styleable.TeamUpAvatarView_tav_second_line_badge);
            typedArray.recycle();
        }

        // Applies the UNKNOWN, unshared defaults so the border and badge are set up before any
        // state arrives.
        setAvailability(availability, availabilityShared);
        setReachability(reachability, reachabilityShared);
    }

    public Availability getAvailability() {
        return availability;
    }

    /**
     * Sets the availability for the view as well as sharing state.
     *
     * @param sense sense state with availability and sharing information
     */
    public void setAvailability(SenseState sense) {
        // A missing sense state shows as UNKNOWN and unshared.
        if (sense == null) {
            setAvailability(Availability.UNKNOWN, false);
        } else {
            setAvailability(Availability.tryFromState(sense), sense.getShare());
        }
    }

    /**
     * Sets the availability for the view as well as sharing state.
     *
     * @param availability {@link Availability} enum value to decide to what color the view
     *                     border will be set
     * @param shareState   whether the availability is shared
     */
    public void setAvailability(
            Availability availability, boolean shareState) {
        if (availability == null) {
            L.d("Got null as availability, defaulting to Availability.UNKNOWN");
            availability = Availability.UNKNOWN;
        }

        // The border colour depends on the share flag as well as the availability.
        getAvatar().setBorderColorResource(availability.getColorResourceId(shareState));

        // These are stored after normalising, so getAvailability never returns null.
        this.availability = availability;
        this.availabilityShared = shareState;
    }

    public Reachability getReachability() {
        return reachability;
    }

    /**
     * Sets the reachability for the view as well as sharing state. Setting it to null
     * unsets any badge drawables.
     *
     * @param sense sense state with reachability and sharing information
     */
    public void setReachability(final SenseState sense) {
        if (sense == null) {
            setReachability(Reachability.UNKNOWN, false);
        } else {
            setReachability(Reachability.tryFromState(sense), sense.getShare());
        }
    }

    /**
     * Sets the reachability for the view as well as sharing state. Setting it to null
     * unsets any badge drawables.
     *
     * @param reachability     {@link Reachability} value defining the badge for the view
     * @param shareReachability if {@code false} no badge is shown
     */
    public void setReachability(Reachability reachability, boolean shareReachability) {
        // set this, so you don't get null pointer elsewhere
        if (reachability == null) {
            reachability = Reachability.UNKNOWN;
        }

        // A badge is shown only for REACHABLE or SECOND_LINE, and only when the flag is true. The
        // drawable is still set when the badge is hidden.
        if (Reachability.REACHABLE.equals(reachability)) {
            setBadgeShown(shareReachability);
            setBadge(reachableBadgeDrawable);
        } else if (Reachability.SECOND_LINE.equals(reachability)) {
            setBadgeShown(shareReachability);
            setBadge(secondLineBadgeDrawable);
        } else {
            // no badge for any other reachability
            setBadgeShown(false);
        }

        // This is stored after the null check, so getReachability never returns null.
        this.reachability = reachability;
        this.reachabilityShared = shareReachability;
    }
}
