/*
 * Lets the user pick a pharmacy on a Google map and hands it back to the calling activity as a
 * result. onCreate reads the city, postal code, patient id and registration flag from the intent
 * and asks for the map. For a new registration it starts a search at once; otherwise a dialog asks
 * first. Each PharmacySearchTask fetches a JSON list in the background, replaces the pharmacies
 * list on the main thread and draws one marker per pharmacy. A marker click finds its pharmacy by
 * exact coordinates and fills the detail panel, and the choose button returns that pharmacy with
 * RESULT_OK.
 */
package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drmolescope.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.FusedLocationProviderClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleMap googleMap;



    /**
     * Replaced as a whole by each finished search rather than added to; the marker listener and
     * addMarkers read it on the main thread, and marker positions are matched back into it by
     * coordinates.
     */
    protected List<PlaceAddress> pharmacies = new ArrayList<>();

    String city;
    String postalCode;
    String patientId;

    TextView pharmacyTitleView;
    TextView pharmacyAddressView;
    LinearLayout selectedPharmacyLayout;
    Button choosePharmacyButton;
    /**
     * Set only by the marker listener, when a clicked marker's position matches a pharmacy; the
     * choose button reads it.
     */
    PlaceAddress selectedPharmacy;
    /**
     * The one marker drawn in the app colour; it is reset to red on the next click and forgotten
     * when addMarkers clears the map.
     */
    Marker lastClickedMarker;
    FusedLocationProviderClient serviceClient;

    ImageButton searchButton;
    EditText enterAddressEditText;
    String searchAddress;
    /**
     * From the intent extra, false when absent; when false, onMapReady takes the postal code from
     * the saved patient and askToSelectLocation shows a confirmation first.
     */
    boolean newPatientRegistration;

    private void moveCameraToAddress(String address) {
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        try{
            // Geocodes the text and takes at most one match; e.g. a five-digit zip centres the
            // camera on its first result at zoom 12, while no match shows a short toast. An
            // IOException is only logged and the camera stays where it was.
            List<Address> addresses = geocoder.getFromLocationName(address, 1);
            if(addresses.size() > 0){
                LatLng position = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_not_available_region, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            AppLogger.logException(this, e, getClass(), "Exception moving camera to location " + address, "", AppLogger.ActionType.none, "", "");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        // For an existing patient the stored postal code replaces the one from the intent, so the
        // camera centres on the profile's address.
        if(!newPatientRegistration) {
            PatientDatabaseHandler patientDb = new PatientDatabaseHandler(getApplicationContext());
            Patient patientProfile = SessionState.loadPatient(getApplicationContext(), patientDb);
            postalCode = patientProfile.getPostalCode();
        }
        moveCameraToAddress(postalCode);

        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Reset last marker icon
                if (lastClickedMarker != null) {
                    // The previous marker goes back to default red before the new one is
                    // recoloured, so at most one marker shows the app colour.
                    lastClickedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                }
                // Highlight the clicked marker in the app color
                marker.setIcon(getHueIcon(ThemeHelper.getAppColor(MapsActivity.this)));
                // Markers carry no tag, so the pharmacy is found by comparing the marker position
                // with each pharmacy's coordinates; a position that matches none leaves the panel
                // and the selection unchanged.
                int pharmacyIndex = findPharmacyIndex(marker.getPosition().latitude, marker.getPosition().longitude);
                if (pharmacyIndex != -1) {
                    selectedPharmacy = pharmacies.get(pharmacyIndex);
                    selectedPharmacyLayout.setVisibility(View.VISIBLE);
                    pharmacyTitleView.setText(selectedPharmacy.getLine2());
                    // The getters return the fields as doInBackground stored them: city holds the
                    // address1 value, state the city name and country the state name, followed by
                    // the zip and a fixed country suffix.
                    String pharmacyAddress = selectedPharmacy.getCity() + ", " + selectedPharmacy.getState() + ", " + selectedPharmacy.getCountry() + " " + selectedPharmacy.getZipCode() + ", United States";
                    pharmacyAddressView.setText(pharmacyAddress);
                }
                lastClickedMarker = marker;
                // Returning false lets the map run its default click handling as well, centring
                // the camera on the marker.
                return false;
            }
        });
    }

    public void runInitialSearch() {
        searchPharmacies();
    }

    public void searchPharmacies() {
        // Uses the intent's postal code, or the profile's once onMapReady has run; the task may
        // replace patientId with the logged-in user id.
        new PharmacySearchTask(city, postalCode, patientId,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public BitmapDescriptor getHueIcon(int color) {
        float[] hsv = new float[3];
        // convert your color to hsv
        Color.colorToHSV(color, hsv);
        // extract your HUE
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Does nothing when the field or the input manager is missing.
        if(enterAddressEditText != null) {
            if(imm != null) {
                imm.hideSoftInputFromWindow(enterAddressEditText.getWindowToken(), 0);
            }
        }
    }


    private TextWatcher addressTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String addressLookup = enterAddressEditText.getText().toString();
            // A search starts only when the text is exactly five characters long, e.g. on typing
            // the fifth digit of 90210; other lengths wait for the search button. The field is
            // disabled until onPostExecute enables it again, so typing cannot start a second
            // search meanwhile.
            if(addressLookup.length() == 5) {
                enterAddressEditText.setEnabled(false);
                moveCameraToAddress(addressLookup);
                new PharmacySearchTask(city, addressLookup, patientId, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                hideKeyboard();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public int findPharmacyIndex(double latitude, double longitude) {
        for (int i = 0; i < pharmacies.size(); i++) {
            // Exact double equality works because each marker is built from the same latitude and
            // longitude stored in the pharmacy; returns the first match, or -1 when none matches.
            if (pharmacies.get(i).getLatitude() == latitude && pharmacies.get(i).getLongitude() == longitude) {
                return i;
            }
        }
        return -1;
    }

    protected void askToSelectLocation() {
        // A new registration has no pharmacy to replace, so the search starts without asking.
        if (newPatientRegistration) {
            runInitialSearch();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a new location?");
            builder.setMessage("Select a new pharmacy location to replace the existing location.");
            // Not cancelable, so the user must pick Select or Cancel; Cancel ends the activity
            // with RESULT_CANCELED and an empty intent.
            builder.setCancelable(false);
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    runInitialSearch();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The map is requested before the search can start, but either may finish first;
        // onPostExecute waits for the map when googleMap is still null.
        setContentView(R.layout.activity_maps);
        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map))
                .getMapAsync(this);
        searchButton = findViewById(R.id.searchButton);
        enterAddressEditText = findViewById(R.id.enterAddressEditText);
        pharmacyTitleView = findViewById(R.id.pharmacyTitle);
        pharmacyAddressView = findViewById(R.id.pharmacyAddress);
        selectedPharmacyLayout = findViewById(R.id.selectedPharmacyLayout);
        choosePharmacyButton = findViewById(R.id.choosePharmacy);
        serviceClient = LocationServices.getFusedLocationProviderClient(this);
        city = getIntent().getStringExtra("city");
        // A missing postalCode extra stays null until onMapReady loads the profile, which happens
        // only for an existing patient.
        postalCode = getIntent().getStringExtra("postalCode");
        patientId = getIntent().getStringExtra("patientID");
        newPatientRegistration = getIntent().getBooleanExtra("NewPatientRegistration", false);
        // Runs after the extras are read because the search task copies city, postalCode and
        // patientId when it is built.
        askToSelectLocation();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever text is in the field, of any length, goes both to the geocoder and, as
                // the zip parameter, to the search.
                searchAddress = enterAddressEditText.getText().toString();
                moveCameraToAddress(searchAddress);
                new PharmacySearchTask(city, searchAddress, patientId, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        enterAddressEditText.addTextChangedListener(addressTextWatcher);

        choosePharmacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Each field goes back under the same string key doInBackground read it from, so
                // the caller receives the server's field names; the whole PlaceAddress is attached
                // as well under selected_pharmacy.
                returnIntent.putExtra(getString(R.string.store_name), selectedPharmacy.getLine2());
                returnIntent.putExtra(getString(R.string.address1), selectedPharmacy.getCity());
                returnIntent.putExtra(getString(R.string.city_name), selectedPharmacy.getState());
                returnIntent.putExtra(getString(R.string.state_name), selectedPharmacy.getCountry());
                returnIntent.putExtra(getString(R.string.zip_code), selectedPharmacy.getZipCode());
                returnIntent.putExtra(getString(R.string.pharmacy_latitude), selectedPharmacy.getLatitude());
                returnIntent.putExtra(getString(R.string.pharmacy_longitude), selectedPharmacy.getLongitude());
                returnIntent.putExtra(getString(R.string.pharmacyID), selectedPharmacy.getStreet());
                returnIntent.putExtra(getString(R.string.pharmacyPrimaryPhone), selectedPharmacy.getLine1());
                returnIntent.putExtra(getString(R.string.selected_pharmacy), selectedPharmacy);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

    }

    public class PharmacySearchTask extends AsyncTask<Void, Void, Boolean> {

        private String zipCode;
        private String patientId;
        private String city;
        /**
         * Every call in this class passes true, which makes doInBackground search by zip code and
         * not by patient id.
         */
        private boolean zipSearchOnly;
        // Filled in the background and handed to the activity on the main thread, so searches
        // that run at the same time never share a list.
        private final List<PlaceAddress> found = new ArrayList<>();

        public PharmacySearchTask(String city, String zipCode, String patientId, boolean zipSearchOnly) {
            this.city = city;
            this.zipCode = zipCode;
            this.patientId = patientId;
            // Read on the thread that builds the task, before any background work.
            int userId = SessionState.getUserId(MapsActivity.this);
            if (userId > 0) {
                // A logged-in user's id replaces the given patient id
                this.patientId = String.valueOf(userId);
            }
            this.zipSearchOnly = zipSearchOnly;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            String url;
            // The patient-id URL needs a non-empty id and zipSearchOnly false; otherwise the zip
            // code, null included, is appended, e.g. base URL, search path, then "?" plus the zip
            // key, "=" and 90210.
            if (patientId != null && !patientId.equals("") && !zipSearchOnly) {
                url = WelleLorApplication.baseUrl + getString(R.string.url_pharmacy_search) + "?" + getString(R.string.patient_id) + "=" + patientId;
            } else {
                url = WelleLorApplication.baseUrl + getString(R.string.url_pharmacy_search) + "?" + getString(R.string.zip) + "=" + zipCode;
            }

            boolean success = true;
            // A null response, or a body without an "object" holding an "Items" array, marks the
            // search failed; pharmacies parsed before a JSONException stay in found.
            JSONObject json = HttpRequest.getJsonFlagged(MapsActivity.this, url, true);
            found.clear();
            if (json != null) {
                try {
                    JSONObject pharmacyObject = json.getJSONObject("object");
                    JSONArray pharmacyList = pharmacyObject.getJSONArray("Items");
                    for (int i = 0; i < pharmacyList.length(); i++) {
                        JSONObject pharmacyJson = pharmacyList.getJSONObject(i);
                        PlaceAddress address = new PlaceAddress();
                        // Server fields go into PlaceAddress fields of other names: the pharmacy
                        // id into street, store name into line2, phone into line1; the marker
                        // listener and choose button read them back the same way.
                        address.setStreet(pharmacyJson.optString(getString(R.string.pharmacyID)));
                        address.setLine2(pharmacyJson.optString(getString(R.string.store_name)));
                        address.setCity(pharmacyJson.optString(getString(R.string.address1)));
                        address.setState(pharmacyJson.optString(getString(R.string.city_name)));
                        address.setCountry(pharmacyJson.optString(getString(R.string.state_name)));
                        address.setZipCode(pharmacyJson.optString(getString(R.string.zip_code)));
                        // optDouble gives NaN for a missing key, and NaN never equals itself, so
                        // such a pharmacy is never matched by isDuplicate or findPharmacyIndex.
                        address.setLatitude(pharmacyJson.optDouble(getString(R.string.pharmacy_latitude)));
                        address.setLongitude(pharmacyJson.optDouble(getString(R.string.pharmacy_longitude)));
                        address.setLine1(pharmacyJson.optString(getString(R.string.pharmacyPrimaryPhone)));


                        // An entry is kept only when found holds no equal PlaceAddress and none at
                        // the same coordinates, so of two pharmacies at one spot the first listed
                        // wins and each marker maps back to one pharmacy.
                        if (!found.contains(address)) {
                            if (!isDuplicate(address))
                                found.add(address);
                        }

                    }
                } catch (JSONException e) {
                    success = false;
                }
            } else {
                success = false;
            }
            return success;
        }

        public boolean isDuplicate(PlaceAddress address) {
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).getLatitude() == address.getLatitude() && found.get(i).getLongitude() == address.getLongitude()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread whether or not the search succeeded: the progress indicator
            // hides, the search area shows and the zip field is enabled again.
            HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), false);
            findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
            enterAddressEditText.setEnabled(true);
            // Taking the task's own list means each later task fills a fresh list while this one
            // becomes the displayed set.
            pharmacies = found;
            // A new registration's search starts in onCreate and can end before onMapReady; the
            // markers then wait for the map, after onMapReady's own callback.
            if (googleMap == null) {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                        .getMapAsync(map -> addMarkers());
            } else {
                addMarkers();
            }
        }

        public void addMarkers() {
            // Markers use the default icon and carry no title. Clicks are mapped back to
            // pharmacies by position alone, so an earlier search's markers go first.
            googleMap.clear();
            // Clearing the map removed the highlighted marker, so the reference is dropped and the
            // click listener will not recolour a removed marker.
            lastClickedMarker = null;
            for (int i = 0; i < pharmacies.size(); i++) {
                double latitude = pharmacies.get(i).getLatitude();
                double longitude = pharmacies.get(i).getLongitude();
                LatLng position = new LatLng(latitude, longitude);
                googleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .icon(BitmapDescriptorFactory.defaultMarker()));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress indicator on the main thread before the request starts.
            HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), true);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Each location update replaces the map's loaded callback; once the map has loaded it adds
        // a "New Position" marker at the camera centre, not at the reported location.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                LatLng position = googleMap.getCameraPosition().target;
                googleMap.addMarker(new MarkerOptions().position(position).title("New Position"));
            }
        });
    }

    /**
     * This and the remaining connection and provider callbacks take no action.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}


    @Override
    public void onConnected(Bundle connectionHint) {}

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(ConnectionResult result) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
