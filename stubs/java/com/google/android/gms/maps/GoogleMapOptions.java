// Stand-in for Google Maps' GoogleMapOptions, for running under Robolectric on this machine. The
// real class holds a new map's starting settings (camera, map type, controls); the app sets none.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
