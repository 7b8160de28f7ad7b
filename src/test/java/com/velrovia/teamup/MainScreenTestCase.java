package com.velrovia.teamup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.ui.activity.MainActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests of the main screen and the screens it opens: logs in and opens the main screen
 * as the login screen does, and works tabs, menus and pull-to-refresh views as a user does.
 * Robolectric lists the main screen's binding of LocationService among the started services.
 */
public abstract class MainScreenTestCase extends TeamUpTestCase {

    protected ActivityController<MainActivity> openMain(String userId, String password) throws Exception {
        startBackend();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login(userId, password)).setup();
        waitFor("the selected team", () -> app.getSelectedTeamLiveData().getValue() != null);
        return main;
    }

    /**
     * Taps the tab with the given title and returns its page once it is shown.
     */
    protected <F extends Fragment> F showTab(Activity main, int titleResId, Class<F> page) throws Exception {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            if (main.getString(titleResId).contentEquals(((TextView) tab.findViewById(R.id.text)).getText())) {
                tab.performClick();
            }
        }
        waitFor("the page " + page.getSimpleName(), () -> page(main, page) != null && page(main, page).isResumed());
        return page(main, page);
    }

    protected static <F extends Fragment> F page(Activity activity, Class<F> page) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Presses an item of the action bar's menu, which must be shown once pending work is done.
     */
    protected static void pressMenu(Activity activity, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(itemId);
        assertTrue(String.valueOf(item), item != null && item.isVisible());
        shadowOf(activity).getOptionsMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Ends a pull-down as the layout does once its spinner is in place: the spinner turns and
     * the layout's listener is told. (Robolectric does not run the layout's animation.)
     */
    protected static void pullToRefresh(View layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * True when a TextView in the view tree shows the text, as a crouton does.
     */
    protected static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
