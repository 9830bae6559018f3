/*
 * Tests the map screen end to end under Robolectric. Before each test a local HttpServer starts
 * and Utils' two URLs are pointed at it. The server records every request URI and answers the
 * directions path with a one-step route over ROUTE and every other path with the lokasi body, both
 * with the status code. Tests set lokasi and status, then open MainActivity, drive its views and
 * check markers, circles, polylines, texts and toasts. FoundGeocoder answers address lookups from
 * a list and a latch the test controls, and waitFor runs the main looper in real-time slices so
 * that replies from other threads get delivered.
 */
package com.app.appnstreet;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.app.appnstreet.helper.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs FoundGeocoder for every test here, so address lookups return its list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TitikRawanTest.FoundGeocoder.class)
public class TitikRawanTest {
    // Decodes to A (38.5,-120.2), B (40.7,-120.95), C (43.252,-126.453).
    private static final String ROUTE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /**
     * The path a directions request has once startServer points DIRECTIONS_URL at this server; the
     * handler tells the two kinds of request apart by it.
     */
    private static final String DIRECTIONS = "/maps/api/directions/json";

    /**
     * Written on the server's thread and read on the test's, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * An empty lokasi list by default, so open(true) draws no zones unless a test sets points
     * first; volatile because the server thread reads it.
     */
    private volatile String lokasi = "{\"lokasi\":[]}";
    private volatile int status = 200;
    private HttpServer server;
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = (exchange.getRequestURI().getPath().equals(DIRECTIONS)
                    ? "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"" + ROUTE + "\"}}]}]}]}" : lokasi).getBytes();
            // status applies to both answers, so a 500 fails the zone load and the route alike.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Rewriting the public fields before any activity starts sends the app's requests to this
        // server.
        Utils.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Utils.DIRECTIONS_URL = Utils.BASE_URL + "maps/api/directions/";
        // Both are static and outlive a test, so they are reset here: an empty list, and a latch
        // already at zero whose await returns at once.
        FoundGeocoder.found.clear();
        FoundGeocoder.gate = new CountDownLatch(0);
    }

    @After
    public void stopServer() {
        // 0 stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void opensTheScreen() {
        open(false);
        assertEquals("Titik Rawan", activity.getTitle().toString());
        for (int id : new int[]{R.id.mapView, R.id.tvFrom, R.id.tvDestination, R.id.btnNavigate, R.id.btnReset}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        // Both pick-on-map containers start hidden.
        assertEquals(View.GONE, visibility(R.id.fromLocationContainer));
        assertEquals(View.GONE, visibility(R.id.destinationLocationContainer));
    }

    @Test
    public void zonesCollectPointsWithin100mOfTheirFirstPoint() {
        // Eleven points make four zones: points 1-5 lie within about 33 m of point 1, 6-8 within
        // about 50 m of point 6, 9-10 are about 67 m apart, and point 11 is 155 m from point 9.
        loadZones();
        assertEquals(4, map.getMarkers().size());
        // The expected centres are each zone's mean point to four decimals: zone 2 averages
        // -6.36993, 106.24637 and is checked as -6.3699, 106.2464. Titles differ with zone size
        // here (5, 3, 2 and 1 points); a zone's snippet has one j - w line per point, while a lone
        // point shows its a-field and has no trailing newline.
        assertMarker(0, "Zona Sangat Rawan", -6.3600, 106.2463, "j1 - w1\nj2 - w2\nj3 - w3\nj4 - w4\nj5 - w5\n");
        assertMarker(1, "Zona Cukup Rawan", -6.3699, 106.2464, "j6 - w6\nj7 - w7\nj8 - w8\n");
        assertMarker(2, "Zona Rawan", -6.3803, 106.2463, "j9 - w9\nj10 - w10\n");
        // 89 m from point 10 but 155 m from point 9, the zone's first point: a lone point.
        assertMarker(3, "Zona rawan", -6.3814, 106.2463, "a11 - w11");
        assertEquals(4, map.getCircles().size());
        for (int i = 0; i < 4; i++) {
            assertAt(map.getMarkers().get(i).getPosition(), map.getCircles().get(i).getCenter());
            // Every zone gets a 100 m circle centred on its marker, in the same order.
            assertEquals(100, map.getCircles().get(i).getRadius(), 0);
        }
        assertAt(new LatLng(-6.36, 106.2463449), map.getCameraPosition().target);
    }

    @Test
    public void zonesAreDrawnOnceWhenTheViewIsRecreated() {
        lokasi = lokasi(40.7, -120.95);
        open(true);
        // Waits for the first load to draw before the view is rebuilt.
        waitFor(() -> !map.getMarkers().isEmpty());
        GoogleMap old = map;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detaching and reattaching destroys and recreates the fragment's view, and with it the
        // MapView and its map.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(googleMap -> map = googleMap);
        // The fresh map must be a different object and must have drawn; a single marker on it
        // shows the zone was not added twice.
        waitFor(() -> map != old && !map.getMarkers().isEmpty());
        assertEquals(1, map.getMarkers().size());
        assertMarker(0, "Zona rawan", 40.7, -120.95, "a1 - w1");
    }

    @Test
    public void zonesServerErrorShowsToast() {
        // With a 500 the zone request fails: the toast must appear and nothing may be drawn.
        status = 500;
        open(true);
        assertToast();
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void withoutLocationPermissionNothingIsFetched() {
        open(false);
        // settle gives any stray request time to arrive before the log is checked empty.
        settle();
        assertTrue(requests.isEmpty());
    }

    @Test
    public void tappingAZoneShowsItsInfoWindow() {
        loadZones();
        // Marker 2 is the two-point zone; the window's texts come from the app's info-window
        // adapter.
        map.getMarkers().get(2).showInfoWindow();
        assertEquals("Zona Rawan", text(R.id.tvTitle));
        assertEquals("j9 - w9\nj10 - w10\n", text(R.id.tvSnippet));
    }

    @Test
    public void pickingOnTheMapMarksTheCentreAndFillsTheAddress() {
        open(false);
        long now = SystemClock.uptimeMillis();
        // A touch on the empty origin field opens its pick-on-map container.
        activity.findViewById(R.id.tvFrom).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, visibility(R.id.fromLocationContainer));
        // The camera is centred on A before the button is pressed, so the origin lands on A.
        pick(R.id.fromLocationButton, 38.5, -120.2);
        waitFor(() -> !text(R.id.tvFrom).isEmpty());
        // FoundGeocoder's list is empty here, so the field gets the app's no-address string.
        assertEquals(activity.getString(R.string.address_not_available), text(R.id.tvFrom));
        assertMarker(0, "Asal", 38.5, -120.2, null);
        // After the origin is set, the screen moves on to the destination container and expands
        // the sheet.
        assertEquals(View.GONE, visibility(R.id.fromLocationContainer));
        assertEquals(View.VISIBLE, visibility(R.id.destinationLocationContainer));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().getState());

        // Queued before the pick, so the destination lookup finds this line.
        geocoderFinds("Jl. Tujuan 1");
        pick(R.id.destinationLocationButton, 43.252, -126.453);
        waitFor(() -> !text(R.id.tvDestination).isEmpty());
        assertEquals("Jl. Tujuan 1", text(R.id.tvDestination));
        assertMarker(1, "Tujuan", 43.252, -126.453, null);
    }

    @Test
    public void leavingWhileTheAddressIsLookedUpDoesNotCrash() {
        open(false);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on other threads land in crashes instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A latch of 1 holds the address lookup inside getFromLocation until the fragment is gone.
        FoundGeocoder.gate = new CountDownLatch(1);
        pick(R.id.fromLocationButton, 38.5, -120.2);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Releasing the lookup now makes its result arrive after the fragment was removed.
        FoundGeocoder.gate.countDown();
        settle();
        // Clears the handler set above before asserting.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing as text puts any caught exception into the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void routeIsRedNearAZoneAndGreenElsewhere() {
        // One zone at B, the route's middle point.
        lokasi = lokasi(40.7, -120.95);
        route();
        // The directions request carries the two picked points in order, with exactly the query
        // string the test expects.
        assertTrue(requests.contains(DIRECTIONS + "?origin=38.5,-120.2&destination=43.252,-126.453&sensor=false&units=metric&mode=driving&alternatives=true&key=YOUR_API_KEY"));
        // Three lines, the last holding only C: the red run ends at C, and the green line after it
        // has just that point.
        assertEquals(3, map.getPolylines().size());
        // The point where the colour changes closes one segment and opens the next.
        assertLine(0, R.color.green, 38.5, -120.2, 40.7, -120.95);
        assertLine(1, R.color.red, 40.7, -120.95, 43.252, -126.453);
        assertLine(2, R.color.green, 43.252, -126.453);
        // Drawing the route collapses the sheet.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().getState());
    }

    @Test
    public void routePastThirtyZonesIsAllGreen() {
        // 31 points: B, then 30 points 0.1° of latitude apart, about 11 km, so each stays its own
        // zone.
        double[] points = new double[62];
        points[0] = 40.7;
        points[1] = -120.95;
        for (int i = 1; i < 31; i++) {
            points[2 * i] = 39 + 0.1 * i;
            points[2 * i + 1] = -121.5;
        }
        lokasi = lokasi(points);
        route();
        // With 31 zones the whole route is one green line, even though B is a zone.
        assertEquals(1, map.getPolylines().size());
        assertLine(0, R.color.green, 38.5, -120.2, 40.7, -120.95, 43.252, -126.453);
    }

    @Test
    public void routeWithAnEndpointMissingAsksNothing() {
        open(false);
        pick(R.id.fromLocationButton, 38.5, -120.2);
        // Only the origin is set, so Navigate must send nothing and draw nothing.
        activity.findViewById(R.id.btnNavigate).performClick();
        settle();
        assertTrue(requests.isEmpty());
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void routeErrorShowsToast() {
        status = 500;
        // Without the permission no zones are loaded, so the only request, the route's, gets the
        // 500.
        open(false);
        pick(R.id.fromLocationButton, 38.5, -120.2);
        pick(R.id.destinationLocationButton, 43.252, -126.453);
        activity.findViewById(R.id.btnNavigate).performClick();
        assertToast();
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void resetClearsEndpointsAndRouteButKeepsZones() {
        lokasi = lokasi(40.7, -120.95);
        route();
        assertEquals(3, map.getPolylines().size());
        // Expanded first so that the reset's collapse can be seen.
        sheet().setState(BottomSheetBehavior.STATE_EXPANDED);
        settle();
        activity.findViewById(R.id.btnReset).performClick();
        settle();
        assertEquals("", text(R.id.tvFrom));
        assertEquals("", text(R.id.tvDestination));
        // Only the zone marker stays; the two endpoint markers are gone.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Zona rawan", map.getMarkers().get(0).getTitle());
        assertEquals(1, map.getCircles().size());
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(View.GONE, visibility(R.id.fromLocationContainer));
        assertEquals(View.GONE, visibility(R.id.destinationLocationContainer));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().getState());
        // After the reset, Navigate must not send a request, since both endpoints are cleared.
        int asked = requests.size();
        activity.findViewById(R.id.btnNavigate).performClick();
        settle();
        assertEquals(asked, requests.size());
    }

    @Test
    public void typingListsTheMatchingPlaces() {
        open(false);
        AutoCompleteTextView from = activity.findViewById(R.id.tvFrom);
        from.setText("RAYA");
        // Filtering runs on the adapter's worker thread, so the count is polled; each row then
        // shows the prediction's full text.
        waitFor(() -> from.getAdapter().getCount() == 2);
        ViewGroup parent = (ViewGroup) from.getParent();
        assertEquals("Pasar Lama, Jl. Raya Pasar Lama", ((TextView) from.getAdapter().getView(0, null, parent)).getText().toString());
        assertEquals("Terminal Bus, Jl. Terminal Raya", ((TextView) from.getAdapter().getView(1, null, parent)).getText().toString());
        from.setText("zzz");
        // A query that matches nothing empties the list rather than keeping the old rows.
        waitFor(() -> from.getAdapter().getCount() == 0);
        assertEquals(0, from.getAdapter().getCount());
    }

    @Test
    public void choosingAPlaceSetsTheEndpointThere() {
        open(false);
        // The geocoder would give "Jl. Lain", yet at the end the fields still show the chosen
        // places' text, so that name must not replace it.
        geocoderFinds("Jl. Lain");
        choose(R.id.tvFrom, "pasar");
        // The marker and the camera sit on the chosen place's coordinates.
        assertMarker(0, "Asal", -6.3560, 106.2430, null);
        assertAt(new LatLng(-6.3560, 106.2430), map.getCameraPosition().target);
        choose(R.id.tvDestination, "terminal");
        assertMarker(1, "Tujuan", -6.3680, 106.2520, null);
        settle();
        assertEquals("Pasar Lama, Jl. Raya Pasar Lama", text(R.id.tvFrom));
        assertEquals("Terminal Bus, Jl. Terminal Raya", text(R.id.tvDestination));
    }

    private void open(boolean locationPermission) {
        if (locationPermission) {
            // Granted before the activity is built, as the screen checks the permission while it
            // is set up.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(googleMap -> map = googleMap);
        // Returns once the map callback has run, which needs the looper turning.
        waitFor(() -> map != null);
    }

    private void loadZones() {
        // Eleven points in four zones; zonesCollectPointsWithin100mOfTheirFirstPoint shows how
        // they group.
        lokasi = lokasi(-6.3600, 106.2463, -6.3597, 106.2463, -6.3603, 106.2463, -6.3600, 106.2466, -6.3600, 106.2460,
                -6.3700, 106.2463, -6.3696, 106.2465, -6.3702, 106.2463,
                -6.3800, 106.2463, -6.3806, 106.2463, -6.3814, 106.2463);
        open(true);
        waitFor(() -> !map.getMarkers().isEmpty());
    }

    /** Zones loaded, origin A and destination C picked on the map, Navigate pressed, the route drawn. */
    private void route() {
        open(true);
        waitFor(() -> !map.getMarkers().isEmpty());
        pick(R.id.fromLocationButton, 38.5, -120.2);
        pick(R.id.destinationLocationButton, 43.252, -126.453);
        activity.findViewById(R.id.btnNavigate).performClick();
        waitFor(() -> !map.getPolylines().isEmpty());
    }

    /** The user pans the map to the point and presses the container's button. */
    private void pick(int button, double lat, double lng) {
        // This GoogleMap applies moveCamera at once, so the map centre is the point when the
        // button's click runs.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        activity.findViewById(button).performClick();
        settle();
    }

    /** The user types the query and taps the first suggestion. */
    private void choose(int field, String query) {
        AutoCompleteTextView view = activity.findViewById(field);
        // The marker count before the pick lets the wait detect the new endpoint marker.
        int markers = map.getMarkers().size();
        // AutoCompleteTextView shows its popup for filter results only while it has focus.
        view.requestFocus();
        view.setText(query);
        waitFor(() -> view.getAdapter().getCount() > 0);
        view.showDropDown();
        settle();
        // Taps the first row of the popup just shown.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        waitFor(() -> map.getMarkers().size() > markers);
    }

    private static void geocoderFinds(String line) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        // Appends; startServer empties the list before each test.
        FoundGeocoder.found.add(address);
    }

    /** The device's geocoder: finds the addresses that a test gives it, once the gate opens. */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        static final List<Address> found = new CopyOnWriteArrayList<>();
        static volatile CountDownLatch gate;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            // Blocks the lookup's thread until the test counts the gate down; a latch at zero
            // passes straight through.
            gate.await();
            // Returns the shared list itself, empty unless a test has queued an address.
            return found;
        }
    }

    /**
     * Builds the zones body from lat, lng pairs: lokasi(40.7, -120.95) gives one entry with id 1,
     * nama_alamat a1, lat "40.7", lng "-120.95", waktu_kejadian w1 and jenis_kriminalitas j1.
     * Locale.ROOT keeps a dot as the decimal separator, and the coordinates go out as strings.
     */
    private static String lokasi(double... latLng) {
        StringBuilder json = new StringBuilder("{\"lokasi\":[");
        for (int i = 0; i < latLng.length; i += 2) {
            int id = i / 2 + 1;
            json.append(i > 0 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"id\":%d,\"nama_alamat\":\"a%d\",\"lat\":\"%s\",\"lng\":\"%s\",\"waktu_kejadian\":\"w%d\",\"jenis_kriminalitas\":\"j%d\"}",
                    id, id, latLng[i], latLng[i + 1], id, id));
        }
        return json.append("]}").toString();
    }

    private BottomSheetBehavior sheet() {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Runs the main looper, time passing, until the condition holds or 10 s have gone by. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 20 ms. idleFor advances the looper's clock so that delayed posts
        // run, and the sleep gives the server and network threads real time. On timeout it returns
        // quietly, leaving the next assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets work that may have been started finish and deliver. */
    private static void settle() {
        // Always spends the whole 300 ms of wall time with the looper running, whatever happens.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void assertToast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Both server-error tests expect this text.
        assertEquals("Server sibuk!", ShadowToast.getTextOfLatestToast());
    }

    private void assertMarker(int index, String title, double lat, double lng, String snippet) {
        Marker marker = map.getMarkers().get(index);
        assertEquals(title, marker.getTitle());
        assertAt(new LatLng(lat, lng), marker.getPosition());
        assertEquals(snippet, marker.getSnippet());
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // A tolerance of 1e-9 degrees only absorbs the rounding of doubles.
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    private void assertLine(int index, int color, double... latLng) {
        Polyline line = map.getPolylines().get(index);
        // The colour resource is resolved to the ARGB value that the line holds.
        assertEquals(activity.getResources().getColor(color), line.getColor());
        // latLng holds pairs, so half its length is the point count.
        assertEquals(latLng.length / 2, line.getPoints().size());
        for (int i = 0; i < latLng.length; i += 2) {
            assertAt(new LatLng(latLng[i], latLng[i + 1]), line.getPoints().get(i / 2));
        }
    }
}
