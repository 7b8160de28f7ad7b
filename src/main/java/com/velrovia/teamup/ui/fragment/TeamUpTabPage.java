package com.velrovia.teamup.ui.fragment;

/**
 * A page shown in a tab of MainActivity or ClientDetailsActivity. The host forwards its action bar
 * items and search text to the current page only when the page implements the matching nested
 * listener.
 */
public interface TeamUpTabPage {

    interface OnSortActionListener {
        void onSortRequest();
    }

    interface OnFilterRequestListener {
        void onFilterRequest();
    }

    interface OnVideoChatRequestListener {
        void onVideoChatRequest();
    }

    interface OnRefreshRequestListener {
        void onRefreshRequest();
    }

    /**
     * Receives the text of the host's search view, on submit and on every change.
     */
    interface OnSearchActionListener {
        void onQueryTextSubmit(String query);

        void onQueryTextChange(String newText);
    }

    interface OnAddActionListener {
        void onAddRequest();
    }

    interface OnCallRequestListener {
        void onCallRequest();
    }

    interface OnEditRequestListener {
        void onEditRequest();
    }

    interface OnSaveRequestListener {
        void onSaveRequest();
    }

    interface OnCancelRequestListener {
        void onCancelRequest();
    }
}
