/* Stand-in for the Google Maps SDK and its renderer (see README): only the members this app calls. */
package com.google.android.gms.maps;

/** No controls are drawn. */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
