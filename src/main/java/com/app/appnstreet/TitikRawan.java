/*
 * Shows crime hazard points from the app's server on a map and lets the user pick an origin and a
 * destination. It then colours the driving routes between them by how close they pass to those
 * points. onMapReady starts the hazard download, whose response fills listRawan; initTitikRawan
 * then groups the points into cluster and single markers, which are kept in markerList. The origin
 * and destination come either from the map centre, via the pick buttons, or from Places
 * autocomplete, and are stored in pickUpLatLang and destinationLatLang. requestRoute asks the
 * Directions service for routes, and drawRoute draws them red within 100 m of a visible hazard
 * marker and green elsewhere, recording every piece in polylines so that reset or a new request
 * can remove them.
 */
package com.app.appnstreet;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.app.appnstreet.helper.PlaceAutocompleteAdapter;
import com.app.appnstreet.helper.PrefManager;
import com.app.appnstreet.helper.Utils;
import com.app.appnstreet.model.TitikRawanModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitikRawan extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = TitikRawanModel.class.getSimpleName();
    private Polyline directionLine;
    private LinearLayout destinationLocationContainer, fromLocationContainer, llBottomSheet;
    private Button destinationLocationButton, fromLocationButton, btnNavigate, btnReset;
    private GoogleMap mMap;
    private Location lastKnownLocation;
    /**
     * Origin and destination picked by the user; both must be non-null before requestRoute sends a
     * request, and reset sets both back to null.
     */
    private LatLng pickUpLatLang, destinationLatLang;
    /**
     * The single origin and destination markers; each pick removes the previous marker before
     * adding a new one, so at most one of each is on the map.
     */
    private Marker destinationMarker, pickUpMarker;
    private AutoCompleteTextView tvDestination, tvFrom;
    private PlaceAutocompleteAdapter mAdapter;
    private PlacesClient placesClient;
    private RequestQueue requestQueue;
    private GoogleApiClient googleApiClient;
    private LocationRequest mLocationRequest;
    private BottomSheetBehavior bottomSheetBehavior;
    View rootView;
    MapView mMapView;
    /**
     * Hazard points from the last server response, in response order; rebuilt on every download.
     */
    private List<TitikRawanModel> listRawan = new ArrayList<>();
    /**
     * Holds only the markers for hazard clusters and single hazard points, the set that drawRoute
     * tests route points against; origin and destination markers are kept separately.
     */
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Every route piece drawn by drawRoute, kept so that removeLastPolyline can take them all off
     * the map.
     */
    private List<Polyline> polylines = new ArrayList<>();
    private LocationManager mLocationManager;
    /**
     * Receives GPS fixes between onResume and onPause and keeps the latest one in
     * lastKnownLocation.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public synchronized void onLocationChanged(Location location) {
            lastKnownLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.titikrawan, container, false);
        getActivity().setTitle("Titik Rawan");
        // The API client, the Places client and the request queue are created once per fragment
        // instance and reused when the view is recreated. Places.initialize must run before
        // createClient.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

        }
        // MapView needs the fragment's lifecycle calls forwarded to it, starting with onCreate
        // here; getMapAsync later delivers the map to onMapReady, so mMap stays null until then.
        mMapView = rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        // initView must run before the bottom sheet and autocomplete setup below, since both use
        // views that it looks up.
        initView();

        if (placesClient == null) {
            Places.initialize(getActivity(), getResources().getString(R.string.google_maps_key));
            placesClient = Places.createClient(getActivity());
        }

        // Hideable lets the sheet be hidden as well as collapsed; it is expanded when an origin or
        // destination is chosen and collapsed after a route is drawn or on reset.
        bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet);
        bottomSheetBehavior.setHideable(true);
        setupAutocompleteTextView();
        return rootView;
    }

    /**
     * Looks up the views and wires the buttons. The two map-pick containers start hidden, and
     * touching an address field shows only the container that belongs to it, so the visible pick
     * button matches the field being edited.
     */
    private void initView() {
        fromLocationContainer = rootView.findViewById(R.id.fromLocationContainer);
        fromLocationButton = rootView.findViewById(R.id.fromLocationButton);
        destinationLocationContainer = rootView.findViewById(R.id.destinationLocationContainer);
        destinationLocationButton = rootView.findViewById(R.id.destinationLocationButton);
        destinationLocationContainer.setVisibility(View.GONE);
        fromLocationContainer.setVisibility(View.GONE);
        llBottomSheet = rootView.findViewById(R.id.bottom_sheet);
        tvDestination = rootView.findViewById(R.id.tvDestination);

        tvFrom = rootView.findViewById(R.id.tvFrom);
        btnNavigate = rootView.findViewById(R.id.btnNavigate);
        btnReset = rootView.findViewById(R.id.btnReset);
        btnNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRoute();
            }
        });
        tvDestination.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                fromLocationContainer.setVisibility(View.GONE);
                destinationLocationContainer.setVisibility(View.VISIBLE);
                // Returning false leaves the touch to the text field, so it still takes focus and
                // opens the keyboard.
                return false;
            }
        });

        tvFrom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                fromLocationContainer.setVisibility(View.VISIBLE);
                destinationLocationContainer.setVisibility(View.GONE);
                return false;
            }
        });

        fromLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means the point came from the map, so fillAddress reverse-geocodes it into
                // the field.
                onPickUpClick(false);
            }
        });

        destinationLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDestinationClick(false);
            }
        });
        // Reset clears both picks, their markers and all route pieces; hazard markers and circles
        // stay on the map.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvDestination.setText("");
                tvFrom.setText("");
                pickUpLatLang = null;
                destinationLatLang = null;
                destinationLocationContainer.setVisibility(View.GONE);
                fromLocationContainer.setVisibility(View.GONE);
                if (destinationMarker != null) {
                    destinationMarker.remove();
                }
                if (pickUpMarker != null) {
                    pickUpMarker.remove();
                }
                BottomSheetBehavior.from(llBottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                removeLastPolyline();
            }
        });
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Without either location permission the method returns before enabling the my-location
        // layer and before getTitikRawan, so no hazard markers are loaded in that case.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        getTitikRawan();
    }

    /**
     * Downloads hazard points with the stored token and, on success, rebuilds listRawan and
     * markerList before drawing. Each entry needs nama_alamat, lat, lng, waktu_kejadian,
     * jenis_kriminalitas and id; a missing field throws JSONException, which ends parsing and
     * skips initTitikRawan, so nothing is drawn for that response.
     */
    private void getTitikRawan() {
        PrefManager prefManager = new PrefManager(getActivity());
        String url = Utils.buildUrl("lokasi/rawan", prefManager.getToken());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("lokasi");
                    // Both lists are cleared so that a repeated download starts from empty lists.
                    listRawan.clear();
                    markerList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        TitikRawanModel titikRawanModel = new TitikRawanModel();
                        String alamat = object.getString("nama_alamat");
                        String lat = object.getString("lat");
                        String lng = object.getString("lng");
                        String waktu = object.getString("waktu_kejadian");
                        titikRawanModel.setAlamat(alamat);
                        titikRawanModel.setWaktuKejadian(waktu);
                        titikRawanModel.setJenisKriminalitas(object.getString("jenis_kriminalitas"));
                        titikRawanModel.setId(object.getInt("id"));
                        // lat and lng arrive as strings; if either does not parse as a number, the
                        // coordinates are left unset on the model and the entry is still added.
                        try {
                            double latitude = Double.parseDouble(lat);
                            double longitude = Double.parseDouble(lng);
                            titikRawanModel.setLatitude(latitude);
                            titikRawanModel.setLongitude(longitude);
                        } catch (Exception ignored) {
                        }

                        listRawan.add(titikRawanModel);
                    }
                    initTitikRawan();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or server error shows the same busy message and leaves the map
                // without hazard markers.
                Toast.makeText(getActivity(), "Server sibuk!", Toast.LENGTH_LONG).show();
                Log.d(TAG, "onErrorResponse: " + Utils.parseVolleyError(error));
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * Groups hazard points into clusters and draws one marker per cluster plus one per ungrouped
     * point. Each point not yet grouped acts as a seed, in list order, and every later ungrouped
     * point within 100 m of the seed (not of other members) joins it. Example: B is 80 m from A
     * and C is 90 m from B but 150 m from A; A and B form a cluster, and C is later handled as its
     * own seed.
     */
    private void initTitikRawan() {
        List<HashMap<Integer, TitikRawanModel>> tikrawan = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < listRawan.size(); i++) {
            TitikRawanModel current = listRawan.get(i);
            // Keyed by id, so two entries that share an id take one slot and the later one is
            // kept.
            HashMap<Integer, TitikRawanModel> map = new HashMap<>();
            map.put(current.getId(), current);
            if (!ids.contains(current.getId())) {
                for (int j = i + 1; j < listRawan.size(); j++) {
                    TitikRawanModel next = listRawan.get(j);
                    if (ids.contains(next.getId())) continue;
                    Log.d(TAG, "initTitikRawan: idcurrent " + current.getId());
                    Log.d(TAG, "initTitikRawan: idnext " + next.getId());
                    double distance = distance(current.getLatitude(), current.getLongitude(), next.getLatitude(), next.getLongitude());
                    if (distance <= 100) {
                        // The seed's id is recorded only once, when its first neighbour is found;
                        // a seed with no neighbour stays out of ids and is drawn later as a single
                        // point.
                        if (map.size() == 1) {
                            ids.add(current.getId());
                        }
                        map.put(next.getId(), next);
                        ids.add(next.getId());
                    }
                }
                // A map of size one holds just the seed, so only groups of two or more become
                // clusters.
                if (map.size() > 1) {
                    tikrawan.add(map);
                }
            }
        }
        Log.d(TAG, "initTitikRawan: tikrawan " + tikrawan.size());

        for (int i = 0; i < tikrawan.size(); i++) {
            String zona = "";
            String snipped = "";
            HashMap<Integer, TitikRawanModel> map = tikrawan.get(i);
            // The cluster marker sits at the centre of the box enclosing all members, not at their
            // average; two points give the midpoint between them.
            LatLngBounds.Builder builderBounds = LatLngBounds.builder();
            for (Map.Entry<Integer, TitikRawanModel> entri : map.entrySet()) {
                Log.d(TAG, "initTitikRawan: draw circle" + entri.getValue().getId() + "c" + i);
                TitikRawanModel titikRawanModel = entri.getValue();
                builderBounds.include(new LatLng(titikRawanModel.getLatitude(), titikRawanModel.getLongitude()));
                // Each member adds one line of crime type and time to the info window text.
                snipped += titikRawanModel.getJenisKriminalitas() + " - " + titikRawanModel.getWaktuKejadian() + "\n";
            }
            // Thresholds by member count: five or more gets the most severe label and three or
            // four the middle one; since clusters hold at least two points, the last branch covers
            // only exactly two.
            if (map.size() >= 5) {
                zona = "Zona Sangat Rawan";
            } else if (map.size() >= 3) {
                zona = "Zona Cukup Rawan";
            } else if (map.size() >= 1) {
                zona = "Zona Rawan";
            }
            drawMarker(builderBounds.build().getCenter(), zona, snipped);
        }
        // Points never recorded in ids were not grouped, so each one gets its own marker showing
        // its address and time.
        for (int i = 0; i < listRawan.size(); i++) {
            TitikRawanModel current = listRawan.get(i);
            if (!ids.contains(current.getId())) {
                String snipped = current.getAlamat() + " - " + current.getWaktuKejadian();
                drawMarker(new LatLng(current.getLatitude(), current.getLongitude()), "Zona rawan", snipped);
            }
        }
        // After drawing, the camera moves to this fixed point at zoom 16, wherever the hazards
        // are.
        LatLng jakarta = new LatLng(-6.36, 106.2463449);
        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(jakarta, 16);
        mMap.animateCamera(yourLocation);
    }

    /**
     * Adds a hazard marker, records it in markerList for route checking, and draws a 100 m circle
     * around it, stroked and filled with circleColor. The radius matches the distance used for
     * grouping and for colouring routes red.
     */
    private void drawMarker(LatLng center, String title, String snippet) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(center);
        markerOptions.title(title);
        markerOptions.snippet(snippet);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tengkorak));

        markerList.add(mMap.addMarker(markerOptions));
        // Adds a circle with a 100 m radius around the marker position.
        mMap.addCircle(new CircleOptions()
                .center(center)
                .strokeWidth(1)
                .radius(100)
                .strokeColor(getResources().getColor(R.color.circleColor))
                .fillColor(getResources().getColor(R.color.circleColor)));
        // The adapter is set on the map, not on the marker, so each call replaces the previous one
        // with an identical adapter that serves every marker.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null keeps the default info window frame and asks getInfoContents for
                // the inside.
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker arg0) {

                // Getting view from the layout file custom_info_windows
                View v = getLayoutInflater().inflate(R.layout.custom_info_windows, null);
                TextView txtTitle = v.findViewById(R.id.tvTitle);
                TextView txtSnippet = v.findViewById(R.id.tvSnippet);
                txtTitle.setText(arg0.getTitle());
                txtSnippet.setText(arg0.getSnippet());

                // Returning the view containing InfoWindow contents
                return v;

            }
        });
    }

    /**
     * Returns the distance in metres from Location.distanceBetween, which writes its result into
     * the first slot of the array; every 100 m check in this class goes through here.
     */
    private double distance(double lat1, double lng1, double lat2, double lng2) {
        float[] distance = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, distance);
        Log.d(TAG, "distance: " + distance[0]);
        return distance[0];
    }

    /**
     * Both address fields share one Places adapter. Choosing a suggestion fetches its coordinates,
     * moves the camera there, and then places the pick through the same method the map buttons
     * use, which reads the camera target.
     */
    private void setupAutocompleteTextView() {
        mAdapter = new PlaceAutocompleteAdapter(getActivity(), placesClient, null);
        tvFrom.setAdapter(mAdapter);
        // Origin suggestions start after one typed character; the destination field keeps the
        // widget's default threshold.
        tvFrom.setThreshold(1);
        tvFrom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvFrom.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                final AutocompletePrediction item = mAdapter.getItem(i);
                getLocationFromPlaceId(item.getPlaceId(), new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                        LatLng latLng = fetchPlaceResponse.getPlace().getLatLng();
                        Log.d("tes", "onSuccess: " + fetchPlaceResponse);
                        // A place without coordinates is ignored, leaving the earlier pick in
                        // place.
                        if (latLng != null) {
                            Log.d(TAG, "onSuccess: masukkk");
                            // moveCamera changes the position at once, so onPickUpClick then reads
                            // this location as the camera target.
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                            // true skips reverse geocoding, since the field already shows the
                            // chosen suggestion's text.
                            onPickUpClick(true);
                        }
                    }
                });
            }
        });
        tvDestination.setAdapter(mAdapter);
        tvDestination.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tvDestination.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                final AutocompletePrediction item = mAdapter.getItem(i);
                getLocationFromPlaceId(item.getPlaceId(), new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                        LatLng latLng = fetchPlaceResponse.getPlace().getLatLng();
                        if (latLng != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                            onDestinationClick(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches only the id, name and location of the place and hands the response to the caller's
     * listener; failures are only logged, so a failed lookup leaves the map and the picks
     * unchanged.
     */
    private void getLocationFromPlaceId(String placeId, final OnSuccessListener<FetchPlaceResponse> onSuccessListener) {
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
        FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();
        placesClient.fetchPlace(request).addOnSuccessListener(onSuccessListener).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Puts the destination marker at the current map centre, replacing any previous one, and
     * stores that point as the route destination.
     */
    private void onDestinationClick(boolean searchClick) {
        if (destinationMarker != null) {
            destinationMarker.remove();
        }
        LatLng latLng = mMap.getCameraPosition().target;
        destinationMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("Tujuan").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_blue)));
        destinationLatLang = latLng;
        if (!searchClick) fillAddress(tvDestination, destinationLatLang);
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Works like onDestinationClick for the origin, then moves focus and the pick container to the
     * destination so the user can choose it next.
     */
    private void onPickUpClick(boolean searchClick) {
        if (pickUpMarker != null) {
            pickUpMarker.remove();
        }
        LatLng latLng = mMap.getCameraPosition().target;
        pickUpMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("Asal").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_orange)));
        pickUpLatLang = latLng;

        if (!searchClick) fillAddress(tvFrom, pickUpLatLang);
        tvDestination.requestFocus();
        fromLocationContainer.setVisibility(View.GONE);
        destinationLocationContainer.setVisibility(View.VISIBLE);
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Reverse-geocodes a point into the first address line of the field. Geocoder.getFromLocation
     * blocks, so it runs on a new thread and the result is posted back to the view's UI thread; an
     * empty result shows the not-available text, and an IOException leaves the field unchanged.
     */
    private void fillAddress(final EditText editText, final LatLng latLng) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Geocoder geocoder = new Geocoder(editText.getContext(), Locale.getDefault());
                    final List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (addresses.isEmpty()) {
                                editText.setText(R.string.address_not_available);
                            } else {
                                if (addresses.size() > 0) {
                                    String address = addresses.get(0).getAddressLine(0);
                                    editText.setText(address);
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Shows a blocking progress dialog and clears old route pieces. It requests driving routes
     * only when both picks are set; otherwise the dialog closes at once and nothing is drawn.
     * alternatives=true can return several routes, and drawRoute draws every one of them.
     */
    private void requestRoute() {
        final ProgressDialog loading = new ProgressDialog(getActivity());
        loading.setCancelable(false);
        loading.setMessage("Mendapatkan rute...");
        loading.show();
        // Old pieces are removed first, even when no request follows.
        removeLastPolyline();
        if (pickUpLatLang != null && destinationLatLang != null) {
            String origin = "origin=" + pickUpLatLang.latitude + "," + pickUpLatLang.longitude;
            String dest = "destination=" + destinationLatLang.latitude + "," + destinationLatLang.longitude;
            String sensor = "sensor=false";
            String params = origin + "&" + dest + "&" + sensor;
            String output = "json";
            String url = Utils.DIRECTIONS_URL + output + "?" + params + "&units=metric&mode=driving&alternatives=true&key=YOUR_API_KEY";
            Log.d(TAG, "requestRoute: " + params);
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "onResponse: " + response);
                    loading.dismiss();
                    drawRoute(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getActivity(), "Server sibuk!", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onErrorResponse: " + Utils.parseVolleyError(error));
                    loading.dismiss();
                }
            });
            requestQueue.add(request);
        } else {
            loading.dismiss();
        }
    }

    /**
     * Removes every recorded route piece from the map and empties the list, so the next route
     * starts fresh.
     */
    private void removeLastPolyline() {
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines.clear();
    }

    /**
     * Colours each route returned by the Directions service. Points are decoded per step and each
     * is tested against the hazard markers in view; consecutive points with the same result share
     * one polyline, red near a hazard and green elsewhere.
     */
    private void drawRoute(String response) {
        ProgressDialog loading = new ProgressDialog(getActivity());
        loading.setCancelable(false);
        loading.setMessage("Mencari rute rawan...");
        loading.show();
        // This call also moves the camera to frame both picks, and only the markers inside that
        // view take part in the check.
        List<Marker> selectedMarker = getSelectedMarker();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray routesArray = jsonObject.getJSONArray("routes");
            for (int i = 0; i < routesArray.length(); i++) {
                JSONObject jsonObject1 = routesArray.getJSONObject(i);
                JSONArray legsArray = jsonObject1.getJSONArray("legs");
                // The polyline and status are reset per route, so a run of one colour can continue
                // across the steps and legs of that route; -1 means no point has been seen yet.
                PolylineOptions currentPolyline = null;
                int currentStatus = -1;
                for (int j = 0; j < legsArray.length(); j++) {
                    JSONObject jsonObjectLegs = legsArray.getJSONObject(j);
                    JSONArray stepsArray = jsonObjectLegs.getJSONArray("steps");
                    for (int k = 0; k < stepsArray.length(); k++) {
                        JSONObject stepJson = stepsArray.getJSONObject(k);
                        JSONObject polyLineObject = stepJson.getJSONObject("polyline");
                        String encodedPoints = polyLineObject.getString("points");
                        // With more than 30 markers in view, the per-point check is skipped and
                        // each step is drawn green in one piece.
                        if (selectedMarker.size() <= 30) {
                            List<LatLng> points = Utils.decodePolyLines(encodedPoints);
                            for (LatLng point : points) {
                                int status = calculatePolyline(point, selectedMarker);
                                if (currentStatus == -1) {
                                    if (status == 1) {
                                        currentPolyline = new PolylineOptions().width(12).color(getActivity().getResources().getColor(R.color.red));
                                    } else {
                                        currentPolyline = new PolylineOptions().width(12).color(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.green));
                                    }
                                    currentPolyline.add(point);
                                    currentStatus = status;
                                } else if (currentStatus == status) {
                                    currentPolyline.add(point);
                                    currentStatus = status;
                                } else {
                                    // On a change, the boundary point ends the old piece and
                                    // starts the new one, so red and green pieces meet without a
                                    // gap. Example: statuses 0, 0, 1 give a green piece of three
                                    // points and a red piece that starts at the third point.
                                    currentPolyline.add(point);
                                    polylines.add(mMap.addPolyline(currentPolyline));
                                    if (status == 1) {
                                        currentPolyline = new PolylineOptions().width(12).color(getActivity().getResources().getColor(R.color.red));
                                    } else {
                                        currentPolyline = new PolylineOptions().width(12).color(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.green));
                                    }
                                    currentStatus = status;
                                    currentPolyline.add(point);
                                }
                            }
                            // The piece built so far is drawn at the end of each step.
                            if (currentPolyline != null) polylines.add(mMap.addPolyline(currentPolyline));
                        } else {
                            PolylineOptions polylineOptions = new PolylineOptions().width(12).color(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.green));
                            polylineOptions.addAll(Utils.decodePolyLines(encodedPoints));
                            polylines.add(mMap.addPolyline(polylineOptions));
                        }
                    }
                }
            }
            // After all routes are drawn, the pick controls are hidden and the sheet is collapsed;
            // on a JSON error these stay as they were and only the dialog is closed.
            destinationLocationContainer.setVisibility(View.GONE);
            fromLocationContainer.setVisibility(View.GONE);
            BottomSheetBehavior.from(llBottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
            loading.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
            loading.dismiss();
        }
    }

    /**
     * Requires both picks to be non-null, since they define the area. Moves the camera to fit them
     * with padding of a tenth of the screen width (108 px on a 1080 px wide screen), then returns
     * the hazard markers inside the visible region.
     */
    private List<Marker> getSelectedMarker() {
        List<Marker> result = new ArrayList<>();
        //adjust zoom
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(pickUpLatLang);
        builder.include(destinationLatLang);
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        double padding = width * 0.1;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) padding);
        mMap.moveCamera(cu);
        // The visible region is read after moveCamera, which applies immediately, so it reflects
        // the framed area.
        LatLngBounds visibleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : markerList) {
            if (visibleBounds.contains(marker.getPosition())) {
                result.add(marker);
            }
        }
        Log.d(TAG, "getSelectedMarker: " + result.size());
        return result;
    }

    /**
     * Returns 1 when the point is within 100 m of any given marker and 0 otherwise; it stops at
     * the first match, and an empty list gives 0.
     */
    private int calculatePolyline(LatLng point, List<Marker> markerList) {
        for (Marker marker : markerList) {
            double distance = distance(point.latitude, point.longitude, marker.getPosition().latitude, marker.getPosition().longitude);
            if (distance <= 100) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Location updates are requested on each resume and removed on pause; without permission the
     * method returns before requesting them.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        mLocationManager = (LocationManager) Objects.requireNonNull(getActivity()).getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Asks for GPS fixes at most every 100 ms, with no minimum movement.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 100, 0, mLocationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * The Google API client is connected while the fragment is started and disconnected in onStop;
     * its connection callbacks do nothing.
     */
    @Override
    public void onStart() {
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * MapView must receive the destroy and low-memory calls from its host; the location listener
     * is removed here as well as in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
