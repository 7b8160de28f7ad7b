/*
 * Shows one client in a swipeable tab pager with a profile tab, a contacts tab and, when the ACL
 * grants client reports, a reports tab, each fed the client local id from the launching intent.
 * The action bar items are shown or hidden per tab through the boolean arrays, indexed by pager
 * position, and each menu click or search query goes to the current tab's fragment if it
 * implements the matching TeamUpTabPage listener. A ClientLoader keeps the client field current,
 * and a ClientsUpdatedEvent naming this client restarts it. A CreateAvatarEvent opens the camera,
 * and an accepted picture starts an avatar upload.
 */
package com.velrovia.teamup.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.R;
import com.velrovia.teamup.camera.CameraActivity;
import com.velrovia.teamup.connection.task.ChangeAvatarTask;
import com.velrovia.teamup.database.loader.ClientLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CreateAvatarEvent;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.event.LogoutEvent;
import com.velrovia.teamup.event.client.ClientsUpdatedEvent;
import com.velrovia.teamup.model.Client;
import com.velrovia.teamup.ui.fragment.ClientContactsFragment;
import com.velrovia.teamup.ui.fragment.ClientProfileFragment;
import com.velrovia.teamup.ui.fragment.ClientReportsFragment;
import com.velrovia.teamup.ui.fragment.TeamUpTabPage;
import com.velrovia.teamup.ui.widget.FragmentAdapter;
import com.velrovia.teamup.ui.widget.SlidingTabLayout;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

public class ClientDetailsActivity extends TeamUpActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Client> {

    /**
     * Used by both initLoader and restartLoader, so refresh replaces the same loader instead of
     * adding a second one.
     */
    private static final int LOADER_ID_CLIENT = 16;
    /**
     * Request code for the camera screen; onActivityResult handles only results that carry it and
     * just logs the rest.
     */
    private static final int PICTURE_CODE = 777;

    /**
     * Intent extra key, read without a default in onCreate; the value goes to every tab fragment
     * and to the loader.
     */
    public final static String CLIENT_LOCAL_ID = "client_local_id";
    /**
     * Boolean intent extra; when true the pager moves to position 2 once layout has run.
     */
    public final static String START_REPORT_TAB = "start_report_tab";

    private SlidingTabLayout indicator = null;
    private ViewPager pager;
    private FragmentAdapter adapter;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private String clientLocalId;
    private Client client = null;
    /**
     * Changed only through setEditingClient; the edit, ok and cancel items reflect it only when
     * onPrepareOptionsMenu next runs.
     */
    private boolean isEditingClient;

    // Action bar item visibility per tab: client profile, contacts, reports
    public final static boolean[] showAddInActionBar = new boolean[]{false, false, true};
    /**
     * Every array is read at pager.getCurrentItem(), so its entries must stay in the order the
     * fragments are added in onCreate.
     */
    public final static boolean[] showSearchInActionBar = new boolean[]{false, true, true};
    public final static boolean[] showSortInActionBar = new boolean[]{false, true, true};
    public final static boolean[] showFilterInActionBar = new boolean[]{false, false, false};
    public final static boolean[] showRefreshInActionBar = new boolean[]{false, false, false};
    public final static boolean[] showOkInActionBar = new boolean[]{true, false, false};
    public final static boolean[] showEditInActionBar = new boolean[]{true, false, false};
    public final static boolean[] showCallInActionBar = new boolean[]{true, false, false};
    public final static boolean[] showCancelInActionBar = new boolean[]{true, false, false};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.client_details_layout);

        Bundle extras = getIntent().getExtras();
        clientLocalId = extras.getString(CLIENT_LOCAL_ID);

        List<Fragment> fragments = new ArrayList<>(3);
        List<String> titles = new ArrayList<>(3);

        // Adding order fixes the positions: profile is 0 and contacts is 1, matching the first two
        // entries of each visibility array.
        fragments.add(ClientProfileFragment.getInstance(clientLocalId));
        titles.add(getString(R.string.client));

        fragments.add(ClientContactsFragment.getInstance(clientLocalId));
        titles.add(getString(R.string.contacts));

        // Without the reports permission the adapter holds only two pages, and index 2 of the
        // visibility arrays is never read.
        if (getTeamUpApplication().getAcl().clientReports()) {
            fragments.add(ClientReportsFragment.getInstance(clientLocalId));
            titles.add(getString(R.string.reports));
        }

        adapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);

        pager = findViewById(R.id.tab_fragment_viewer);
        pager.setAdapter(adapter);
        indicator = findViewById(R.id.tabs);
        indicator.setDistributeEvenly(true);
        indicator.setCustomTabView(R.layout.main_tab_strip_item, R.id.text);
        indicator.setSelectedIndicatorColors(this.getResources().getColor(R.color.tu_copper_canyon));
        indicator.setViewPager(pager);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On every page change the open search is collapsed and the menu rebuilt, so the item
        // visibility of the new position takes effect.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                L.d("onPageSelected ({0})", position);
                hideSearchView();
                supportInvalidateOptionsMenu();
            }
        });

        if (extras.getBoolean(START_REPORT_TAB, false)) {
            // Posted instead of run directly so the page switch happens after the tab strip and
            // pager have finished setting up.
            indicator.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(2);
                }
            });
        }

        // Creates the loader through onCreateLoader, or reuses one that already exists; its result
        // arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_CLIENT, null, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        displayBackButtonAsNavigationInToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_client_details_menu, menu);

        // Kept so hideSearchView can later collapse the search action view.
        searchMenuItem = menu.findItem(R.id.menu_btn_search);

        // Builds the search field in code with the action bar's themed context and makes this
        // activity its query listener, so typed text reaches the current tab.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setActionView(searchMenuItem, searchView);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_btn_add);
        // Each item is shown per current position; on the contacts tab (1), for example, add,
        // filter, refresh and call are hidden while sort and search are shown.
        item.setVisible(showAddInActionBar[pager.getCurrentItem()]);

        item = menu.findItem(R.id.menu_btn_sort);
        item.setVisible(showSortInActionBar[pager.getCurrentItem()]);

        item = menu.findItem(R.id.menu_btn_search);
        item.setVisible(showSearchInActionBar[pager.getCurrentItem()]);

        item = menu.findItem(R.id.menu_btn_filter);
        item.setVisible(showFilterInActionBar[pager.getCurrentItem()]);

        item = menu.findItem(R.id.menu_btn_refresh);
        item.setVisible(showRefreshInActionBar[pager.getCurrentItem()]);

        item = menu.findItem(R.id.menu_call_client);
        item.setVisible(showCallInActionBar[pager.getCurrentItem()]);

        item = menu.findItem(R.id.menu_client_edit);
        // On the profile tab edit shows while not editing, and ok and cancel replace it while
        // editing.
        item.setVisible(showEditInActionBar[pager.getCurrentItem()] && !isEditingClient());

        item = menu.findItem(R.id.menu_btn_ok);
        item.setVisible(showOkInActionBar[pager.getCurrentItem()] && isEditingClient());

        item = menu.findItem(R.id.menu_btn_cancel);
        item.setVisible(showCancelInActionBar[pager.getCurrentItem()] && isEditingClient());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.d("onOptionsItemSelected, item={0}", item);

        // Resolves the fragment at the current position; each branch below hands the click to it
        // only when it implements the needed listener.
        Fragment lastFragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());

        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menu_btn_sort) {
            // A missing fragment still counts as handled; a fragment without the listener returns
            // false so the click is left unconsumed.
            if (lastFragment != null) {
                if (lastFragment instanceof TeamUpTabPage.OnSortActionListener) {
                    ((TeamUpTabPage.OnSortActionListener) lastFragment).onSortRequest();
                } else {
                    L.w("Sort action was clicked, but lastFragment does not implement TeamUpTabPage.OnSortActionListener!");
                    return false;
                }
            }
            return true;
        } else if (itemId == R.id.menu_btn_filter) {
            if (lastFragment != null) {
                // On the profile tab filtering goes through the fragment's own
                // onOptionsItemSelected rather than a listener interface.
                if (pager.getCurrentItem() == 0) {
                    lastFragment.onOptionsItemSelected(item);
                } else if (lastFragment instanceof TeamUpTabPage.OnFilterRequestListener) {
                    ((TeamUpTabPage.OnFilterRequestListener) lastFragment).onFilterRequest();
                } else {
                    L.w("Sort action was clicked, but lastFragment does not implement TeamUpTabPage.OnSortActionListener!");
                    return false;
                }
            }
            return true;
        } else if (itemId == R.id.menu_btn_add) {
            if (lastFragment != null) {
                if (lastFragment instanceof TeamUpTabPage.OnAddActionListener) {
                    ((TeamUpTabPage.OnAddActionListener) lastFragment).onAddRequest();
                } else {
                    L.w("Sort action was clicked, but lastFragment does not implement TeamUpTabPage.OnAddActionListener!");
                    return false;
                }
            }
            return true;
        } else if (itemId == R.id.menu_btn_refresh) {
            L.v("item=menu_btn_refresh");
            if (lastFragment != null) {
                if (lastFragment instanceof TeamUpTabPage.OnRefreshRequestListener) {
                    ((TeamUpTabPage.OnRefreshRequestListener) lastFragment).onRefreshRequest();
                } else {
                    L.w("Refresh action was clicked, but lastFragment does not implement TeamUpTabPage.OnRefreshRequestListener!");
                    return false;
                }
            }
            return true;
        } else if (itemId == R.id.menu_call_client) {
            // These four branches return true as soon as the fragment handles the request, and
            // false when it lacks the interface.
            if (lastFragment != null) {
                if (lastFragment instanceof TeamUpTabPage.OnCallRequestListener) {
                    ((TeamUpTabPage.OnCallRequestListener) lastFragment).onCallRequest();
                    return true;
                }
                return false;
            }
            return true;
        } else if (itemId == R.id.menu_client_edit) {
            if (lastFragment != null) {
                if (lastFragment instanceof TeamUpTabPage.OnEditRequestListener) {
                    ((TeamUpTabPage.OnEditRequestListener) lastFragment).onEditRequest();
                    return true;
                }
                return false;
            }
            return true;
        } else if (itemId == R.id.menu_btn_ok) {
            if (lastFragment != null) {
                if (lastFragment instanceof TeamUpTabPage.OnSaveRequestListener) {
                    ((TeamUpTabPage.OnSaveRequestListener) lastFragment).onSaveRequest();
                    return true;
                }
                return false;
            }
            return true;
        } else if (itemId == R.id.menu_btn_cancel) {
            if (lastFragment != null) {
                if (lastFragment instanceof TeamUpTabPage.OnCancelRequestListener) {
                    ((TeamUpTabPage.OnCancelRequestListener) lastFragment).onCancelRequest();
                    return true;
                }
                return false;
            }
            return true;
        }

        // Any id not matched above, such as base class items, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public boolean isEditingClient() {
        return isEditingClient;
    }

    public void setEditingClient(boolean isEditingClient) {
        this.isEditingClient = isEditingClient;
    }

    public void hideSearchView() {
        // Acts only while the search field is expanded; the query is cleared without submitting,
        // then the action view is collapsed.
        if (searchView != null && searchMenuItem != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Same fragment lookup as for menu clicks, done for each query event.
        Fragment lastFragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());

        if (lastFragment != null) {
            if (lastFragment instanceof TeamUpTabPage.OnSearchActionListener) {
                ((TeamUpTabPage.OnSearchActionListener) lastFragment).onQueryTextSubmit(query);
            } else {
                L.w("onQueryTextSubmit called, but lastFragment does not implement OnSearchActionListener");
            }
        } else {
            L.w("onQueryTextSubmit called, but lastFragment is null!");
        }

        // Focus leaves the search field after every submit, whether or not a tab handled the
        // query.
        searchView.clearFocus();

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Fragment lastFragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());

        if (lastFragment != null) {
            if (lastFragment instanceof TeamUpTabPage.OnSearchActionListener) {
                ((TeamUpTabPage.OnSearchActionListener) lastFragment).onQueryTextChange(newText);
            } else {
                L.w("onQueryTextChange called, but lastFragment does not implement OnSearchActionListener");
            }
        } else {
            L.w("onQueryTextChange called, but lastFragment is null!");
        }

        // Returns true for every change, including ones no fragment received.
        return true;
    }

    public void refresh() {
        // Drops the old loader's data and starts a new ClientLoader, so onLoadFinished sets client
        // again.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_CLIENT, null, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The exit animation is set after the superclass handling, just before the activity
        // finishes.
        overridePendingTransition(R.anim.bottom_to_top_loose_focus, R.anim.bottom_to_top_gain_focus);
        finish();
    }

    @Override
    public Loader<Client> onCreateLoader(int id, Bundle args) {
        return new ClientLoader(this, clientLocalId);
    }

    @Override
    public void onLoadFinished(Loader<Client> loader, Client client) {
        // Stays null until the first load; avatar changes and update checks depend on it.
        this.client = client;
    }

    @Override
    public void onLoaderReset(Loader<Client> loader) {
        // Cleared so a reset loader leaves no stale client for the event handlers.
        client = null;
    }

    @Override
    @Subscribe
    public void onCroutonEvent(CroutonEvent event) {
        // Re-declared with @Subscribe so Otto, which looks for annotated methods on the registered
        // object's class, delivers the event here; the handling stays in the base class.
        super.onCroutonEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICTURE_CODE:

                // Result codes returned by the CameraActivity
                switch (resultCode) {
                    case CameraActivity.RESULT_CODE_ACCEPTED:
                        // The last argument is the filename of the new picture, which is uploaded
                        // in the background for this client's UUID. The local id is that UUID, so
                        // the upload does not wait for the client loader.
                        new ChangeAvatarTask(this, clientLocalId, false, data.getStringExtra(CameraActivity.EXTRA_FILENAME))
                                .executeThreaded();
                        // The notice appears at once, before the background upload has finished.
                        Crouton.showText(this, R.string.uploading_picture, TeamUpStyle.INFO);
                        break;
                    // Rejected and cancelled pictures get the same warning.
                    case CameraActivity.RESULT_CODE_REJECTED:
                    case CameraActivity.RESULT_CODE_CANCELLED:
                        Crouton.showText(this, R.string.taking_picture_cancelled, TeamUpStyle.WARN);
                        break;
                    case CameraActivity.RESULT_CODE_ERROR:
                        Crouton.showText(this, R.string.error_writing_picture, TeamUpStyle.WARN);
                        break;
                    default:
                        L.w("Unhandled result code! code: {0}", resultCode);
                        break;
                }
                break;
            default:
                L.d("Unknown request code: {0}. Expected {1}", requestCode, PICTURE_CODE);
                break;
        }
    }

    @Subscribe
    public void onCreateAvatarEvent(CreateAvatarEvent event) {
        L.d("onCreateAvatarEvent, event={0}", event);

        // Refused until the loader has delivered a client, even though the upload itself uses only
        // clientLocalId.
        if (client == null) {
            BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.cannot_change_profile_of_client));
            return;
        }

        // Any exception from the camera check or launch is caught and shown to the user with its
        // message.
        try {
            // First check if camera is available on this device
            if (!Utils.isCameraAvailable(this)) {
                // No camera. how can we make a picture?
                BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.no_camera));
            } else {
                startActivityForResult(new Intent(this, CameraActivity.class), PICTURE_CODE);
            }
        } catch (Exception e) {
            // Something went totally wrong, remember to tell the user
            L.e(e, "Could not create a new avatar");

            // Let the user know there was an error while trying to make a new avatar
            Crouton.showText(this, getString(R.string.error_preparing_picture_activity, e.getMessage()), TeamUpStyle.WARN);
        }
    }

    @Subscribe
    public void onClientsUpdatedEvent(ClientsUpdatedEvent event) {
        L.d("{0}", event);

        // Reloads only when this client's uuid is among the updated ones; an event updating only
        // other clients, or one arriving before the first load, is ignored.
        if (client != null && event.hasUpdatedItems() && event.getUpdated().contains(client.getUuid())) {
            refresh();
        }
    }

    @Override
    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        // Re-declared with @Subscribe for the same reason as onCroutonEvent; the base class does
        // the logout handling.
        super.onLogoutEvent(event);
    }
}
