/*
 * Shows a map centered on one location given at creation. The center is stored both in the
 * instance and in the arguments; onCreate reads it back and requests the map asynchronously.
 * onMapReady then turns off tilt gestures and moves the camera to that center at the default zoom
 * from resources. setRetainInstance keeps the fragment across configuration changes, so the field
 * survives rotation.
 */
package com.velrovia.teamup.ui.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrovia.teamup.R;
import com.velrovia.teamup.util.L;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class TeamUpMapFragment extends NiceSupportMapFragment implements OnMapReadyCallback {

    private static final String ARG_CENTER = "arg_map_center";

    protected LatLng center;

    /**
     * center is kept in the fragment arguments as well, so a fragment rebuilt by the system reads
     * it back in onCreate.
     */
    public static TeamUpMapFragment newInstance(LatLng center) {
        TeamUpMapFragment fragment = new TeamUpMapFragment();

        fragment.center = center;
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_CENTER, center);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attempt to remember the map on screen configs
        super.setRetainInstance(true);

        // Arguments exist when the fragment was built through newInstance; otherwise center keeps
        // whatever value it already had.
        if (getArguments() != null) {
            center = getArguments().getParcelable(ARG_CENTER);
        }

        // onMapReady reads center, so center must be assigned before this call.
        getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (center == null) {
            L.d("no center defined yet, not loading the map");
            return view;
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Disable tilt gestures
        map.getUiSettings().setTiltGesturesEnabled(false);

        L.d("map={0}, center={1}", map, center);
        // Move camera to the center
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center,
                getResources().getInteger(R.integer.zoom_level_default)));
    }
}
