/*
 * Records a new diagnosis for the current checkup of a mole. It shows the mole's images in a
 * swipeable pager with annotation, lists earlier diagnoses, and collects the visit type, status
 * option, follow-up, referral doctor, diagnosis types, pathology images and notes. initViews
 * builds the screen once from SessionState. User actions then flow through the radio-group
 * listener, note templates and startActivityForResult results (codes 1, 2 and 3) into shared
 * fields such as visitType, referredDoctorId, referredClinicId, doctorReferral and
 * followUpSelection. Submitting runs addDiagnosis, validateForm, submitDiagnosis and
 * onClickSubmitButton; DiagnosisSubmitter then calls onDiagnosisCreated to fill the record and
 * onSubmitResult to finish.
 */
package com.wellelor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for the date picker, the diagnosis submitter, the web view dismissal and the
 * doctor policy loader, so each of those helpers reports back through the overridden callbacks
 * below rather than through return values.
 */
public class DiagnosisActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        DiagnosisSubmitter.DiagnosisListener, WebViewFragment.OnWebDismissListener, DoctorPolicyLoader.LoadCallback
{
    /**
     * Set by onSubmitResult right after finish(); onRestart checks it to wipe the form if the
     * activity comes back to the foreground, then clears it again.
     */
    private boolean submitted = false;
    /**
     * Read from the launching intent; when true, onSyncComplete does not re-query the checkup,
     * submitDiagnosis may take the image-processing path, and the page listener keeps the submit
     * button visible on every page.
     */
    private boolean checkupWithoutImagesDefault = true;
    private TextView addButton;
    private View addTeledermButton;
    private TextView primaryDiagnosis;
    private TextView secondaryDiagnosis;
    private TextView tertiaryDiagnosis;
    private TextView titlePrimary;
    private RadioGroup diagnosisSelection;
    private RelativeLayout imageContainer;
    private List<Answer> images;
    private ViewPager imagePager;
    private List<String> pathologyImagePaths;
    private ImagePagerAdapter pathologyAdapter;
    private LinearLayout editView;
    private AutoCompleteTextView notesEditText;
    private LinearLayout annotationLayout;
    private AnnotationView annotationController;
    private ImageView showAnnotationImage;
    private TextView biopsyDateView;
    private TextView resultDateView;
    private ScrollView scrollView;
    private View toolbar;
    /**
     * True while the diagnosis entry form is open; it starts from the intent extra and
     * addDiagnosis sets it on the first tap. It decides the submit button label and whether the
     * form reappears after annotation closes.
     */
    private boolean addingDiagnosis;
    /**
     * Guards toggleAnnotation against opening a second annotation view and hides the annotate menu
     * item while one is shown.
     */
    private boolean annotationShowing;
    private ImageRepository database;
    private int screenWidth;
    /**
     * False when the last notes change came from setNotesText (which tags the field), true when
     * the user typed; template insertion asks for confirmation only when this is true and the
     * notes are non-empty.
     */
    private boolean notesChangedByUser;
    private List<Diagnosis> diagnoses;
    private Checkup currentCase;
    private LinearLayout previousDiagnosesLayout;
    private int thumbnailSize;
    private ProgressBar progressBar;
    private int visitType;
    private DiagnosisRepository repository;
    private Spinner biopsySpinner;
    private LinearLayout pageIndicator;
    /**
     * Shared by both page indicators; every call to setupPageIndicator overwrites it, which works
     * because both pagers derive it from the same screen width and dimensions.
     */
    private int indicatorColumns;
    private CheckBox checkInOfficeVisit;
    /**
     * Prevents confirmTemplateOverwrite from stacking a second warning dialog; cleared in the
     * dialog's dismiss listener.
     */
    private boolean templateDialogShowing;
    private ArrayAdapter<String> referralAdapter;
    private FollowUpSelection followUpSelection;
    BaseQuestionFragment questionnaireFragment;
    ArrayAdapter<PatientProfile> templateAdapter;
    List<PatientProfile> templates;
    /**
     * Policy ssids already refreshed in this session, filled from the doctor list result and from
     * onResult; updateReferralClickListener only lets a referral with paid questions submit once
     * its policy ssid is in this set.
     */
    HashSet<Integer> updatedPolicySsids;
    /**
     * Last radio id whose template was applied; the template dialog's dismiss listener re-checks
     * it when the user backs out of a new choice. It stays -1 until a non-follow-up choice is
     * applied.
     */
    private int previousCheckedId = -1;
    /**
     * Set from the doctor list result, a recent-referral tap or a prefill shortcut, and copied
     * into the diagnosis only when its status is 4.
     */
    private int referredDoctorId;
    private int referredClinicId;
    /**
     * Referral policy loaded for the chosen doctor and clinic; when it carries questions the
     * submit button turns into "next" and the questionnaire runs before submission. Cleared
     * whenever the visit type changes and after a successful submit.
     */
    private CaseSubmission doctorReferral;
    private boolean shouldRefresh;
    /**
     * True while the template-overwrite dialog is open, so a tap on the referral radio does not
     * also open the doctor list underneath it.
     */
    private boolean referralPending = false;
    private ActionMode annotationActionMode;
    /**
     * Shortcut parsed from the prefill intent extra, handed to DiagnosisSubmitter on submit; null
     * when no prefill was given or parsing failed.
     */
    private DiagnosisShortcut prefillDiagnosis;

    /**
     * Drives the contextual action bar shown during annotation; menu building and item handling
     * are delegated to the current AnnotationView when one exists.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Menu items are filled in at prepare time rather than create time, so
            // refreshAnnotationMenu's invalidate() rebuilds them from the controller's current
            // state.
            if (annotationController != null) {
                return annotationController.onCreateActionMode(mode, menu);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            if (annotationController != null) {
                result = annotationController.onMenuItemSelected(item);
            }
            // Any item tap ends annotation; closeAnnotation finishes this mode, which leads to
            // onDestroyActionMode and then the actual teardown.
            closeAnnotation();
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nulling the field first matters: the closeAnnotation call below then skips finish()
            // and takes the branch that releases the annotation view and restores the form.
            annotationActionMode = null;
            findViewById(R.id.annotationColorMenu).setVisibility(View.GONE);
            closeAnnotation();
        }
    };

    /**
     * Exits at once when SessionState has no live checkup or no mole, otherwise builds the views
     * and applies any prefill shortcut from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        shouldRefresh = true;

        updatedPolicySsids = new HashSet<>();

        drawerToggle = MenuHandler.setupDrawer(this);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(this);

        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progressBar);
        database = ImageRepository.getInstance(this);
        repository = DiagnosisRepository.getInstance(this);
        // Both extras default to false, so a plain launch opens in browse mode with the form
        // hidden until the add button is tapped.
        addingDiagnosis = getIntent().getBooleanExtra("is_add_diagnosis", false);
        checkupWithoutImagesDefault = getIntent().getBooleanExtra("checkup_without_images", false);
        followUpSelection = new FollowUpSelection(-1, "");

        currentCase = SessionState.getCheckup(this);
        if (currentCase != null && !currentCase.isDeleted() && SessionState.getMole(this) != null) {
            initViews();
        }
        else {
            finish();
        }
        // Runs after initViews because it drives the visit-type toggles, radio group, follow-up
        // state and diagnosis slots that initViews creates.
        prefillFromIntent();
    }

    /**
     * Frees the bitmaps of every pager page and of the overlay image while the screen is hidden;
     * onRestart calls onSyncComplete, which reloads pages left without a bitmap.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Recycle previous images
        for (int i = 0; i < imagePager.getChildCount(); i++) {
            ImageView imageView = (ImageView) imagePager.getChildAt(i);
            recycleImage(imageView);
        }
        recycleImage(showAnnotationImage);
    }

    /**
     * Refreshes data first, then, if a diagnosis was just submitted, puts the screen back in
     * browse mode with an empty radio choice, follow-up, referral and notes.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        onSyncComplete();
        if (submitted) {
            editView.setVisibility(View.GONE);
            setSubmitVisible(true);
            diagnosisSelection.clearCheck();
            followUpSelection = new FollowUpSelection(-1, "");
            referralAdapter.clear();
            RadioButton option = findViewById(R.id.referral);
            option.setText(getString(R.string.diagnosis_referral));
            setNotesText("");
            scrollView.scrollTo(0, 0);
            submitted = false;
        }
    }

    /**
     * Builds the whole screen in a fixed order: image container and pagers, diagnosis slots, visit
     * type (which creates the radio options and referralAdapter), dates, notes, buttons, patient
     * header, then starts loading previous diagnoses and recent referrals.
     */
    private void initViews()
    {
        scrollView = findViewById(R.id.scrollView);
        previousDiagnosesLayout = findViewById(R.id.linearLayout);
        imageContainer = findViewById(R.id.imageView);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        thumbnailSize = (int) getResources().getDimension(R.dimen.diagnosis_thumbnail_size);
        // The image area starts as a full-width square; addDiagnosis and resizeImageContainer
        // shrink its height to the thumbnail size once the form is open.
        imageContainer.getLayoutParams().width = screenWidth;
        imageContainer.getLayoutParams().height = screenWidth;
        imagePager = findViewById(R.id.pager);
        checkInOfficeVisit = findViewById(R.id.check_in_office_visit);

        loadImages();
        // With no images a camera placeholder is shown instead of the pager, and the pager gets no
        // adapter; the menu code later disables show and annotate for this case.
        if (images.isEmpty()) {
            images = new ArrayList<>();
            ImageView image = new ImageView(this);
            image.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_camera_roll_big));
            image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageContainer.addView(image);
        } else {
            // The 10 ms delay lets the adapter set just below be attached before the pager is
            // moved to the stored first image position without animation.
            final int lastPosition = CheckupDatabaseHandler.getInstance(this).getFirstImagePosition(currentCase);
            new Handler().postDelayed(() ->
                    scrollToPage(lastPosition), 10);
            imagePager.setAdapter(new ImagePagerAdapter());
            imagePager.addOnPageChangeListener(new ImagePageChangeListener());
            setupSwipeTouch(imagePager);

            pageIndicator = findViewById(R.id.pageIndicatorView);
            setupPageIndicator(pageIndicator, images);
        }

        pathologyImagePaths = new ArrayList<>();
        ViewPager pathologyImagePager = findViewById(R.id.pathologyImagePager);
        pathologyAdapter = new ImagePagerAdapter();
        LinearLayout pathologyPageIndicator = findViewById(R.id.pathologyPageIndicatorView);
        pathologyImagePager.setAdapter(pathologyAdapter);
        // The pathology list can change at any time via request code 3, so the indicator dots are
        // rebuilt from scratch on every scroll event before the active one is highlighted.
        pathologyImagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                pathologyPageIndicator.removeAllViews();
                setupPageIndicator(pathologyPageIndicator, pathologyImagePaths);
                updatePageIndicator(pathologyPageIndicator, pathologyImagePaths, position);
            }
        });
        setupSwipeTouch(pathologyImagePager);
        setupPageIndicator(pathologyPageIndicator, pathologyImagePaths);

        annotationLayout = findViewById(R.id.annotationView);
        annotationLayout.setVisibility(View.GONE);
        showAnnotationImage = findViewById(R.id.showAnnotationView);
        primaryDiagnosis = findViewById(R.id.primary);
        titlePrimary = findViewById(R.id.title_primary);
        secondaryDiagnosis = findViewById(R.id.secondary);
        tertiaryDiagnosis = findViewById(R.id.tertiary);
        setTitleVisibility(R.id.title_primary, true, R.id.primary, "");
        setTitleVisibility(R.id.title_secondary, false, R.id.secondary, "");
        setTitleVisibility(R.id.title_tertiary, false, R.id.tertiary, "");
        TextView addDiagnosisType = findViewById(R.id.addDiagnosisType);
        addDiagnosisType.setOnClickListener(view -> onAddDiagnosisTypeClicked(addDiagnosisType, view));

        diagnosisSelection = findViewById(R.id.diagnosisSelection);
        View teleconsultToggle = findViewById(R.id.toggleTeleconsult);
        View clinicalToggle = findViewById(R.id.toggleClinical);
        View pathologyToggle = findViewById(R.id.togglePathology);
        teleconsultToggle.setOnClickListener(this::setDiagnosisVisitType);
        clinicalToggle.setOnClickListener(this::setDiagnosisVisitType);
        pathologyToggle.setOnClickListener(this::setDiagnosisVisitType);

        // Select default visit type
        Diagnosis lastDiagnosis = repository.getLastDiagnosisForCheckup(currentCase.getSsid());
        // Defaults to clinical (1); teleconsult (0) is chosen when the last diagnosis has status 4
        // or -1 and was not marked as an office visit.
        int defaultVisitType = 1;
        if (lastDiagnosis != null && (lastDiagnosis.getStatusId() == 4 || lastDiagnosis.getStatusId() == -1)
                && !lastDiagnosis.isOfficeVisit()) {
            defaultVisitType = 0;
        }
        // Must run before biopsySpinner and notesEditText exist; setDiagnosisVisitType null-checks
        // them. With visitType starting at 0, choosing clinical here counts as a change and clears
        // the empty slots once.
        setVisitTypeForType(defaultVisitType);

        View.OnTouchListener onTouchListener = (v, event) -> onBiopsyDateTouch(v, event);
        // The same last biopsy date seeds both the biopsy and result date fields; both open the
        // same date picker on touch.
        String defaultDate = repository.getLastBiopsyDate(currentCase);
        biopsyDateView = findViewById(R.id.date_biopsy);
        biopsyDateView.setText(defaultDate);
        biopsyDateView.setOnTouchListener(onTouchListener);
        resultDateView = findViewById(R.id.date_result);
        resultDateView.setText(defaultDate);
        resultDateView.setOnTouchListener(onTouchListener);

        notesEditText = findViewById(R.id.notesEditText);
        notesEditText.setMaxLines(Integer.MAX_VALUE);
        notesEditText.addTextChangedListener(this);
        notesEditText.setOnTouchListener((v, event) -> onNotesTouch(v, event));
        notesEditText.setOnFocusChangeListener((v, hasFocus) -> onNotesFocusChanged(v, hasFocus));
        templates = new ArrayList<>();
        templateAdapter = createTemplateAdapter(templates);
        notesEditText.setAdapter(templateAdapter);

        // initButtons must run before updateTeledermButton, which reads addButton and
        // addTeledermButton.
        initButtons();
        updateTeledermButton();

        // When the activity opens straight into the form, the pager is shrunk to thumbnail height
        // after layout so the form is visible below the images.
        if (!images.isEmpty()) {
            if (addingDiagnosis)
                imagePager.post(() ->
                        scrollToImage());
        }

        // Set up the patient info text
        ViewGroup patientInfoView = findViewById(R.id.patient_info_group);
        TextView patientInfo = findViewById(R.id.name);
        ImageView genderIcon = findViewById(R.id.genderIcon);
        TextView ageText = findViewById(R.id.age);
        Patient patient = SessionState.getPatient(this);
        if (patient != null) {
            // Shows "-" as the age when the patient has no date of birth, instead of calling
            // getAge.
            String age = patient.getDob() != null && !patient.getDob().isEmpty() ? String.valueOf(patient.getAge()) : "-";
            Drawable genderDrawable = ContextCompat.getDrawable(this, patient.getGenderIconRes());
            if (genderDrawable != null) {
                genderDrawable.mutate().setTint(getResources().getColor(R.color.darkgrey));
            }
            patientInfo.setText(patient.getEmail());
            ageText.setText(String.format(getString(R.string.patientAge), age));
            genderIcon.setImageDrawable(genderDrawable);
        }
        patientInfoView.setOnClickListener(this::openPatientInformation);

        if (images.size() > 0)
            showImageAt(0);

        // Previous diagnoses load on a background thread and populate the list later on the UI
        // thread; recent referrals load synchronously here.
        loadDiagnosesAsync();
        loadRecentReferrals();
    }

    private void openPatientInformation(View view) {
        Intent intent = new Intent(this, PatientInformationActivity.resolveActivityClass(this));
        startActivity(intent);
    }

    /**
     * Splits gestures between the pager and the enclosing scroll view: mostly vertical drags go to
     * the scroll view, the rest to the pager. It also treats a second finger on the main image
     * pager as a request to annotate.
     */
    private void setupSwipeTouch(final ViewPager pager) {
        pager.setOnTouchListener(new View.OnTouchListener() {
            private int lastX;
            private int lastY;
            // Minimum vertical travel in pixels before a drag counts as vertical.
            int slop = 30;

            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Only the main image pager, and only while the entry form is hidden,
                        // opens annotation on a second finger.
                        if (pager.getId() == R.id.pager && editView.getVisibility() == View.GONE)
                            findViewById(R.id.annotationButton).performClick();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        int dx = Math.abs((int) event.getRawX() - lastX);
                        int dy = Math.abs((int) event.getRawY() - lastY);
                        // Example: dx 10 and dy 60 give a ratio of about 0.17 with dy over 30, so
                        // the scroll view takes it. With dy 0 the float division gives infinity,
                        // which always counts as horizontal.
                        if ((dx * 1.0f / dy) < 0.25 && dy > slop) {
                            // vertical movement: let the scroll view handle the gesture
                            pager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        else {
                            // horizontal movement: let the pager handle the gesture
                            pager.getParent().requestDisallowInterceptTouchEvent(true);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        pager.getParent().requestDisallowInterceptTouchEvent(false);
                        // On finger up both parents may intercept again, and performClick keeps
                        // click handling and accessibility working for the touched view.
                        view.performClick();
                        break;
                }
                // Returning false leaves the event to the pager's own handling; this listener only
                // adjusts interception.
                return false;
            }
        });
    }

    /**
     * In add mode the image area shrinks after layout and the form is shown with the submit label;
     * otherwise the form starts hidden and the add button opens it on first tap.
     */
    private void initButtons()
    {
        addButton = findViewById(R.id.addButton);
        addTeledermButton = findViewById(R.id.add_telederm_dx_button);
        editView = findViewById(R.id.editView);

        if (addingDiagnosis) {
            // Posted so the resize happens after layout, once the container has its initial
            // parameters.
            imageContainer.post(() ->
                    resizeImageContainer());
            primaryDiagnosis.requestFocus();
            addButton.setText(R.string.submit_diagnosis);
        }
        else {
            editView.setVisibility(View.GONE);
        }

        addButton.setOnClickListener(this::addDiagnosis);
        findViewById(R.id.cancelButton)
                .setOnClickListener(this::onCancelClicked);
    }

    /**
     * Expands or collapses the recent-referral doctors and turns the arrow, doing nothing when the
     * panel is already in the requested state.
     */
    private void setRecentReferralsVisible(boolean show) {
        LinearLayout linearLayout = findViewById(R.id.recent_referral_doctors);
        ImageView imageView = findViewById(R.id.arrow_recent_referrals);
        if (show && linearLayout.getVisibility() == View.GONE) {
            ThemeHelper.expandView(linearLayout);
            imageView.setRotation(180);
        }
        else if (!show && linearLayout.getVisibility() == View.VISIBLE) {
            ThemeHelper.collapseView(linearLayout);
            if (linearLayout.getVisibility() == View.VISIBLE) {
                imageView.setRotation(0);
            }
        }
    }

    /**
     * Picks at most two doctors or clinics from the local list to which referral is allowed in
     * both directions between them and the current user for this checkup, and binds them to the
     * two fixed slots.
     */
    private void loadRecentReferrals()
    {
        DoctorDatabase accountStore = new DoctorDatabase(this);
        List<Doctor> doctors = accountStore.getDoctorList(-1);
        List<Doctor> recentDoctors = new ArrayList<>();
        LinearLayout recentReferralsLayout = findViewById(R.id.recent_referral_doctors);
        View recentReferralsTitleView = findViewById(R.id.recent_referrals_title);
        View recentReferralsView = findViewById(R.id.recent_referrals_container);
        Checkup checkup = SessionState.getCheckup(this);
        int userId = SessionState.getUserId(this);
        int index = 0;
        // Stops at two matches because referralViewIds below only holds two slots.
        while (recentDoctors.size() < 2 && index < doctors.size()) {
            Doctor doctor = doctors.get(index);
            // Fills the doctor's clinic fields first, since getSelectedClinicId on the next lines
            // depends on them.
            CaseSubmission.applyDoctorClinic(this, doctor);
            int accountUserId = doctor.getId();
            boolean isClinic = accountUserId == 0;
            int targetClinicId = doctor.getSelectedClinicId();
            // Both directions are checked, current user to target and target to current user, and
            // both must pass.
            if (repository.isReferralAllowed(userId, accountUserId, checkup, isClinic, targetClinicId)
                    && repository.isReferralAllowed(accountUserId, userId, checkup, isClinic, targetClinicId)) {
                recentDoctors.add(doctor);
            }
            index++;
        }
        if (recentDoctors.size() > 0) {
            recentReferralsView.setVisibility(View.VISIBLE);
            // Each row holds the container, thumbnail, name and progress view ids of one slot,
            // indexed in the same order as recentDoctors.
            final int[][] referralViewIds = new int[][] {
                    { R.id.referral_doc1_container,
                            R.id.referral_doc1_thumbnail_image_view,
                            R.id.referral_doc1_name_text_view,
                            R.id.referral_doc1_thumbnail_progress_view },
                    { R.id.referral_doc2_container,
                            R.id.referral_doc2_thumbnail_image_view,
                            R.id.referral_doc2_name_text_view,
                            R.id.referral_doc2_thumbnail_progress_view } };
            for (int i = 0; i < recentDoctors.size(); i++) {
                final Doctor doctor = recentDoctors.get(i);
                LinearLayout container = findViewById(referralViewIds[i][0]);
                ImageView thumbnail = findViewById(referralViewIds[i][1]);
                TextView doctorInfo = findViewById(referralViewIds[i][2]);
                final String doctorInfoText = bindDoctor(doctor);
                doctorInfo.setText(doctorInfoText);
                container.setVisibility(View.VISIBLE);
                container.setOnClickListener(v ->
                        onReferralDoctorClicked(doctor, doctorInfoText, accountStore, v));
                // A stored profile picture is used when present; otherwise a placeholder is drawn,
                // with a bitmap resource for doctors and a vector drawable rendered into an ARGB
                // bitmap for clinics.
                Bitmap thumbnailPicture = null;
                byte[] profilePictureBlob = doctor.getProfilePicture();
                if (profilePictureBlob != null && profilePictureBlob.length > 0) {
                    thumbnailPicture = BitmapFactory.decodeByteArray(profilePictureBlob, 0, profilePictureBlob.length);
                }
                else {
                    // Positive ids are doctors and the rest clinics, matching the isClinic test
                    // above, which treats id 0 as a clinic.
                    if (doctor.getId() > 0) { // Doctor
                        thumbnailPicture = BitmapFactory.decodeResource(getResources(), R.drawable.ic_telederm_thumbnail);
                    }
                    else { // Clinic
                        Drawable clinicDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_clinic_thumbnail_placeholder);
                        if (clinicDrawable != null) {
                            // Vector drawables cannot be decoded by BitmapFactory, so the drawable
                            // is drawn onto a canvas of its intrinsic size to get a bitmap.
                            thumbnailPicture = Bitmap.createBitmap(clinicDrawable.getIntrinsicWidth(), clinicDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas clinicCanvas = new Canvas(thumbnailPicture);
                            clinicDrawable.setBounds(0, 0, clinicCanvas.getWidth(), clinicCanvas.getHeight());
                            clinicDrawable.draw(clinicCanvas);
                        }
                    }
                }
                // Only doctor thumbnails get the hint-colour tint; clinic placeholders keep their
                // own colours.
                if (doctor.getId() > 0) {
                    thumbnailPicture = BitmapUtils.tint(this, thumbnailPicture, getResources().getColor(R.color.textHintColor));
                }
                thumbnail.setImageBitmap(thumbnailPicture);
            }
            recentReferralsTitleView.setOnClickListener(view ->
                onRecentReferralsClicked(recentReferralsLayout, view));
        }
        else {
            recentReferralsView.setVisibility(View.GONE);
        }
    }

    /**
     * Choosing a recent referral sets the doctor, shows it on the referral option and starts
     * loading its policy; the add button stays disabled until onResult re-enables it.
     */
    private void onReferralDoctorClicked(Doctor doctor, String doctorInfoText, DoctorDatabase accountStore, View view) {
        referredDoctorId = doctor.getId();
        // Called for its side effect: it stores the doctor's selected clinic in referredClinicId,
        // which the lookup below needs.
        bindDoctor(doctor);
        showReferralDoctor(doctorInfoText);
        Doctor referredDoctor = accountStore.queryDoctor(referredDoctorId, referredClinicId);
        // Constructing the loader starts the policy load; results come back through onResult and
        // onFinished on this activity.
        new DoctorPolicyLoader(this, referredDoctor, this);
        addButton.setEnabled(false);
    }

    private void onRecentReferralsClicked(LinearLayout recentReferralsLayout, View view) {
        setRecentReferralsVisible(recentReferralsLayout.getVisibility() == View.GONE);
    }

    /**
     * Shows the web button for adding a teledermatology diagnosis when the case holds a diagnosis
     * with status -1 that the current user may answer, and hides it while a new diagnosis is being
     * added.
     */
    private void updateTeledermButton() {
        if (currentCase == null || addingDiagnosis) {
            addTeledermButton.setVisibility(View.GONE);
            return;
        }
        diagnoses = repository.getDiagnosisList(currentCase);
        int userId = SessionState.getUserId(this);
        int accountId = ClinicSelectionDialog.getSelectedClinicId(this, userId);
        Diagnosis latestDiagnosis = null;
        for (Diagnosis diagnosis : diagnoses) {
            // Only status -1 entries are candidates; the loop stops at the first one that passes,
            // so list order decides which one is used.
            if (diagnosis.getStatusId() != -1) {
                continue;
            }
            boolean isDoctorLocal = diagnosis.getDoctorId() == userId;
            if (!isDoctorLocal) {
                Diagnosis parent = repository.getDiagnosisById(diagnosis.getParentDiagnosisId());
                // Entries by another doctor still count when they belong to the user's selected
                // clinic account, have no doctor, and their parent diagnosis was written by
                // someone else.
                boolean isPatientLocal = diagnosis.getAccountId() == accountId &&
                        diagnosis.getDoctorId() <= 0 &&
                        (parent != null && parent.getDoctorId() != userId);
                if (!isPatientLocal) {
                    continue;
                }
            }
            latestDiagnosis = diagnosis;
            break;
        }
        if (latestDiagnosis != null) {
            addButton.setText(R.string.addDiagnosis);
            addTeledermButton.setVisibility(View.VISIBLE);
            int patientId = currentCase.getPatientId();
            int pseudonymId = currentCase.getMoleId();
            int ssid = latestDiagnosis.getSsid();
            // The URL template takes the patient id, the mole id of the checkup and the chosen
            // diagnosis ssid, in that order.
            final String url = getString(R.string.url_add_telederm_dx, patientId, pseudonymId, ssid);
            addTeledermButton.setOnClickListener(view ->
                    onTeledermSubmitClicked(url, view));
        }
        else {
            addTeledermButton.setVisibility(View.GONE);
        }
    }

    private void onTeledermSubmitClicked(String url, View view) {
        UxCamTracker.logEvent(this, "TeleDerm Case Viewed Web");
        WebViewFragment.showWebView(this, url, R.string.submit_case_success);
    }

    /**
     * Rebuilds the status radio options for the current visitType, re-creates referralAdapter and
     * the biopsy spinner adapter, and installs the radio-group listener; setDiagnosisVisitType
     * calls it on every visit-type change.
     */
    public void setupDiagnosisOptions()
    {
        Integer[] diagnosisOptions = {R.id.retake, R.id.normal, R.id.physicalExam, R.id.referral, R.id.biopsied, R.id.other};
        int[] diagnosisDividers = {R.id.divider_retake, R.id.divider_normal, R.id.divider_physicalExam, R.id.divider_referral, R.id.divider_biopsied, R.id.divider_other};
        Integer[] teleconsultOptions = new Integer[] {R.id.referral, R.id.retake, R.id.physicalExam, R.id.normal, R.id.biopsied, R.id.other};
        Integer[] clinicalOptions = {R.id.referral, R.id.biopsied, R.id.normal, R.id.other};

        View followUpLayout = findViewById(R.id.followUpLayout);
        followUpLayout.setOnClickListener(this::onFollowUpClicked);

        List<Integer> diagnosisOptionsList = Arrays.asList(diagnosisOptions);
        List<Integer> visibleOptionsList = new ArrayList<>();
        // Teleconsult shows all six options, clinical shows referral, biopsied, normal and other,
        // and pathology shows none, which hides both the action title and the whole radio group.
        if (visitType == 0) { // Teleconsult
            visibleOptionsList = Arrays.asList(teleconsultOptions);
            followUpLayout.setVisibility(View.VISIBLE);
        }
        else if (visitType == 1) { // Clinical
            visibleOptionsList = Arrays.asList(clinicalOptions);
            followUpLayout.setVisibility(View.VISIBLE);
        }
        else if (visitType == 2) { // Pathology
            visibleOptionsList = new ArrayList<>();
            followUpLayout.setVisibility(View.GONE);
        }
        View titleAction = findViewById(R.id.title_action);
        if (visibleOptionsList.isEmpty()) {
            titleAction.setVisibility(View.GONE);
            diagnosisSelection.setVisibility(View.GONE);
        }
        else {
            titleAction.setVisibility(View.VISIBLE);
            diagnosisSelection.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < diagnosisOptions.length; i++) {
            int diagnosisOption = diagnosisOptions[i];
            View diagnosisOptionView = findViewById(diagnosisOption);
            // diagnosisOptionsList has the same order as diagnosisOptions, so indexOf here returns
            // i and pairs each option with its divider.
            int dividerId = diagnosisDividers[diagnosisOptionsList.indexOf(diagnosisOption)];
            if (diagnosisOptionView != null) {
                if (visibleOptionsList.contains(diagnosisOption)) {
                    diagnosisOptionView.setVisibility(View.VISIBLE);
                    findViewById(dividerId).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(dividerId).setVisibility(View.GONE);
                    diagnosisOptionView.setVisibility(View.GONE);
                }
            }
        }
        // A fresh adapter drops any doctor chosen under the previous visit type, so the referral
        // label is reset to its plain text as well.
        referralAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>());
        RadioButton referral = findViewById(R.id.referral);
        referral.setText(getString(R.string.diagnosis_referral));
        // Adding a doctor to the adapter (see showReferralDoctor) is what finally checks the
        // referral option and shows the office-visit box.
        referralAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (!referralAdapter.isEmpty()) {
                    diagnosisSelection.check(R.id.referral);
                    checkInOfficeVisit.setVisibility(View.VISIBLE);
                }
            }
        });

        biopsySpinner = findViewById(R.id.biopsySelection);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this, R.layout.list_item_biopsy_type, android.R.id.text1,
                getResources().getStringArray(R.array.biopsy_array))
        {
            // Position 0 of the biopsy array acts as a placeholder: it is shown as the closed
            // spinner's value but returns a zero-height hidden row in the drop-down so it cannot
            // be picked again.
            @Override
            public View getDropDownView(int position,
                                        View convertView, ViewGroup parent)
            {
                // Hide the placeholder item from the drop-down
                if (position <= 0) {
                    TextView
                            tv = new TextView(DiagnosisActivity.this);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    return tv;
                }
                return super.getDropDownView(position, null, parent);
            }

            // Passing null instead of convertView inflates a fresh row each time, so hiding the
            // title for the placeholder never leaks into rows reused for real choices.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, null, parent);
                if (position <= 0) {
                    View titleBiopsyType = v.findViewById(R.id.title_biopsy_type);
                    titleBiopsyType.setVisibility(View.GONE);
                }
                return v;
            }
        };
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        // Apply the adapter to the spinner
        biopsySpinner.setAdapter(adapter);

        // Handles each new status choice: it applies that option's note template, asking first if
        // user-typed notes would be replaced, and routes referral through the doctor list until a
        // doctor is chosen.
        diagnosisSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                // Skips repeat events for the already-applied option and events where the reported
                // button is not actually checked; a cleared group reports -1 and is not filtered
                // by the second test.
                boolean notChecked = checkedId != -1 && !checkedRadioButton.isChecked();
                if (checkedId == previousCheckedId || notChecked) {
                    return;
                }
                // get template
                String template = buildTemplateNote(checkedId);
                // Without a template (none stored, disabled or failing), only the referral label,
                // office-visit box, spinner and submit label are updated.
                if (template == null) {
                    selectOption(checkedId);
                    return;
                }
                // A referral without a chosen doctor is unchecked right away; it is checked again
                // by the adapter observer once the doctor list returns a choice.
                if (checkedId == R.id.referral && referralAdapter.isEmpty()) {
                    if (!notesEditText.getText().toString().isEmpty() && notesChangedByUser) {
                        confirmTemplateOverwrite(checkedId, template);
                    }
                    else {
                        selectOption(checkedId);
                    }
                    // Clearing fires this listener again with -1; whether that event is ignored
                    // depends on previousCheckedId.
                    diagnosisSelection.clearCheck();
                }
                else {
                    // When the user has typed notes, the choice is applied only after
                    // confirmation; the dialog's dismiss listener restores the earlier option if
                    // they back out.
                    if (!notesEditText.getText().toString().isEmpty() && notesChangedByUser) {
                        confirmTemplateOverwrite(checkedId, template);
                    }
                    else {
                        applyDiagnosisChoice(checkedId, template);
                        selectOption(checkedId);
                    }
                }
            }

            public void selectOption(int checkedId) {
                updateReferralOption(checkedId);
            }
        });

        // The office-visit box stays hidden until a referral with a doctor is selected.
        checkInOfficeVisit.setVisibility(View.GONE);
        // If the option checked before the visit-type change is now hidden, the check is cleared
        // so a hidden option is never submitted.
        View checked = findViewById(diagnosisSelection.getCheckedRadioButtonId());
        if (checked != null && checked.getVisibility() == View.GONE) {
            diagnosisSelection.clearCheck();
        }
        findViewById(R.id.referral).setOnClickListener(this::onReferralClicked);
    }

    private void onFollowUpClicked(View view) {
        showFollowUpDialog();
    }

    private void showFollowUpDialog() {
        new FollowUpDialog(followUpSelection.displayedType, followUpSelection.displayedText)
                .show(getSupportFragmentManager(), "followup_selection_tag");
    }

    /**
     * Tapping an already checked referral reopens the doctor list so the doctor can be changed,
     * except while the template dialog is pending.
     */
    private void onReferralClicked(View view) {
        if (((RadioButton) findViewById(R.id.referral)).isChecked() && !referralPending) {
            openDoctorList();
        }
    }

    /**
     * The refresh flag tells the doctor list whether to reload; it is cleared once a doctor has
     * been returned.
     */
    private void openDoctorList() {
        Intent intent = new Intent(this, DoctorListActivity.class);
        intent.putExtra(getString(R.string.intent_should_refresh), shouldRefresh);
        startActivityForResult(intent, 1);
    }

    /**
     * Warns before a template replaces the user's notes; confirmation applies the choice, and
     * dismissal in any case runs onTemplateDismissed to restore or clear the selection.
     */
    public void confirmTemplateOverwrite(final int checkedId, final String template) {
        if (templateDialogShowing) {
            return;
        }
        // Set before the dialog appears so a referral click on the same gesture does not open the
        // doctor list.
        referralPending = true;
        DialogInterface.OnClickListener confirmListener = (dialog, which) -> onTemplateConfirmed(checkedId, template, dialog, which);
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> onTemplateCancelled(dialog, which);
        buildTwoButtonDialog(
                getString(R.string.warning_diagnosis_template),
                getString(R.string.title_warning_diagnosis_template),
                confirmListener, cancelListener)
                .setOnDismissListener(dialogInterface -> onTemplateDismissed(checkedId, dialogInterface));
        // Raised after building the dialog and lowered only by its dismiss listener.
        templateDialogShowing = true;
    }

    /**
     * Applies the template and selection; a follow-up change does not touch the radio group
     * because R.id.followUp is not one of its options.
     */
    private void onTemplateConfirmed(int checkedId, String template, DialogInterface dialog, int which) {
        applyDiagnosisChoice(checkedId, template);
        if (checkedId != R.id.followUp) {
            diagnosisSelection.check(checkedId);
        }
        updateReferralOption(checkedId);
        referralPending = false;
    }

    private void onTemplateCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        referralPending = false;
    }

    /**
     * A cancelled follow-up drops the pending choice and keeps the displayed one. A cancelled
     * status change puts back the previously applied option, or clears the group when the
     * displayed follow-up differs from the pending one.
     */
    private void onTemplateDismissed(int checkedId, DialogInterface dialogInterface) {
        if (checkedId == R.id.followUp) {
            followUpSelection.reset();
        }
        else {
            // After a confirm, applyDiagnosisChoice has already set previousCheckedId to
            // checkedId, so this test fails and nothing is reverted.
            if (previousCheckedId > -1 && previousCheckedId != checkedId) {
                diagnosisSelection.check(previousCheckedId);
            }
            else if (followUpSelection.displayedType != followUpSelection.followUpType &&
                    previousCheckedId != checkedId) {
                diagnosisSelection.clearCheck();
            }
        }
        templateDialogShowing = false;
    }

    /**
     * Thumbnail-height mode used while the form is open; setSubmitVisible restores the full square
     * in browse mode.
     */
    private void resizeImageContainer()
    {
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, thumbnailSize));
    }

    /**
     * Applies a diagnosis shortcut passed as JSON in the intent: visit type, status or referral
     * doctor, follow-up, primary and secondary diagnosis types and notes. Any failure is logged
     * and leaves the form as initViews built it.
     */
    private void prefillFromIntent() {
        String prefill = getIntent().getStringExtra(getString(R.string.intent_prefill_diagnosis));
        if (StringUtils.isBlank(prefill)) {
            return;
        }
        try {
            DiagnosisShortcut shortcut = new DiagnosisShortcut();
            shortcut.parseJson(this, new JSONObject(prefill));
            // Set first because the visit-type change clears slots, notes, follow-up and radio
            // choice; anything applied before it would be wiped.
            setVisitTypeForType(shortcut.getDiagnosisType());
            // Status 4 is the referral status (selectDiagnosisRadio maps 4 to the referral
            // option), so it goes through the doctor lookup instead of a plain radio check.
            if (shortcut.getStatusId() == 4) {
                applyReferralPrefill(shortcut);
            }
            else {
                selectDiagnosisRadio(shortcut.getStatusId());
            }
            applyFollowUpType(shortcut.getInterval());
            applyDiagnosisType(shortcut.getPrimaryDiagnosis(), R.id.primary);
            applyDiagnosisType(shortcut.getSecondaryDiagnosis(), R.id.secondary);
            if (!StringUtils.isBlank(shortcut.getNotes())) {
                notesEditText.setText(shortcut.getNotes());
                // Prefilled notes count as not typed by the user, so a template may later replace
                // them without the warning.
                notesChangedByUser = false;
            }
            prefillDiagnosis = shortcut;
        } catch (Exception exception) {
            AppLogger.logFailure(this, exception, getClass(), "Exception: " + exception.getMessage(),
                    -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.DIAGNOSIS,
                    prefill, "");
        }
    }

    /**
     * Injects a prefilled diagnosis type by calling onActivityResult with request code 2, reusing
     * the slot-filling logic of the search screen's result. Null items or ids of 0 or less are
     * ignored.
     */
    protected void applyDiagnosisType(NamedItem diagnosis, int type) {
        if (diagnosis != null && diagnosis.getId() > 0) {
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.diagnosis_type_name), diagnosis.getName());
            intent.putExtra(getString(R.string.diagnosis_type_id), diagnosis.getId());
            // A type extra on the launching intent overrides the requested slot.
            intent.putExtra(getString(R.string.type), getIntent().getIntExtra(getString(R.string.type), type));
            onActivityResult(2, RESULT_OK, intent);
        }
    }

    /**
     * Looks up the interval value in followUp_array_values and stores its index as both pending
     * and displayed selection; values of 0 or less and values not in the array change nothing.
     */
    protected void applyFollowUpType(int followUpType) {
        if (followUpType <= 0) {
            return;
        }
        int[] followUpValues = getResources().getIntArray(R.array.followUp_array_values);
        for (int i = 0; i < followUpValues.length; i++) {
            int type = followUpValues[i];
            if (type == followUpType) {
                followUpSelection.setSelection(i, "");
                followUpSelection.showSelection();
                break;
            }
        }
    }

    /**
     * Sets up a referral from a shortcut without the doctor list: adds a minimal local doctor
     * record when none exists, shows the doctor on the referral option and starts loading its
     * policy.
     */
    @SneakyThrows
    private void applyReferralPrefill(DiagnosisShortcut shortcut) {
        if (shortcut == null || shortcut.getStatusId() != 4) {
            return;
        }
        // The progress bar shown here is hidden in onSubmitResult.
        HttpRequest.setProgressVisible(progressBar, true);
        DoctorDatabase accountStore = new DoctorDatabase(this);
        referredDoctorId = shortcut.getReferredDoctorId();
        referredClinicId = shortcut.getReferredClinicId();

        Doctor doctor = new Doctor();
        doctor.setId(referredDoctorId);
        doctor.setSelectedClinicId(referredClinicId);
        doctor.setAccountUserId(shortcut.getReferredAccountuser());
        Doctor known = accountStore.queryDoctor(referredDoctorId, referredClinicId);

        // For an unknown doctor a stub is stored, with the shortcut's doctor text as email and a
        // policy JSON holding only the clinic name, so later lookups by these ids succeed.
        if (known == null) {
            doctor.setEmail(shortcut.getDoctor());
            JSONObject policy = new JSONObject();
            JSONObject clinicPolicy = new JSONObject();
            clinicPolicy.accumulate(getString(R.string.name), shortcut.getAccountName());
            policy.accumulate(getString(R.string.clinic), clinicPolicy);
            doctor.setPolicy(policy.toString());
            accountStore.upsertDoctor(doctor, referredClinicId);
        }

        // A known record replaces the stub so its stored clinic and policy details are used.
        if (known != null) {
            doctor = known;
        }

        CaseSubmission.applyDoctorClinic(this, doctor);
        // Set again after applyDoctorClinic, so the shortcut's clinic wins over whatever clinic
        // that call selected.
        doctor.setSelectedClinicId(referredClinicId);

        new DoctorPolicyLoader(this, doctor, this);
        String doctorName = joinNames(doctor.getEmail(), doctor.getClinic());
        showReferralDoctor(doctorName);
        checkInOfficeVisit.setChecked(shortcut.isOfficeVisit());
        // Disabled until the policy loader reports back through onResult.
        addButton.setEnabled(false);
    }

    /**
     * Checks the radio for a status code: 1 retake, 2 physical exam, 3 normal, 4 referral, 5
     * biopsied, any other positive value other; 0 or less does nothing.
     */
    protected void selectDiagnosisRadio(int type) {
        if (type <= 0) {
            return;
        }
        int id = R.id.other;
        switch (type) {
            case 1:
                id = R.id.retake;
                break;
            case 2:
                id = R.id.physicalExam;
                break;
            case 3:
                id = R.id.normal;
                break;
            case 4:
                id = R.id.referral;
                break;
            case 5:
                id = R.id.biopsied;
                break;
            default:
                id = R.id.other;
                break;
        }
        View target = findViewById(id);
        if (!(target instanceof RadioButton)) {
            return;
        }
        RadioButton button = (RadioButton) target;
        button.setChecked(true);
    }

    /**
     * Maps 0 to teleconsult, 2 to pathology and every other value to clinical by simulating a tap
     * on the matching toggle.
     */
    protected void setVisitTypeForType(int typeIndex) {
        if (typeIndex == 0) { // Teleconsult
            View teleconsultToggle = findViewById(R.id.toggleTeleconsult);
            setDiagnosisVisitType(teleconsultToggle);
        }
        else if (typeIndex == 2) { // Pathology
            View pathologyToggle = findViewById(R.id.togglePathology);
            setDiagnosisVisitType(pathologyToggle);
        }
        else { // Clinical
            View clinicalToggle = findViewById(R.id.toggleClinical);
            setDiagnosisVisitType(clinicalToggle);
        }
    }

    /**
     * Shows the annotation hint and, while the form is open, a diagnosis hint centred horizontally
     * above the button bar.
     */
    @Override
    protected void onHelpShown()
    {
        GuideActivity.showPrompt(this, getString(R.string.help_annotate), findViewById(R.id.annotationButton),
                GuideActivity.GuideDirection.right);
        if (addingDiagnosis || editView.getVisibility() == View.VISIBLE) {
            // The prompt sits two prompt-plus-arrow heights above the button bar so it does not
            // cover the buttons.
            float promptX = getResources().getDisplayMetrics().widthPixels / 2.0f;
            float promptY = findViewById(R.id.buttonLayout).getY() - (getResources()
                    .getDimension(R.dimen.height_help_prompt)
                    + getResources().getDimension(R.dimen.help_prompt_arrow_size)) * 2.0f;
            GuideActivity.showPromptAt(this, getString(R.string.help_diagnosis), promptX, promptY,
                    GuideActivity.GuideDirection.center);
        }
    }

    protected void setCurrentCase(Checkup currentCase) {
        this.currentCase = currentCase;
    }

    /**
     * Back is swallowed while the questionnaire reports item -1 enabled; otherwise normal back
     * handling runs and any questionnaire overlay is closed.
     */
    @Override
    public void onBackPressed()
    {
        if (questionnaireFragment == null || !questionnaireFragment.isItemEnabled(-1)) {
            super.onBackPressed();
            dismissQuestionnaire();
        }
    }

    /**
     * Undoes the questionnaire layout changes from submitDiagnosis: hides its container, restores
     * resize input mode and shows the toolbar again.
     */
    public void dismissQuestionnaire()
    {
        if (questionnaireFragment == null) {
            return;
        }
        questionnaireFragment = null;
        findViewById(R.id.questionaire_layout).setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the given doctor the only referral entry, which checks the referral option through the
     * adapter observer, and copies the office-visit flag of the user's latest referral to that
     * doctor.
     */
    private void showReferralDoctor(String doctorName) {
        referralAdapter.clear();
        // The adapter must be cleared first; updateReferralOption and the submit path read only
        // item 0 and test emptiness.
        referralAdapter.add(doctorName);
        referralAdapter.notifyDataSetChanged();
        RadioButton button = findViewById(R.id.referral);
        button.setText(String.format(getString(R.string.diagnosis_referral_and_doctor), "\n" + doctorName));
        setRecentReferralsVisible(false);
        updateSubmitText();
        ProfileTableSql profileTableSql = new ProfileTableSql(this);
        int accountId = SessionState.getUser(this).getId();
        // Reads the user's most recent referrals to this doctor; when none exist, the office-visit
        // box keeps its current state.
        List<ItemStatus> recentReferrals = profileTableSql.getLastReferrals(accountId, referredDoctorId);
        if (recentReferrals.size() > 0) {
            boolean isOfficeVisit = recentReferrals.get(0).isEnabled();
            checkInOfficeVisit.setChecked(isOfficeVisit);
        }
    }

    @Override
    protected void updateToggleState(ToggleButton onButton, ToggleButton offButton)
    {
        super.updateToggleState(onButton, offButton);
        styleToggleButtons(onButton, offButton);
    }

    @Override
    protected void setSingleToggleSelected(ToggleButton enabledButton, ToggleButton disabledButton,
                                           ToggleButton otherDisabledButton)
    {
        super.setSingleToggleSelected(enabledButton, disabledButton, otherDisabledButton);
        styleToggleButtons(enabledButton, disabledButton);
        styleToggleButtons(enabledButton, otherDisabledButton);
    }

    /**
     * Returns true only for the space and the punctuation marks in the list.
     */
    @Override
    protected boolean isAllowedNameChar(char c)
    {
        String allowedSpecials = " -'.:,?!()/\"";
        return allowedSpecials.contains(Character.toString(c));
    }

    /**
     * Shows the template in the notes and records the applied choice: a follow-up change promotes
     * the pending follow-up to displayed, any other id becomes previousCheckedId. Leaving referral
     * clears the chosen doctor and reopens the recent-referral panel.
     */
    public void applyDiagnosisChoice(int checkedId, String template) {
        if (checkedId == R.id.followUp) {
            followUpSelection.showSelection();
        }
        else {
            previousCheckedId = checkedId;
        }
        setNotesText(template);
        // Only the referral option keeps the doctor entry; a follow-up change also counts as
        // leaving referral here.
        if (checkedId != R.id.referral) {
            setRecentReferralsVisible(true);
            referralAdapter.clear();
        }
    }

    /**
     * The tag must be removed afterwards, otherwise later typing would also be taken as a
     * programmatic change by afterTextChanged.
     */
    private void setNotesText(String text) {
        // Tag marks changes that were not made by the user
        notesEditText.setTag("text changed programmatically");
        notesEditText.setText(text);
        notesEditText.setTag(null);
    }

    /**
     * Swaps in the server's template matches for the notes suggestions, limiting the drop-down to
     * two rows once there are more than two results.
     */
    public void onTemplateResults(List<PatientProfile> templateNotes) {
        templates.clear();
        templates.addAll(templateNotes);
        templateAdapter.notifyDataSetChanged();
        // Example: with five matches the drop-down is two list-item heights tall and scrolls; with
        // one or two it wraps its content.
        if (templateAdapter.getCount() > 2) {
            notesEditText.setDropDownHeight((int) getResources().getDimension(R.dimen.simple_list_item_1_height) * 2);
        }
        else {
            notesEditText.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Policy loader callback: reloads the chosen doctor and its policy from the local store,
     * enables submit, and records the policy as refreshed when the loader reported changes.
     */
    @Override
    public void onResult(boolean any)
    {
        DoctorDatabase accountStore = new DoctorDatabase(this);
        Doctor doctor = accountStore.queryDoctor(referredDoctorId, referredClinicId);
        doctorReferral = accountStore.getPolicy(referredDoctorId, referredClinicId);
        if (doctorReferral != null) {
            doctorReferral.setDoctor(doctor);
        }
        updateSubmitText();
        addButton.setEnabled(true);
        // Only a loaded policy after a change is marked refreshed; this set later decides whether
        // submission is blocked.
        if (doctorReferral != null && any) {
            updatedPolicySsids.add(doctorReferral.getSsid());
        }
        // Must run after the set update above, which it reads.
        updateReferralClickListener();
    }

    /**
     * Blocks submission with a connection error while the chosen policy has questions, a bundle
     * price with getZoom above 0 and no refreshed copy in this session; otherwise the button
     * submits normally.
     */
    private void updateReferralClickListener() {
        if (doctorReferral != null && doctorReferral.getQuestions() != null && doctorReferral.getQuestions().length > 0
                && doctorReferral.getBundlePrice() != null && doctorReferral.getBundlePrice().getZoom() > 0.0f
                && !updatedPolicySsids.contains(doctorReferral.getSsid())) {
            addButton.setOnClickListener(this::onReferralBlocked);
        }
        else {
            addButton.setOnClickListener(this::addDiagnosis);
        }
    }

    private void onReferralBlocked(View view) {
        buildErrorDialog(getString(R.string.error_connection_referral));
    }

    @Override
    public void onFinished() {
        // no-op
    }

    /**
     * Returns the display text for a doctor (email and clinic) and, as a side effect, stores its
     * selected clinic in referredClinicId. It returns null for a null doctor and an empty string
     * if binding throws.
     */
    private String bindDoctor(Doctor doctor) {
        if (doctor == null) {
            return null;
        }
        try {
            CaseSubmission.applyDoctorClinic(this, doctor);
            // Callers rely on this assignment before they query the doctor store with
            // referredClinicId.
            referredClinicId = doctor.getSelectedClinicId();
            return joinNames(doctor.getEmail(), doctor.getClinic());
        }
        catch (Exception e) {
            String message = e.getMessage();
            AppLogger.logException(this, e, getClass(), "Exception " + message,
                    "", AppLogger.ActionType.none, "", "");
        }
        return "";
    }

    /**
     * Joins email and clinic as two lines, falling back to whichever is not blank, or to an empty
     * string when both are blank.
     */
    private String joinNames(String email, String clinic) {
        if (StringUtils.isBlank(email) && StringUtils.isBlank(clinic)) {
            return "";
        }
        if (StringUtils.isBlank(email)) {
            return clinic;
        }
        if (StringUtils.isBlank(clinic)) {
            return email;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(email);
        ThemeHelper.appendSmallLine(text, clinic);
        return text.toString();
    }

    /**
     * Called when the web view is dismissed; returns to the spot profile screen, clearing
     * activities above it, with a success flag, and closes this screen.
     */
    @Override
    public void onDismiss()
    {
        Intent intent = new Intent(this, DermEngineSpotProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("success extra", true);
        startActivity(intent);
        finish();
    }

    /**
     * Submitter callback. On success it stores the chosen diagnosis types, queues pathology
     * uploads, returns the message, status label and account name to the caller and finishes; on
     * failure it shows the error and re-enables submit.
     */
    @Override
    public void onSubmitResult(String value, Diagnosis diagnosis, boolean is_success) {
        if (is_success) {
            doctorReferral = null;
            if (diagnosis.getPrimaryDiagnosis() != null) {
                repository.saveDiagnosisType(diagnosis.getPrimaryDiagnosis());
            }
            if(diagnosis.getSecondaryDiagnosis() != null){
                repository.saveDiagnosisType(diagnosis.getSecondaryDiagnosis());
            }
            if (diagnosis.getTertiaryDiagnosis() != null) {
                repository.saveDiagnosisType(diagnosis.getTertiaryDiagnosis());
            }
            // Runs after the diagnosis exists locally so the upload task can look up its ssid if
            // it is not yet known.
            new DiagnosisFileSyncTask(diagnosis).execute();
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.message), value);
            intent.putExtra(getString(R.string.diagnosis_type), diagnosis.getStatusLabel(this));
            intent.putExtra(getString(R.string.account_name), diagnosis.getAccountName());
            setResult(RESULT_OK, intent);
            finish();
            // Set after finish() so onRestart can reset the form if this instance is shown again.
            submitted = true;
        }
        else {
            buildErrorDialog(value);
            addButton.setEnabled(true);
        }
        HttpRequest.setProgressVisible(progressBar, false);
    }

    /**
     * Submitter callback that fills the new diagnosis from the form: notes, status, follow-up
     * interval, referral or biopsy details, visit type, up to three diagnosis types and pathology
     * dates.
     */
    @Override
    public void onDiagnosisCreated(Diagnosis diagnosis) {
        diagnosis.setNotes(notesEditText.getText().toString());
        RadioButton checkedOption = findViewById(diagnosisSelection.getCheckedRadioButtonId());
        if (checkedOption != null) {
            String checkedText = checkedOption.getText().toString();
            String[] diagnosisNames = getResources().getStringArray(R.array.diagnosis_array);
            for (int i = 0; i < diagnosisNames.length; i++) {
                // Prefix match because the referral label can have the doctor name appended. The
                // first matching name in the array decides the type.
                if (checkedText.startsWith(diagnosisNames[i])) {
                    // The status is the index of the first diagnosis_array name that prefixes the
                    // label; for example, if the third name matches, the status becomes 2.
                    diagnosis.setStatusId(i);
                    break;
                }
            }
        }
        else {
            // -2 marks a diagnosis saved with no status option checked.
            diagnosis.setStatusId(-2);
        }
        // Uses the displayed follow-up, not the pending one, so a choice the user cancelled is
        // never saved.
        int followUpType = followUpSelection.displayedType;
        int[] followUpValues = getResources().getIntArray(R.array.followUp_array_values);
        // Index 9 is the custom entry whose text holds a date; its interval comes from slot 9 and
        // the date is stored separately. Indexes 0 to 8 map straight to followUp_array_values, and
        // -1 saves -1.
        if (followUpType == 9) {
            diagnosis.setInterval(followUpValues[9]);
            diagnosis.setCustomFollowupDate(followUpSelection.displayedText);
        }
        else if (followUpType >= 0) {
            diagnosis.setInterval(followUpValues[followUpType]);
        }
        else {
            diagnosis.setInterval(-1);
        }
        // Referral doctor, clinic and office visit are saved only for status 4; biopsy type only
        // for status 5 with a real spinner choice.
        if (diagnosis.getStatusId() == 4) {
            diagnosis.setReferredDoctorId(referredDoctorId);
            diagnosis.setReferredClinicId(referredClinicId);
            diagnosis.setOfficeVisit(checkInOfficeVisit.isChecked());
        }
        else if (diagnosis.getStatusId() == 5 && biopsySpinner.getSelectedItemPosition() > 0
                && !StringUtils.isBlank(biopsySpinner.getSelectedItem().toString())) {
            // The values array has no placeholder, hence the minus one: spinner position 3 stores
            // biopsy_array_values[2].
            diagnosis.setBiopsyType(getResources().getStringArray(R.array.biopsy_array_values)
                    [biopsySpinner.getSelectedItemPosition() - 1]);
        }
        diagnosis.setDiagnosisType(visitType);
        diagnosis.setPrimaryDiagnosis(toDiagnosisType(primaryDiagnosis));
        diagnosis.setSecondaryDiagnosis(toDiagnosisType(secondaryDiagnosis));
        diagnosis.setTertiaryDiagnosis(toDiagnosisType(tertiaryDiagnosis));
        String biopsyDate = biopsyDateView.getText().toString();
        // Biopsy and result dates are saved only for pathology visits, converted from the local
        // display format to ISO.
        if (visitType == 2 && !TextUtils.isEmpty(biopsyDate)) {
            diagnosis.setBiopsyDate(DateFormatter.localDateToIso(biopsyDate));
        }
        String resultDate = resultDateView.getText().toString();
        if (visitType == 2 && !TextUtils.isEmpty(resultDate)) {
            diagnosis.setResultDate(DateFormatter.localDateToIso(resultDate));
        }
    }

    /**
     * Turns a diagnosis-type slot into a NamedItem: the text is the name and the view tag the id,
     * with -1 when the tag is not numeric. An empty slot gives null.
     */
    private NamedItem toDiagnosisType(TextView view) {
        String name = view.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            NamedItem diagnosisType = new NamedItem();
            diagnosisType.setName(name);
            try {
                // The tag is set from the search result in onActivityResult; a slot with text but
                // no tag would throw a NullPointerException here, which this catch does not
                // handle.
                diagnosisType.setId(Integer.parseInt(view.getTag().toString()));
            }
            catch (NumberFormatException e) {
                diagnosisType.setId(-1);
            }
            return diagnosisType;
        }
        return null;
    }

    /**
     * Final submit step: disables the button, shows the progress view when this layout has one,
     * and starts DiagnosisSubmitter, which calls back onDiagnosisCreated and onSubmitResult.
     */
    @Override
    public void onClickSubmitButton(View viewByTag) {
        View progressView = findViewById(R.id.progress_view);
        if (progressView != null) {
            // Replaces the field with the bar inside progress_view, or null when that view is
            // absent; later progress updates in onSubmitResult use this same field.
            progressBar = progressView.findViewById(R.id.progressBar);
        }
        else {
            progressBar = null;
        }
        addButton.setEnabled(false);
        HttpRequest.setProgressVisible(progressBar, true);
        // The shortcut is attached so the submitter can take over prefilled values; it is null
        // without a prefill.
        new DiagnosisSubmitter(this, doctorReferral, currentCase, this).setShortcut(prefillDiagnosis);
    }

    /**
     * Chooses between the referral questionnaire, the image-processing path and direct submission,
     * in that order.
     */
    private void submitDiagnosis() {
        // Checks today's UTC midnight against the checkup date with isOnOrAfter; the result
        // selects the image-processing path below for non-pathology visits.
        boolean isPastDate = DateFormatter.isOnOrAfter(DateFormatter.utcMidnightIso(), currentCase.getDate());
        // The questionnaire is shown instead of submitting only once, while the button still reads
        // "next" and no questionnaire fragment is open; setDoctorReferral calls back in here
        // afterwards.
        if (addButton.getText().toString().equals(getString(R.string.next)) &&
            previousDiagnosesLayout.getVisibility() == View.VISIBLE &&
                questionnaireFragment == null) {
            if (doctorReferral != null && doctorReferral.getQuestions() != null &&
                    doctorReferral.getQuestions().length > 0) {
                findViewById(R.id.questionaire_layout).setVisibility(View.VISIBLE);
                questionnaireFragment = new BaseQuestionFragment(doctorReferral,
                        BaseQuestionFragment.FormType.Referral);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.questionaire_layout,
                        questionnaireFragment).addToBackStack(null);
                fragmentTransaction.commit();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                toolbar.setVisibility(View.GONE);
                return;
            }
        }
        // Pathology visits skip this path; for the others a checkup date test, or an unsaved
        // checkup opened for a diagnosis without images, sends the data through
        // ImageProcessingTask with a new Diagnosis.
        if ((visitType != 2 && isPastDate) ||
                (checkupWithoutImagesDefault && addingDiagnosis && currentCase.getSsid() == 0)) {
            Mole mole = MoleRepository.getInstance(this).getMoleBySsid(currentCase.getMoleId());
            addButton.setEnabled(false);
            new ImageProcessingTask(this, mole, new Diagnosis()).execute();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        else {
            onClickSubmitButton(null);
        }
    }

    private void onCancelClicked(View v)
    {
        onBackPressed();
    }

    /**
     * Enables show and annotate only when there are images, and greys out show when the current
     * image has neither a file path nor image bytes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.diagnosis, menu);
        menu.findItem(R.id.annotationButton).setVisible(!annotationShowing);
        // Also covers the pager without an adapter, the no-image case from initViews.
        if (images == null || images.size() == 0 || imagePager == null) {
            menu.findItem(R.id.showButton).setEnabled(false);
            menu.findItem(R.id.annotationButton).setEnabled(false);
            MenuHandler.tintMenuItemWithColor(menu, R.id.showButton, R.color.iconColorDisabled);
            MenuHandler.tintMenuItemWithColor(menu, R.id.annotationButton, R.color.iconColorDisabled);
        }
        else {
            Answer image = images.get(imagePager.getCurrentItem());
            image = database.findExistingImage(image);
            // The current page's record is reloaded from the image store because the list entries
            // may lack file path and bytes.
            if (StringUtils.isBlank(image.getFilePath()) &&
                    (image.getImageBytes() == null || image.getImageBytes().length <= 0)) {
                MenuHandler.tintMenuItemWithColor(menu, R.id.showButton, R.color.iconColorDisabled);
            } else {
                MenuHandler.tintMenuItemWithColor(menu, R.id.showButton, R.color.app_color);
            }
            MenuHandler.tintMenuItemWithColor(menu, R.id.annotationButton, R.color.app_color);
        }
        ThemeHelper.setupToolbar(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.annotationButton) {
            toggleAnnotation();
        } else if (item.getItemId() == R.id.showButton) {
            showImage();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles three results: 1 is the doctor list (referral doctor and refreshed policies), 2 the
     * diagnosis-type search or a prefill (fills a diagnosis slot), 3 the pathology camera (adds an
     * image).
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Runs onResult directly with true instead of waiting for a policy loader, since the
        // doctor list reports which policies it refreshed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            referredDoctorId = intent.getIntExtra(getString(R.string.referred_doctor_id), -1);
            HashSet<Integer> ssidList = (HashSet<Integer>) intent
                    .getSerializableExtra("updatedPoliciesSsids");
            // The extra holds a HashSet of Integer from the doctor list.
            updatedPolicySsids.addAll(ssidList);
            DoctorDatabase accountStore = new DoctorDatabase(this);
            referredClinicId = intent.getIntExtra(getString(R.string.referred_clinic_id), -1);
            Doctor referredDoctor = accountStore.queryDoctor(referredDoctorId, referredClinicId);
            // Binding sets referredClinicId too, but the clinic id from the intent is already
            // stored above.
            String doctorName = bindDoctor(referredDoctor);
            onResult(true);
            showReferralDoctor(doctorName);
            shouldRefresh = false;
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {
            // The requested slot is only an upper bound: the type goes into the first empty slot
            // up to it. For example, tertiary with the primary filled and the secondary empty
            // fills the secondary.
            String typeName = intent.getStringExtra(getString(R.string.diagnosis_type_name));
            int typeId = intent.getIntExtra(getString(R.string.diagnosis_type_id), -1);
            int typeTarget = intent.getIntExtra(getString(R.string.type), 0);
            if (typeName == null) {
                return;
            }
            // Primary is the default and also covers a primary request or any unknown target.
            TextView view = primaryDiagnosis;
            if (typeTarget == R.id.secondary) {
                if(StringUtils.isBlank(view.getText().toString())) {
                    view = primaryDiagnosis;
                } else {
                    view = secondaryDiagnosis;
                }
            } else if (typeTarget == R.id.tertiary) {
                if (StringUtils.isBlank(view.getText().toString())) {
                    view = primaryDiagnosis;
                } else if (StringUtils.isBlank(secondaryDiagnosis.getText().toString())) {
                    view = secondaryDiagnosis;
                } else {
                    view = tertiaryDiagnosis;
                }
            }
            // The slot's title id follows from the chosen view so the matching header is shown.
            final int viewId = view.getId();
            int titleId = 0;
            if (viewId == R.id.primary) {
                titleId = R.id.title_primary;
            } else if (viewId == R.id.secondary) {
                titleId = R.id.title_secondary;
            } else if (viewId == R.id.tertiary) {
                titleId = R.id.title_tertiary;
            }
            setTitleVisibility(titleId, true, view.getId(), typeName);
            view.setTag(typeId);
            TextView titleView = findViewById(titleId);
            titleView.setTextSize(getResources().getInteger(R.integer.small_font_size_sp));
            titleView.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabled));
            // A non-empty name ends here; an empty name means the slot was cleared, so the later
            // slots are emptied and the add link reset below.
            if (!typeName.isEmpty()) {
                return;
            }
            // Clearing the primary hides secondary and tertiary; clearing the secondary hides
            // tertiary and offers a tertiary slot again except for pathology, which allows only
            // two.
            if (viewId == R.id.primary) {
                setTitleVisibility(R.id.title_secondary, false, R.id.secondary, "");
                setTitleVisibility(R.id.title_tertiary, false, R.id.tertiary, "");
                View addSecondary = findViewById(R.id.addDiagnosisType);
                addSecondary.setVisibility(View.VISIBLE);
                TextView addSecondaryView = findViewById(R.id.addDiagnosisType);
                addSecondaryView.setText(R.string.add_diagnosis_secondary);
            } else if (viewId == R.id.secondary) {
                setTitleVisibility(R.id.title_tertiary, false, R.id.tertiary, "");
                if (visitType != 2) {
                    View addSecondary = findViewById(R.id.addDiagnosisType);
                    addSecondary.setVisibility(View.VISIBLE);
                    TextView addTertiaryView = findViewById(R.id.addDiagnosisType);
                    addTertiaryView.setText(R.string.add_diagnosis_tertiary);
                } else {
                    findViewById(R.id.addDiagnosisType).setVisibility(View.GONE);
                }
            }
        }
        else if (requestCode == 3 && resultCode == RESULT_OK) {
            // New attachments are inserted at the front, so the latest image is page 0; an empty
            // or missing path adds nothing but the pager still refreshes.
            String attachmentUri = intent.getStringExtra(getString(R.string.diagnosis_attachment));
            if (attachmentUri != null && !attachmentUri.equals("")) {
                pathologyImagePaths.add(0, attachmentUri);
            }
            pathologyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opening the navigation drawer ends annotation mode, which finishes the action bar and tears
     * down the annotation view.
     */
    @Override
    public void onDrawerOpened(View drawerView)
    {
        if (annotationActionMode != null) {
            annotationActionMode.finish();
        }
    }

    /**
     * Refreshes the screen after a sync or restart: reloads the checkup, images and diagnoses,
     * fills empty pager pages, and closes the screen when the checkup is gone or deleted.
     */
    @Override
    protected void onSyncComplete()
    {
        // In add mode and for checkups without images the in-memory checkup is kept, as it may not
        // be in the database yet.
        if (!addingDiagnosis && !checkupWithoutImagesDefault) {
            currentCase = CheckupDatabaseHandler.getInstance(this).findCheckup(currentCase);
        }
        if (currentCase != null && !currentCase.isDeleted()) {
            loadImages();
            loadDiagnosesAsync();
            // The current page's fresh record becomes the session image so later screens see
            // synced data.
            if (images.size() > 0) {
                Answer displayedImage = images.get(imagePager.getCurrentItem());
                displayedImage = database.findExistingImage(displayedImage);
                SessionState.setImage(this, displayedImage);
                for (int i = 0; i < imagePager.getChildCount(); i++) {
                    ImageView imageView = (ImageView) imagePager.getChildAt(i);
                    // Pages that already show a bitmap are skipped; pages whose drawable is
                    // missing or has no bitmap, such as those emptied in onStop, are reloaded.
                    if (imageView == null || (imageView.getDrawable() != null && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null)) {
                        continue;
                    }
                    try {
                        int id = Integer.parseInt(imageView.getTag().toString());
                        Answer expectedImage = database.getImageById(id);
                        // The current page uses the record already fetched above instead of a
                        // second lookup by tag.
                        if (i == imagePager.getCurrentItem()) {
                            expectedImage = displayedImage;
                        }
                        if (expectedImage != null) {
                            loadImageInto(imageView, expectedImage);
                        }
                    }
                    catch (NumberFormatException e) {
                        String message = e.getMessage();
                        AppLogger.logWarning(this, e, getClass(),
                                "NumberFormatException while getting tag(from imageView) at updateContent " +
                                        "in DiagnosisActivity: " + message,
                                -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                    }
                }
            }
            if (annotationController != null) {
                annotationController.refreshSource();
                refreshAnnotationMenu();
            }
        }
        else {
            finish();
        }
    }

    /**
     * Keeps the database query off the UI thread; loadDiagnoses posts the list building back to
     * the UI thread.
     */
    private void loadDiagnosesAsync()
    {
        new Thread(() ->
                loadDiagnoses()).start();
    }

    private void loadDiagnoses() {
        diagnoses = repository.getDiagnosisList(currentCase);
        runOnUiThread(() -> populatePreviousDiagnoses());
    }

    /**
     * Rebuilds the previous-diagnoses list from the diagnoses field, hiding the section when no
     * entry qualifies.
     */
    private void populatePreviousDiagnoses() {
        previousDiagnosesLayout.removeAllViews();
        int visibility = View.GONE;
        for (Diagnosis diagnosis : diagnoses) {
            // Status -1 entries and entries whose doctor or account name is missing or the text
            // "null" are left out.
            if (diagnosis.getStatusId() != -1 && diagnosis.getDoctor() != null && diagnosis.getAccountName() != null
                    && !diagnosis.getDoctor().equals("null") && !diagnosis.getAccountName().equals("null")) {
                TextView diagnosisView = new TextView(this);
                Drawable icon = ResourcesCompat.getDrawable(getResources(), diagnosis.getDiagnosisIconRes(), null);
                if (icon != null) {
                    icon.setBounds(0, 0, (int) getResources().getDimension(R.dimen.icon_size),
                            (int) getResources().getDimension(R.dimen.icon_size));
                }
                Drawable arrow = AppCompatResources.getDrawable(this, R.drawable.ic_dermtech_arrow);
                if (arrow != null) {
                    arrow.setBounds(0, 0, (int) getResources().getDimension(R.dimen.text_margin),
                            (int) getResources().getDimension(R.dimen.activity_vertical_margin));
                }
                diagnosisView.setCompoundDrawables(icon, null, arrow, null);
                diagnosisView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.text_margin));
                String[] diagnosisNames = getResources().getStringArray(R.array.diagnosis_array);
                String author = repository.getDoctorName(diagnosis);
                // The title is the primary diagnosis name, or else the diagnosis_array label for
                // the status when it is a valid index, or else empty.
                String title = diagnosis.getPrimaryDiagnosis() != null ? diagnosis.getPrimaryDiagnosis().getName()
                        : diagnosis.getStatusId() >= 0 && diagnosis.getStatusId() < diagnosisNames.length
                        ? diagnosisNames[diagnosis.getStatusId()] : "";
                SpannableStringBuilder text = new SpannableStringBuilder(title);
                ThemeHelper.appendSmallLine(text, DateFormatter.formatLocalDate(diagnosis) + " - " + author);
                // A positive ssid means the server knows the diagnosis, so a synced note is added.
                if (diagnosis.getSsid() > 0) {
                    ThemeHelper.appendSmallLine(text, getString(R.string.synced));
                }
                diagnosisView.setText(text);
                diagnosisView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));
                diagnosisView.setTextColor(ContextCompat.getColor(this, R.color.darkgrey));
                int padding = (int) getResources().getDimension(R.dimen.border_size);
                diagnosisView.setPadding(padding, padding, padding, padding);
                diagnosisView.setOnClickListener(view -> onPreviousDiagnosisClicked(diagnosis, view));
                previousDiagnosesLayout.addView(diagnosisView);
                visibility = View.VISIBLE;
            }
        }
        findViewById(R.id.previousDiagnoses).setVisibility(visibility);
    }

    private void onPreviousDiagnosisClicked(Diagnosis diagnosis, View view) {
        SessionState.setDiagnosis(this, diagnosis);
        startActivity(new Intent(this, PreviousDiagnosesActivity.class));
    }

    /**
     * Collects the images of every checkup of this mole that has images, in getCheckupsForMole
     * order; the pager, indicator and menu all index into this list.
     */
    private void loadImages()
    {
        images = new ArrayList<>();
        CheckupDatabaseHandler schema = CheckupDatabaseHandler.getInstance(this);
        // A missing mole leaves the list empty, which initViews shows as the camera placeholder.
        if (MoleRepository.getInstance(this).getMoleBySsid(currentCase.getMoleId()) != null) {

            List<Checkup> checkups = schema.getCheckupsForMole(MoleRepository.getInstance(this).getMoleBySsid(currentCase.getMoleId()));
            for (Checkup checkup : checkups) {
                if (schema.checkupHasImage(checkup.getSsid())) {
                    images.addAll(database.getAllImagesForCheckup(checkup));
                }
            }
        }
    }

    /**
     * Builds the notes template for a radio option from JSON stored in shared preferences. It
     * returns null when nothing is stored, templates are disabled or missing, or parsing fails;
     * otherwise the option text plus, when a follow-up is pending, the follow-up paragraph, with
     * placeholders filled.
     */
    public String buildTemplateNote(int diagnosisCheckId) {
        String templateData = getSharedPreferences(getString(R.string.shared_preferences),
                MODE_PRIVATE)
                .getString(getString(R.string.key_diagnosis_template), "");
        if (templateData.isEmpty()) {
            return null;
        }
        // Keys 1 to 6 follow the same status order as selectDiagnosisRadio; key 0 holds the
        // follow-up paragraph, and -1 (any other id) finds no template.
        int templateKey = -1;
        if (diagnosisCheckId == R.id.referral) {
            templateKey = 4;
        }
        else if (diagnosisCheckId == R.id.retake) {
            templateKey = 1;
        }
        else if (diagnosisCheckId == R.id.physicalExam) {
            templateKey = 2;
        }
        else if (diagnosisCheckId == R.id.normal) {
            templateKey = 3;
        }
        else if (diagnosisCheckId == R.id.biopsied) {
            templateKey = 5;
        }
        else if (diagnosisCheckId == R.id.other) {
            templateKey = 6;
        }
        String followUpText = "";
        String note = "";
        JSONObject templateConfig = new JSONObject();
        try {
            // Uses the pending follow-up; index 9 holds an ISO date, converted for display, and
            // index 0 or -1 leaves the text empty.
            int followUpType = followUpSelection.followUpType;
            if (followUpType == 9) {
                followUpText = DateFormatter.isoDateToLocal(followUpSelection.followUpText);
            }
            else if (followUpType > 0) {
                followUpText = getResources().getStringArray(R.array.followUp_array)[followUpType];
            }
            UserProfile user = SessionState.getPatient(this);
            if (user == null) {
                user = new Patient();
                user.setFirstName("");
                user.setLastName("");
            }
            // templateConfig is assigned before the enabled check so the catch block can log what
            // was parsed.
            templateConfig = new JSONObject(templateData).optJSONObject(getString(R.string.object));
            if (templateConfig == null || !templateConfig.optBoolean(getString(R.string.is_template_enabled), true)) {
                return null;
            }
            JSONObject templates = templateConfig.optJSONObject(getString(R.string.templates));
            JSONObject fallbackTemplates = templateConfig.optJSONObject(getString(R.string.fallback_templates));
            // Each template is looked up in templates first and in fallback_templates second.
            if (templates != null || fallbackTemplates != null) {
                String selectedTemplate = getTemplateText(templates, templateKey);
                String followUpTemplate = getTemplateText(templates, 0);
                if (selectedTemplate == null) {
                    selectedTemplate = getTemplateText(fallbackTemplates, templateKey);
                }
                if (followUpTemplate == null) {
                    followUpTemplate = getTemplateText(fallbackTemplates, 0);
                }
                if (selectedTemplate == null) {
                    selectedTemplate = "";
                }
                // Example: option text "A", follow-up paragraph "B" and a pending follow-up give
                // "A\n\nB". An empty option text gives just "B", and with no follow-up the result
                // is "A" alone.
                String separator = selectedTemplate.isEmpty() ? "" : "\n\n";
                note = followUpTemplate == null || followUpText.isEmpty() ? selectedTemplate : selectedTemplate + separator + followUpTemplate;
                return note.replace(getString(R.string.template_first_name), user.getFirstName())
                        .replace(getString(R.string.template_last_name), user.getLastName())
                        .replace(getString(R.string.template_follow_up_duration), followUpText);
            }
        }
        catch (Exception exception) {
            AppLogger.logFailure(this, exception, getClass(), "Exception at getTemplate in DiagnosisActivity: " + exception.getMessage(),
                    -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER,
                    templateConfig.toString(), "");
        }
        return null;
    }

    /**
     * Returns the template text stored under the numeric key, or null when the object or key is
     * missing; a present key without text yields an empty string from optString.
     */
    public String getTemplateText(JSONObject templates, int templateKey) {
        if (templates == null) {
            return null;
        }
        JSONObject template = templates.optJSONObject(String.valueOf(templateKey));
        if (template == null) {
            return null;
        }
        return template.optString(getString(R.string.template));
    }

    public void refreshAnnotationMenu()
    {
        if (annotationActionMode != null) {
            annotationActionMode.invalidate();
        }
    }

    /**
     * Shrinks the pager to thumbnail height and rebuilds its pages so instantiateItem applies the
     * centred padding.
     */
    private void scrollToImage()
    {
        imagePager.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, thumbnailSize));
        imagePager.getAdapter().notifyDataSetChanged();
        scrollView.smoothScrollTo(0, 0);
    }

    private void scrollToPage(int position)
    {
        imagePager.setCurrentItem(position, false);
    }

    /**
     * First tap opens the form in thumbnail mode and changes the button to submit; later taps hide
     * the keyboard, trim the notes, validate, and submit unless an empty-diagnosis warning takes
     * over.
     */
    public void addDiagnosis(View view)
    {
        // In browse mode the pages are rebuilt at thumbnail height before scrolling to the image
        // area.
        if (editView.getVisibility() == View.GONE) {
            if (imageContainer.getLayoutParams().height != thumbnailSize) {
                imageContainer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, thumbnailSize));
                imagePager.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, thumbnailSize));
                if (imagePager.getAdapter() != null) {
                    imagePager.getAdapter().notifyDataSetChanged();
                }
            }
            scrollView.smoothScrollTo(0, imageContainer.getTop());
            editView.setVisibility(View.VISIBLE);
            primaryDiagnosis.requestFocus();
            addingDiagnosis = true;
            addButton.setText(R.string.submit_diagnosis);
            addTeledermButton.setVisibility(View.GONE);
        }
        else {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);
            final String text = notesEditText.getText().toString().trim();
            setNotesText(text);
            // validateForm returns true on error, so submission goes ahead only without errors and
            // without the warning dialog.
            if (!validateForm()) {
                if (!confirmEmptyDiagnosis()) {
                    submitDiagnosis();
                }
            }
        }
    }

    /**
     * For clinical visits other than retake with no primary diagnosis, asks for confirmation and
     * returns true; the positive button submits, the negative one just closes.
     */
    private boolean confirmEmptyDiagnosis()
    {
        String diagnosisText = primaryDiagnosis.getText().toString();
        if (visitType == 1 && diagnosisSelection.getCheckedRadioButtonId() != R.id.retake && diagnosisText.trim().equals("")) {
            DialogInterface.OnClickListener onPositiveClick = (dialogInterface, id) -> onEmptyConfirmed(dialogInterface, id);
            DialogInterface.OnClickListener onNegativeClick = (dialogInterface, id) -> dismissDialog(dialogInterface, id);
            buildTwoButtonDialog(getString(R.string.warning_diagnosis_empty), "",
                    onPositiveClick, onNegativeClick);
            return true;
        }
        return false;
    }

    private void onEmptyConfirmed(DialogInterface dialogInterface, int id) {
        submitDiagnosis();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int id)
    {
        dialogInterface.dismiss();
    }

    /**
     * Checks the form for the current visit type and returns true on error after showing a dialog
     * and focusing the offending field. Teleconsult needs an option and a doctor for referral,
     * pathology needs a primary diagnosis, and all need notes unless retake is chosen.
     */
    private boolean validateForm()
    {
        boolean hasError = false;
        View errorField = null;
        RadioButton referralView = findViewById(R.id.referral);
        // Only teleconsult requires a status option; clinical may be submitted without one.
        if (visitType == 0) {
            int currentReviewId = diagnosisSelection.getCheckedRadioButtonId();
            if (currentReviewId == -1) {
                hasError = true;
                buildErrorDialog(getString(R.string.error_diagnosis));
                referralView.setFocusable(true);
                referralView.setFocusableInTouchMode(true);
                errorField = referralView;
            }
            else {
                RadioButton selectedReview = findViewById(currentReviewId);
                errorField = selectedReview;
                String selectedReviewTitle = selectedReview.getText().toString();
                // Compares against the plain label, which the referral option has only while no
                // doctor is chosen.
                if (selectedReviewTitle.equals(getString(R.string.diagnosis_referral)) &&
                        referralAdapter.isEmpty()) {
                    hasError = true;
                    buildErrorDialog(getString(R.string.error_referral));
                }
                else if (currentReviewId == R.id.referral) {
                    // A teleconsult referral also requires every image of this checkup to have a
                    // valid synced id.
                    for (Answer image : database.getAllImagesForCheckup(currentCase)) {
                        if (!SyncDatabaseHandler.getInstance(this).isValidId(image.getSsid())) {
                            hasError = true;
                            buildErrorDialog(getString(R.string.error_image_fullsize_download));
                            break;
                        }
                    }
                    if (!hasError) {
                        errorField = null;
                    }
                }
                else {
                    errorField = null;
                }
            }
        }
        else if (visitType == 2) {
            String diagnosisText = primaryDiagnosis.getText().toString();
            if (diagnosisText.trim().equals("")) {
                hasError = true;
                errorField = titlePrimary;
                errorField.setFocusable(true);
                errorField.setFocusableInTouchMode(true);
                String error = String.format(getString(R.string.error_field_required), getString(R.string.diagnosis_primary));
                buildErrorDialog(error);
            }
        }
        // Notes are required only while the button reads submit, so the "next" step before the
        // questionnaire does not trigger this.
        if (TextUtils.isEmpty(notesEditText.getText().toString()) && addButton.getText().toString().equals(getString(R.string.submit_diagnosis)) &&
                diagnosisSelection.getCheckedRadioButtonId() != R.id.retake) {
            hasError = true;
            buildErrorDialog(getString(R.string.error_notes_required));
            errorField = notesEditText;
        }
        // When several checks fail, the last field assigned takes focus.
        if (errorField != null) {
            errorField.requestFocus();
        }
        return hasError;
    }

    /**
     * Opens the diagnosis-type search for a slot; a title tap is redirected to its content view,
     * and the current name and id are passed in so the search can show them. The result comes back
     * with request code 2.
     */
    public void setDiagnosisType(View v)
    {
        // Prevent keyboard to open initially
        titlePrimary.setFocusable(false);
        titlePrimary.setFocusableInTouchMode(false);
        int vid = v.getId();
        if (vid == R.id.title_primary) {
            v = findViewById(R.id.primary);
        }
        else if (vid == R.id.title_secondary) {
            v = findViewById(R.id.secondary);
        }
        else if (vid == R.id.title_tertiary) {
            v = findViewById(R.id.tertiary);
        }

        // A non-numeric tag is only logged; the search then opens without an id.
        Intent intent = new Intent(this, DiagnosisActivitySearch.class);
        try{
            intent.putExtra(getString(R.string.diagnosis_type_name), ((TextView)v).getText().toString());
            if (v.getTag() != null) {
                intent.putExtra(getString(R.string.diagnosis_type_id), Integer.parseInt(v.getTag().toString()));
            }
        } catch (Exception e){
            String message = e.getMessage();
            AppLogger.logWarning(this, e, DiagnosisActivity.class,
                    "Exception while adding view tag to key 'id' in intent " +
                            "at setDiagnosisType in DiagnosisActivity: "+ message,
                    -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        intent.putExtra(getString(R.string.type), v.getId());
        startActivityForResult(intent, 2);
    }

    /**
     * Shows or hides a diagnosis slot: a visible slot shows its content only when the text is
     * non-empty, and a hidden slot is also emptied.
     */
    private void setTitleVisibility(int titleId, boolean isVisible, int contentId, String hint)
    {
        View title = findViewById(titleId);
        TextView content = findViewById(contentId);
        if (title == null || content == null) {
            return;
        }
        if (isVisible) {
            title.setVisibility(View.VISIBLE);
            if (!hint.isEmpty()) {
                content.setVisibility(View.VISIBLE);
            }
            else {
                content.setVisibility(View.GONE);
            }
            content.setText(hint);
        }
        else {
            title.setVisibility(View.GONE);
            content.setText("");
            content.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between teleconsult, clinical and pathology: updates the toggles and the pathology
     * section, and on a real change clears slots, notes, follow-up, referral and choices before
     * rebuilding the options. The early checks allow it to run during initViews.
     */
    public void setDiagnosisVisitType(View v)
    {
        if (v == null) {
            return;
        }
        ToggleButton toggleTeleconsult = findViewById(R.id.toggleTeleconsult);
        ToggleButton toggleClinical = findViewById(R.id.toggleClinical);
        ToggleButton togglePathology = findViewById(R.id.togglePathology);
        ViewGroup pathologyLayout = findViewById(R.id.pathologyLayout);
        // Remembered so a tap on the already selected toggle does not wipe the form.
        int previousType = visitType;
        if (v.getId() == R.id.toggleTeleconsult) {
            visitType = 0;
            setSingleToggleSelected(toggleTeleconsult, toggleClinical, togglePathology);
            pathologyLayout.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.toggleClinical) {
            visitType = 1;
            setSingleToggleSelected(toggleClinical, toggleTeleconsult, togglePathology);
            pathologyLayout.setVisibility(View.GONE);
        }
        else if (v.getId() == R.id.togglePathology) {
            visitType = 2;
            setSingleToggleSelected(togglePathology, toggleTeleconsult, toggleClinical);
            pathologyLayout.setVisibility(View.VISIBLE);
            tertiaryDiagnosis.setText("");
            findViewById(R.id.title_tertiary).setVisibility(View.GONE);
            tertiaryDiagnosis.setVisibility(View.GONE);
        }
        // Example: moving from clinical to pathology empties all three slots, drops doctorReferral
        // and the notes, and resets the spinner to its placeholder.
        if (previousType != visitType) {
            primaryDiagnosis.setText("");
            secondaryDiagnosis.setText("");
            tertiaryDiagnosis.setText("");
            findViewById(R.id.addDiagnosisType).setVisibility(View.VISIBLE);
            TextView addSecondaryView = findViewById(R.id.addDiagnosisType);
            addSecondaryView.setText(R.string.add_diagnosis_secondary);
            findViewById(R.id.title_secondary).setVisibility(View.GONE);
            findViewById(R.id.title_tertiary).setVisibility(View.GONE);
            primaryDiagnosis.setVisibility(View.GONE);
            secondaryDiagnosis.setVisibility(View.GONE);
            tertiaryDiagnosis.setVisibility(View.GONE);
            doctorReferral = null;
            if (referralAdapter != null) {
                referralAdapter.clear();
            }
            if (notesEditText != null) {
                setNotesText("");
            }
            if (followUpSelection != null) {
                followUpSelection.reset();
            }
            diagnosisSelection.clearCheck();
            if (biopsySpinner != null) {
                biopsySpinner.setSelection(0);
            }
        }
        // Runs on every call, even without a change, because it creates referralAdapter,
        // biopsySpinner and the radio listener.
        setupDiagnosisOptions();
        followUpSelection = new FollowUpSelection(-1, "");
        findViewById(R.id.followup_selection_text).setVisibility(View.GONE);
    }

    /**
     * Keeps a pending follow-up (followUpType and followUpText), set from the dialog or a prefill,
     * apart from the displayed one that is shown and saved. showSelection promotes pending to
     * displayed, and reset clears only the pending part.
     */
    private class FollowUpSelection
    {
        /**
         * For index 9 this holds an ISO date; for other indexes it is unused.
         */
        private String followUpText;
        private int followUpType = -1;
        private int displayedType;
        private String displayedText;

        /**
         * Only the displayed part is set here; the pending type starts at -1 and its text stays
         * null until setSelection or reset.
         */
        FollowUpSelection(int type, String text) {
            this.displayedType = type;
            this.displayedText = text;
        }

        /**
         * Used when a follow-up change is cancelled; the displayed choice is kept.
         */
        void reset() {
            followUpType = -1;
            followUpText = "";
        }

        /**
         * The label is shown only when the displayed index is above 0, so index 0 is stored but
         * not displayed.
         */
        void showSelection() {
            displayedType = followUpType;
            displayedText = followUpText;
            // Index 9 shows its text (the date) instead of an array label; a type of -1 would
            // index the array out of range, so callers promote only after setting a selection.
            String selection = displayedType != 9 ?
                    getResources().getStringArray(R.array.followUp_array)[displayedType] :
                    displayedText;
            TextView selectedTextView = findViewById(R.id.followup_selection_text);
            selectedTextView.setVisibility(displayedType > 0 ? View.VISIBLE : View.GONE);
            selectedTextView.setText(selection);
        }

        void setSelection(int type, String text) {
            followUpType = type;
            followUpText = text;
        }
    }

    /**
     * Called by the follow-up dialog: stores the choice as pending, closes the dialog, and then
     * applies it, with the template rebuilt for the current option when templates exist.
     */
    void onFollowUpSelected(int type, String text) {
        followUpSelection.setSelection(type, text);
        FollowUpDialog dialog = (FollowUpDialog) getSupportFragmentManager().findFragmentByTag("followup_selection_tag");
        if (dialog != null) {
            dialog.dismiss();
        }
        // Negative types leave only the pending value; the template path uses R.id.followUp so the
        // radio group is not touched.
        if (followUpSelection.followUpType >= 0) {
            String template = buildTemplateNote(diagnosisSelection.getCheckedRadioButtonId());
            if (template != null && !notesEditText.getText().toString().isEmpty() && notesChangedByUser) {
                confirmTemplateOverwrite(R.id.followUp, template);
            } else if (template != null) {
                applyDiagnosisChoice(R.id.followUp, template);
            } else {
                followUpSelection.showSelection();
            }
        }
    }

    /**
     * Syncs the UI with the chosen option: referral either opens the doctor list or shows the
     * chosen doctor, and other options reset the referral label and restore the plain submit
     * handler. Also hides the keyboard and sets the biopsy spinner's visibility.
     */
    void updateReferralOption(int checkedId) {
        View referralView = findViewById(R.id.referral);
        referralView.setFocusable(false);
        findViewById(R.id.referral).setFocusableInTouchMode(false);
        addButton.setText(R.string.submit_diagnosis);
        if (checkedId == R.id.referral) {
            // Without a doctor the check is dropped and the list opened; the observer re-checks
            // referral once a doctor is returned.
            if (referralAdapter.isEmpty()) {
                diagnosisSelection.clearCheck();
                openDoctorList();
            }
            else {
                RadioButton button = findViewById(R.id.referral);
                button.setText(String.format(getString(R.string.diagnosis_referral_and_doctor),
                        "\n" + referralAdapter.getItem(0)));
                checkInOfficeVisit.setVisibility(View.VISIBLE);
                updateSubmitText();
            }
        }
        else {
            RadioButton button = findViewById(R.id.referral);
            button.setText(getString(R.string.diagnosis_referral));
            checkInOfficeVisit.setVisibility(View.GONE);
        }
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);
        // Referral keeps whatever handler updateReferralClickListener installed, so a blocked
        // referral stays blocked.
        if (checkedId != R.id.referral) {
            addButton.setOnClickListener(this::addDiagnosis);
        }
        // The spinner stays visible when the follow-up changes while biopsied is checked.
        boolean visible = checkedId == R.id.biopsied ||
                (diagnosisSelection.getCheckedRadioButtonId() == R.id.biopsied && checkedId == R.id.followUp);
        // A hidden spinner is reset to the placeholder first so a stale biopsy type is not saved.
        if (biopsySpinner.getVisibility() != View.VISIBLE) {
            biopsySpinner.setSelection(0);
        }
        biopsySpinner.setVisibility(visible && visitType == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows "next" when the chosen referral has questions, so the questionnaire runs before
     * submission.
     */
    private void updateSubmitText() {
        if (doctorReferral != null && doctorReferral.getQuestions() != null && doctorReferral.getQuestions().length > 0) {
            addButton.setText(R.string.action_next);
        }
        else {
            addButton.setText(R.string.submit_diagnosis);
        }
    }

    /**
     * Stores the referral returned with questionnaire answers and resumes submission, which now
     * skips the questionnaire because a fragment is set.
     */
    public void setDoctorReferral(CaseSubmission doctorReferral)
    {
        this.doctorReferral = doctorReferral;
        submitDiagnosis();
    }

    /**
     * Focuses the touched date field first, since onDateSet writes into whichever view has focus;
     * consumes every event so no keyboard opens.
     */
    private boolean onBiopsyDateTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            v.requestFocus();
            setDate(v);
        }
        return true;
    }

    /**
     * Opens the date picker once; the "timePicker" tag stops repeat touches from stacking dialogs,
     * and executing pending transactions makes the tag visible at once.
     */
    public void setDate(View v)
    {
        if (getSupportFragmentManager().findFragmentByTag("timePicker") == null) {
            DateFormatter datePicker = new DateFormatter();
            Bundle bundle = new Bundle();
            bundle.putInt(getString(R.string.id), v.getId());
            datePicker.setArguments(bundle);
            datePicker.show(getSupportFragmentManager(), "timePicker");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Zero-pads month and day into an ISO date before converting it to local format; the month
     * from the picker is 0-based. Example: month index 2 and day 7 build year + "-03-07".
     */
    @Override
    public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
        if (getCurrentFocus() != null) {
            TextView focusedView = (TextView) getCurrentFocus();
            int month = monthOfYear + 1;
            focusedView.setText(DateFormatter.isoDateToLocal(month > 9 && dayOfMonth > 9 ? year + "-" + month + "-" + dayOfMonth
                    : month <= 9 && dayOfMonth > 9 ? year + "-0" + month + "-" + dayOfMonth
                    : month > 9 && dayOfMonth <= 9 ? year + "-" + month + "-0" + dayOfMonth
                    : month <= 9 && dayOfMonth <= 9 ? year + "-0" + month + "-0" + dayOfMonth : ""));
        }
    }

    /**
     * Lets the notes field scroll itself when it has more lines than its max line count; returns
     * false so normal editing continues.
     */
    private boolean onNotesTouch(View view, MotionEvent motionEvent) {
        boolean intercept = notesEditText.getLineCount() > TextViewCompat.getMaxLines(notesEditText);
        scrollView.requestDisallowInterceptTouchEvent(intercept);
        return false;
    }

    /**
     * Posting the scroll lets the keyboard resize the layout before scrolling to the notes.
     */
    private void onNotesFocusChanged(View v, boolean hasFocus) {
        if (v.hasFocus()) {
            scrollView.post(() ->
                    scrollToNotes());
        }
    }

    /**
     * Adds the next diagnosis slot in order: the secondary when the primary is filled, the
     * tertiary when the secondary is filled. The new slot is tapped at once, and the link hides
     * after the last allowed slot.
     */
    private void onAddDiagnosisTypeClicked(TextView addType, View v) {
        if (!TextUtils.isEmpty(primaryDiagnosis.getText().toString()) &&
                secondaryDiagnosis.getVisibility() == View.GONE &&
                ((TextView)v).getText().equals(getString(R.string.add_diagnosis_secondary))) {
            setTitleVisibility(R.id.title_secondary, true, R.id.secondary, "");
            secondaryDiagnosis.performClick();
            // Pathology allows only two slots, so the link hides after the secondary is added.
            if (visitType == 2) {
                addType.setVisibility(View.GONE);
            } else {
                addType.setText(R.string.add_diagnosis_tertiary);
            }
        } else if (visitType != 2 && !TextUtils.isEmpty(secondaryDiagnosis.getText().toString()) &&
                tertiaryDiagnosis.getVisibility() == View.GONE &&
                ((TextView)v).getText().equals(getString(R.string.add_diagnosis_tertiary))) {
            setTitleVisibility(R.id.title_tertiary, true, R.id.tertiary, "");
            tertiaryDiagnosis.performClick();
            addType.setVisibility(View.GONE);
        }
    }

    private void scrollToNotes()
    {
        scrollView.smoothScrollTo(0, notesEditText.getTop());
    }

    /**
     * The camera returns the attachment path with request code 3.
     */
    public void addPathologyImage(View view)
    {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(getString(R.string.image_type), SnapItem.ImageType.PATHOLOGY.ordinal());
        startActivityForResult(intent, 3);
    }

    /**
     * Tracks whether the notes change came from the user and watches for "#" tags: once at least
     * two characters follow a "#" at the caret, the server is asked for matching templates.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // setNotesText sets the tag during its own changes, so a null tag means the user typed.
        notesChangedByUser = notesEditText.getTag() == null;
        if (!editable.toString().isEmpty()) {
            int selectionEnd = notesEditText.getSelectionEnd();
            // Walks back from the caret to the nearest space, newline or "#". Example: "see #mel"
            // with the caret at 8 stops at index 4 ("#"), giving query "mel", which starts a
            // lookup.
            int tagIndex = selectionEnd - 1;
            String text = notesEditText.getText().toString().substring(0, selectionEnd);
            // Find the start of the word being typed
            for (; tagIndex >= 0 && text.charAt(tagIndex) != ' ' && text.charAt(tagIndex) != '\n'
                    && text.charAt(tagIndex) != '#'; tagIndex--) {}
            if (tagIndex >= 0 && text.charAt(tagIndex) == '#') {
                String query = text.substring(tagIndex + 1);
                // A one-letter query clears the suggestions instead of searching.
                if (query.length() >= 2) {
                    new ClinicTemplateNotesTask(query).execute();
                }
                else {
                    templates.clear();
                    templateAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lays out one dot per item in rows of indicatorColumns centred dots, creating a new row every
     * indicatorColumns items; all dots start half transparent.
     */
    private void setupPageIndicator(LinearLayout pageIndicatorView, List<?> object)
    {
        int viewWidth = getResources().getDisplayMetrics().widthPixels;
        int indicatorSize = (int) getResources().getDimension(R.dimen.diagnosis_page_indicator_size);
        int margin = (int) getResources().getDimension(R.dimen.border_size);
        int screenMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        pageIndicatorView.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewWidth));
        // Example: width 1080, screen margin 48, dot 24 and margin 4 give (1080 − 96) / 32 = 30
        // dots per row (30.75 rounded down).
        indicatorColumns = (viewWidth - (screenMargin * 2)) / (indicatorSize + (margin * 2));
        int filledIndicators = indicatorColumns;
        LinearLayout indicatorRow = null;
        for (int i = 0; i < object.size(); i++) {
            // indicatorColumns of 0 would divide by zero here; it is positive when the screen fits
            // at least one dot.
            if (i % filledIndicators == 0) {
                indicatorRow = new LinearLayout(this);
                indicatorRow.setOrientation(LinearLayout.HORIZONTAL);
                indicatorRow.setGravity(Gravity.CENTER);
                pageIndicatorView.addView(indicatorRow);
            }

            ImageView indicatorImage = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
            layoutParams.setMargins(margin, margin, margin, margin * 2);
            indicatorImage.setLayoutParams(layoutParams);
            indicatorImage.setImageResource(R.drawable.circle_empty);
            indicatorImage.setColorFilter(ContextCompat.getColor(this, R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);
            indicatorImage.setAlpha(0.5f);

            indicatorRow.addView(indicatorImage);
        }
    }

    /**
     * Shows the active dot fully opaque and the rest half transparent; item i sits in row i /
     * indicatorColumns at column i % indicatorColumns, so with 30 columns item 31 is row 1, column
     * 1.
     */
    private void updatePageIndicator(LinearLayout container, List<?> source, int activeIndex)
    {
        for (int i = 0; i < source.size(); i++) {
            LinearLayout indicatorRow = (LinearLayout) container.getChildAt(i / indicatorColumns);
            if (i == activeIndex) {
                indicatorRow.getChildAt(i % indicatorColumns).setAlpha(1.0f);
            }
            else {
                indicatorRow.getChildAt(i % indicatorColumns).setAlpha(0.5f);
            }
        }
    }

    /**
     * Recycles a bitmap-backed view's bitmap and empties it; the overlay view is also hidden,
     * which is how the overlay is closed elsewhere.
     */
    private void recycleImage(ImageView imageView) {
        if (imageView != null) {
            if (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                imageView.setImageBitmap(null);
            }
            if (imageView.getId() == R.id.showAnnotationView) {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One adapter class for both pagers: it tells them apart by identity in getCount and by
     * container id in instantiateItem, and each page is a new ImageView.
     */
    class ImagePagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // The main pager's adapter is compared first; an instance that is neither reports no
            // pages.
            if (equals(imagePager.getAdapter())) {
                return images.size();
            }
            else if (equals(pathologyAdapter)) {
                return pathologyImagePaths.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ImageView pager = new ImageView(DiagnosisActivity.this);
            // Main pages use the stored thumbnail when present, otherwise an ImageLoadTask fetches
            // it; the page tag holds the image ssid so onSyncComplete can reload the page.
            if (container.getId() == R.id.pager) {
                if (images.size() > 0) {
                    pager.setScaleType(ImageView.ScaleType.FIT_START);
                    // In thumbnail mode the image is centred with equal side padding: screen width
                    // 1080 and thumbnail 300 give 390 pixels per side.
                    if (imagePager.getLayoutParams().height == thumbnailSize) {
                        int space = (int) ((screenWidth - thumbnailSize) * 0.5f);
                        pager.setPadding(space, 0, space, 0);
                    }
                    Answer image = images.get(position);
                    image = database.findExistingImage(image);
                    if (image != null) {
                        pager.setTag(image.getSsid());
                        if (image.getImageData() != null && image.getImageData().length > 0) {
                            loadImageInto(pager, image);
                        }
                        else {
                            HttpRequest.executeTask(DiagnosisActivity.this, new ImageLoadTask(
                                    DiagnosisActivity.this, progressBar, image, pager
                            ));
                        }
                    }
                }
            }
            else if (container.getId() == R.id.pathologyImagePager) {
                // The first pathology image switches its section to thumbnail height and rebuilds
                // the pages.
                if (pathologyImagePaths.size() > 0) {
                    View pathologyLayout = findViewById(R.id.pathologyImageView);
                    // Applies only once, while the section still has another height;
                    // notifyDataSetChanged then recreates the pages at the new size.
                    if (pathologyLayout.getLayoutParams().height != thumbnailSize) {
                        pathologyLayout.getLayoutParams().height = thumbnailSize;
                        pager.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, thumbnailSize));
                        container.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, thumbnailSize));
                        notifyDataSetChanged();
                    }
                    int centeredPadding = (int) ((screenWidth - thumbnailSize) * 0.5f);
                    pager.setPadding(centeredPadding, 0, centeredPadding, 0);
                    // Scale keeping aspect ratio and center image
                    pager.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    String filepath = pathologyImagePaths.get(position);
                    try {
                        int targetHeight = thumbnailSize;
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        // Calculate dimensions to shrink image to preserve memory
                        bitmapOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filepath, bitmapOptions);
                        // Example: a 4000 × 3000 file with thumbnail 300 gets targetWidth 400 and
                        // an inSampleSize of 10, which BitmapFactory rounds down to a power of two
                        // (8). The decoded 500 × 375 bitmap is then scaled to exactly 400 × 300.
                        int targetWidth = (int) ((bitmapOptions.outWidth * 1.0f / bitmapOptions.outHeight) * targetHeight);
                        bitmapOptions.inJustDecodeBounds = false;
                        bitmapOptions.inSampleSize = (int) ((bitmapOptions.outWidth * 1.0f) / targetWidth);
                        // Create and set bitmap with the requested dimensions
                        Bitmap scaledBitmap = BitmapFactory.decodeFile(filepath, bitmapOptions);
                        scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, targetWidth, targetHeight, true);
                        pager.setImageBitmap(scaledBitmap);
                    }
                    catch (Exception ex) {
                        String message = ex.getMessage();
                        AppLogger.logWarning(DiagnosisActivity.this, ex, getClass(),
                                "Exception while creating scaled bitmap at instantiateItem " +
                                        "in ImagePagerAdapter: " + message, -1, "", AppLogger.ActionType.none,
                                SyncedRecord.EntityType.OTHER);
                    }
                }
            }
            container.addView(pager);
            return pager;
        }

        /**
         * Page bitmaps are recycled as pages leave the pager to limit memory use.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ImageView view = (ImageView) object;
            recycleImage(view);
            container.removeView(view);
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged rebuilds all pages; the
         * resizing code depends on this.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return -2;
        }
    }

    /**
     * The show button toggles the overlay: during annotation the controller's overlay, else it
     * hides a shown overlay, else it decodes the current image's bytes into a square the height of
     * the pager.
     */
    public void showImage()
    {
        showAnnotationImage.setLayoutParams(imagePager.getLayoutParams());
        // The overlay takes the pager's layout parameters so it covers the same area.
        if (annotationController != null) {
            annotationController.toggleOverlay();
        }
        else if (showAnnotationImage.getVisibility() == View.VISIBLE) {
            recycleImage(showAnnotationImage);
        }
        else {
            Answer image = images.get(imagePager.getCurrentItem());
            image = database.findExistingImage(image);
            if (image == null) {
                return;
            }
            if (image.getImageBytes() == null || image.getImageBytes().length == 0) {
                if (!StringUtils.isBlank(image.getFilePath())) {
                    AnnotationView.openAnnotation(this, image);
                }
                return;
            }
            // Without bytes but with a file path, annotation opens directly instead; with neither,
            // nothing is shown.
            Bitmap thumbnail = BitmapFactory.decodeByteArray(image.getImageBytes(), 0, image.getImageBytes().length);
            thumbnail = Bitmap.createScaledBitmap(thumbnail, imagePager.getHeight(), imagePager.getHeight(), true);
            showAnnotationImage.setImageBitmap(thumbnail);
            showAnnotationImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens annotation for the current image when it has a title and image data: the form and
     * scroll view are hidden, an AnnotationView is put at index 0 of annotationLayout, and the
     * annotation action bar starts.
     */
    public void toggleAnnotation()
    {
        if (images.size() <= 0 || annotationShowing) {
            return;
        }
        Answer answer = images.get(imagePager.getCurrentItem());
        SnapItem image = database.findExistingImage(answer);

        // Images without a title or stored data cannot be annotated, and the tap is ignored.
        if (image.getTitle() != null && image.getImageData() != null && image.getImageData().length > 0) {
            editView.setVisibility(View.GONE);
            setSubmitVisible(false);

            annotationController = new AnnotationView(DiagnosisActivity.this, image);
            // Index 0 matters: closeAnnotation removes the view at index 0.
            annotationLayout.addView(annotationController, 0);
            int[] location = {0 , 0};
            imagePager.getLocationInWindow(location);

            int yPos = (int) (scrollView.getY() + imagePager.getY() +
                    getResources().getDimension(R.dimen.height_text_edit));
            // The offset is the larger of the pager's window position and its position computed
            // from the scroll view plus a text-field height.
            annotationController.setScrollOffset(Math.max(location[1], yPos));
            annotationLayout.setVisibility(View.VISIBLE);
            recycleImage(showAnnotationImage);
            scrollView.setVisibility(View.GONE);
            annotationShowing = true;

            // The mode is started once; its destroy callback nulls the field again.
            if (annotationActionMode == null) {
                annotationActionMode = startSupportActionMode(actionModeCallback);
            }
        }
    }

    /**
     * Updates the date, session image and page dots as the user swipes, and reloads diagnoses when
     * the checkup ssid differs from the last one seen.
     */
    private class ImagePageChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        private int lastDiagnosisId;

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels)
        {
            // Below half an offset the page at position is the one mostly on screen.
            if (offset < 0.5) {
                showImageAt(position);
                updatePageIndicator(pageIndicator, images, position);
                // lastDiagnosisId starts at 0, so the first callback for a saved checkup triggers
                // a reload.
                if (currentCase.getSsid() != lastDiagnosisId) {
                    lastDiagnosisId = currentCase.getSsid();
                    loadDiagnosesAsync();
                    if (!addingDiagnosis) {
                        editView.setVisibility(View.GONE);
                    }
                    // Submit stays available on the first page, when the checkup matches the first
                    // image's spot, or for checkups without images.
                    setSubmitVisible(position == 0 || currentCase.getSsid() == images.get(0).getSpotId() || checkupWithoutImagesDefault);
                }
            }
        }
    }

    /**
     * Shows or hides the button bar; in browse mode the image area returns to the full square and
     * the pages are rebuilt at that size.
     */
    private void setSubmitVisible(boolean visible) {
        if (addingDiagnosis) {
            addButton.setText(getString(R.string.submit_diagnosis));
        }
        else {
            addButton.setText(R.string.addDiagnosis);
            if (imageContainer.getLayoutParams().height != screenWidth) {
                imageContainer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth));
                imagePager.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));
                imagePager.getAdapter().notifyDataSetChanged();
            }
        }
        addButton.setEnabled(visible);
        findViewById(R.id.buttonLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Thumbnail variant of loadImage.
     */
    public void loadImageInto(ImageView imageView, Answer image) {
        loadImage(imageView, image, true);
    }

    /**
     * Thumbnails use the stored image data fitted to the top; otherwise annotation data is used
     * and cropped to centre.
     */
    public void loadImage(ImageView imageView, Answer image, boolean isThumbnail)
    {
        // Load from image store
        byte[] imageBytes;
        if (isThumbnail) {
            imageBytes = image.getImageData();
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
        }
        else {
            imageBytes = image.getAnnotationData();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // Portrait bitmaps are cut to their top square: 1000 × 1500 becomes the top 1000 × 1000;
        // landscape bitmaps stay as they are.
        if (bitmap != null && bitmap.getHeight() > bitmap.getWidth()) {
            // Crop into square to fill imageView
            int size = bitmap.getWidth();
            int offset = 0;
            bitmap = Bitmap.createBitmap(bitmap, offset, 0, size, size);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Makes the image the session's current image, shows its date, hides any overlay, and rebuilds
     * the menu so the show button reflects this image.
     */
    public void showImageAt(int imageIndex)
    {
        Answer image = images.get(imageIndex);
        SessionState.setImage(this, image);
        TextView date = findViewById(R.id.date);
        date.setText(DateFormatter.formatLocalDate(image));
        recycleImage(showAnnotationImage);

        invalidateOptionsMenu();
    }

    /**
     * With an action mode active this only finishes it; onDestroyActionMode nulls the mode and
     * calls back here, and the second call runs the teardown.
     */
    public void closeAnnotation()
    {
        if (annotationActionMode != null) {
            annotationActionMode.finish();
        }
        else if (annotationController != null) {
            // Submit stays visible only when the checkup matches the first image's spot.
            setSubmitVisible(currentCase.getSsid() == images.get(0).getSpotId());
            annotationController.release();
            annotationController = null;
            annotationLayout.removeViewAt(0);
            annotationLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            annotationShowing = false;
            invalidateOptionsMenu();

            if (addingDiagnosis) {
                editView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Searches the server for note templates matching a "#" query and hands the results, possibly
     * empty, to onTemplateResults on the UI thread.
     */
    public class ClinicTemplateNotesTask extends AsyncTask<Void, Void, Boolean>
    {
        private List<PatientProfile> templates;
        private final String searchText;

        public ClinicTemplateNotesTask(String text) {
            searchText = text;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Boolean doInBackground(Void... args)
        {
            String baseUrl = WelleLorApplication.baseUrl;
            String url = baseUrl + getString(R.string.url_clinic_template_notes);
            // The query is URL-encoded so spaces and symbols survive in the request.
            String requestUrl = url + "?q=" + Uri.encode(searchText);
            JSONObject root = HttpRequest.getJson(DiagnosisActivity.this, requestUrl);
            templates = new ArrayList<>();
            boolean any = false;
            if (root != null) {
                AppLogger.logRequestWithFlag(DiagnosisActivity.this, "Downloading template notes in ClinicTemplateNotesTask",
                        root.toString(), requestUrl, AppLogger.ActionType.read,
                        SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "", true);
                try {
                    // A missing key or malformed entry ends parsing with an exception, keeping the
                    // entries read so far and returning false.
                    JSONObject baseObject = root.getJSONObject(getString(R.string.object));
                    JSONArray baseArray = baseObject.getJSONArray(getString(R.string.notes_templates));
                    for (int i = 0; i < baseArray.length(); i++) {
                        JSONObject current = baseArray.getJSONObject(i);
                        // Fields are stored in PatientProfile slots: the template text in title
                        // and the tag in description, which is what the suggestion rows and
                        // convertResultToString read.
                        PatientProfile profile = new PatientProfile();
                        profile.setTitle(current.optString(getString(R.string.description), ""));
                        profile.setSubtitle(current.optString(getString(R.string.creation_date), ""));
                        profile.setCount(current.optInt(getString(R.string.id), -1));
                        profile.setCode(current.optString(getString(R.string.last_modified), ""));
                        profile.setDescription(current.optString(getString(R.string.tag), ""));
                        profile.setId(current.optString(getString(R.string.user), ""));
                        // Duplicates are skipped according to PatientProfile's equals.
                        if (!templates.contains(profile)) {
                            templates.add(profile);
                        }
                    }
                    any = true;
                }
                catch (JSONException exception) {
                    AppLogger.logFailure(DiagnosisActivity.this, exception, getClass(),
                            "Caught exception while parsing the json in ClinicTemplateNotesTask in DiagnosisActivity",
                            -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER,
                            "", requestUrl);
                }
            }
            return any;
        }

        /**
         * The list is passed on even when the request failed, which clears the suggestions.
         */
        @Override
        protected void onPostExecute(Boolean anyTemplates)
        {
            onTemplateResults(templates);
        }
    }

    /**
     * Builds the adapter for notes suggestions. Its filter does no filtering, since the list
     * already holds the server's matches, and converting a chosen row returns the whole new notes
     * text with the "#" tag replaced by the filled template.
     */
    private ArrayAdapter<PatientProfile> createTemplateAdapter(List<PatientProfile> templates) {
        final Filter templateNoteFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Returning null keeps the adapter's list unchanged.
                return null;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // do nothing
            }

            // AutoCompleteTextView replaces its text with this string, so it must be the full new
            // notes text, not just the template.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                PatientProfile templateNote = ((PatientProfile)resultValue);
                UserProfile user = SessionState.getPatient(DiagnosisActivity.this);
                int followUpType = followUpSelection.followUpType;
                String followUpText = "";
                if (followUpType >= 0) {
                    if (followUpType == 9) {
                        followUpText = followUpSelection.followUpText;
                    }
                    else {
                        followUpText = getResources().getStringArray(R.array.followUp_array)[followUpType];
                    }
                }
                String notesText = notesEditText.getText().toString();
                int characterIndex = notesEditText.getSelectionEnd();
                int tagBeginningIndex = characterIndex - 1;
                // Walks back from the caret to the "#" but stops at index 0. Example: "a #ab" with
                // the caret at 5 stops at 2, so "#ab" is replaced and "a " kept.
                while (true) {
                    if (tagBeginningIndex > 0) {
                        char character = notesText.charAt(tagBeginningIndex);
                        if (character != '#') {
                            tagBeginningIndex--;
                            continue;
                        }
                    }
                    break;
                }
                // The tag text runs from the "#" up to the caret; text after the caret is kept.
                String tagText = notesText.substring(tagBeginningIndex, characterIndex);
                String templateText = templateNote.getTitle();
                templateText = templateText.replace(getString(R.string.template_first_name), user.getFirstName())
                        .replace(getString(R.string.template_last_name), user.getLastName())
                        .replace(getString(R.string.template_follow_up_duration), followUpText);
                // Placeholders in the template are filled with the patient's names and the pending
                // follow-up text before it is spliced in.
                String newNotesText = notesText.substring(0, tagBeginningIndex);
                int followingTextIndex = tagBeginningIndex + tagText.length();
                newNotesText += templateText + notesText.substring(followingTextIndex);
                return newNotesText;
            }
        };

        // Rows show the tag (getDescription) while the inserted text comes from getTitle.
        ArrayAdapter<PatientProfile> adapter = new ArrayAdapter<PatientProfile>(this,
                android.R.layout.simple_list_item_1, templates) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PatientProfile templateNote = templates.get(position);
                TextView view = ((TextView)super.getView(position, convertView, parent));
                view.setText(templateNote.getDescription());
                return view;
            }

            @Override
            public Filter getFilter() {
                return templateNoteFilter;
            }
        };
        return adapter;
    }

    /**
     * Queues one upload per pathology image for the new diagnosis in the sync database, rather
     * than uploading here.
     */
    public class DiagnosisFileSyncTask extends AsyncTask<Void, Void, Boolean> {

        private Diagnosis diagnosis;

        public DiagnosisFileSyncTask(Diagnosis diagnosis) {
            this.diagnosis = diagnosis;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SyncDatabaseHandler imageStore = SyncDatabaseHandler.getInstance(DiagnosisActivity.this);
            String baseUrl = WelleLorApplication.baseUrl;
            String url = baseUrl + getString(R.string.url_diagnosis_file);
            for (String fileName : pathologyImagePaths) {
                // A negative ssid means the diagnosis is not yet known to the server, so it is
                // reloaded in hope of a real ssid before the request is built.
                if (diagnosis.getSsid() < 0) {
                    diagnosis = repository.findDiagnosis(diagnosis);
                }
                try {
                    JSONObject request = new JSONObject();
                    // Each request gets ssid -1 and a fresh uuid from a new Diagnosis, marking a
                    // new file record linked to the diagnosis by its id.
                    request.accumulate(getString(R.string.ssid), -1);
                    request.accumulate(getString(R.string.uuid), new Diagnosis().getUuid());
                    request.accumulate(getString(R.string.last_modified), DateFormatter.isoTimestamp(0));
                    request.accumulate(getString(R.string.user_id), SessionState.getUserId(DiagnosisActivity.this));
                    request.accumulate(getString(R.string.diagnosis_id), diagnosis.getSsid());

                    String requestData = request.toString();
                    AppLogger.logRequestWithFlag(DiagnosisActivity.this, "adding diagnosis files " +
                                    "to sync database", requestData, url, AppLogger.ActionType.update,
                            SyncedRecord.EntityType.DIAGNOSIS, AppLogger.Severity.information,
                            "success", false);
                    // The upload request carries the URL, JSON body and file path; sending is left
                    // to the sync process.
                    imageStore.addToNotSynced(new UploadRequest(url, requestData, fileName,
                            SyncedRecord.EntityType.DIAGNOSIS_IMAGE));
                }
                catch (JSONException exception) {
                    // ignore
                }
            }
            return null;
        }
    }
}
