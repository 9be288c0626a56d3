/*
 * Hosts a Google map in a child SupportMapFragment and draws a recorded path on it. When the map
 * is ready, it sends map taps to whichever parent fragment or activity implements Client. With
 * location permission, it also centres the map on the last GPS fix and marks it. showPath does
 * nothing until that ready callback has stored the map. After that, it redraws the path as a red
 * polyline with start and end markers, then fits the camera to the path's bounding box.
 */
package com.torritix.myrealvideo.mobileservices;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.activity.VideoActivity.VideoData;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class MapFragment extends Fragment implements OnMapReadyCallback {


    /**
     * Null until onMapReady runs, so showPath returns early before then.
     */
    private GoogleMap mMap;

    public interface Client {
        void onMapClicked();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map is built in code and placed in map_container from this fragment's layout, so
        // onCreateView must already have inflated that layout.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());

        getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment,
                "tag.mapFragment").commit();

        // onMapReady is called back asynchronously, so mMap is still unset when this method
        // returns.
        mapFragment.getMapAsync(this);
    }

    public void showPath(List<VideoData> path, Context context) {
        if (mMap == null) {
            return;
        }

        // Clears earlier polylines and markers, including the last-known-location marker added in
        // onMapReady.
        mMap.clear();

        // path must not be empty, because get(0) throws on an empty list; with one point, start
        // and end are the same element.
        VideoData start = path.get(0);
        VideoData end = path.get(path.size() - 1);

        // The box starts from the endpoints and the loop widens it with every point. Example:
        // points (10,20), (12,18), (11,25) give latitudes 10..12 and longitudes 18..25.
        double minLat = Math.min(start.lat, end.lat);
        double maxLat = Math.max(start.lat, end.lat);
        double minLon = Math.min(start.lng, end.lng);
        double maxLon = Math.max(start.lng, end.lng);

        PolylineOptions polylineOptions = new PolylineOptions();

        for (VideoData videoData : path) {
            LatLng point = new LatLng(videoData.lat, videoData.lng);

            polylineOptions.add(point);

            if (videoData.lat < minLat)
                minLat = videoData.lat;

            if (videoData.lng < minLon)
                minLon = videoData.lng;

            if (videoData.lat > maxLat)
                maxLat = videoData.lat;

            if (videoData.lng > maxLon)
                maxLon = videoData.lng;
        }

        // Effectively final copies, so the camera-idle lambda below can capture them.
        double finalMinLat = minLat;
        double finalMinLon = minLon;
        double finalMaxLat = maxLat;
        double finalMaxLon = maxLon;
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();


        polylineOptions.color(context.getColor(R.color.path_red));
        mMap.addPolyline(polylineOptions);

        LatLng a = new LatLng(start.lat, start.lng);
        mMap.addMarker(new MarkerOptions().position(a).icon(BitmapDescriptorFactory.
                fromResource(R.drawable.marker_a)));

        LatLng b = new LatLng(end.lat, end.lng);
        mMap.addMarker(new MarkerOptions().position(b).icon(BitmapDescriptorFactory.
                fromResource(R.drawable.marker_b)));

        // Fit the whole path once the initial camera move has settled
        mMap.setOnCameraIdleListener(() -> {
            LatLng southWest = new LatLng(finalMinLat, finalMinLon);
            LatLng northEast = new LatLng(finalMaxLat, finalMaxLon);

            LatLngBounds bounds = new LatLngBounds(southWest, northEast);

            // 33 dp of padding in pixels; for example, a density of 3.0 gives 99 px.
            int padding = (int) (33 * displayMetrics.density);

            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            // Clearing the listener makes the fit run once, so later idle events, such as after
            // the user pans, do not snap the camera back.
            mMap.setOnCameraIdleListener(null);
        });

        // This move triggers the idle event handled above, so the listener has to be set before
        // it.
        LatLng defaultCenter = new LatLng(start.lat, start.lng);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(defaultCenter);
        mMap.moveCamera(cameraUpdate);
    }


    /**
     * A parent fragment that implements Client takes priority over the host activity; returns null
     * when neither implements it.
     */
    private Client getClient() {
        FragmentActivity activity = getActivity();
        Fragment parent = getParentFragment();

        if (parent instanceof Client)
            return (Client) parent;

        if (activity instanceof Client)
            return (Client) activity;

        return null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // mMap is stored before the context check, so showPath can still draw when the rest of
        // this setup is skipped.
        mMap.getUiSettings().setZoomControlsEnabled(false);

        Context context = getContext();
        if (context == null)
            return;

        mMap.setOnMapClickListener(m -> {
            // The client is looked up on every tap, so it follows the current parent and activity.
            Client client = getClient();
            if (client != null)
                client.onMapClicked();
        });

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without either location permission the camera stays at its default.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only the GPS provider's cached fix is used; if none is cached, the camera stays put and
        // no marker is added.
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(),
                    lastKnownLocation.getLongitude()), 10));

            MarkerOptions firstLocMarker = new MarkerOptions()
                    .position(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_void));
            mMap.addMarker(firstLocMarker);
        }
    }

// ------------------------------------------> END
}
