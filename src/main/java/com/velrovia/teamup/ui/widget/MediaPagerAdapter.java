/*
 * Pages through a list of Media, with one MediaFragment built per position.
 * FragmentStatePagerAdapter lets pages that are not shown be destroyed and their state saved.
 * setData replaces the list and notifies the pager, getCount takes its size through Utils.count,
 * and getItem reads the list by position.
 */
package com.velrovia.teamup.ui.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velrovia.teamup.model.Media;
import com.velrovia.teamup.ui.fragment.MediaFragment;
import com.velrovia.teamup.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    protected List<Media> media;

    public MediaPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The collection is copied into a new ArrayList, so later changes to the caller's collection
     * do not reach the pager until setData is called again. A null collection clears the list.
     */
    public void setData(Collection<? extends Media> media) {
        if (media != null) {
            this.media = new ArrayList<Media>(media);
        } else {
            this.media = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return MediaFragment.newInstance(media.get(position));
    }

    @Override
    public int getCount() {
        return Utils.count(media);
    }
}
