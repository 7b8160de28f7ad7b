package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;

public class TeamUpSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Starts null and holds the view only weakly. After the view is collected, canChildScrollUp
     * returns false.
     */
    private WeakReference<View> view;

    public TeamUpSwipeRefreshLayout(Context context) {
        super(context);
    }

    public TeamUpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the view of the underlying ListView (wrapped in a weak reference to avoid the problem
     * of a leaking context). This is the view the swipe to refresh handler checks to see if the
     * the view has been scrolled to the top.
     *
     * @param view the scrollable child view
     */
    public void setView(View view) {
        this.view = new WeakReference<View>(view);
    }

    @Override
    public boolean canChildScrollUp() {
        // setView must be called before the layout asks this question, because the field starts
        // null.
        View view = this.view.get();
        boolean scroll = false;
        if (view instanceof ListView) {
            scroll = canListViewScrollUp((ListView) view);
        } else {
            scroll = ViewCompat.canScrollVertically(view, -1);
        }
        // A missing or non-visible child counts as "cannot scroll up", so the pull-to-refresh
        // gesture is allowed.
        return view != null && view.getVisibility() == View.VISIBLE && scroll;

    }

    private static boolean canListViewScrollUp(ListView listView) {
        boolean canScroll = false;

        // Below API 14 the list is checked by hand. It can scroll up if the first visible item is
        // past index 0, or if the first child's top is above the top padding, for example a top of
        // -5 with padding 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            canScroll = ViewCompat.canScrollVertically(listView, -1);
        } else if (listView.getChildCount() > 0) {
            canScroll = listView.getFirstVisiblePosition() > 0
                    || listView.getChildAt(0).getTop() < listView.getPaddingTop();
        }

        return canScroll;
    }
}
