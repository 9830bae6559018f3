/*
 * Plain JUnit checks of Utils without Robolectric: polyline decoding and both branches of
 * parseVolleyError.
 */
package com.app.appnstreet;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.app.appnstreet.helper.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class UtilsTest {

    @Test
    public void decodesAnEncodedPolyline() {
        // The same string as ROUTE in TitikRawanTest, so both tests rely on the same three points.
        List<LatLng> points = Utils.decodePolyLines("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        double[] expected = {38.5, -120.2, 40.7, -120.95, 43.252, -126.453};
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[2 * i], points.get(i).latitude, 1e-9);
            assertEquals(expected[2 * i + 1], points.get(i).longitude, 1e-9);
        }
    }

    @Test
    public void volleyErrorGivesTheServersBodyElseItsMessage() {
        // A response body wins; with no response, the error's message is returned.
        assertEquals("sibuk", Utils.parseVolleyError(new VolleyError(new NetworkResponse("sibuk".getBytes()))));
        assertEquals("timeout", Utils.parseVolleyError(new VolleyError("timeout")));
    }
}
