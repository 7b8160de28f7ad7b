/*
 * Base page for one media item, plus a factory that picks the subclass for the media type. A
 * PICTURE gets an ImageMediaFragment, with the media stored as a serializable argument. Null
 * media, a null type or any other type gets a plain MediaFragment with no arguments, which shows
 * the empty media layout. onCreate reads the media from the arguments into a field for subclasses
 * to use.
 */
package com.velrovia.teamup.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velrovia.teamup.R;
import com.velrovia.teamup.model.Media;
import com.velrovia.teamup.util.L;

import java.io.Serializable;

public class MediaFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the Media and onCreate reads it back.
     */
    public static final String EXTRA_MEDIA = "extra_media";

    /**
     * Set in onCreate. It is null when the arguments are missing or the value is absent or not a
     * Media.
     */
    protected Media media;

    public static MediaFragment newInstance(final Media media) {
        MediaFragment fragment = null;
        if (media != null && media.getType() != null) {
            // Only PICTURE has a case; other types leave fragment null and fall back to the plain
            // page.
            switch (media.getType()) {
                case PICTURE:
                    fragment = new ImageMediaFragment();
                    final Bundle args = new Bundle(1);
                    args.putSerializable(EXTRA_MEDIA, media);
                    fragment.setArguments(args);
                    break;
            }
        }
        // Just return an almost empty fragment if we can't create the correct one
        return fragment == null ? new MediaFragment() : fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The media is read from the arguments rather than kept only in a field, so it is
            // restored from the saved arguments when the fragment is recreated.
            final Serializable extra = arguments.getSerializable(EXTRA_MEDIA);
            if (extra != null && extra instanceof Media) {
                media = (Media) extra;
            } else {
                if (extra == null) {
                    L.w("There was no argument with key EXTRA_MEDIA");
                } else {
                    L.w("Value of argument with key EXTRA_MEDIA was not an instance of Media, but {0}", extra.getClass().getName());
                }
                media = null;
            }
        } else {
            L.w("Got no arguments");
            media = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the plain fallback page uses this layout; ImageMediaFragment overrides this method.
        return inflater.inflate(R.layout.empty_media_page, container, false);
    }

}
