package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrovia.teamup.util.HeaderFactory;
import com.velrovia.teamup.util.SortOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base adapter for lists of models. Subclasses create a row in newView and fill it in bindView.
 * A row gets a header when headers are enabled and the header factory of the current sort option
 * says it starts a new group.
 */
public abstract class ModelListAdapter<T> extends BaseAdapter {

    private final Context context;

    /**
     * A copy of the list last given to setData, so a caller may refill its own list afterwards.
     */
    private final List<T> data = new ArrayList<T>();

    private SortOption<T> currentSortOption;

    private boolean headersEnabled = true;

    /**
     * Only stored: the base shows the normal row in a drop-down, and TeamListAdapter builds its own
     * drop-down rows.
     */
    private int dropDownViewResource;

    public ModelListAdapter(Context context) {
        this(context, null);
    }

    public ModelListAdapter(Context context, SortOption<T> sortOption) {
        this.context = context;
        this.currentSortOption = sortOption;
    }

    public abstract View newView(int position, LayoutInflater inflater, ViewGroup parent);

    public abstract void bindView(int position, T model, boolean showHeader, View view);

    /**
     * Replaces the shown models. A non-null sort option becomes the current one and the models are
     * sorted with its comparator; with null the current option is kept and the order is left as
     * given.
     */
    public void setData(List<T> data, SortOption<T> sortOption) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }

        if (sortOption != null) {
            currentSortOption = sortOption;
            Collections.sort(this.data, sortOption.getComparator());
        }

        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    public SortOption<T> getCurrentSortOption() {
        return currentSortOption;
    }

    /**
     * Returns null while there is no current sort option.
     */
    public HeaderFactory<T> getHeaderFactory() {
        return currentSortOption != null ? currentSortOption.getHeaderFactory() : null;
    }

    /**
     * Returns this adapter, so it can be switched off where it is created.
     */
    public ModelListAdapter<T> setHeadersEnabled(boolean headersEnabled) {
        this.headersEnabled = headersEnabled;
        return this;
    }

    public void setDropDownViewResource(int layoutResId) {
        this.dropDownViewResource = layoutResId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Null for a position outside the data, as the team selector expects when the list is empty.
     */
    @Override
    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(position, LayoutInflater.from(context), parent);
        }

        bindView(position, getItem(position), showHeader(position), view);

        return view;
    }

    /**
     * The first row gets a header when the factory wants one before a model with no predecessor.
     */
    private boolean showHeader(int position) {
        if (!headersEnabled || currentSortOption == null) {
            return false;
        }

        T previous = position > 0 ? getItem(position - 1) : null;
        return currentSortOption.getHeaderFactory().needsHeader(getItem(position), previous);
    }
}
