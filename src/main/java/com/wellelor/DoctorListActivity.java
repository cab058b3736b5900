/*
 * Lets the user pick a provider or a clinic to refer to, and returns the choice to the caller as
 * an activity result. startDownload runs the doctor and clinic downloads as two background jobs.
 * Each parser fetches a policy for every entry, upserts the entry into the DoctorDatabase cache
 * and records policy ids in policySsids, which is locked because several threads touch it. The
 * shown list is rebuilt from the cache by filterAndDisplay, filtered by mode, search text and
 * two-way referral eligibility. The two loaded flags decide when the spinner hides and when a
 * single-result auto-referral is tried.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorListActivity extends BaseActivity {

    // to browse and select doctors
    private boolean doctorsLoaded;
    /**
     * Each download sets its flag on its own thread before posting its result, and startDownload
     * clears both. Both must be true before the spinner hides or an auto-referral is tried.
     */
    private boolean clinicsLoaded;
    private SwipeRefreshLayout swipeRefresh;
    private DoctorDatabase doctorCache;
    private ArrayAdapter<Doctor> adapter;
    private ListView listView;
    /**
     * The rows currently shown. It is replaced by a new list on every rebuild and read by position
     * in the adapter's getView.
     */
    private List<Doctor> doctors;
    private EditText searchField;
    private DiagnosisRepository policyChecker;
    /**
     * Policy ids fetched during this session. Download threads write it and the UI thread reads
     * it, so every access synchronizes on the set. An id already in it suppresses the policy
     * prompt in returnSelectedReferral.
     */
    private HashSet<Integer> policySsids;
    private View cancelButton;
    private String selectedCondition;
    /**
     * True when the launching intent carried a non-blank condition. It adds the condition to both
     * download URLs and enables auto-referral and the no-condition warning.
     */
    private boolean hasSelectedCondition;
    /**
     * Read from shared preferences. When true it forces clinic mode whatever the toggles show.
     */
    private boolean restrictedToClinic;
    private Checkup userContext;
    private View toolbarView;
    private TextView toolbarTitle;
    private ToggleButton providerToggle;
    private ToggleButton clinicToggle;
    /**
     * PNG-encoded fallbacks written into rows that have no picture: the avatar for providers and
     * the rendered placeholder for clinics.
     */
    private byte[] defaultLogoBytes;
    private byte[] placeholderBytes;

    // to combine providers and clinics in a list
    private Doctor toDisplayItem(Doctor item) {
        // In clinic mode a fresh Doctor is built that carries only the row's policy and picture,
        // with applyDoctorClinic applied to the copy. Provider rows are shown as they are.
        if (isClinicSelected()) {
            Doctor clinic = new Doctor();
            clinic.setPolicy(item.getPolicy());
            clinic.setProfilePicture(item.getProfilePicture());
            CaseSubmission.applyDoctorClinic(this, clinic);
            return clinic;
        } else {
            return item;
        }
    }

    @NonNull
    private View bindDoctorRow(@NonNull View convertView, @NonNull Doctor item) {
        CaseSubmission.applyDoctorClinic(this, item);
        final TextView txtname = convertView.findViewById(R.id.text_name);
        final ImageView imageview = convertView.findViewById(R.id.profile_image);
        final boolean useProfileLoader;
        final String title;
        final String clinicName;

        // Clinic rows use the clinic name as title, an empty clinic line and no profile loader.
        // Provider rows use getEmail as title and the clinic as a second line. A row without a
        // picture gets the matching placeholder bytes written into the item itself.
        if (isClinicSelected()) {
            // These are cleared because convertView may be a recycled provider row that still
            // shows an avatar and the circle border.
            imageview.setImageBitmap(null);
            imageview.setBackground(null);
            title = item.getClinic();
            clinicName = "";
            useProfileLoader = false;
            if (!item.hasProfileImage()) {
                item.setProfilePicture(placeholderBytes);
            }
        } else {
            title = item.getEmail();
            clinicName = item.getClinic();
            imageview.setImageResource(R.drawable.circle_border);
            if (!item.hasProfileImage()) {
                item.setProfilePicture(defaultLogoBytes);
            }
            useProfileLoader = true;
        }

        txtname.setText(title);
        ListHeightUtil.setTextOrHide(convertView.findViewById(R.id.text_specialty), item.getSpecialtyLabel(this));
        ListHeightUtil.setTextOrHide(convertView.findViewById(R.id.text_location), item.getCity());
        ListHeightUtil.setTextOrHide(convertView.findViewById(R.id.text_clinic_name), clinicName);

        StringUtils.loadProfileImageAsync(this, item, convertView, useProfileLoader);
        return convertView;
    }

    //utility methods

    private int readPolicySsid(@NonNull Doctor item) {
        // Reads the policy id from the stored policy JSON, using the ssid key if present and
        // otherwise the id key. optInt yields 0 when the value is absent or not numeric, so
        // callers test for > 0. A null policy or unparsable JSON gives -1, and the parse failure
        // is logged.
        final String doctorPolicy = item.getPolicy();
        if (doctorPolicy != null) {
            try {
                final JSONObject policy = new JSONObject(doctorPolicy);
                final String ssidKey = policy.has(getString(R.string.ssid)) ? getString(R.string.ssid) : getString(R.string.id);
                return policy.optInt(ssidKey);
            } catch (Exception e) {
                AppLogger.logException(DoctorListActivity.this, e, getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.sync, doctorPolicy, "");
            }
        }
        return -1;
    }

    private String buildUrl(int urlStringResId) {
        // Joins the base URL and the endpoint path. The selected condition is added as a query
        // parameter only when one was given.
        final String baseUrl = WelleLorApplication.baseUrl;
        final String urlString = getString(urlStringResId);
        final Uri uri = Uri.parse(baseUrl + urlString);
        if (!hasSelectedCondition) {
            return uri.toString();
        }
        final Uri.Builder builder = uri.buildUpon().appendQueryParameter(getString(R.string.mole_skin_condition), selectedCondition);
        return builder.build().toString();
    }

    private boolean isIneligible(@NonNull Doctor item) {
        // A row is ineligible if referral is refused in either direction, user to doctor or doctor
        // to user. Both directions are checked against the row's selected clinic.
        return !policyChecker.isReferralAllowed(SessionState.getUserId(DoctorListActivity.this), item.getSsid(), userContext, true, item.getSelectedClinicId())
                || !policyChecker.isReferralAllowed(item.getSsid(), SessionState.getUserId(DoctorListActivity.this), userContext, true, item.getSelectedClinicId());
    }

    //logic

    private boolean isClinicSelected() {
        // The restriction flag overrides the toggle. When no toggle is bound yet, provider mode is
        // assumed.
        return restrictedToClinic || clinicToggle != null && clinicToggle.isChecked();
    }

    private boolean matchesSearch(@NonNull Doctor item) {
        // Every row matches when there is no search field or the query is empty.
        if (searchField == null) {
            return true;
        }
        final String query = searchField.getText().toString();
        if (query.length() == 0) {
            return true;
        }
        // This is a case-insensitive substring match over title, email address and clinic. A fixed
        // locale keeps the lowercasing independent of the device language, so a query "ann"
        // matches a title "Dr. Annabel".
        final Locale locale = Locale.US;
        final String needle = query.toLowerCase(locale);
        return item.getEmail().toLowerCase(locale).contains(needle)
                || (item.getEmailAddress() != null && item.getEmailAddress().toLowerCase(locale).contains(needle))
                || (item.getClinic() != null && item.getClinic().toLowerCase(locale).contains(needle));
    }

    private void addDoctorItem(Doctor item) {
        // The row goes into the list that getView reads by position and also into the adapter,
        // which holds the count and notifies the ListView. addIfEligible posts this call to the UI
        // thread.
        doctors.add(item);
        adapter.add(item);
    }

    private void handleDownloadResult(boolean ok) {
        // Each finished download posts its own result, so the spinner hides only after both have
        // reported.
        if ((clinicsLoaded && doctorsLoaded)) {
            HttpRequest.setProgressVisible(swipeRefresh, false);
        }
        // On success the list is rebuilt, and a single-result auto-referral is allowed only when a
        // condition was selected. On failure with a condition, the warning dialog sends the user
        // to the dashboard. Without a condition, a connection error is shown and the cached list
        // is redisplayed.
        if (ok) {
            filterAndDisplay(hasSelectedCondition);
            return;
        }
        if (hasSelectedCondition) {
            showNoConditionError();
        } else {
            buildErrorDialog(getString(R.string.error_connection));
            refreshList();
        }
    }

    private void onNoConditionDialogOk(DialogInterface dialog, int which) {
        // Acknowledging the no-condition warning leaves the referral flow for the dashboard.
        ActivityNavigator.openDashboard(DoctorListActivity.this, false);
    }

    private void confirmPolicyReferral(@NonNull Doctor item) {
        // Fetches and stores the chosen row's policy. The JSON returned by applyDoctorClinic is
        // passed as the clinic data and the current mode as the clinic flag.
        fetchPolicyAndSave(item, CaseSubmission.applyDoctorClinic(this, item), isClinicSelected());
    }

    private void declinePolicyAndReturn(Doctor item, boolean autoSelected) {
        returnSelectedReferral(item, autoSelected);
    }

    //callbacks

    private void onDoctorItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Clicks that arrive before the adapter exists are ignored. A manual choice is never
        // flagged as auto-selected.
        if (adapter == null) {
            return;
        }
        Doctor item = adapter.getItem(position);
        returnSelectedReferral(item, false);
    }

    private void onClearSearchClick(View v) {
        searchField.setText("");
    }

    //callbacks bridged to main thread

    private void postHandleResult(boolean success) {
        // Download threads hand their results to the UI thread, because handleDownloadResult
        // touches views and shows dialogs.
        runOnUiThread(() -> handleDownloadResult(success));
    }

    private void onClinicDownloadDone(boolean success) {
        // The flag is set before the result is posted, so the posted handler sees it.
        clinicsLoaded = true;
        postHandleResult(success);
    }

    private void onDoctorDownloadDone(boolean success) {
        doctorsLoaded = true;
        postHandleResult(success);
    }

    // ui

    private void showNoConditionError() {
        buildClickDialog(getString(R.string.error_no_skin_condition), getString(R.string.warning), this::onNoConditionDialogOk);
    }

    private void returnSelectedReferral(@NonNull Doctor item, boolean isAutoSelected) {
        // Views must be bound first, and swipeRefresh is set in initViews.
        if (swipeRefresh == null) {
            return;
        }
        // The policy prompt is considered only while a refresh is still running; once the
        // downloads are done, it is skipped.
        boolean skipPolicyPrompt = !swipeRefresh.isRefreshing();
        Intent data = new Intent();
        data.putExtra(getString(R.string.referred_doctor_id), item.getSsid());
        data.putExtra(getString(R.string.doctor_name), item.getEmail());
        // The caller receives a copy of the fetched policy ids. The copy is taken under the lock
        // because download threads may still be adding ids.
        synchronized (policySsids) {
            data.putExtra("updatedPoliciesSsids", new HashSet<Integer>(policySsids));
        }
        data.putExtra(getString(R.string.referred_clinic_id), item.getSelectedClinicId());
        data.putExtra(getString(R.string.intent_is_auto_selected_provider), isAutoSelected);
        // A policy id is attached only when it is positive, since readPolicySsid gives -1 for a
        // missing or broken policy and 0 for a policy without an id. If this policy was already
        // fetched this session, the prompt is skipped too.
        int policySsid = readPolicySsid(item);
        if (policySsid > 0) {
            data.putExtra(getString(R.string.policy_id), policySsid);
            synchronized (policySsids) {
                skipPolicyPrompt |= policySsids.contains(policySsid);
            }
        }
        if (!skipPolicyPrompt) {
            // The prompt gets two callbacks. One fetches and stores this row's policy. The other
            // returns the referral again with the same auto-selected flag. The activity stays open
            // for now.
            ThemeHelper.startBackgroundThread(this, getString(R.string.policy),
                    () -> confirmPolicyReferral(item),
                    () -> declinePolicyAndReturn(item, isAutoSelected));
            return;
        }
        // Without a policy prompt, the result is set and the screen closes right away.
        setResult(RESULT_OK, data);
        finish();
    }

    // parsing download callbacks

    private void parseClinicResults(JSONObject json) {
        // Runs on the clinic download thread. A missing response or results array is reported as a
        // failure, and the cache is left untouched.
        if (json == null) {
            postHandleResult(false);
            return;
        }
        final JSONArray clinicArray = json.optJSONArray(getString(R.string.results));
        // Logos are downloaded at the thumbnail size, read from the dimension resource in pixels.
        final float thumbnailMaxPx = getResources().getDimension(R.dimen.thumbnail_size);
        if (clinicArray == null) {
            postHandleResult(false);
            return;
        }
        Set<Integer> refreshedClinicIds = new HashSet<>();
        // Each clinic is handled on its own, so a failure is logged and reported but the loop goes
        // on. The clinic's id is recorded first, so a clinic that fails later still counts as
        // present and is not pruned below.
        for (int i = 0; i < clinicArray.length(); i++) {
            try {
                JSONObject clinicJson = clinicArray.getJSONObject(i);
                refreshedClinicIds.add(clinicJson.optInt(getString(R.string.id)));
                Doctor clinic = new Doctor();
                CaseSubmission.applyClinicLocation(this, clinic, clinicJson);
                // Logos are padded to a square and stored as bytes: PNG when the URL ends in .png,
                // JPEG otherwise.
                if (clinicJson.has(getString(R.string.logo))) {
                    String logoUrl = clinicJson.optString(getString(R.string.logo));
                    int clinicId = clinicJson.optInt(getString(R.string.id));
                    Bitmap raw = HttpRequest.downloadBitmap(this, logoUrl, thumbnailMaxPx, R.string.type_clinic_logo, clinicId);
                    Bitmap padded = BitmapUtils.padToSquare(this, raw);
                    Bitmap.CompressFormat fmt = logoUrl.endsWith(".png")
                            ? Bitmap.CompressFormat.PNG
                            : Bitmap.CompressFormat.JPEG;
                    clinic.setProfilePicture(BitmapUtils.bitmapToBytes(padded, fmt));
                }
                // The clinic's policy is fetched and the clinic is upserted into the cache before
                // it is offered to the list.
                fetchPolicyAndSave(clinic, clinicJson, true);
                addIfEligible(clinic);
            } catch (Exception e) {
                AppLogger.logException(DoctorListActivity.this, e,
                        getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.sync, clinicArray.toString(), "");
                postHandleResult(false);
            }
        }
        //remove deleted clinics from the database
        List<Doctor> cachedClinics = doctorCache.getDoctorList(-2);
        Set<Integer> cachedClinicIds = new HashSet<>();
        for (Doctor cachedClinic : cachedClinics) {
            CaseSubmission.applyDoctorClinic(this, cachedClinic);
            if (cachedClinic.getSsid() != 0) {
                continue;
            }
            cachedClinicIds.add(cachedClinic.getSelectedClinicId());
        }
        cachedClinicIds.removeAll(refreshedClinicIds);
        for (int clinicId : cachedClinicIds) {
            doctorCache.removeDoctorsForAccount(clinicId);
        }
    }

    /**
     * Runs on the doctor download thread. Each entry pairs a doctor object with a clinic object,
     * and entries missing either half are logged and skipped.
     */
    private void parseDoctorResults(JSONObject json) {
        if (json == null) {
            postHandleResult(false);
            return;
        }
        final JSONArray networkArray = json.optJSONArray(getString(R.string.object));
        if (networkArray == null) {
            postHandleResult(false);
            return;
        }
        Set<Integer> refreshedDoctorIds = new HashSet<>();
        try {
            for (int i = 0; i < networkArray.length(); i++) {
                JSONObject pairObj = networkArray.getJSONObject(i);
                JSONObject doctorObj = pairObj.optJSONObject(getString(R.string.doctor));
                JSONObject clinicObj = pairObj.optJSONObject(getString(R.string.clinic));
                if (doctorObj == null || clinicObj == null) {
                    AppLogger.logWithDetails(DoctorListActivity.this, "Missing doctor/clinic",
                            AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR, -1, "", "",
                            AppLogger.Severity.error, json.toString());
                    continue;
                }
                final int ssid = doctorObj.optInt(getString(R.string.id));
                // parseDoctor returns null for entries flagged deleted. Those are deleted from the
                // cache by ssid and, if a row was deleted, removed from the shown list through
                // Doctor's equals on a Doctor that carries only that ssid.
                Doctor doctorUser = parseDoctor(doctorObj);
                if (doctorUser != null) {
                    doctorUser.setAccountUserId(pairObj.optInt(getString(R.string.accountuser_id)));
                    fetchPolicyAndSave(doctorUser, clinicObj, false);
                    addIfEligible(doctorUser);
                    // Doctors are tracked by account user id, not ssid, for the pruning below.
                    refreshedDoctorIds.add(doctorUser.getAccountUserId());
                } else {
                    Doctor deleted = new Doctor();
                    deleted.setSsid(ssid);
                    if (doctorCache.deleteByColumn(ssid, R.string.ssid)) {
                        doctors.remove(deleted);
                    }
                }
            }
            // The list is rebuilt on the UI thread once every entry has been stored.
            runOnUiThread(this::refreshList);
        } catch (Exception e) {
            AppLogger.logException(DoctorListActivity.this, e,
                    getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.sync, json.toString(), "");
            postHandleResult(false);
            return;
        }
        //remove deleted doctors from the database
        List<Doctor> cachedDoctors = doctorCache.getDoctorList(-2);
        Set<Integer> cachedDoctorIds = new HashSet<>();
        for (Doctor cachedDoctor : cachedDoctors) {
            // Rows with ssid 0 are clinics, and rows without an account user id cannot be matched,
            // so both are kept. Any other account user id missing from this response is deleted.
            if (cachedDoctor.getSsid() == 0 || cachedDoctor.getAccountUserId() == 0) {
                continue;
            }
            cachedDoctorIds.add(cachedDoctor.getAccountUserId());
        }
        cachedDoctorIds.removeAll(refreshedDoctorIds);
        for (int accountUserId : cachedDoctorIds) {
            doctorCache.deleteByColumn(accountUserId, R.string.accountuser_id);
        }
    }

    private void loadPlaceholderImages() {
        // The avatar is encoded once for provider rows without a picture. The clinic placeholder
        // is a drawable, so it is drawn onto a bitmap of its intrinsic size and then encoded. If
        // the drawable cannot be loaded, placeholderBytes stays null.
        final Bitmap tempDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_default);
        defaultLogoBytes = BitmapUtils.bitmapToBytes(tempDefaultBitmap, Bitmap.CompressFormat.PNG);
        final Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_clinic_thumbnail_placeholder);
        if (drawable != null) {
            final Bitmap tempPlaceholderBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(tempPlaceholderBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            placeholderBytes = BitmapUtils.bitmapToBytes(tempPlaceholderBitmap, Bitmap.CompressFormat.PNG);
        }
    }

    private void fetchPolicyAndSave(@Nullable Doctor doctorUser, JSONObject jsonObject, boolean isClinic) {
        // Null rows are skipped, and so is any call once the activity is finishing, since this
        // method performs a request and a cache write.
        if (doctorUser == null || isFinishing()) {
            return;
        }
        final String urlString;
        // Clinics fetch their policy by selected clinic id, doctors by account user id.
        if (isClinic) {
            urlString = WelleLorApplication.baseUrl + getString(R.string.url_referral_clinic_policy, doctorUser.getSelectedClinicId());
        } else {
            urlString = WelleLorApplication.baseUrl + getString(R.string.url_doctor_policy, doctorUser.getAccountUserId());
        }
        JSONObject doctorPolicy = null;
        try {
            doctorPolicy = HttpRequest.getJsonWithSuccessReport(DoctorListActivity.this, urlString);
            // The stored policy is the response's policy data object, or an empty object when that
            // is absent. The passed clinic JSON is added to it under the clinic key.
            JSONObject policyData = null;
            if (doctorPolicy != null) {
                policyData = doctorPolicy.optJSONObject(getString(R.string.policy_data));
            }
            if (policyData == null) {
                policyData = new JSONObject();
            }
            policyData.put(getString(R.string.clinic), jsonObject);
            doctorUser.setPolicy(policyData.toString());
            // applyDoctorClinic runs again after the new policy is set and before the cache
            // upsert, which is keyed by the selected clinic id.
            CaseSubmission.applyDoctorClinic(this, doctorUser);
            if (!StringUtils.isBlank(doctorUser.getPolicy())) {
                StringUtils.saveProfileImageAsync(DoctorListActivity.this, doctorCache, doctorUser, false);
            }
            doctorCache.upsertDoctor(doctorUser, doctorUser.getSelectedClinicId());
            // Recording the policy id here lets returnSelectedReferral skip its prompt for this
            // policy.
            storePolicySsid(policyData);
        } catch (Exception e) {
            // Failures are logged with the response and URL and reported as a failed download.
            AppLogger.logException(DoctorListActivity.this, e,
                    getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.sync, doctorPolicy != null ? doctorPolicy.toString() : "", urlString);
            postHandleResult(false);
        }
    }

    private void showViews() {
        // restrictedToClinic is still false when onCreate calls this method, so
        // configureClinicRestriction hides the provider toggle afterwards when referrals are
        // restricted.
        toolbarView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        clinicToggle.setVisibility(View.VISIBLE);
        if (!restrictedToClinic) {
            providerToggle.setVisibility(View.VISIBLE);
        }
        searchField.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSyncComplete() {
        refreshList();
    }

    // android overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the intent is read. The condition must be known before
        // startDownload because buildUrl adds it to both URLs. Downloading happens unless the
        // intent turns it off. The clinic restriction is applied last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_list);
        initViews();
        selectedCondition = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
        hasSelectedCondition = !StringUtils.isBlank(selectedCondition);
        showViews();
        if (getIntent().getBooleanExtra(getString(R.string.intent_should_refresh), true)) {
            startDownload();
        }
        configureClinicRestriction();
    }

    // overrides

    @Override
    protected void updateToggleState(ToggleButton selected, ToggleButton unselected) {
        super.updateToggleState(selected, unselected);
        // Styling applies only when the selected button ended up checked. Both backgrounds are
        // mutated so the colour filters do not change other views that share the drawable. SRC
        // mode paints each background in the flat colour.
        if (selected.isChecked()) {
            int colorBackground = getResources().getColor(R.color.background);
            int colorAccent = getResources().getColor(R.color.app_color);
            int colorTextSecondary = getResources().getColor(R.color.darkgrey);
            unselected.setBackgroundResource(R.drawable.button);
            Drawable backgroundOfSelected = selected.getBackground().mutate();
            backgroundOfSelected.setColorFilter(new PorterDuffColorFilter(colorAccent, PorterDuff.Mode.SRC));
            Drawable backgroungOfUnselected = unselected.getBackground().mutate();
            backgroungOfUnselected.setColorFilter(new PorterDuffColorFilter(colorBackground, PorterDuff.Mode.SRC));
            unselected.setTextColor(colorTextSecondary);
        }
    }

    private void initViews() {
        // Creates the shared state (policy checker, cache, policy id set, row list) before any
        // listener can fire, then wires the toggles, list, swipe-to-refresh and search. The
        // adapter is built on the first doctors list, but filterAndDisplay later replaces that
        // field.
        setTitle("");
        ThemeHelper.styleToolbar(this, findViewById(R.id.toolbar));
        policyChecker = DiagnosisRepository.getInstance(this);
        userContext = SessionState.getCheckup(this);
        toolbarView = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        providerToggle = findViewById(R.id.toggle_provider);
        clinicToggle = findViewById(R.id.toggle_clinic);
        providerToggle.setOnClickListener(this::onToggleClick);
        clinicToggle.setOnClickListener(this::onToggleClick);
        policySsids = new HashSet<>();
        doctorCache = new DoctorDatabase(this);
        doctors = new ArrayList<>();
        adapter = new ArrayAdapter<Doctor>(this, R.layout.list_item_referral, R.id.text_name, doctors) {
            @Override
            public @NonNull
            View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // super.getView inflates the row and fills text_name from toString, and
                // bindDoctorRow then overwrites it. The row is returned as is when the position is
                // past the end of doctors.
                View v = super.getView(position, convertView, parent);
                if (doctors.size() == 0 || position >= doctors.size()) {
                    return v;
                }
                Doctor item = doctors.get(position);
                item = toDisplayItem(item);
                return bindDoctorRow(v, item);
            }
        };
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onDoctorItemClick);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this::startDownload);
        searchField = findViewById(R.id.searchField);
        cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this::onClearSearchClick);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // On every keystroke the clear button is enabled only while there is text, and the
            // list is rebuilt against the new query.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchContent = searchField.getText().toString();
                cancelButton.setEnabled(searchContent.length() > 0);
                refreshList();
            }
        });
        loadPlaceholderImages();
    }

    private void configureClinicRestriction() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        final String clinicIdKey = getString(R.string.restrict_referrals_to_clinic_id);
        restrictedToClinic = settings.getBoolean(clinicIdKey, false);
        if (providerToggle == null || clinicToggle == null) {
            return;
        }
        // A true flag forces clinic mode: both toggles are disabled, the provider toggle is hidden
        // and the clinic toggle is restyled.
        if (restrictedToClinic) {
            providerToggle.setEnabled(false);
            clinicToggle.setEnabled(false);
            providerToggle.setVisibility(View.INVISIBLE);
            clinicToggle.setBackgroundResource(R.drawable.background_search_view);

            final ConstraintLayout constraintLayout = findViewById(R.id.layout);
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);

            final int clinicToggleId = clinicToggle.getId();

            final int clinicToggleMargin = getResources().getInteger(R.integer.margin_size);
            // The clinic toggle is anchored to the parent's start, with equal margins on both
            // sides.
            constraintSet.clear(clinicToggleId, ConstraintSet.START);
            constraintSet.connect(clinicToggleId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.setMargin(clinicToggleId, ConstraintSet.START, clinicToggleMargin);
            constraintSet.setMargin(clinicToggleId, ConstraintSet.END, clinicToggleMargin);

            constraintSet.applyTo(constraintLayout);
            return;
        }
        // Without the restriction, provider mode is chosen through a simulated click.
        // onToggleClick then styles the toggles, sets the title and rebuilds the list.
        providerToggle.performClick();
    }

    private void refreshList() {
        // A plain rebuild that never auto-refers.
        filterAndDisplay(false);
    }

    private void filterAndDisplay(boolean allowOneAutoreferral) {
        // Starts from a fresh list and a cleared adapter. Every cached row that passes
        // addIfEligible for the current mode and search is then re-added, with the adds posted to
        // the UI thread.
        doctors = new ArrayList<>();
        adapter.clear();
        int validCount = 0;
        int displayCount = 0;
        Doctor singleValidItem = null;
        List<Doctor> allDoctors = doctorCache.getDoctorList(-2);
        for (Doctor item : allDoctors) {
            if (addIfEligible(item)) {
                displayCount++;
            }
        }
        // Clinic rows are sorted by name ignoring case, so "beta", "Alpha" becomes "Alpha",
        // "beta". List.sort and Comparator.comparing need API 24, so older devices keep the cache
        // order.
        if (isClinicSelected() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Comparator<Doctor> caseInsensitiveClinic = Comparator.comparing(Doctor::getClinic, String.CASE_INSENSITIVE_ORDER);
            doctors.sort(caseInsensitiveClinic);
            adapter.sort(caseInsensitiveClinic);
        }
        // Auto-referral is considered only when at most one row is shown, the caller allowed it
        // and both downloads have reported.
        if (displayCount > 1) {
            return;
        }
        if (!allowOneAutoreferral || !doctorsLoaded || !clinicsLoaded) {
            return;
        }
        // This count checks only eligibility, over every cached row whatever the mode or search.
        // No eligible row shows the no-condition warning; exactly one is returned as an
        // auto-selected referral; two or more do nothing. For example, three cached rows with two
        // refused in either direction give validCount 1.
        for (Doctor item : allDoctors) {
            if (isIneligible(item)) {
                continue;
            }
            validCount++;
            singleValidItem = item;
        }
        if (validCount == 0) {
            showNoConditionError();
        } else if (validCount == 1) {
            returnSelectedReferral(singleValidItem, true);
        }
    }

    private void onToggleClick(View v) {
        // The mode and title follow whichever toggle was clicked, and the list is then rebuilt for
        // that mode.
        if (v.getId() == clinicToggle.getId()) {
            updateToggleState(clinicToggle, providerToggle);
            toolbarTitle.setText(R.string.toolbar_title_clinic_referral);
        } else {
            updateToggleState(providerToggle, clinicToggle);
            toolbarTitle.setText(R.string.toolbar_title_provider_referral);
        }
        refreshList();
    }

    private void storePolicySsid(JSONObject jsonObject) {
        // Stores the first of the ssid and id keys that holds a non-null value. org.json's isNull
        // is also true for absent keys, so a policy with neither key adds nothing.
        if (policySsids == null || jsonObject == null) {
            return;
        }
        final String[] accepted = {getString(R.string.ssid), getString(R.string.id)};
        for (String key : accepted) {
            if (jsonObject.isNull(key)) {
                continue;
            }
            synchronized (policySsids) {
                policySsids.add(jsonObject.optInt(key));
            }
            return;
        }
    }

    private boolean addIfEligible(@NonNull Doctor item) {
        // Clinic rows have ssid 0 and provider rows a positive ssid. Rows of the other kind are
        // rejected for the current mode, and a negative ssid is shown in neither mode.
        CaseSubmission.applyDoctorClinic(this, item);
        boolean nonClinicRowInClinicMode = isClinicSelected() && item.getSsid() != 0;
        boolean nonDoctorRowInProviderMode = !isClinicSelected() && item.getSsid() <= 0;
        if (nonClinicRowInClinicMode || nonDoctorRowInProviderMode) {
            return false;
        }
        Doctor displayItem = toDisplayItem(item);
        // A row is shown if its display form is not already listed, it matches the search and
        // referral is allowed both ways. The add is posted to the UI thread, but the return value
        // counts the row at once for filterAndDisplay.
        boolean shouldDisplay = !doctors.contains(displayItem) && matchesSearch(item) && !isIneligible(item);
        if (shouldDisplay) {
            runOnUiThread(() -> addDoctorItem(displayItem));
            return true;
        }
        return false;
    }

    private void startDownload() {
        // Both flags are cleared before the two downloads start in parallel, so both must report
        // again before the spinner hides or auto-referral runs.
        HttpRequest.setProgressVisible(swipeRefresh, true);
        doctorsLoaded = false;
        clinicsLoaded = false;
        ThemeHelper.runInBackground(this, "downloadListDoctor", this::downloadDoctors);
        ThemeHelper.runInBackground(this, "downloadListClinic", this::downloadClinics);
    }

    private void downloadClinics() {
        final String urlString = buildUrl(R.string.url_referral_clinic_information);
        try {
            JSONObject clinicJson = HttpRequest.getJsonWithSuccessReport(this, urlString);
            // The cached list is shown right away while the response is parsed on this thread.
            runOnUiThread(this::refreshList);
            parseClinicResults(clinicJson);
            onClinicDownloadDone(true);
        } catch (Exception e) {
            AppLogger.logException(DoctorListActivity.this, e, getClass(), "Exception downloadListClinic: " + e.getMessage(), "",
                    AppLogger.ActionType.sync, "", urlString);
            // An exception from the request or the parse marks this download as done with failure.
            onClinicDownloadDone(false);
        }
    }

    private void downloadDoctors() {
        final String urlString = buildUrl(R.string.url_network);
        try {
            JSONObject doctorJson = HttpRequest.getJson(this, urlString);
            runOnUiThread(this::refreshList);
            parseDoctorResults(doctorJson);
            onDoctorDownloadDone(true);
        } catch (Exception e) {
            AppLogger.logException(DoctorListActivity.this, e, getClass(), "Exception downloadListDoctor: " + e.getMessage(), "",
                    AppLogger.ActionType.sync, "", urlString);
            onDoctorDownloadDone(false);
        }
    }

    @Nullable
    private Doctor parseDoctor(JSONObject json) {
        // Returns null for a null object or one flagged deleted, and the caller treats that as a
        // deletion. Otherwise GroupSyncTask fills the user and doctor fields, the last-modified
        // time comes from isoTimestamp(0) and the ssid from the id field. Exceptions are logged,
        // not thrown.
        if (json == null) {
            return null;
        }
        Doctor doctor = null;
        try {
            boolean isDeleted = json.optBoolean(getString(R.string.is_deleted), false);
            if (isDeleted) {
                return null;
            }
            doctor = new Doctor();
            GroupSyncTask groupSyncTask = new GroupSyncTask(this);
            groupSyncTask.populateUserFields(doctor, json);
            groupSyncTask.populateDoctor(doctor, json);
            doctor.setLastModified(DateFormatter.isoTimestamp(0));
            doctor.setSsid(json.optInt(getString(R.string.id)));

        } catch (Exception e) {
            AppLogger.logException(DoctorListActivity.this,
                    e, getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.sync, json.toString(), "");
        }
        return doctor;
    }
}
