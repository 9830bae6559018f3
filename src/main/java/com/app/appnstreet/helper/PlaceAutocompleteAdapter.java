/*
 * Turns typed text into place suggestions for a dropdown field. The Filter's performFiltering runs
 * off the main thread, sends one Places request per query and blocks for its answer.
 * publishResults then runs on the main thread and swaps the adapter's items for the new list.
 * getView and convertResultToString both show a prediction's full text, so a row and the text put
 * into the field after a pick agree.
 */
package com.app.appnstreet.helper;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Suggestions for a place field: the filter asks Places for predictions of the typed text, on the
 * filter's worker thread, restricted to the given bounds when there are any.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> {
    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();
    private final PlacesClient placesClient;
    private final LatLngBounds bounds;

    public PlaceAutocompleteAdapter(Context context, PlacesClient placesClient, LatLngBounds bounds) {
        // The root view of the one-line dropdown layout is the text1 TextView itself, which is why
        // getView can cast what super returns.
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        this.placesClient = placesClient;
        this.bounds = bounds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Replaces the toString text that ArrayAdapter set; a null style leaves the matched parts
        // unstyled.
        row.setText(getItem(position).getFullText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null query leaves count 0 and values null, so publishResults only clears the
                // list.
                if (constraint == null) return results;
                FindAutocompletePredictionsRequest.Builder request = FindAutocompletePredictionsRequest.builder().setQuery(constraint.toString());
                // Without bounds the query is not limited to an area.
                if (bounds != null) request.setLocationRestriction(RectangularBounds.newInstance(bounds));
                try {
                    Task<FindAutocompletePredictionsResponse> task = placesClient.findAutocompletePredictions(request.build());
                    // A host that filters on the main thread, where Tasks.await refuses, gets a finished task read at once.
                    List<AutocompletePrediction> predictions = (task.isComplete() ? task.getResult() : Tasks.await(task)).getAutocompletePredictions();
                    results.values = predictions;
                    results.count = predictions.size();
                } catch (ExecutionException | InterruptedException e) {
                    // The failure is only logged; the empty results then clear the previous
                    // suggestions.
                    Log.d(TAG, "performFiltering: " + e.getMessage());
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clearing first makes each publish replace the suggestions rather than append to
                // them.
                clear();
                if (results.values != null) addAll((List<AutocompletePrediction>) results.values);
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text the field takes when a suggestion is chosen.
                return ((AutocompletePrediction) resultValue).getFullText(null);
            }
        };
    }
}
