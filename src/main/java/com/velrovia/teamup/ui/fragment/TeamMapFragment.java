/*
 * Shows a team's members as map markers, one for each member who shares a location, and keeps them
 * in step with the member list. onCreate reads the shown user, the team and the map center from
 * the arguments. onResume registers on the bus and starts loader 0, and each UsersUpdatedEvent
 * restarts that loader so the list is read again. Every delivered list goes through
 * onLoadFinished, which adds, moves or removes the markers held in userMarkers by user uuid. Lists
 * that arrive before onMapReady are skipped and drawn once the map exists, and onLoaderReset drops
 * all markers.
 */
package com.velrovia.teamup.ui.fragment;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.database.loader.TeamMemberListLoader;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.user.UsersUpdatedEvent;
import com.velrovia.teamup.model.SenseState;
import com.velrovia.teamup.model.User;
import com.velrovia.teamup.ui.widget.TeamUpMapFragment;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TeamMapFragment extends TeamUpMapFragment implements LoaderManager.LoaderCallbacks<List<User>>, OnMapReadyCallback {

    public static final String ARG_SHOWN_USER = "arg_shown_user";
    public static final String ARG_TEAM_LOCAL_ID = "arg_team_local_id";
    public static final String ARG_MAP_CENTER = "arg_map_center";

    /**
     * Hues for the defaultMarker icons chosen in buildMarker: the logged-in user is yellow, the
     * user named by ARG_SHOWN_USER is green and any other member is red. A user who is both logged
     * in and shown gets yellow, because that check comes first.
     */
    public static final float MARKER_COLOR_SHOWN_USER = BitmapDescriptorFactory.HUE_GREEN;
    public static final float MARKER_COLOR_LOGGED_IN_USER = BitmapDescriptorFactory.HUE_YELLOW;
    public static final float MARKER_COLOR_OTHER = BitmapDescriptorFactory.HUE_RED;

    private GoogleMap map;
    private String shownUserId;
    private String teamLocalId;
    private String loggedInUserId;

    /**
     * Markers now on the map, keyed by user uuid. It stays null until the first non-null list
     * reaches a ready map, and it keeps its entries across later deliveries.
     */
    private HashMap<String, Marker> userMarkers;

    public static TeamMapFragment newInstance( String teamLocalId, String userId, LatLng center ) {
        TeamMapFragment mapFragment = new TeamMapFragment();

        Bundle args = new Bundle( 2 );
        args.putString( ARG_SHOWN_USER, userId );
        args.putParcelable( ARG_MAP_CENTER, center );
        args.putString( ARG_TEAM_LOCAL_ID, teamLocalId );

        mapFragment.setArguments( args );

        return mapFragment;
    }

    /**
     * Leaves ARG_TEAM_LOCAL_ID out, so onCreate reads a null teamLocalId, and that null is what
     * onCreateLoader passes to TeamMemberListLoader.
     */
    public static TeamMapFragment newInstance( User user, LatLng center ) {
        TeamMapFragment mapFragment = new TeamMapFragment();

        Bundle args = new Bundle( 2 );
        args.putString( ARG_SHOWN_USER, user.getUuid() );
        args.putParcelable( ARG_MAP_CENTER, center );

        mapFragment.setArguments( args );

        return mapFragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Bundle args = getArguments();

        // Both factories set arguments, so a null bundle means the fragment was built some other
        // way, and it fails at once.
        if( args == null ) {
            throw new RuntimeException( "Arguments is null" );
        }

        // Stored in the inherited center field rather than in a field of this class.
        center = args.getParcelable( ARG_MAP_CENTER );
        shownUserId = args.getString( ARG_SHOWN_USER );
        teamLocalId = args.getString( ARG_TEAM_LOCAL_ID );

        // Copied only when non-null; otherwise the field keeps its default null.
        String loggedInUserId = TeamUpApplication.get( this ).getLoggedInUserId();
        if( loggedInUserId != null ) {
            this.loggedInUserId = loggedInUserId;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means UsersUpdatedEvent is handled only
        // while the fragment is resumed.
        BusProvider.getBus().register( this );

        // initLoader reuses loader 0 if it already exists and redelivers its last list instead of
        // querying again.
        LoaderManager.getInstance( this ).initLoader( 0, null, this );
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getBus().unregister( this );
    }

    @Subscribe
    public void onUsersUpdatedEvent( UsersUpdatedEvent event ) {
        // restartLoader discards the current loader and builds a new one through onCreateLoader,
        // so the member list is read again after users change.
        LoaderManager.getInstance( this ).restartLoader( 0, null, this );
    }

    @Override
    public Loader<List<User>> onCreateLoader( int loaderId, Bundle args ) {
        return new TeamMemberListLoader( getActivity(), teamLocalId );
    }

    @Override
    public void onLoadFinished( Loader<List<User>> loader, List<User> data ) {

        // Markers can only be drawn on a ready map; onMapReady has the members delivered again.
        if( map == null ) {
            return;
        }

        if( data != null ) {

            if( userMarkers == null ) {
                // Sized to the member count of the first list that reaches a ready map.
                userMarkers = new HashMap<>( Utils.count( data ) );
            }

            // The uuids of the members in this list, so that markers of members who left are removed
            Set<String> memberUuids = new HashSet<>();

            for( User user : data ) {

                memberUuids.add( user.getUuid() );

                SenseState senseState = user.getSenseState( SenseState.Type.LOCATION );
                LatLng location = ( senseState != null ? senseState.getLocation() : null );
                // A member without a location state counts as not sharing, so the else branch
                // removes any marker they had.
                boolean share = ( senseState != null ? senseState.getShare() : false );

                if( share && ( location != null ) ) {

                    Marker userMarker = userMarkers.get( user.getUuid() );

                    // If we don't have the user's marker yet, add it
                    if( userMarker == null ) {

                        userMarker = map.addMarker( buildMarker( location, user ) );
                        userMarkers.put( user.getUuid(), userMarker );

                    } else {

                        // If we do, update it

                        userMarker.setPosition( location );
                        userMarker.setTitle( user.getFullName() );
                    }

                } else {

                    // if not, remove marker
                    Marker removedMarker = userMarkers.remove( user.getUuid() );
                    if( removedMarker != null ) {
                        removedMarker.remove();
                    }
                }
            }

            // Remove the markers of members who are no longer in the list
            Iterator<Map.Entry<String, Marker>> entries = userMarkers.entrySet().iterator();
            // The iterator's remove is used because entries are dropped while the map is walked,
            // and each Marker is taken off the map first. Example: stored markers for a, b and c
            // with a new list of a and c removes only b's marker.
            while( entries.hasNext() ) {
                Map.Entry<String, Marker> entry = entries.next();
                if( !memberUuids.contains( entry.getKey() ) ) {
                    entry.getValue().remove();
                    entries.remove();
                }
            }

        } else {

            L.d( "No data to show on the map, loader returned no team members" );

            // Clean up the old markers

            if( Utils.isNotEmpty( userMarkers ) ) {

                // A null list clears every marker, the same way onLoaderReset does.
                Collection<Marker> markerValues = userMarkers.values();
                for( Marker marker : markerValues ) {
                    marker.remove();
                }
                userMarkers.clear();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // The map is stored before initLoader so that the redelivered list passes the map null
        // check in onLoadFinished.
        this.map = googleMap;

        // Members loaded before the map was ready are delivered again and drawn now
        LoaderManager.getInstance( this ).initLoader( 0, null, this );
    }

    private MarkerOptions buildMarker( LatLng location, User user ) {

        MarkerOptions markerOptions = new MarkerOptions()
                .position( location )
                .draggable( false )
                .title( user.getFullName() );

        if( Utils.isNotEmptyAndEquals( user.getUuid(), loggedInUserId ) ) {

            markerOptions.icon( BitmapDescriptorFactory.defaultMarker( MARKER_COLOR_LOGGED_IN_USER ) );

        } else {

            if( Utils.isNotEmptyAndEquals( user.getUuid(), shownUserId ) ) {

                markerOptions.icon( BitmapDescriptorFactory.defaultMarker( MARKER_COLOR_SHOWN_USER ) );

            } else {

                markerOptions.icon( BitmapDescriptorFactory.defaultMarker( MARKER_COLOR_OTHER ) );
            }
        }

        return markerOptions;
    }

    @Override
    public void onLoaderReset( Loader<List<User>> loader ) {

        if( Utils.isNotEmpty( userMarkers ) ) {

            Collection<Marker> markerValues = userMarkers.values();
            for( Marker marker : markerValues ) {
                marker.remove();
            }
            userMarkers.clear();
        }
    }
}
