/* Stand-in for the Google Maps SDK and its renderer (see README): only the members this app calls. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what is put on the map. moveCamera applies at once, animateCamera when the main looper next
 * runs, as the real map's animation ends later. The visible region is the bounds widened by the
 * padding, or a square round the centre whose side in degrees is 360 / 2^zoom.
 */
public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private InfoWindowAdapter infoWindowAdapter;
    private LatLngBounds visible = new LatLngBounds(new LatLng(-45, -45), new LatLng(45, 45));

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this);
        polylines.add(polyline);
        return polyline;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The user's tap on a marker: its window, built by the adapter, shows on the map view. */
    public void showInfoWindow(Marker marker) {
        // With no adapter nothing is shown, unlike the SDK, which then draws its default window
        // with the marker's title and snippet.
        if (infoWindowAdapter == null) return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        mapView.showInfoWindow(window != null ? window : infoWindowAdapter.getInfoContents(marker));
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            // Padding is added linearly in degrees: bounds 10° tall in 1000 px with 100 px of
            // padding gain 1.25° on each side. The SDK instead fits the bounds in its own
            // projection and picks a zoom.
            double padLat = (ne.latitude - sw.latitude) * update.padding / (update.height - 2.0 * update.padding);
            double padLng = (ne.longitude - sw.longitude) * update.padding / (update.width - 2.0 * update.padding);
            visible = new LatLngBounds(new LatLng(sw.latitude - padLat, sw.longitude - padLng),
                    new LatLng(ne.latitude + padLat, ne.longitude + padLng));
            return;
        }
        double halfLat = (visible.northeast.latitude - visible.southwest.latitude) / 2;
        double halfLng = (visible.northeast.longitude - visible.southwest.longitude) / 2;
        if (!Float.isNaN(update.zoom)) {
            halfLat = halfLng = 180 / Math.pow(2, update.zoom);
        }
        LatLng c = update.target;
        visible = new LatLngBounds(new LatLng(c.latitude - halfLat, c.longitude - halfLng),
                new LatLng(c.latitude + halfLat, c.longitude + halfLng));
    }

    public void animateCamera(final CameraUpdate update) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                moveCamera(update);
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(visible.getCenter());
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visible));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** No location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * The SDK's GoogleMap has no such getters; these return the live lists so that tests can read
     * what was drawn.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }
}
