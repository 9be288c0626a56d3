// Stand-in for Google Maps' GoogleMap, for running under Robolectric on this machine (no Play
// services, no map tiles). The real map draws tiles, polylines and markers and moves a camera the
// user can pan; this one renders nothing and keeps what is drawn (polylines, markers), the camera
// (target, zoom, last update) and the listeners, so a host can read them and fire the listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private CameraUpdate lastCameraUpdate;

    GoogleMap() {
    }

    public void clear() {
        polylines.clear();
        markers.clear();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Moves the camera at once (a bounds update centres it on the bounds and keeps the zoom, as
     * nothing is laid out), then, as the real map does when the camera stops, calls the camera
     * idle listener set at that time, posted to the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        lastCameraUpdate = update;
        LatLngBounds bounds = update.getBounds();
        cameraTarget = bounds != null ? bounds.getCenter() : update.getTarget();
        if (update.getZoom() != null) {
            cameraZoom = update.getZoom();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    // What a host (a test) reads back, or fires as the user would.

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mapClickListener;
    }

    public OnCameraIdleListener getOnCameraIdleListener() {
        return cameraIdleListener;
    }
}
