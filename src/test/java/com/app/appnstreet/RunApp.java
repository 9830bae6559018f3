/*
 * Boots the app once and reports what it produced instead of asserting. The location permission is
 * granted before the activity is built. The map is then captured through getMapAsync, and the main
 * looper is run in real-time slices until markers appear, a toast shows, or about 10 s pass.
 */
package com.app.appnstreet;

import android.Manifest;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not a test; run with -Dtest=RunApp): grants
 * the location permission, opens MainActivity, waits for the server's answer and prints the log
 * and what the map shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        // Sends android.util.Log output to the console, so the app's log lines appear alongside
        // the report.
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-slot array, because the callback can only assign through an effectively final
        // local.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Up to 100 rounds of about 100 ms each; a toast also ends the wait early.
        for (int i = 0; i < 100 && (map[0] == null || map[0].getMarkers().isEmpty()) && ShadowToast.getLatestToast() == null; i++) {
            // Running the queued main-looper work is what delivers the network reply and the map
            // callback; sleeping alone would not.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Title: " + activity.getTitle());
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (Marker marker : map[0].getMarkers()) {
            // The snippet is trimmed and its lines indented under the marker line.
            System.out.println("Marker: " + marker.getTitle() + " at " + marker.getPosition() + "\n  " + marker.getSnippet().trim().replace("\n", "\n  "));
        }
        for (Circle circle : map[0].getCircles()) {
            System.out.println("Circle: " + circle.getRadius() + " m round " + circle.getCenter());
        }
        for (Polyline polyline : map[0].getPolylines()) {
            System.out.println("Polyline: " + polyline.getPoints().size() + " points, colour #" + Integer.toHexString(polyline.getColor()));
        }
        System.out.println("Camera: " + map[0].getCameraPosition().target);
    }
}
