/*
 * Shows the patient's 3D body map and lets the user pick an existing spot, place a new one or move
 * the session spot, then save it and hand it on. onCreate reads the "task" extra into mode, loads
 * the patient and starts a WoundListTask, and onAttachedToWindow builds the BodyMapView once the
 * window insets are known. Taps on the map come back through getSelectedSpot, setHitArea and
 * onMolePlaced into updateMole, which fills in the spot's pixel position, body site, thumbnail and
 * menu. next routes the spot by mode to the camera, the wound screen or submitMole, which saves
 * off the UI thread and ends in applySaveResult on the UI thread. The fields mode, mole, spotType
 * and hitArea are shared state that most methods read and several change.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import org.json.JSONObject;

/**
 * Implements ConfirmFragment.AnswerListener so that the dermoscope question shown by
 * startCameraFlow reports its answer back through onAnswer.
 */
public class BodyMapActivity extends BaseActivity implements ConfirmFragment.AnswerListener{
    /**
     * Set once from a boolean intent extra in onCreate. When true, a picked or saved spot leads to
     * the camera flow, and applySaveResult leaves the activity in records mode.
     */
    private boolean isPartnerSubmission;
    /**
     * The three values mode takes: view picks existing spots, add places a new spot, and records
     * moves the session spot.
     */
    public static int MODE_ADD = 1;
    public static int MODE_VIEW = 0;
    public static int MODE_RECORDS = 2;
    /**
     * Values of the requestCode extra. REQUEST_TBP makes isTbpRequest true, and REQUEST_RESULT
     * makes applySaveResult return the spot's ids to the caller.
     */
    public static int REQUEST_TBP = 3;
    public static int REQUEST_RESULT = 4;
    public static int REQUEST_OTHER = 5;
    // Values of the "task" extra as the callers name them; each is one of the modes above.
    public static int TASK_OPEN_MAP = MODE_VIEW;
    public static int TASK_ADD_SPOT = MODE_ADD;
    public static int TASK_SUBMISSION = MODE_ADD;
    public static int TASK_SKIN_SUBMISSION = MODE_ADD;
    public static int TASK_MAP_LESION = MODE_VIEW;
    /**
     * Equals MODE_VIEW, the same fallback onCreate uses when the task extra is missing.
     */
    public static int defaultTask = MODE_VIEW;
    // Request codes as the callers name them: a mapped lesion returns its spot like a TBP request,
    // a SmartSnap new spot like REQUEST_RESULT.
    public static int REQUEST_MAP_LESION = REQUEST_TBP;
    public static int SMART_SNAP_REQUEST_CODE = REQUEST_RESULT;
    // Mode under which MoleBase.toJson sends a spot as new (ssid -1, new uuid), and the mode an
    // existing spot is sent under.
    public static int S0 = MODE_ADD;
    public static int bodyMapMode = MODE_RECORDS;
    // What a tap on the 3D map does (BodyMapRenderer2.placeMole and hitTest): place a new spot,
    // move the spot being edited, or pick an existing one. -1 is a tap where no spot is allowed.
    public static int MODE_NEW_MOLE = 10;
    public static int MODE_EDIT_MOLE = 11;
    public static int MODE_EXISTING_MOLE = 12;
    public static int SNAP_MOLE_LATER = 13;
    /**
     * Read from the requestCode extra. It is -1 when the extra is absent, so no request constant
     * matches.
     */
    int requestCode;
    /**
     * Scaled color-coded body images that updateBodySiteLabel samples to name the site under a
     * spot. They are decoded lazily, recycled in onPause and dropped on a gender change.
     */
    private Bitmap colorMapFront, colorMapBack;
    private TextView bodySiteLabel, titleView;
    private PatientDatabaseHandler patientDb;
    private Mole mole;
    private BodyMapView bodyMapView;
    /**
     * mode is MODE_VIEW, MODE_ADD or MODE_RECORDS and changes as the user adds, saves or picks
     * spots. spotType is 0, 1 or 2 for the mole, hair and general toggles. safeInsetTop is the
     * cutout height passed to each new BodyMapView.
     */
    private int mode, spotType, safeInsetTop;
    private ImageView selectedImageView;
    private Patient patient;
    private LinearLayout zoomLayout;
    private LinearLayout spotTypeSelection;
    private ViewGroup layoutMole;
    private ViewGroup layoutHair;
    private ViewGroup layoutGeneral;
    private ToggleButton spotTypeMole;
    private ToggleButton spotTypeHair;
    private ToggleButton spotTypeGeneral;
    private ImageView iconMole;
    private ImageView iconHair;
    private ImageView iconGeneral;
    /**
     * Condition passed in by the caller. A non-blank key hides the spot type selector and is
     * applied to each updated spot, and key or value filters which existing spots can be picked.
     */
    private String selectedConditionKey;
    private String selectedConditionValue;
    /**
     * Kind of target the last tap hit, stored through setHitArea. It starts as MODE_NEW_MOLE and
     * drives getSelectedSpot and onMolePlaced.
     */
    private int hitArea = MODE_NEW_MOLE;

    /**
     * True only when the caller passed REQUEST_TBP. Such saves post straight to the server, mark
     * the spot's source and return its ids to the caller.
     */
    public boolean isTbpRequest(){
        return requestCode == REQUEST_TBP;
    }

    /**
     * Makes the given spot current (null clears it) and refreshes the label, thumbnail and menu to
     * match. The order of steps matters because updateBodySiteLabel reads the x, y and facing
     * values that are set just before it.
     */
    public void updateMole(Mole mole){
        this.mole = mole;
        // The placing prompt shows in add and records modes, and view mode starts blank. The text
        // is replaced with the site label once a spot is present.
        String bodySiteText = mode != BodyMapActivity.MODE_VIEW ?
                getString(R.string.tap_anywhere_to_place_spot) : "";
        ListHeightUtil.setTextOrHide(bodySiteLabel,bodySiteText);
        Bitmap microimage = null;
        if (mole == null){
            selectedImageView.setEnabled(false);
        } else {
            // The thumbnail is looked up by the spot's ssid. It may be null, and then the view
            // shows no image and gets no click listener.
            microimage = ImageRepository.getInstance(this).getImageBitmap(SyncedRecord.EntityType.MOLE, mole.getSsid(), SnapItem.ImageType.MICROIMAGE.ordinal());
            microimage = BitmapUtils.drawCircleBorder(this,microimage,Color.WHITE);
            // Element 0 is the x pixel, element 1 the y pixel and element 2 the facing (front or
            // back) that picks the color map.
            int[] position3D = BodyMapGeometry.toPixelCoords(mole.getX3d(),mole.getY3d(),mole.getZ3d());
            mole.setX(position3D[0]);
            mole.setY(position3D[1]);
            mole.setFacing(position3D[2]);
            updateBodySiteLabel();
            applyDefaultSpotColor();
            bodySiteText = mole.buildBodySiteLabel(this);
            ListHeightUtil.setTextOrHide(bodySiteLabel,bodySiteText);
            // While placing, the chosen type is stamped on the spot and the thumbnail is not
            // clickable. In view mode the thumbnail opens next, except in a TBP request.
            if (mode == MODE_ADD || mode == MODE_RECORDS) {
                mole.setMoleType(spotType);
                selectedImageView.setEnabled(false);
            } else {
                selectedImageView.setEnabled(!isTbpRequest());
            }
            // Apply the selected condition to the spot
            if (selectedConditionKey != null && !selectedConditionKey.isEmpty()) {
                mole.setSkinConditionFromOption(this, selectedConditionKey, selectedConditionValue);
            }
        }
        selectedImageView.setImageBitmap(microimage);
        // Tapping the thumbnail runs next only when an image was found.
        selectedImageView.setOnClickListener(microimage != null ? this::next: null);
        // Rebuilds the menu so the next item or button shows only while a spot is selected.
        invalidateOptionsMenu();
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    /**
     * Reached from the list task's background thread through onMoleListFetched, so the reattach is
     * posted to the UI thread. It is skipped in records mode and before onAttachedToWindow has
     * created the view.
     */
    public void refreshBodyMapIfNeeded(){
        if (mode != MODE_RECORDS && bodyMapView != null){
            runOnUiThread(this::attachBodyMap);
        }
    }

    /**
     * A spot with no condition passes, and so does any spot when both key and value are blank.
     * Otherwise the spot passes if its condition equals the key and is not the "other" option, or
     * if its free-text condition equals the value. For example, with key A and value B, a spot
     * marked A passes, and a spot marked "other" passes only when its text is B.
     */
    public boolean matchesSelectedCondition(Mole mole){
        boolean returnValue = true;
        if (mole.hasSkinCondition() && (!StringUtils.isBlank(selectedConditionKey) || !StringUtils.isBlank(selectedConditionValue))) {
            boolean keyMatches = !StringUtils.isBlank(mole.getSkinCondition()) && mole.getSkinCondition().equals(selectedConditionKey) && !mole.getSkinCondition().equals(getString(R.string.field_option_other));
            boolean valueMatches = !StringUtils.isBlank(mole.getSkinConditionOther()) && mole.getSkinConditionOther().equals(selectedConditionValue);
            if (!keyMatches && !valueMatches) returnValue = false;
        }
        return returnValue;
    }

    /**
     * The selector is hidden in restricted mode, when a condition is preselected, or in the study
     * flow. Patients see it only in add mode, with mole preselected. Doctors see it unless exactly
     * one of their three specialties is enabled, and rows for the specialties they lack are
     * hidden.
     */
    public void updateSpotTypeVisibility(){
        UserProfile user = SessionState.getUser(this);
        if (WelleLorApplication.isRestrictedMode() || !StringUtils.isBlank(selectedConditionKey) || isDermDxStudy()) {
            spotTypeSelection.setVisibility(View.GONE);
        } else if (user instanceof Patient){
            if (mode == BodyMapActivity.MODE_ADD){
                spotTypeSelection.setVisibility(View.VISIBLE);
                spotType = 0;
                spotTypeMole.setChecked(true);
                iconMole.setColorFilter(spotTypeMole.getCurrentTextColor());
                iconHair.setColorFilter(spotTypeHair.getCurrentTextColor());
                iconGeneral.setColorFilter(spotTypeGeneral.getCurrentTextColor());
            } else {
                spotTypeSelection.setVisibility(View.GONE);
            }
        } else if (user instanceof Doctor) {
                Doctor doctorUser = (Doctor) user;
                // Each clause is one specialty enabled alone, which leaves nothing to choose. For
                // example, skin cancer alone matches the first clause.
                if ((doctorUser.isSkinCancer() && !doctorUser.isHair() && !doctorUser.isGeneralDermatology()) ||
                        (!doctorUser.isSkinCancer() && doctorUser.isHair() && !doctorUser.isGeneralDermatology()) ||
                        (!doctorUser.isSkinCancer() && !doctorUser.isHair() && doctorUser.isGeneralDermatology())) {
                    spotTypeSelection.setVisibility(View.GONE);
                } else {
                    spotTypeSelection.setVisibility(View.VISIBLE);
                    if (!doctorUser.isSkinCancer()) {
                        layoutMole.setVisibility(View.GONE);
                    }
                    if (!doctorUser.isHair()) {
                        layoutHair.setVisibility(View.GONE);
                    }
                    if (!doctorUser.isGeneralDermatology()) {
                        layoutGeneral.setVisibility(View.GONE);
                    }
                }
                // In add mode the first enabled specialty, in the order mole, hair, general,
                // becomes the default type, so hair plus general gives 1. Each icon is then tinted
                // with its own toggle's current text color.
                if (mode == BodyMapActivity.MODE_ADD) {
                    if (doctorUser.isSkinCancer()) {
                        spotType = 0;
                        spotTypeMole.setChecked(true);
                    } else if (doctorUser.isHair()) {
                        spotType = 1;
                        spotTypeHair.setChecked(true);
                    } else if (doctorUser.isGeneralDermatology()) {
                        spotType = 2;
                        spotTypeGeneral.setChecked(true);
                    }
                    iconMole.setColorFilter(spotTypeMole.getCurrentTextColor());
                    iconHair.setColorFilter(spotTypeHair.getCurrentTextColor());
                    iconGeneral.setColorFilter(spotTypeGeneral.getCurrentTextColor());
                }
        }
    }

    /**
     * Callback from the dermoscope question that startCameraFlow shows. The answer is passed to
     * the camera screen as an extra on the same intent buildCameraIntent makes.
     */
    @Override
    public void onAnswer(boolean hasDermoscope) {
        Intent intent = buildCameraIntent();
        intent.putExtra(getString(R.string.intent_has_dermoscope), hasDermoscope);
        startActivity(intent);
    }

    public void info_body_map(View view) {
        onHelpShown();
    }

    @Override
    protected void onHelpShown(){
        new BodymapDialog(this).show();
    }

    /**
     * Tags this screen for usage tracking, labelled "Records" in records mode and "Submit Lesion"
     * otherwise.
     */
    @Override
    protected void onPreResume(){
        if (UxCamTracker.isTrackingDisabled(this)){
            return;
        }
        super.onPreResume();
        String screenName = "Spot Location";
        String screenLabel = mode == MODE_RECORDS ? "Records" : "Submit Lesion";
        UxCamTracker.tagScreen(this, screenName, screenLabel);
    }

    /**
     * Null when the caller passed no saved camera position. hasSavedView needs both this and the
     * target to be set.
     */
    public float[] getCameraPosition(){
        return getIntent().getFloatArrayExtra("PositionCamera");
    }

    /**
     * Goes through SessionState.loadPatient on each call instead of returning the patient field.
     */
    public Patient getPatient(){
        return SessionState.loadPatient(this,patientDb);
    }

    public float[] getTargetPosition(){
        return getIntent().getFloatArrayExtra("PositionTarget");
    }

    /**
     * Checks the first button and clears the other two, then re-tints all three icons. The icons
     * are tinted by field, whatever order the buttons are passed in.
     */
    @Override
    protected void setSingleToggleSelected(ToggleButton button1, ToggleButton button2, ToggleButton button3) {
        button1.setChecked(true);
        button2.setChecked(false);
        button3.setChecked(false);
        iconMole.setColorFilter(spotTypeMole.getCurrentTextColor());
        iconHair.setColorFilter(spotTypeHair.getCurrentTextColor());
        iconGeneral.setColorFilter(spotTypeGeneral.getCurrentTextColor());
    }

    /**
     * The map view is created here rather than in onCreate because getRootWindowInsets gives
     * insets only once the view is attached to a window.
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        safeInsetTop = 0;
        // On API 28 and up the top cutout inset is read. A missing insets or cutout object, as on
        // a screen with no cutout, throws a NullPointerException and leaves the inset at 0.
        try {
            if (Build.VERSION.SDK_INT >= 28)
                safeInsetTop = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getSafeInsetTop();
        } catch (NullPointerException npe){}
        bodyMapView = new BodyMapView(this, safeInsetTop);
        LinearLayout layout = findViewById(R.id.layout);
        layout.addView(bodyMapView);
        selectedImageView = findViewById(R.id.selectedImageView);

        bodySiteLabel = findViewById(R.id.bodySiteLabel2);
        // Sets up the label by mode: view leaves it blank, records shows the session spot's site
        // and takes on its type, and add shows the type selector.
        if (mode == MODE_VIEW) {
            ListHeightUtil.setTextOrHide(bodySiteLabel,"");
        } else if (mode == MODE_RECORDS){
            Mole mole = SessionState.getMole(this);
            // With no session spot the records label stays as it is and spotType keeps its value
            // from the intent.
            if (mole == null) return;
            ListHeightUtil.setTextOrHide(bodySiteLabel,mole.buildBodySiteLabel(this));
            spotType = mole.getMoleType();
        } else if (mode == MODE_ADD) {
            updateSpotTypeVisibility();
        }
    }

    /**
     * Shared by both head buttons: only the right button mirrors the view. setSpotType also calls
     * this for the hair toggle, and since that id is not the right button, mirrorView gets false.
     */
    public void zoomHead(View view){
        boolean zoomRight = view.getId() == R.id.zoomHeadRight;
        bodyMapView.mirrorView(zoomRight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_map);
        // Pull-to-refresh is turned off, but the layout is still handed to WoundListTask, and
        // attachBodyMap hides its progress once the spots are loaded.
        findViewById(R.id.swipeRefreshLayout).setEnabled(false);
        drawerToggle = MenuHandler.setupDrawer(this);
        Intent intent = getIntent();
        // A missing task extra means view mode.
        mode = intent.getIntExtra("task",MODE_VIEW);
        isPartnerSubmission = intent.getBooleanExtra("dermtech submission", false);
        selectedConditionKey = intent.getStringExtra(getString(R.string.selectedConditionKey));
        selectedConditionValue = intent.getStringExtra(getString(R.string.selectedConditionValue));

        zoomLayout = findViewById(R.id.zoomLayout);
        spotTypeSelection = findViewById(R.id.spotTypeSelection);
        layoutMole = findViewById(R.id.layoutMole);
        layoutHair = findViewById(R.id.layoutHair);
        layoutGeneral = findViewById(R.id.layoutGeneral);

        spotTypeMole = findViewById(R.id.spotTypeMole);
        spotTypeHair = findViewById(R.id.spotTypeHair);
        spotTypeGeneral = findViewById(R.id.spotTypeGeneral);
        iconMole = findViewById(R.id.iconMole);
        iconHair = findViewById(R.id.iconHair);
        iconGeneral = findViewById(R.id.iconGeneral);

        SwipeRefreshLayout l = findViewById(R.id.swipeRefreshLayout);
        // The spot list fetch starts before the patient check below, and it reports back through
        // onMoleListFetched.
        HttpRequest.executeTask(this, new WoundListTask(this,l, false));
        patientDb = new PatientDatabaseHandler(this);
        patient = SessionState.loadPatient(this,patientDb);
        // With no patient, or a deleted one, the activity ends here. The later code in this method
        // and the save path assume patient is set.
        if (patient == null || patient.isDeleted()){
            finish();
            return;
        }

        requestCode = intent.getIntExtra("requestCode",-1);
        // TBP callers get the serial-imaging fragment shown in its own layout slot.
        if (isTbpRequest()){
            showFragment(SerialImagingFragment.newFbiInstance(),R.id.layout_serial_imaging);
        }

        // spotType defaults to 0 without the extra. In add mode the mole toggle is checked
        // whatever the extra held, while spotType keeps the extra's value until setSpotType or
        // updateSpotTypeVisibility sets it.
        spotType = intent.getIntExtra(getString(R.string.intent_spot_type), 0);
        if (mode == MODE_ADD) {
            spotTypeMole.setChecked(true);
            setSingleToggleSelected(spotTypeMole, spotTypeHair, spotTypeGeneral);
        }

        // Guests choose a gender first, and toggleGender then rebuilds the map.
        if (SessionState.isGuest(this)){
            findViewById(R.id.layout_gender_selection).setVisibility(View.VISIBLE);
        }

        titleView = findViewById(R.id.title);
        // For doctors the title shows the patient's email.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            titleView.setText(patient.getEmail());
        }
    }

    /**
     * Runs again after each invalidateOptionsMenu. In guided mode no menu is inflated, and a next
     * button stands in for it, shown only while a spot is selected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        if (!WelleLorApplication.isGuidedMode()) {
            getMenuInflater().inflate(R.menu.body_map, menu);
            MenuItem itemAdd = menu.findItem(R.id.action_add);
            // Add shows only in view mode outside restricted mode, and next only while a spot is
            // selected.
            itemAdd.setVisible(mode == MODE_VIEW && !WelleLorApplication.isRestrictedMode());
            MenuItem itemNext = menu.findItem(R.id.action_next);
            itemNext.setVisible(mole != null);
            MenuHandler.tintMenuItemForToolbar(menu, R.id.action_add, this);
            // Posted rather than called directly, so the status bar color is applied after this
            // method has returned and the menu is in the toolbar.
            findViewById(R.id.toolbar).postDelayed(this::applyStatusBarColor, 1);
        } else {
            findViewById(R.id.button_next).setVisibility(mole == null ? View.GONE : View.VISIBLE);
        }
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes the database handler opened in onCreate. It is created before onCreate's early
        // finish, so it is set whenever this runs after a full onCreate.
        patientDb.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();
        // Add switches to add mode. A synthetic tap clears any gesture in progress, the map is
        // reattached when QuickSnapOverlay is active, and the prompt is shown. The menu is rebuilt
        // so add hides, and the spot type selector is set up for the new mode.
        if (itemId == R.id.action_add){
            resetTouchState();
            if (mode == MODE_VIEW && QuickSnapOverlay.isActive()){
                bodyMapView.attachActivity(this);
            }
            mode = BodyMapActivity.MODE_ADD;
            ListHeightUtil.setTextOrHide(bodySiteLabel,getString(R.string.tap_anywhere_to_place_spot));
            invalidateOptionsMenu();
            updateSpotTypeVisibility();
            return true;
        } else if (itemId == R.id.action_next){
            // next runs first. Outside plain view mode the item then shows a spinner and the map
            // is disabled. It is enabled again by applySaveResult, by refreshLesions, or by next's
            // missing-record path.
            next(null);
            boolean showProgressBar = mode != MODE_VIEW || QuickSnapOverlay.isActive();
            if (showProgressBar) {
                ProgressBar mProgressBar=new ProgressBar(this);
                // The spinner is tinted only when the platform supplies an indeterminate drawable.
                if (mProgressBar.getIndeterminateDrawable() != null) {
                    mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.grey),
                            PorterDuff.Mode.SRC_IN);
                }
                item.setActionView(mProgressBar);
                MenuItemCompat.expandActionView(item);
                bodyMapView.setEnabled(false);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both color maps are recycled to free their pixels. updateBodySiteLabel decodes them
        // again when they are null or recycled.
        if (colorMapFront != null && !colorMapFront.isRecycled()){
            colorMapFront.recycle();
        }
        colorMapFront = null;
        if (colorMapBack != null && !colorMapBack.isRecycled()){
            colorMapBack.recycle();
        }
        colorMapBack = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from another screen, the patient is re-read from the database, and the
        // activity ends if it was deleted meanwhile.
        Patient dbPatient = patientDb.findExistingPatient(patient);
        if (dbPatient != null && dbPatient.isDeleted()){
            finish();
        } else if (dbPatient != null) {
            patient = dbPatient;
            SessionState.setPatient(this,patient);
        }
        // In view mode the map reloads its spots and the touch state is cleared. An open
        // dermoscope question is closed through back.
        if (mode == MODE_VIEW) {
            bodyMapView.detachActivity(this);
            resetTouchState();
            invalidateOptionsMenu();
            View dermoscopeQuestionView = findViewById(R.id.dermoscope_question);
            if (dermoscopeQuestionView != null && dermoscopeQuestionView.getVisibility() == View.VISIBLE){
                onBackPressed();
            }
        } else if (mode == MODE_RECORDS){
            // In records mode, a session spot that is gone or deleted drops the screen back to
            // view mode.
            Mole m = SessionState.getMole(this);
            if (m == null || m.isDeleted()){
                this.mode = MODE_VIEW;
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the spinner that next shows before opening the camera, once this screen is visible
        // again.
        findViewById(R.id.spinner).setVisibility(View.GONE);
    }

    /**
     * Routes the current spot by mode. In view mode, a partner flow submits (for doctors) or opens
     * the camera, and a TBP request submits. Any other view-mode spot is stored in the session and
     * shown on the wound screen, or processed when QuickSnapOverlay is active. Records mode first
     * copies ids from the stored record, and add mode submits directly.
     */
    public void next(View view) {
        if (mole == null){
            return;
        } else if (mode == MODE_VIEW){
            if (isPartnerSubmission && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR){
                submitMole();
            } else if (isPartnerSubmission){
                findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                startCameraFlow();
            } else if (isTbpRequest()){
                submitMole();
            } else {
                SessionState.setMole(this, mole);
                if (QuickSnapOverlay.isActive()){
                    HttpRequest.executeTask(this, new ImageProcessingTask(this));
                } else {
                    Intent intent = new Intent(this, WoundActivity.getWoundActivityClass());
                    startActivity(intent);
                }
            }
        } else if (mode == MODE_RECORDS) {
            // A spot with ssid 0 has no server id yet, so the session copy is used; otherwise the
            // repository record is used. The edited spot keeps its new position but takes the
            // stored ids and list order, so it is sent as that existing record.
            Mole moleFromDb = mole.getSsid() == 0 ? SessionState.getMole(this) :
                    MoleRepository.getInstance(this).findExistingMole(mole);
            // With no stored record nothing is saved, and the map and menu are restored on the UI
            // thread.
            if (moleFromDb == null){
                bodyMapView.post(() -> {
                    enableBodyMap();
                    invalidateOptionsMenu();
                });
                return;
            }
            mole.setSsid(moleFromDb.getSsid());
            mole.setPatientId(moleFromDb.getPatientId());
            mole.setUuid(moleFromDb.getUuid());
            mole.setListOrder(moleFromDb.getListOrder());
            submitMole();
        } else {
            submitMole();
        }
    }

    /**
     * ThemeHelper.runInBackground runs the save, and saveMoleInBackground posts its result back to
     * the UI thread through handleSaveResult.
     */
    private void submitMole(){
        if (WelleLorApplication.isRestrictedMode()){
            findViewById(R.id.spinner).setVisibility(View.GONE);
        }
        Runnable backgroundTask = this::saveMoleInBackground;
        ThemeHelper.runInBackground(this, backgroundTask);
    }

    private void startCameraFlow(){
        // Show dermoscope question if needed
        if ((WelleLorApplication.isDermoscopeQuestionEnabled()) &&
                mole != null && mole.getMoleType() == 0) {
            showFragmentWithBackStack(ConfirmFragment.newInstance(), R.id.fragment_view_fullscreen, true);
            return;
        }
        startActivity(buildCameraIntent());
    }

    private Intent buildCameraIntent(){
        // The study flow uses its own camera activity. The selected condition key and value are
        // forwarded as extras, and guided mode also asks for instructions.
        Class<?> cameraClass = isDermDxStudy()
                ? DermDxCameraActivity.class
                : CameraXActivity.getCameraActivityClass();
        Intent intent = ActivityNavigator.newSpotIntentFor(this, mole, cameraClass);
        intent.putExtra(getString(R.string.selectedConditionKey), selectedConditionKey);
        intent.putExtra(getString(R.string.selectedConditionValue), selectedConditionValue);
        if (WelleLorApplication.isGuidedMode()){
            intent.putExtra(getString(R.string.show_instructions), true);
        }
        return intent;
    }

    private boolean isDermDxStudy(){
        // Both the app-level study setting and the caller's intent flag must be set.
        return ThemeHelper.isDermdxFdaStudy(this) &&
                getIntent().getBooleanExtra(getString(R.string.is_dermdx_fda_study), false);
    }

    /**
     * Runs off the UI thread. It fills the patient id, the TBP source and the modified time,
     * serializes the spot by mode, and then either posts it (TBP) or queues it for sync. An
     * exception is logged and leaves isMoleValid at whatever it held when the exception was
     * thrown.
     */
    private void saveMoleInBackground(){
        // With no spot there is nothing to save, and the activity ends.
        if (mole == null){
            finish();
            return;
        }
        String requestUrl = WelleLorApplication.baseUrl + getString(R.string.url_mole);
        String moleJson = ""; // Just to ensure it is initialized
        boolean isMoleValid = false;
        try {
            updateSpotPatientId();
            markTbpMapped();
            mole.setLastModified(DateFormatter.isoTimestamp(0));
            // mode decides whether the JSON describes a new spot or an existing one; see S0.
            moleJson = mole.toJson(this, mode);
            AppLogger.logRequestWithFlag(this,"in BodyMapTask", moleJson, requestUrl,
                    AppLogger.ActionType.create, SyncedRecord.EntityType.MOLE,
                    AppLogger.Severity.information,"success",false);
            // Only TBP requests post directly. All other saves are queued as a UploadRequest and
            // count as valid at once.
            String responseString =
                    isTbpRequest() ? HttpRequest.postRequest(this,requestUrl,moleJson,null) : null;
            // A null response, from any non-TBP save or from a TBP post that yields null, queues
            // an UploadRequest and counts as a success.
            if (responseString == null){
                isMoleValid = true;
                UploadRequest formRecord = new UploadRequest(requestUrl, moleJson, null, SyncedRecord.EntityType.MOLE);
                if (mode == BodyMapActivity.MODE_ADD){
                    // A new spot takes the queued request's id as its ssid and the patient's next
                    // list position.
                    mole.setSsid(formRecord.getId());
                    mole.setListOrder(MoleRepository.getInstance(this).getNextSpotOrder(patient));
                }
                SyncDatabaseHandler.getInstance(this).addToNotSynced(formRecord);
                FeatureFlags.restart(false);
            } else {
                JSONObject jsonObject = new JSONObject(responseString);
                JSONObject jsonResponse = jsonObject.getJSONObject(getString(R.string.response));
                // The server reply counts only when response.result equals the success string.
                // Only then, and only for a spot with ssid 0, is the server's ssid copied,
                // together with the spot order when an object is included.
                isMoleValid = jsonResponse.getString(getString(R.string.result)).equals(getString(R.string.success));
                if (isMoleValid && mole.getSsid() == 0){
                    mole.setSsid(jsonResponse.getInt(getString(R.string.ssid)));
                    if (jsonObject.has(getString(R.string.object))){
                        JSONObject objectJson = jsonObject.getJSONObject(getString(R.string.object));
                        mole.setListOrder(objectJson.getInt(getString(R.string.spot_order_json)));
                    }

                }
            }
        } catch (Exception e) {
            // The failure is logged with the JSON and URL of the request so it can be matched to
            // the save.
            AppLogger.logFailure(this, e, getClass(),
                    "Exception:"+e.getMessage(), patient.getSsid(), patient.getUuid(),
                    AppLogger.ActionType.create, SyncedRecord.EntityType.PATIENT, moleJson, requestUrl);
        }
        // Copied to an effectively final local so the lambda can capture it.
        boolean result = isMoleValid;
        runOnUiThread(() -> handleSaveResult(result));
    }

    private void markTbpMapped(){
        // Only TBP saves set the spot's source to the mapped value.
        if (mole != null && isTbpRequest()){
            mole.setSource(getString(R.string.source_tbp_mapped));
        }
    }

    /**
     * UI-thread entry point for the result posted by saveMoleInBackground.
     */
    private void handleSaveResult(boolean isMoleValid){
        applySaveResult(isMoleValid);
    }

    public void enableBodyMap() {
        bodyMapView.setEnabled(true);
    }

    /**
     * The spot is stored in the session even when the save failed. On success it is saved to the
     * repository, and then exactly one next step runs, checked in this order: partner camera flow,
     * QuickSnap processing, TBP result, REQUEST_RESULT result, wound screen for a new spot, or
     * finish in records mode.
     */
    private void applySaveResult(boolean isMoleValid){
        if (WelleLorApplication.isGuidedMode()) {
            findViewById(R.id.button_next).setVisibility(View.VISIBLE);
        }
        SessionState.setMole(this,mole);
        if (isMoleValid){
            // Tells the repository whether the spot was added on this screen.
            boolean isNewMole = mode == MODE_ADD;
            MoleRepository.getInstance(this).saveMoleWithOptions(mole, isNewMole);
            if (isPartnerSubmission){
                updateSpotPatientId();
                SpotNavigator.trackSpotAdded(spotType);
                MarketingEvents.reportSpotLocationSelect();
                startCameraFlow();
            } else if (QuickSnapOverlay.isActive()){
                HttpRequest.executeTask(this,new ImageProcessingTask(this));
            } else if (isTbpRequest()) {
                returnMoleResult();
            } else if (requestCode == REQUEST_RESULT) {
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.mole_ssid),mole.getSsid());
                intent.putExtra(getString(R.string.mole_uuid),mole.getUuid());
                intent.putExtra(getString(R.string.id),mole.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else if (mode == MODE_ADD) {
                Intent intent = new Intent(this, WoundActivity.getWoundActivityClass());
                intent.putExtra(getString(R.string.mole_id),mole.getSsid());
                intent.putExtra(getString(R.string.uuid),mole.getUuid());
                startActivity(intent);
                SpotNavigator.trackSpotAdded(spotType);
            } else if (mode == MODE_RECORDS) {
                MarketingEvents.reportSpotLocation(mole.getSsid());
                finish();
            }
        }
        // The mode changes whether or not the save succeeded. A plain add returns to view mode, so
        // the next tap picks spots. A partner submission moves to records mode, so further taps
        // move the same spot.
        if (mode == MODE_ADD && !isPartnerSubmission) {
            mode = MODE_VIEW;
        } else if (isPartnerSubmission){
            mode = MODE_RECORDS;
        }
        // Re-enables the map that the next menu item disabled.
        bodyMapView.setEnabled(true);
    }

    /**
     * True for a partner submission or a TBP request.
     */
    public boolean isPartnerFlow(){
        return isPartnerSubmission || isTbpRequest();
    }

    private void returnMoleResult() {
        // Hands the ssid and uuid back to the TBP caller as the result and closes the screen.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(getString(R.string.mole_id), mole.getSsid());
        resultIntent.putExtra(getString(R.string.uuid), mole.getUuid());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onSyncComplete(){
        // After a sync the viewed spot is reloaded from the repository and the map reloads its
        // spots. If the repository has no such spot, updateMole receives null and the selection
        // clears.
        if (mode == MODE_VIEW && mole != null){
            updateMole(MoleRepository.getInstance(this).findExistingMole(mole));
            bodyMapView.detachActivity(this);
        }
    }

    private void attachBodyMap(){
        // Hides the refresh progress shown while the spot list was fetched, then has the view load
        // the spots.
        HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout),false);
        bodyMapView.attachActivity(this);
    }

    public void refreshBodyMap() {
        bodyMapView.attachActivity(this);
    }

    public void reset(View view) {
        bodyMapView.resetView();
    }

    /**
     * A down and then an up event at (0,0) end any gesture the view is tracking. Each event is
     * recycled after dispatch because obtain takes it from a shared pool.
     */
    private void resetTouchState(){
        // Dispatch a synthetic tap at the origin to the body map
        MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);
        bodyMapView.dispatchTouchEvent(downEvent);
        downEvent.recycle();
        MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
        bodyMapView.dispatchTouchEvent(upEvent);
        upEvent.recycle();
    }

    /**
     * The foot, hand and front/back buttons forward to BodyMapView: left/right toggle, front/back
     * toggle and default view, in that order.
     */
    @SuppressWarnings("UnusedParameters")
    public void zoomFoot(View view) {
        bodyMapView.toggleLeftRight();
    }

    public void zoomHand(View view) {
        bodyMapView.toggleFrontBack();
    }

    @SuppressWarnings("UnusedParameters")
    public void switchFrontBack(View view) {
        bodyMapView.restoreDefaultView();
    }

    /**
     * The f button sets gender 0 and any other button sets 1, and updateBodySiteLabel treats 1 as
     * the male color maps. The old map view is removed and a new one is added after the session
     * patient is updated. The color maps are cleared so they are decoded again for the new gender.
     */
    public void toggleGender(View view) {
        Patient patient = SessionState.getPatient(this);
        if (view.getId() == R.id.fButton) {
            patient.setGender(0);
        } else {
            patient.setGender(1);
        }
        SessionState.setPatient(this, patient);
        LinearLayout layout = findViewById(R.id.layout);
        layout.removeView(bodyMapView);
        colorMapFront = null;
        colorMapBack = null;
        setTitle(patient.getEmail());
        bodyMapView = new BodyMapView(this, safeInsetTop);
        layout.addView(bodyMapView);
        findViewById(R.id.layout_gender_selection).setVisibility(View.GONE);
    }

    /**
     * Maps the pressed toggle to a type: hair is 1, general is 2, and anything else counts as mole
     * (0). Hair also calls zoomHead, which passes false to mirrorView for this view. The type is
     * copied onto the current spot, if one is selected.
     */
    public void setSpotType(View view) {
        if(view.getId() == R.id.spotTypeHair) {
            spotType = 1;
            super.setToggleSelection3(
                    0, spotTypeHair, spotTypeGeneral, spotTypeMole);
            zoomHead(view);
        } else if (view.getId() == R.id.spotTypeGeneral){
            spotType = 2;
            super.setToggleSelection3(0, spotTypeGeneral, spotTypeMole, spotTypeHair);
        } else {
            spotType = 0;
            super.setToggleSelection3(0, spotTypeMole, spotTypeHair, spotTypeGeneral);
        }

        if (mole != null){
            mole.setMoleType(spotType);
        }
    }

    public int getMode(){
        return mode;
    }

    /**
     * What a tap on the map does in the current mode: records mode moves the session spot, view
     * mode picks an existing spot and add mode places a new one.
     */
    public int getScreenMode(){
        if (mode == MODE_RECORDS) {
            return MODE_EDIT_MOLE;
        }
        return mode == MODE_VIEW ? MODE_EXISTING_MOLE : MODE_NEW_MOLE;
    }

    /**
     * A view saved by the caller in the PositionCamera and PositionTarget extras.
     */
    public boolean hasSavedView(){
        return getCameraPosition() != null && getTargetPosition() != null;
    }

    public float[] getSavedEye(){
        return getCameraPosition();
    }

    public float[] getSavedTarget(){
        return getTargetPosition();
    }

    /**
     * An existing spot can be picked only when it matches the selected condition.
     */
    public boolean isMoleAllowed(Mole mole){
        return matchesSelectedCondition(mole);
    }

    /**
     * Add and records modes place or move a spot, and view mode only picks one.
     */
    public boolean isPlacingMole(){
        return mode == MODE_ADD || mode == MODE_RECORDS;
    }

    /**
     * Stores the hit kind that getSelectedSpot and onMolePlaced read.
     */
    public void setHitArea(int hitArea){
        this.hitArea = hitArea;
    }

    /**
     * The placement action for the next tap. While placing it follows the hit area of the tap, and
     * in records mode free skin moves the spot instead of adding one. Otherwise a tap picks an
     * existing spot.
     */
    public int getSelectedSpot(){
        if (!isPlacingMole()) {
            return MODE_EXISTING_MOLE;
        }
        // For example, a records-mode tap on free skin (hit MODE_NEW_MOLE, 10) gives
        // MODE_EDIT_MOLE (11), while an add-mode tap on an existing spot gives 12 unchanged.
        if (mode == MODE_RECORDS && hitArea == MODE_NEW_MOLE) {
            return MODE_EDIT_MOLE;
        }
        return hitArea;
    }

    /**
     * Called by BodyMapView with the spot a tap placed or picked, or null when the tap missed.
     */
    public void onMolePlaced(Mole placedMole){
        // An existing spot picked while placing is taken as it is, as in view mode.
        if (isPlacingMole() && hitArea == MODE_EXISTING_MOLE && placedMole != null) {
            mode = MODE_VIEW;
        }
        // The mode switch runs before updateMole, so a picked spot keeps its type and its
        // thumbnail becomes clickable.
        updateMole(placedMole);
    }

    /**
     * Called by WoundListTask on its background thread once the spots are fetched.
     */
    public void onMoleListFetched(){
        refreshBodyMapIfNeeded();
    }

    /**
     * Called once QuickSnap images are attached to the spot: the spots are loaded again and the
     * map, disabled by next, is enabled.
     */
    public void refreshLesions(){
        bodyMapView.detachActivity(this);
        enableBodyMap();
        invalidateOptionsMenu();
    }

    /**
     * The QuickSnap overlay was closed, so the spots are no longer filtered by its lesion.
     */
    public void onQuickSnapCancelled(){
        refreshLesions();
    }

    /**
     * Names the body site by sampling the color map under the spot. Pixel coordinates are scaled
     * from the design width to the decoded bitmap width, and both x and y use the width. The
     * result is written to the spot.
     */
    private void updateBodySiteLabel(){
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int bodyMapWidth = getResources().getInteger(R.integer.bodymap_width_actual);
        UserProfile user = SessionState.loadPatient(this,patientDb);
        if (colorMapFront == null || colorMapBack == null
                || colorMapFront.isRecycled() || colorMapBack.isRecycled()) {
            // Gender 1, or no patient, selects the male maps; any other value selects the female
            // maps.
            if (user == null || user.getGender() == 1) {
                colorMapFront = decodeScaledBitmap(R.drawable.bodymap_male_front_colormap, screenWidth);
                colorMapBack = decodeScaledBitmap(R.drawable.bodymap_male_back_colormap, screenWidth);
            } else {
                colorMapFront = decodeScaledBitmap(R.drawable.bodymap_female_front_colormap, screenWidth);
                colorMapBack = decodeScaledBitmap(R.drawable.bodymap_female_back_colormap, screenWidth);
            }
        }
        String bodySite;
        int frontBackSetting = mole.getFacing();
        int colorMapX = (int) ((mole.getX() / bodyMapWidth) * colorMapFront.getWidth());
        int colorMapY = (int) ((mole.getY() / bodyMapWidth) * colorMapFront.getWidth());
        // A spot in column 0 or above the top edge gets an empty site.
        if (colorMapX <= 0 || colorMapY < 0) {
            bodySite = "";
        } else {
            int mainBodySiteColor = frontBackSetting == 0 ? colorMapFront.getPixel(colorMapX, colorMapY) : colorMapBack.getPixel(colorMapX, colorMapY);
            // A body site already set on the spot wins over the color lookup. Otherwise the first
            // similar color in this list names the site, so the order matters when colors are
            // close, and no match leaves the site empty.
            if (mole.getBodySite() != null && !mole.getBodySite().isEmpty()){
                bodySite = mole.getBodySite();
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.footColor))) {
                bodySite = getString(R.string.foot);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.legColor))) {
                bodySite = getString(R.string.leg);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.thighColor))) {
                bodySite = getString(R.string.thigh);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.backColor))) {
                bodySite = getString(R.string.back);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.abdomenColor))) {
                bodySite = getString(R.string.abdomen);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.chestColor))) {
                bodySite = getString(R.string.chest);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.neckColor))) {
                bodySite = getString(R.string.neck);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.handColor))) {
                bodySite = getString(R.string.hand);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.forearmColor))) {
                bodySite = getString(R.string.forearm);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.armColor))) {
                bodySite = getString(R.string.arm);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.faceColor))) {
                bodySite = getString(R.string.face);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.scalpColor))) {
                bodySite = getString(R.string.scalp);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.eyelidColor))) {
                bodySite = getString(R.string.eyelid);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.noseColor))) {
                bodySite = getString(R.string.nose);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.earColor))) {
                bodySite = getString(R.string.ear);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.lipColor))) {
                bodySite = getString(R.string.lip);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.fingerColor))) {
                bodySite = getString(R.string.finger);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.toeColor))) {
                bodySite = getString(R.string.toe);
            } else if (isSimilarColor(mainBodySiteColor, ContextCompat.getColor(this, R.color.buttockColor))) {
                bodySite = getString(R.string.buttock);
            } else if (isSimilarColor(mainBodySiteColor,ContextCompat.getColor(this,R.color.genitaliaColor))){
                bodySite = getString(R.string.genitalia);
            } else if (isSimilarColor(mainBodySiteColor,ContextCompat.getColor(this,R.color.shoulderColor))){
                bodySite = getString(R.string.shoulder);
            } else {
                bodySite = "";
            }
        }
        mole.setBodySite(bodySite);
        mole.buildBodySiteLabel(this);
    }

    /**
     * Colors match when they are equal or when each of red, green and blue differs by less than 8;
     * the channel test ignores alpha. For example, red 100 against 107 passes and 100 against 108
     * fails.
     */
    private boolean isSimilarColor(int color1, int color2){
        int distance = 8;
        return color1 == color2 ||
                Math.abs(Color.red(color1)-Color.red(color2)) < distance &&
                        Math.abs(Color.green(color1)-Color.green(color2)) < distance &&
                        Math.abs(Color.blue(color1)-Color.blue(color2)) < distance;
    }

    /**
     * A spot with no color, or already the default color, is set to that color, unflagged and with
     * the normal label. Any other color leaves the spot untouched.
     */
    private void applyDefaultSpotColor(){
        if (mole == null){
            return;
        }
        String color = mole.getColor();
        boolean isDefaultOrEmpty = color == null || color.equals("#00C853");
        if (!isDefaultOrEmpty){
            return;
        }
        mole.setColor("#00C853");
        mole.setFlagged(false);
        mole.setColorLabel(getString(R.string.spot_label_normal));
    }

    /**
     * Fills the patient id only when it is missing (0 or below) and a session patient exists. An
     * id that is already set is kept.
     */
    private void updateSpotPatientId(){
        Patient patient = SessionState.loadPatient(this,patientDb);
        if (mole != null && mole.getPatientId() <= 0 && patient != null){
            mole.setPatientId(patient.getSsid());
        }
    }

    @Override
    public void applyStatusBarColor(){
        super.applyStatusBarColor();
        if (isPartnerSubmission){
            ThemeHelper.setupToolbar(this);
        } else if (titleView != null) {
            titleView.setTextColor(getResources().getColor(R.color.iconColor));
        }
    }
}
