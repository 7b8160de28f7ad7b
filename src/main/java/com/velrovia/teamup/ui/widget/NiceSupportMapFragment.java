package com.velrovia.teamup.ui.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A SupportMapFragment that can sit in a ViewPager or a scrolling view. A map drawn on a
 * SurfaceView leaves a black box behind while such a parent moves it; a transparent view laid
 * over the map avoids that. The overlay takes no touches, so the map still gets them.
 */
public class NiceSupportMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout wrapper = new FrameLayout(inflater.getContext());
        wrapper.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View overlay = new View(inflater.getContext());
        overlay.setBackgroundColor(Color.TRANSPARENT);
        wrapper.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return wrapper;
    }
}
