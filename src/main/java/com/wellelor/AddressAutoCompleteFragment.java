/*
 * Lets the user type an address, searches a place index for matches on a background thread, and
 * hands the chosen place back through the parent fragment manager. onCreate reads the arguments
 * written by newInstance. onViewCreated attaches a text watcher that, once the text is longer than
 * searchCharLimit, turns on the refresh spinner and runs searchPlaces off the UI thread.
 * searchPlaces queries the Amazon Location client, drops places without a number, street or postal
 * code, and posts the list to showIfCurrent. showIfCurrent shows the list only if the search box
 * still holds the searched text. Tapping a row sends the address parts as a fragment result under
 * "REQUEST_ADDRESS_SELECT" and pops the back stack.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.geo.AmazonLocationClient;
import com.amazonaws.services.geo.model.Place;
import com.amazonaws.services.geo.model.SearchForTextResult;
import com.amazonaws.services.geo.model.SearchPlaceIndexForTextRequest;
import com.amazonaws.services.geo.model.SearchPlaceIndexForTextResult;
import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

public class AddressAutoCompleteFragment extends Fragment {

    private static final String ARG_LONGITUDE = "ARG_LONGITUDE";
    private static final String ARG_LATITUDE = "ARG_LATITUDE";
    private TextView searchText;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The adapter is built over this same list, so setResults changes it in place and then
     * notifies the adapter instead of replacing it.
     */
    private ArrayAdapter<Place> resultsAdapter;
    private List<Place> results;
    /**
     * The text must be strictly longer than this resource value before any search runs.
     */
    private int searchCharLimit;
    private boolean isNewUser;
    private String address;

    /**
     * Both coordinates at exactly 0 mean no known location, and getBiasPosition then sends no
     * bias.
     */
    private double longitude;
    private double latitude;

    public AddressAutoCompleteFragment() {
        // Required empty public constructor
    }

    /**
     * The "address" and "is_new_user" keys are literal strings while the coordinates use the
     * constants; onCreate reads back the same four keys.
     */
    public static AddressAutoCompleteFragment newInstance(String address, boolean isNewUser, double longitude, double latitude) {
        AddressAutoCompleteFragment fragment = new AddressAutoCompleteFragment();
        Bundle args = new Bundle();
        args.putString("address", address);
        args.putBoolean("is_new_user", isNewUser);
        args.putDouble(ARG_LONGITUDE, longitude);
        args.putDouble(ARG_LATITUDE, latitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: no address, not a new user, and
        // coordinates 0,0, which count as no location.
        if (getArguments() != null) {
            isNewUser = getArguments().getBoolean("is_new_user");
            address = getArguments().getString("address");
            longitude = getArguments().getDouble(ARG_LONGITUDE);
            latitude = getArguments().getDouble(ARG_LATITUDE);
        }
        // This needs the host activity, which is attached by the time onCreate runs.
        setupBackHandling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_address_auto_complete, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        final Activity activity = getActivity();
        if (activity == null) return;

        searchCharLimit = activity.getResources().getInteger(R.integer.limit_search_characters);

        swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);

        ListView listView = v.findViewById(R.id.list_view_results);
        searchText = v.findViewById(R.id.search_text);
        View cancelButton = v.findViewById(R.id.button_cancel);

        results = new ArrayList<>();
        // ArrayAdapter would otherwise show each Place's toString(), so getView replaces the row
        // text with the place label.
        resultsAdapter = new ArrayAdapter<Place>(activity, R.layout.list_item_text, results) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text = (TextView) view;
                text.setText(results.get(position).getLabel());
                return view;
            }
        };
        listView.setOnItemClickListener(this::onResultClicked);
        listView.setAdapter(resultsAdapter);

        cancelButton.setOnClickListener(clickedView -> onClearClicked(clickedView));

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // The clear button shows only while there is text to clear.
                setViewVisible(cancelButton, (editable.length() > 0));
                // Each edit past the limit starts its own background search, and showIfCurrent
                // later discards the older ones. With a limit of 3, typing "12 M" searches but "12
                // " does not. When the text shrinks to the limit or below, no search starts and
                // the old results stay listed.
                if (swipeRefresh != null && editable.length() > searchCharLimit) {
                    swipeRefresh.setRefreshing(true);

                    Runnable task = () -> runSearch();

                    ThemeHelper.runInBackground(activity, task);
                }
            }

            private void runSearch() {
                searchPlaces();
            }
        };
        // The watcher is attached before the initial text is set, so a starting address longer
        // than the limit fires a search at once.
        searchText.addTextChangedListener(textWatcher);
        // The search starts from the street text it was opened with.
        if (address != null) searchText.setText(address);

        searchText.requestFocus();

        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT requests the keyboard for the focused search field without forcing it
            // open.
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
        TextView submitButton = v.findViewById(R.id.submit_button);
        if (isNewUser) {
            submitButton.setText(R.string.register);
        }

        // The submit button is hidden while the keyboard is up and shown again when it closes; the
        // listener is tied to the view's lifecycle owner.
        KeyboardVisibilityEvent.setEventListener(activity, getViewLifecycleOwner(), (keyboardVisible) -> onSubmitVisibilityChanged(submitButton, keyboardVisible));

        // The toolbar appears only inside PatientInformationActivity, and its back arrow goes
        // through the activity's back handling, which reaches the callback from setupBackHandling.
        if (activity instanceof PatientInformationActivity) {
            Toolbar toolbar = v.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(clickedView -> onToolbarBack(activity, clickedView));
        }
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private void setupBackHandling() {
        FragmentActivity host = getActivity();
        if (host == null) {
            return;
        }

        // The callback is registered with this fragment as lifecycle owner. For a new user, back
        // finishes the whole host activity; otherwise it pops only this fragment.
        host.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isNewUser) {
                    host.finish();
                } else {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
    }

    private static void onToolbarBack(Activity activity, View v) {
        activity.onBackPressed();
    }

    private void onSubmitVisibilityChanged(TextView submitButton, boolean keyboardVisible) {
        setViewVisibleIfNotNull(submitButton, !keyboardVisible);
    }

    /**
     * The empty text is not longer than the limit, so the watcher starts no search. The list is
     * then emptied on the UI thread.
     */
    private void clearSearchText(TextView searchText) {
        searchText.setText("");

        final Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> clearResults());
    }

    private void clearResults() {
        setResults(new ArrayList<Place>());
    }

    /**
     * This does nothing until onViewCreated has built the adapter, list and spinner. Otherwise it
     * swaps the contents in place and always stops the spinner.
     */
    private void setResults(List<Place> resultList) {

        if (resultsAdapter == null || swipeRefresh == null || results == null) {
            return;
        }

        results.clear();
        results.addAll(resultList);
        resultsAdapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
    }

    private void showResults(List<Place> resultList) {
        setResults(resultList);
    }

    /**
     * An example: a search for "12 Main" returns after the user has typed "12 Main S". The terms
     * differ, so the list is dropped and the spinner stays on for the newer search to stop. If the
     * text has shrunk to the limit or below, only the spinner stops.
     */
    private void showIfCurrent(String searchTerm, List<Place> resultList) {
        if (searchText == null) return;
        String current = searchText.getText().toString();
        if (current.length() <= searchCharLimit) {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        } else if (searchTerm.equals(current)) {
            showResults(resultList);
        }
    }

    /**
     * This runs on the background thread from the watcher and rechecks the length, because the
     * text may have changed since the search was scheduled.
     */
    private void searchPlaces() {
        final Activity activity = getActivity();
        if (activity == null || searchText == null) return;

        final String searchTerm = searchText.getText().toString();
        if (searchTerm.length() <= searchCharLimit) {
            activity.runOnUiThread(() -> showIfCurrent(searchTerm, new ArrayList<Place>()));
            return;
        }

        List<Place> resultList = new ArrayList<>();
        try {

            // Initialize the Amazon Cognito credentials provider
            CognitoCredentialsProvider credentialsProvider = new CognitoCredentialsProvider(
                    "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity pool ID
                    Regions.US_EAST_1 // Region
            );
            AmazonLocationClient client = new AmazonLocationClient(credentialsProvider);

            // Results are limited to one country's index entries and matched against the current
            // search term.
            SearchPlaceIndexForTextRequest req = new SearchPlaceIndexForTextRequest().withIndexName("DermTech")
                    .withFilterCountries("USA")
                    .withText(searchTerm);

            List<Double> biasPosition = getBiasPosition();
            if (biasPosition != null) {
                req = req.withBiasPosition(biasPosition);
            }

            SearchPlaceIndexForTextResult apiResults = client.searchPlaceIndexForText(req);
            List<SearchForTextResult> gResults = apiResults.getResults();
            for (SearchForTextResult result : gResults) {
                Place place = result.getPlace();

                // Skip places missing any of these address parts
                List<String> addressParts = new ArrayList<String>(Arrays.asList(place.getAddressNumber(), place.getStreet(), place.getPostalCode()));
                boolean hasBlankPart = false;
                for (String part : addressParts) {
                    if (StringUtils.isBlank(part)) {
                        hasBlankPart = true;
                        break;
                    }
                }
                if (hasBlankPart) {
                    continue;
                }
                resultList.add(result.getPlace());
            }

        } catch (Exception e) {
            // Any failure in the credentials, request or parsing ends here. The list may be empty
            // or partly filled and is still posted below, so the spinner is stopped either way.
            AppLogger.logException(activity, e, ActivityNavigator.class, String.format("getAutoCompleteResultList error: %s %s", searchTerm, e), "", AppLogger.ActionType.none, "", "");
        }

        // Adapter and view updates must happen on the UI thread, so the finished list is posted
        // there.
        activity.runOnUiThread(() -> showIfCurrent(searchTerm, resultList));
    }

    // Returns longitude and latitude, or null when no location is known
    private List<Double> getBiasPosition() {
        // A real location at exactly 0,0 is also treated as missing. The list is ordered longitude
        // first, matching the bias position format of the location API.
        if (longitude == 0 && latitude == 0) {
            AppLogger.logInfo(getContext(), "Bias position not used, geolocation missing");
            return null;
        }
        return Arrays.asList(longitude, latitude);
    }

    private void onResultClicked(AdapterView parent, View v, int position, long id) {
        selectResult(position);
    }

    private void onClearClicked(View v) {
        clearSearchText(searchText);
    }

    private void selectResult(int pos) {

        Context context = getContext();
        // The bounds check guards against a click on a row whose list has since been replaced with
        // a shorter one.
        if (context != null && results != null && pos < results.size()) {

            Bundle bundle = new Bundle();

            Place result = results.get(pos);
            String address = formatAddress(result);
            String city = nullToEmpty(result.getMunicipality());
            String province = nullToEmpty(result.getRegion());
            String postalCode = nullToEmpty(result.getPostalCode());
            // Only the first space-separated token is kept, so "12345 6789" becomes "12345"; an
            // empty code stays empty.
            postalCode = postalCode.split(" ")[0];

            // The bundle keys come from string resources, so the receiver of the fragment result
            // must read the same resources.
            bundle.putString(context.getString(R.string.address), address);
            bundle.putString(context.getString(R.string.city), city);
            bundle.putString(context.getString(R.string.province), province);
            bundle.putString(context.getString(R.string.postal_code), postalCode);
            getParentFragmentManager().setFragmentResult("REQUEST_ADDRESS_SELECT", bundle);

            // The result is set before popping, so the listener receives it as this fragment
            // leaves.
            getParentFragmentManager().popBackStack();
        }
    }

    private String formatAddress(Place result) {

        // The parts are joined with one space even when one of them is missing, so a missing
        // number gives " Main St" with a leading space.
        return TextUtils.join(" ", new String[]{nullToEmpty(result.getAddressNumber()), nullToEmpty(result.getStreet())});
    }

    private void setViewVisibleIfNotNull(View submitButton, boolean visible) {
        if (submitButton == null) return;
        setViewVisible(submitButton, visible);
    }

    private void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
