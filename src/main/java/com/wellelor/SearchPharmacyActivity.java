/*
 * Lets the user pick a pharmacy from a server search and sends the choice back to the calling
 * screen. onCreate reads the city, postal code and patient id from the intent, starts one
 * PharmacySearchTask at once, then runs the location permission check, which can lead to
 * loadPharmacies and a further search. Each task does the HTTP request and JSON parsing off the
 * main thread. Back on the main thread, it either stores its list in pharmacies and binds it to
 * the ListView, or finishes the screen with a not-available result. A tap on a row reads the same
 * pharmacies list by position and finishes with that pharmacy's values as extras.
 */
package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPharmacyActivity extends BaseActivity {

    private double longitude;
    private double latitude;
    private String city, postalCode, geocodedPostalCode;
    ListView listView;
    /**
     * Comes from the intent extra "patientID" and is 0 when the extra is absent; each search task
     * may still swap it for the session user id.
     */
    int patientId;
    /**
     * Backs both the adapter and the row click handler, so a row position indexes this list. Each
     * successful search replaces it whole and never appends to it.
     */
    private List<PlaceAddress> pharmacies = new ArrayList<>();
    /**
     * Assigned in onCreate before the permission check, because that check can call
     * loadPharmacies, which uses it at once.
     */
    FusedLocationProviderClient locationProvider;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Searches by patient id when the id is positive, otherwise by zip. Results go into the task's
     * own list, which onPostExecute hands to the activity's pharmacies and shows, or else it
     * finishes the screen.
     */
    public class PharmacySearchTask extends AsyncTask<Void, Void, Boolean> {
        private String city;
        private String postalCode;
        private int patientId;
        /**
         * Filled on the worker thread in doInBackground and read in onPostExecute. Each task gets
         * a fresh list, so two searches running at once never share one.
         */
        private final List<PlaceAddress> found = new ArrayList<>();

        /**
         * Every task in this class is built on the main thread, either directly or through
         * runOnUiThread, so the intent and session are read there. When both the passed id and the
         * session id are 0 or less, the zip search is used.
         */
        public PharmacySearchTask(String city_, String postalCode_, int Id) {

            city = city_;
            postalCode = postalCode_;
            patientId = Id;

            // For a new patient registration the passed id is used;
            // otherwise the logged-in user's id replaces it when there is one
            boolean isNewPatientRegistration = getIntent().getBooleanExtra("NewPatientRegistration", false);

            if (!isNewPatientRegistration) {
                int userId = SessionState.getUserId(SearchPharmacyActivity.this);
                // A session id of 0 or less counts as no logged-in user, and the passed id is
                // kept.
                if (userId > 0) {
                    patientId = userId;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            SearchPharmacyActivity activity = SearchPharmacyActivity.this;
            HttpRequest.setProgressVisible(activity.findViewById(R.id.swipeRefreshLayout), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String urlString = null;

            // Example: patientId 42 gives the base URL, the search path, "?", the patient_id
            // string resource and "=42". With 0, the zip resource and postalCode follow the "?"
            // instead.
            if (patientId > 0) {
                urlString = WelleLorApplication.baseUrl + getString(R.string.url_pharmacy_search);
                urlString = urlString + "?" + getString(R.string.patient_id) + "=" + String.valueOf(patientId);
            } else {
                urlString = WelleLorApplication.baseUrl + getString(R.string.url_pharmacy_search);
                urlString = urlString + "?" + getString(R.string.zip) + "=" + postalCode;
            }

            SearchPharmacyActivity activity = SearchPharmacyActivity.this;
            // A null response skips parsing, and the task reports failure.
            JSONObject responseJson = HttpRequest.getJsonFlagged(activity, urlString, true);

            if (responseJson != null) {
                try {
                    // The response must hold "object" with both "Items" and "Result". A missing
                    // key throws JSONException, which is swallowed below, so the search counts as
                    // failed even when items were present.
                    JSONObject json = (responseJson).getJSONObject("object");
                    JSONArray items = json.getJSONArray("Items");
                    JSONObject result = json.getJSONObject("Result");

                    result.optString("ResultCode");

                    if (items.length() > 0) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject pharmacyJson = items.getJSONObject(i);
                            // PlaceAddress fields carry pharmacy values: street holds the pharmacy
                            // id, line1 the phone, line2 the store name, city the address line,
                            // state the city and country the state. onItemClick reads them back
                            // with the same pairing, so the two places must change together.
                            PlaceAddress place = new PlaceAddress();
                            place.setStreet(pharmacyJson.optString(getString(R.string.pharmacyID)));
                            place.setLine2(pharmacyJson.optString(getString(R.string.store_name)));
                            place.setCity(pharmacyJson.optString(getString(R.string.address1)));
                            place.setState(pharmacyJson.optString(getString(R.string.city_name)));
                            place.setCountry(pharmacyJson.optString(getString(R.string.state_name)));
                            place.setZipCode(pharmacyJson.optString(getString(R.string.zip_code)));
                            // optDouble gives NaN for a missing coordinate, and optString gives an
                            // empty string for a missing text key.
                            place.setLatitude(pharmacyJson.optDouble(getString(R.string.pharmacy_latitude)));
                            place.setLongitude(pharmacyJson.optDouble(getString(R.string.pharmacy_longitude)));
                            place.setLine1(pharmacyJson.optString(getString(R.string.pharmacyPrimaryPhone)));

                            // Entries the list already contains by PlaceAddress equality are
                            // skipped.
                            if (!found.contains(place)){
                                found.add(place);
                            }
                        }
                        // Success means the server sent at least one item; removing duplicates
                        // above can't leave the list empty.
                        return true;
                    } else
                        return false;

                } catch (JSONException ignored) {
                }

            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            SearchPharmacyActivity activity = SearchPharmacyActivity.this;
            HttpRequest.setProgressVisible(activity.findViewById(R.id.swipeRefreshLayout), false);

            if (success) {
                pharmacies = found;
                showPharmacies(pharmacies);
            } else {
                Intent pharmacyResult = new Intent();
                pharmacyResult.putExtra("PharmacyNotAvailable", true);
                setResult(Activity.RESULT_OK, pharmacyResult);
                finish();

            }
        }
    }


    /**
     * When the helper returns true, loading starts here. Otherwise nothing starts from this
     * method, and onRequestPermissionsResult decides what runs next.
     */
    public void checkLocationAvailability() {

        if (ActivityNavigator.requestLocationPermission(this)) {
            loadPharmacies();
        }
    }

    public void loadPharmacies() {
        // With neither coarse nor fine permission, the search runs at once without location. With
        // either one granted, the fused provider is first asked for the last known location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            new PharmacySearchTask(city, postalCode, patientId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }else{
            Task<Location> location = locationProvider.getLastLocation();
            // The geocoder may block on the network, so the listener runs on a background thread.
            location.addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    Geocoder geocoder;
                    List<Address> addresses;
                    try {
                        Location myLocation = task.isSuccessful() ? task.getResult() : null;
                        // A failed task, a null location or an empty geocoder result still starts
                        // the search. Only an IOException from the geocoder skips it. The search
                        // uses the postal code from the intent; the geocoded values are only
                        // stored in fields.
                        if (myLocation != null) {
                            geocoder = new Geocoder(SearchPharmacyActivity.this, Locale.getDefault());
                            addresses = geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 1);
                            if (addresses != null && !addresses.isEmpty()) {
                                latitude = addresses.get(0).getLatitude();
                                longitude = addresses.get(0).getLongitude();
                                geocodedPostalCode = addresses.get(0).getPostalCode();
                            }
                        }
                        // executeOnExecutor has to be called on the main thread, so the task is
                        // started through runOnUiThread from this pool thread.
                        runOnUiThread(() -> new PharmacySearchTask(city, postalCode, patientId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Each row shows the store name (line2), then a comma and a line break, then the address line
     * (city), e.g. "Store A,\n1 Main St". getView reads from places, which is the same list the
     * adapter holds.
     */
    public void showPharmacies(final List<PlaceAddress> places) {
        ArrayAdapter placesAdapter = new ArrayAdapter<PlaceAddress>(this, android.R.layout.simple_list_item_1, places) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                PlaceAddress place = places.get(position);
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(place.getLine2() + ",\n" + place.getCity());
                return view;
            }


        };

        // A new adapter replaces the previous one, so a later successful search replaces all the
        // rows.
        listView.setAdapter(placesAdapter);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_pharmacy);

        locationProvider = LocationServices.getFusedLocationProviderClient(this);

        // listView has to be set before showPharmacies runs. The tasks started below post their
        // results on this main thread only after onCreate returns.
        listView = (ListView) findViewById(R.id.listView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        city = getIntent().getStringExtra("city");
        postalCode = getIntent().getStringExtra("postalCode");

        patientId = getIntent().getIntExtra("patientID", 0);

        // A search starts here unconditionally, and the location check may start a second one.
        // Each fills its own list, and each one that succeeds replaces the list and the adapter.
        new PharmacySearchTask(city, postalCode, patientId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        checkLocationAvailability();
        // position indexes pharmacies, which matches the rows because the adapter and the list
        // come from the same successful search.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent pharmacyResult = new Intent();
                // The extras undo the field mapping used while parsing, keyed by the same string
                // resources.
                pharmacyResult.putExtra(getString(R.string.store_name), pharmacies.get(position).getLine2());
                pharmacyResult.putExtra(getString(R.string.address1), pharmacies.get(position).getCity());
                pharmacyResult.putExtra(getString(R.string.city_name), pharmacies.get(position).getState());
                pharmacyResult.putExtra(getString(R.string.state_name), pharmacies.get(position).getCountry());
                pharmacyResult.putExtra(getString(R.string.zip_code), pharmacies.get(position).getZipCode());
                pharmacyResult.putExtra(getString(R.string.pharmacy_latitude), pharmacies.get(position).getLatitude());
                pharmacyResult.putExtra(getString(R.string.pharmacy_longitude), pharmacies.get(position).getLongitude());
                pharmacyResult.putExtra(getString(R.string.pharmacyID), pharmacies.get(position).getStreet());
                pharmacyResult.putExtra(getString(R.string.pharmacyPrimaryPhone), pharmacies.get(position).getLine1());

                // The cast requires PlaceAddress to be Serializable at runtime.
                pharmacyResult.putExtra(getString(R.string.selected_pharmacy), (Serializable) pharmacies.get(position));


                setResult(Activity.RESULT_OK, pharmacyResult);
                finish();

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // location permission request
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadPharmacies();
            } else {
                new PharmacySearchTask(city, postalCode, patientId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }
}
