/*
 * Shared helpers for the app's network calls and map drawing. buildUrl reads BASE_URL at each
 * call, so reassigning the public fields sends later requests elsewhere, as the tests do.
 */
package com.app.appnstreet.helper;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    // The app's server and the Directions service; the system properties point them elsewhere.
    public static String BASE_URL = System.getProperty("appnstreet.server", "http://127.0.0.1:8000/");
    public static String DIRECTIONS_URL = System.getProperty("appnstreet.directions", "https://maps.googleapis.com/maps/api/directions/");

    public static String buildUrl(String path, String token) {
        // BASE_URL ends in a slash, so path goes without a leading one: path "x" with token t
        // gives BASE_URL followed by "x?token=t".
        return BASE_URL + path + "?token=" + token;
    }

    /**
     * The server's body when it answered, else the error's own message.
     */
    public static String parseVolleyError(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            return new String(error.networkResponse.data);
        }
        return error.getMessage();
    }

    /**
     * Decodes a polyline in the encoded-polyline format: each coordinate is the zig-zag encoded
     * difference from the previous one, in 1e-5 degrees, written as 5-bit chunks plus 63.
     */
    public static List<LatLng> decodePolyLines(String encoded) {
        List<LatLng> points = new ArrayList<>();
        // lat and lng are running sums: each decoded pair is added to the previous point.
        int index = 0, lat = 0, lng = 0;
        // A string cut off inside a number runs charAt past the end and throws
        // StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag: an even result 4 gives 2, an odd result 3 gives ~1, which is -2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // A running sum of 3850000, for example, gives 38.5.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
