package com.velrovia.teamup.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.teamup.R;
import com.velrovia.teamup.database.loader.ModelListLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.CroutonEvent;
import com.velrovia.teamup.service.SyncService;
import com.velrovia.teamup.ui.widget.ModelListAdapter;
import com.velrovia.teamup.ui.widget.TeamUpStyle;
import com.velrovia.teamup.util.DialogDismissOnClickListener;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.List;

/**
 * Tab page showing a list of models loaded by a {@link ModelListLoader}. It holds the current
 * sort, filter and search query and offers the sort and filter dialogs. The loaders do not sort:
 * the loaded list is sorted by the adapter with the current sort option. Pull-to-refresh runs a
 * full sync and reloads the list when it is done.
 *
 * The view must hold a ListView with id android:id/list and may hold a TextView with id text as
 * the empty-list text; the SwipeRefreshLayout is the nearest one around the list.
 */
public abstract class ModelListFragment<T, ID> extends Fragment implements
        LoaderManager.LoaderCallbacks<List<T>>,
        SwipeRefreshLayout.OnRefreshListener,
        TeamUpTabPage.OnSortActionListener,
        TeamUpTabPage.OnRefreshRequestListener,
        TeamUpTabPage.OnSearchActionListener,
        TeamUpTabPage.OnAddActionListener {

    /**
     * A choice that narrows a list; the loaders receive it. name() is the value that is stored.
     */
    public interface FilterOption {
        int getI18nTitleResId();

        String name();
    }

    /**
     * Null when the view holds no SwipeRefreshLayout around the list, or has no view.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    private View emptyView;

    /**
     * Created once per fragment, so it keeps its rows while the view is rebuilt.
     */
    private ModelListAdapter<T> adapter;

    /**
     * The last loaded list, sorted again when the sort option changes.
     */
    private List<T> data;

    private SortOption<T> currentSortOption;
    private FilterOption currentFilterOption;
    private String currentSearchQuery;

    private boolean refreshing = false;

    private ResultReceiver syncResultReceiver;

    /**
     * The id of the list loader, unique within the host activity's pages.
     */
    abstract int provideLoaderId();

    protected abstract ModelListAdapter<T> onCreateModelListAdapter(Context context);

    /**
     * Builds the list loader from the current sort, filter and search query; the loader keeps the
     * values it was built with.
     */
    @Override
    public abstract ModelListLoader<T, ID> onCreateLoader(int id, Bundle args);

    /**
     * Returns the options of the sort dialog, or null when the list offers none.
     */
    public abstract List<SortOption<T>> getSortOptions();

    /**
     * Returns the options of the filter dialog, or null when the list offers none.
     */
    public abstract List<FilterOption> getFilterOptions();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                L.v("Sync done, result code {0}", resultCode);
                onRefreshDone();
                reloadList();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.model_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(R.id.text);
        swipeRefreshLayout = findSwipeRefreshLayout(view, listView);

        if (adapter == null) {
            adapter = onCreateModelListAdapter(getActivity());
        }
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick(adapter.getItem(position), v, position, id);
            }
        });

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.tu_java, R.color.tu_copper_canyon, R.color.tu_sandy_brown);
            // The list need not be the direct child of the refresh layout. Pulling down starts a
            // refresh only when the list is at its top.
            swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                    return listView != null && listView.canScrollVertically(-1);
                }
            });
            swipeRefreshLayout.setRefreshing(refreshing);
        }

        LoaderManager.getInstance(this).initLoader(provideLoaderId(), null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A refresh that has not ended by now shows no spinner on return, and a new request may
        // start another one.
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        listView = null;
        emptyView = null;
        swipeRefreshLayout = null;
    }

    public ListView getListView() {
        return listView;
    }

    public ModelListAdapter<T> getListAdapter() {
        return adapter;
    }

    public void setEmptyText(int resId) {
        setEmptyText(getString(resId));
    }

    public void setEmptyText(CharSequence text) {
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(text);
        }
    }

    /**
     * Called when a row is clicked, with the model it shows.
     */
    public void onListItemClick(T item, View v, int position, long id) {
        L.v("clicked position {0}", position);
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
        this.data = data;
        if (adapter != null) {
            adapter.setData(data, getCurrentSortOption());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        data = null;
        if (adapter != null) {
            adapter.setData(null, null);
        }
    }

    /**
     * Reloads the list with a new loader, built from the current sort, filter and search query.
     */
    public void refresh() {
        restartListLoader();
    }

    private void restartListLoader() {
        LoaderManager.getInstance(this).restartLoader(provideLoaderId(), null, this);
    }

    /**
     * Reloads the list through the loader that is there, which keeps the arguments it was started
     * with.
     */
    private void reloadList() {
        if (!isAdded()) {
            return;
        }

        Loader<List<T>> loader = LoaderManager.getInstance(this).getLoader(provideLoaderId());
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    /**
     * Shows the refresh spinner and starts a full sync. The spinner stops and the list reloads when
     * the sync reports back; without internet it stops at once with a warning. A request while a
     * refresh runs is ignored.
     */
    @Override
    public void onRefreshRequest() {
        if (refreshing) {
            L.d("Already refreshing");
            return;
        }

        refreshing = true;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        if (Utils.hasInternetConnection(getActivity())) {
            Intent sync = SyncService.builder(SyncService.Action.SYNC_ALL).setResultReceiver(syncResultReceiver).build(getActivity());
            getActivity().startService(sync);
        } else {
            onRefreshDone();
            // Pending croutons are cancelled so the warning is not queued behind them.
            Crouton.cancelAllCroutons();
            BusProvider.getBus().post(new CroutonEvent(TeamUpStyle.WARN, R.string.could_not_refresh_no_internet));
        }
    }

    /**
     * Ends the refresh state and stops the spinner. It does not reload the list.
     */
    protected void onRefreshDone() {
        refreshing = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onSortRequest() {
        showSortDialog();
    }

    /**
     * Does nothing; pages that can add a model override it.
     */
    @Override
    public void onAddRequest() {
    }

    public SortOption<T> getCurrentSortOption() {
        return currentSortOption;
    }

    public void setCurrentSortOption(SortOption<T> sortOption) {
        this.currentSortOption = sortOption;
    }

    public FilterOption getCurrentFilterOption() {
        return currentFilterOption;
    }

    public void setCurrentFilterOption(FilterOption filterOption) {
        this.currentFilterOption = filterOption;
    }

    /**
     * Sets the chosen filter. The list is not reloaded here.
     */
    public void onFilterOptionSelected(FilterOption filterOption) {
        setCurrentFilterOption(filterOption);
    }

    /**
     * Returns the search text, or null when there is none.
     */
    protected String getCurrentSearchQuery() {
        return currentSearchQuery;
    }

    @Override
    public void onQueryTextSubmit(String query) {
        setSearchQuery(query);
    }

    @Override
    public void onQueryTextChange(String newText) {
        setSearchQuery(newText);
    }

    /**
     * An empty text counts as no search. The list is reloaded only when the search changes.
     */
    private void setSearchQuery(String query) {
        String newQuery = TextUtils.isEmpty(query) ? null : query;
        if (TextUtils.equals(newQuery, currentSearchQuery)) {
            return;
        }

        L.v("Search query: {0}", newQuery);
        currentSearchQuery = newQuery;
        restartListLoader();
    }

    protected void showSortDialog() {
        final List<SortOption<T>> options = getSortOptions();
        if (options == null || options.isEmpty()) {
            L.d("No sort options");
            return;
        }

        CharSequence[] titles = new CharSequence[options.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getTitle(options.get(i).getI18nTitleResId(), options.get(i).name());
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.model_list_sort_title)
                .setSingleChoiceItems(titles, options.indexOf(getCurrentSortOption()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onSortOptionSelected(options.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogDismissOnClickListener())
                .show();
    }

    /**
     * The loaders do not sort, so the loaded list is only sorted again; no reload is needed.
     */
    private void onSortOptionSelected(SortOption<T> sortOption) {
        L.v("Sort option selected: {0}", sortOption.name());
        setCurrentSortOption(sortOption);
        if (adapter != null) {
            adapter.setData(data, getCurrentSortOption());
        }
    }

    protected void showFilterDialog() {
        final List<FilterOption> options = getFilterOptions();
        if (options == null || options.isEmpty()) {
            L.d("No filter options");
            return;
        }

        CharSequence[] titles = new CharSequence[options.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getTitle(options.get(i).getI18nTitleResId(), options.get(i).name());
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.model_list_filter_title)
                .setSingleChoiceItems(titles, options.indexOf(getCurrentFilterOption()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onFilterOptionSelected(options.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogDismissOnClickListener())
                .show();
    }

    /**
     * Options without a title resource (id 0) are shown by name.
     */
    private String getTitle(int resId, String name) {
        return resId != 0 ? getString(resId) : name;
    }

    /**
     * Returns the nearest SwipeRefreshLayout around child within root, or null.
     */
    private static SwipeRefreshLayout findSwipeRefreshLayout(View root, View child) {
        View view = child;
        while (view != null) {
            if (view instanceof SwipeRefreshLayout) {
                return (SwipeRefreshLayout) view;
            }
            if (view == root) {
                return null;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
