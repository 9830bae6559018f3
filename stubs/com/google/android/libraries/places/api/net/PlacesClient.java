/* Stand-in for the Places SDK and Google's Places service (see README): only the members this app calls. */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Places from a CSV of id,name,address,lat,lng (a header line first); no comma inside a field. */
public final class PlacesClient {
    private final Map<String, Place> places = new LinkedHashMap<>();

    public PlacesClient(InputStream csv) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(csv, StandardCharsets.UTF_8))) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty()) continue;
                String[] f = line.split(",");
                places.put(f[0], new Place(f[0], f[1], f[2], new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The places whose name or address holds the query, ignoring case, inside the restriction if any. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.query.toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : places.values()) {
            if (!place.getName().toLowerCase(Locale.ROOT).contains(query)
                    && !place.getAddress().toLowerCase(Locale.ROOT).contains(query)) continue;
            if (request.locationRestriction != null && !request.locationRestriction.contains(place.getLatLng())) continue;
            predictions.add(new AutocompletePrediction(place.getId(), place.getName() + ", " + place.getAddress()));
        }
        // The task is already complete here; the real client answers over the network, later.
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Place place = places.get(request.placeId);
        // This fails with IllegalArgumentException here; the real client fails the task with an
        // ApiException.
        if (place == null) return Tasks.forException(new IllegalArgumentException("NOT_FOUND: " + request.placeId));
        return Tasks.forResult(new FetchPlaceResponse(place));
    }
}
