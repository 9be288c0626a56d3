// Stand-in for Google Maps' OnMapReadyCallback, for running under Robolectric on this machine:
// called by SupportMapFragment with its map once the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
