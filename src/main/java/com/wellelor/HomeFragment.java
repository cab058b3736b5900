/*
 * Builds the patient home screen, whose content depends on which app flavor WelleLorApplication
 * reports. onCreate reads the session patient once, and both onCreateView and onResume call
 * bindWelcomeView to set the welcome text, logo and click listeners. For the DermTech flavor,
 * bindWelcomeView also calls loadPatientImage, which shows the progress bar and runs
 * refreshDashboard through ThemeHelper.runInBackground. refreshDashboard sorts the patient's
 * diagnoses into lists and posts updateBottomButtons to the UI thread, which fills the two bottom
 * buttons. showTab moves the host dashboard to the records or notifications tab and swaps in that
 * tab's fragment.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends QuestionnaireBaseFragment {

    /**
     * Assigned only in onCreate from SessionState and never reassigned. It is read by the
     * dashboard queries, the appointment lookups and the profile check before a skin-app
     * consultation.
     */
    private Patient patient;
    /**
     * Null until onCreateView inflates the layout, so bindWelcomeView and the show methods that
     * use it return early while it is still null.
     */
    private View rootView;
    /**
     * Makes the reschedule button click itself at most once for this fragment instance when it was
     * opened from a cancelled-appointment notification, even though the buttons are rebuilt on
     * every onResume.
     */
    boolean autoOpened = false;

    public HomeFragment() {
    }

    /**
     * Attaches an empty argument bundle; no code here reads arguments back.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists, because bindWelcomeView and the background refresh need
        // the patient as soon as the view is bound.
        this.patient = SessionState.getPatient(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup parent,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view to parent itself.
        rootView = layoutInflater.inflate(R.layout.fragment_patient_home, parent, false);
        Activity hostActivity = getActivity();

        // Populate view information
        bindWelcomeView(hostActivity);

        // The welcome image pager is added through the child fragment manager, so its lifecycle
        // follows this fragment and it is replaced, not stacked, when the view is recreated.
        if (WelleLorApplication.isDermTech()) {
            FragmentManager fm = getChildFragmentManager();
            WelcomeImagesFragment fragment = WelcomeImagesFragment.newInstance();
            fm.beginTransaction().replace(R.id.view_pager_container, fragment).commit();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();
        // Rebinding on resume refreshes the clinic logo and the bottom buttons after other screens
        // change data. On first display the view is bound twice, once in onCreateView and once
        // here.
        bindWelcomeView(context);
    }

    /**
     * Applies flavor-specific content to the inflated layout and wires its buttons; it may run
     * many times, so every step sets state rather than appends it. The logo view belongs to the
     * host activity, not to rootView.
     */
    protected void bindWelcomeView(Context context) {
        FragmentActivity activity = getActivity();
        // Returns silently before onCreateView or after the fragment is detached, when the views
        // or the host are not available.
        if (rootView == null || context == null || activity == null) {
            return;
        }
        TextView welcomeText = rootView.findViewById(R.id.welcomeTextView);
        View backgroundView = rootView.findViewById(R.id.background_dashboard);
        View startLayout = rootView.findViewById(R.id.startLayout);
        ImageView logoView = activity.findViewById(R.id.page_logo);
        if (WelleLorApplication.isSkinApp()) {
            String companyName = context.getString(R.string.app_name);
            ClinicDao dao = new ClinicDao(context);
            ArrayList<PrescriptionSettings> clinics = dao.getClinicsForUser(SessionState.getUserId(context));
            // Only the first clinic linked to the user supplies the name and logo. With no
            // clinics, the welcome line keeps the app name and the logo is left unchanged.
            if (clinics.size() > 0) {
                PrescriptionSettings clinic = clinics.get(0);
                companyName = clinic.getGivenName();
                // Logo bytes stored with the clinic are decoded directly. Otherwise, when
                // getFamilyName is non-empty, the logo is cleared and fetchLogoThumbnail is asked
                // to load it.
                byte[] photo = clinic.getPhoto();
                if (photo != null) {
                    logoView.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
                } else {
                    String filename = clinic.getFamilyName();
                    if (!filename.isEmpty()) {
                        logoView.setImageBitmap(null);
                        dao.fetchLogoThumbnail(activity, clinic);
                    }
                }
            }
            // The welcome_to_skinapp string takes the company name through String.format, so that
            // resource must hold one string placeholder.
            welcomeText.setText(String.format(context.getString(R.string.welcome_to_skinapp), companyName));
            welcomeText.setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.startTextView)).setTextColor(Color.WHITE);
            startLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.black_transparent));
            backgroundView.setVisibility(View.VISIBLE);
            ((Button) rootView.findViewById(R.id.start_consultation)).setText(context.getString(R.string.start_consultation));
        } else if (WelleLorApplication.isDermTech()) {
            logoView.setImageBitmap(null);
            // The toolbar is hidden only when the host is the dashboard activity, which owns
            // setToolbarVisible.
            if (context instanceof PatientDashboardActivity) {
                ((PatientDashboardActivity)context).setToolbarVisible(false);
            }
            rootView.findViewById(R.id.welcomeImageView).setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.GONE);
            rootView.findViewById(R.id.startTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.scrollViewLayoutContent).setBackgroundResource(R.drawable.background_dashboard);
            // Starts the background dashboard refresh that decides what the two bottom buttons
            // show.
            loadPatientImage();
            View infoButton = rootView.findViewById(R.id.button_info);
            infoButton.setVisibility(View.GONE);
            if (getActivity() instanceof PatientDashboardActivity) {
                infoButton.setOnClickListener((view) -> onInfoClick(view));
            }
        }
        // The listener is set for every flavor, and onStartConsultationClick chooses the action by
        // flavor.
        rootView.findViewById(R.id.start_consultation).setOnClickListener((view) -> onStartConsultationClick(context, view));
        // The booking link is shown only in the skin app, but its click listener is attached in
        // every flavor.
        if (!WelleLorApplication.isSkinApp()) {
            rootView.findViewById(R.id.bookAnAppointmentTextView).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.bookAnAppointmentTextView)
                .setOnClickListener((view) -> onBookAppointmentClick(view));
        // The theme is applied last, after all the colors and visibilities above have been set.
        ThemeHelper.applyAppTheme(context, rootView);
    }

    /**
     * Tags the screen as Home for UxCam, unless tracking is disabled or the activity's PDF layout
     * is visible over it; in that case hidden is true and no tag is sent.
     */
    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        Activity activity = getActivity();
        if (activity == null || UxCamTracker.isTrackingDisabled(activity)) {
            return;
        }
        View pdfView = activity.findViewById(R.id.pdf_layout_view);
        boolean hidden = pdfView != null && pdfView.getVisibility() == View.VISIBLE;
        if (!hidden) {
            UxCamTracker.tagScreen(activity,"Home", "App");
        }
    }

    /**
     * The cast relies on the host being PatientDashboardActivity; bindWelcomeView attaches this
     * listener only in that case.
     */
    private void onInfoClick(View view) {
        ((PatientDashboardActivity) getActivity()).onHelpShown();
    }

    /**
     * DermTech shows the case-suspension alert instead of starting a case. The skin app starts one
     * only when the patient's profile is complete, and other flavors start one directly.
     */
    private void onStartConsultationClick(Context context, View view) {
        if (WelleLorApplication.isDermTech()) {
            showCaseSuspensionAlert();
        } else if (WelleLorApplication.isSkinApp()) {
            if (StringUtils.isProfileComplete(context, patient)) {
                ActivityNavigator.startNewCondition(context);
            }
        } else {
            ActivityNavigator.startNewCondition(context);
        }
    }

    /**
     * Adds AppointmentBookedFragment by tag only, with no container, and puts it on the back stack
     * so Back removes it.
     */
    private void onBookAppointmentClick(View view) {
        SpotNavigator.trackBookAppointmentButtonTapped();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        AppointmentBookedFragment fragment = new AppointmentBookedFragment();
        ft.add(fragment, getString(R.string.appointment));
        ft.addToBackStack(getString(R.string.appointment));
        ft.commit();
    }

    /**
     * Index 2 makes showTab select the notifications tab.
     */
    private void onCheckResultsClick(View view) {
        showTab(2);
    }

    private void onConsentClick(Context context, View view) {
        startActivity(new Intent(context, ConsentTestOrderActivity.class));
    }

    /**
     * Opens the records tab and, when it is a SpotListFragment, asks it to sort pending items.
     */
    private void onContinueSubmissionClick(View view) {
        Fragment fragment = showTab(1);
        if (fragment instanceof SpotListFragment) {
            ((SpotListFragment) fragment).setSortPending(true);
        }
    }

    /**
     * Passes both the mole id and its uuid under string-resource keys to the spot profile activity
     * chosen by WoundActivity.
     */
    private void onRetakeClick(Context context, Mole mole, View view) {
        Intent intent = new Intent(context, WoundActivity.getSpotProfileActivityClass());
        intent.putExtra(getString(R.string.mole_id), mole.getId());
        intent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
        startActivity(intent);
    }

    /**
     * Like onLabRejectedClick, opens a single diagnosis directly, or falls back to the records
     * list when there are several.
     */
    private void onResultsClick(Context context, List<Diagnosis> diagnoses, View view) {
        openResultOrRecords(context, diagnoses, DermTechViewTestResultsActivity.class);
    }

    private void onOfficeVisitClick(Context context, List<Diagnosis> diagnoses, View view) {
        openResultOrRecords(context, diagnoses, DermTechViewTestResultsLabRejectedActivity.class);
    }

    /**
     * Opens DermTechAppointmentActivity for the first incomplete diagnosis found by
     * updateLeftBottomButton.
     */
    private void onScheduleClick(Context context, Integer diagnosisId, View view) {
        openAppointmentScheduling(context, diagnosisId);
    }

    private void onLabRejectedClick(Context context, List<Diagnosis> diagnoses, View view) {
        openResultOrRecords(context, diagnoses, DermTechViewTestResultsLabRejectedActivity.class);
    }

    /**
     * Receives the same appointment list that made the reschedule button appear, so one
     * appointment opens directly and several open the appointments tab.
     */
    private void onRescheduleClick(Context context, List<Appointment> appointments, View view) {
        openAppointmentList(context, appointments);
    }

    /**
     *  Update the button states
     *
     *  @param context          The Activity context
     *  @param mole             The current active condition, if any
     *  @param officeRequired   List of diagnosis
     *  @param wait             whether a diagnosis still needs consent
     *  @param resultsAvailable List of results
     *  @param rejected         List of lab rejected
     */
    private void updateBottomButtons(Activity context, Mole mole,
                                     ArrayList<Diagnosis> officeRequired,
                                     boolean wait,
                                     ArrayList<Diagnosis> resultsAvailable,
                                     ArrayList<Diagnosis> rejected) {
        // The left button gets the status-9 diagnoses (named officeRequired here). The right
        // button gets the unconsented flag as wait, the assay-result list and the status-10 list.
        // Hiding the progress bar here ends the spinner that loadPatientImage showed.
        View leftButton = rootView.findViewById(R.id.left_bottom_button);
        updateLeftBottomButton(context, leftButton, mole, officeRequired);
        View rightButton = rootView.findViewById(R.id.right_bottom_button);
        updateRightBottomButton(context, rightButton, wait, resultsAvailable, rejected);
        View progressBar = context.findViewById(R.id.progressBar);
        HttpRequest.setProgressVisible(progressBar, false);
    }

    /**
     * Picks the left button in priority order. A cancelled or no-show first appointment gives
     * reschedule. Otherwise an incomplete diagnosis with no unconsented ones gives schedule, then
     * a non-empty list gives reorder, then an open mole gives retake, then any appointment gives
     * reschedule. If none apply, no branch changes the button.
     */
    private void updateLeftBottomButton(Context context, View button, Mole mole, List<Diagnosis> resultsAvailable) {
        if (context == null || button == null) {
            return;
        }

        AppointmentStore appointmentStore = AppointmentStore.getInstance(context);
        List<Appointment> futureAppointments = appointmentStore.loadPatientAppointments(patient.getSsid(), false);
        Appointment appointment;
        if (context instanceof PatientDashboardActivity) {
            PatientDashboardActivity dashboard = (PatientDashboardActivity) context;
            // The appointment badge on the dashboard is refreshed every time the buttons are
            // rebuilt.
            dashboard.updateAppointmentBadge();
        }

        Intent intent;
        if (getActivity() != null && getActivity().getIntent() != null) {
            intent = getActivity().getIntent();
        } else {
            intent = null;
        }

        boolean fromNotification = false;
        // The default of -1 means no notification, and only positive ids count. For example, an
        // extra of 42 makes findAppointment(42, ssid) run; if it finds the appointment, the list
        // is replaced by that one appointment so the button acts on it.
        int showCancelledId = intent != null ? intent.getIntExtra(context.getString(R.string.intent_show_cancelled_appointment_id), -1) : -1;
        if (showCancelledId > 0) {
            if ((appointment = appointmentStore.findAppointment(showCancelledId, patient.getSsid())) != null) {
                futureAppointments.clear();
                futureAppointments.add(appointment);
                fromNotification = true;
            }
        }

        // Only the first appointment in the list decides which left-button state is shown.
        appointment = futureAppointments.isEmpty() ? null : futureAppointments.get(0);
        List<Integer> incompleteAppointments = DiagnosisRepository.getInstance(context).getDiagnosisIds(patient);
        // Any unconsented diagnosis blocks the schedule branch; the consent button on the right
        // takes precedence instead.
        boolean rejected = DiagnosisRepository.getInstance(context).getUnconsentedDiagnoses(patient).size() > 0;
        boolean results = resultsAvailable.size() > 0;
        if (appointment != null && appointment.isCancelledOrNoShow()) {
            showRescheduleButton(context, button, futureAppointments);
            // performClick runs the reschedule listener as if the user had tapped it, so a
            // cancelled-appointment notification opens the rebooking flow right away.
            if (fromNotification && !autoOpened) {
                autoOpened = true;
                button.performClick();
            }
        } else {
            if (!rejected && !incompleteAppointments.isEmpty()) {
                showScheduleButton(context, button, incompleteAppointments.get(0));
            } else if (results) {
                // The reorder button uses the schedule appointment text as its divider subtitle,
                // and setupButtonWithSubtitle ignores divider text when deciding whether to show
                // the "!" mark.
                setupButtonWithSubtitle(context,
                        button,
                        R.color.light_green,
                        R.drawable.dermtech_logo_svg,
                        context.getText(R.string.dermtech_test),
                        context.getString(R.string.text_reorder),
                        (view) -> onLabRejectedClick(context, resultsAvailable, view),
                        context.getString(R.string.button_test_reorder_schedule_appointment));
            } else if (mole != null) {
                showRetakeButton(context, button, mole);
            } else if (appointment != null) {
                showRescheduleButton(context, button, futureAppointments);
            }
        }
    }

    /**
     * Picks the right button in priority order: unconsented diagnoses give consent, then assay
     * results give results available, then status-10 diagnoses give office visit required.
     * Otherwise the button is made INVISIBLE, which keeps its space in the layout.
     */
    private void updateRightBottomButton(Context context, View button, boolean wait, List<Diagnosis> officeRequired, List<Diagnosis> rejected) {
        if (context == null || button == null) {
            return;
        }
        boolean results = officeRequired.size() > 0;
        boolean office = rejected.size() > 0;
        if (wait) {
            // showConsentButton looks up the right button by its id itself and does not use the
            // button parameter.
            showConsentButton();
        } else if (results) {
            showActionButton(
                    context,
                    button,
                    R.color.light_green,
                    context.getString(R.string.results_available),
                    view -> onResultsClick(context, officeRequired, view)
            );
        } else if (office) {
            // Calls bindBottomButton directly with showAuthorizationNeeded true, so the logo
            // carries "!" and no divider text is shown.
            bindBottomButton(
                    context,
                    button,
                    R.color.app_color_secondary_border,
                    R.drawable.dermtech_logo_svg,
                    context.getText(R.string.important_message),
                    context.getString(R.string.button_office_visit_required),
                    view -> onOfficeVisitClick(context, rejected, view),
                    "",
                    true);
        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passes image id 0, so the top image is hidden. The alignment and camera drawable must be set
     * after setupButton, because bindBottomButton resets both on the top text.
     */
    private void showRetakeButton(Context context, View button, Mole mole) {
        if (context == null || button == null || mole == null) {
            return;
        }

        setupButton(context,
                button,
                R.color.app_color_secondary_border,
                0,
                context.getString(R.string.picture_retake_requested),
                null,
                (view) -> onRetakeClick(context, mole, view));
        TextView topView = button.findViewById(R.id.top_text);
        topView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        topView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_camera_filled);
        topView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.button_margin));
    }

    /**
     * Its bottom text equals the schedule appointment string, so setupButtonWithSubtitle adds the
     * "!" mark to the logo.
     */
    private void showScheduleButton(Context context, View button, Integer diagnosisId) {
        showActionButton(
                context,
                button,
                R.color.app_color_secondary_border,
                context.getString(R.string.button_schedule_appointment),
                view -> onScheduleClick(context, diagnosisId, view)
        );
    }

    /**
     * Returns without action when the host is not the dashboard or the list is empty. More than
     * one appointment selects dashboard tab 4. A single appointment with effective status -2 shows
     * the cancelled alert, whose button continues to handleAppointmentRequest; any other status
     * goes there directly. The diagnosis id is -1 when the appointment has no diagnosis.
     */
    private void openAppointmentList(Context context, List<Appointment> appointments) {
        if (!(context instanceof PatientDashboardActivity)) {
            return;
        }
        PatientDashboardActivity dashboard = (PatientDashboardActivity) context;
        if (appointments.size() > 1) {
            dashboard.selectTab(4);
        } else if (appointments.size() == 1) {
            Appointment appointment = appointments.get(0);
            int diagnosisId = appointment.getDiagnosis() != null ? appointment.getDiagnosis().getId() : -1;
            if (appointment.getEffectiveStatus() == -2) {
                appointment.showCancelledAlert((Activity) context, view -> openAppointmentFromButton(dashboard, appointment, diagnosisId, view));
            } else {
                dashboard.handleAppointmentRequest(appointment.toJson(), diagnosisId);
            }
        }
    }

    /**
     * Static because it uses only its arguments. It serves as the cancelled alert's button
     * callback.
     */
    private static void openAppointmentFromButton(PatientDashboardActivity dashboard, Appointment appointment, int diagnosisId, View view) {
        dashboard.handleAppointmentRequest(appointment.toJson(), diagnosisId);
    }

    private void openAppointmentScheduling(Context context, int diagnosisId) {
        Intent intent = new Intent(context, DermTechAppointmentActivity.class);
        intent.putExtra(getString(R.string.diagnosis_id), diagnosisId);
        startActivity(intent);
    }

    /**
     * With exactly one diagnosis, opens cls with that diagnosis's ssid under the diagnosis_id key.
     * With zero or several, it switches to the records tab and asks SpotListFragment to open its
     * results-available section.
     */
    private void openResultOrRecords(Context context, List<Diagnosis> diagnosisList, Class<?> cls) {
        if (diagnosisList.size() == 1) {
            Diagnosis diagnosis = diagnosisList.get(0);
            Intent intent = new Intent(context, cls);
            intent.putExtra(context.getString(R.string.diagnosis_id), diagnosis.getSsid());
            context.startActivity(intent);
        } else {
            Fragment fragment = showTab(1);
            if (fragment instanceof SpotListFragment) {
                ((SpotListFragment) fragment).setPendingSection(R.string.dermtech_result_available);
            }
        }
    }

    /**
     * Passes empty divider text, so the divider and its label are hidden.
     */
    private void setupButton(Context context, View button, int backgroundColor, int imageId, CharSequence topText, CharSequence bottomText, View.OnClickListener onClickListener) {
        setupButtonWithSubtitle(context, button, backgroundColor, imageId, topText, bottomText, onClickListener, "");
    }

    private void setupButtonWithSubtitle(Context context, View button, int backgroundColor, int imageId, CharSequence topText, CharSequence bottomText, View.OnClickListener onClickListener, CharSequence bottomDividerText) {
        // The "!" mark is shown on the logo when the color is red_alert or the bottom text is
        // exactly the schedule appointment string. For example, a cancelled appointment colored
        // red_alert by showRescheduleButton shows "!".
        boolean setDivider = bottomText != null && bottomText.equals(context.getString(R.string.button_schedule_appointment));
        boolean showAuthorizationNeeded = backgroundColor == R.color.red_alert || setDivider;
        bindBottomButton(context, button, backgroundColor, imageId, topText, bottomText, onClickListener, bottomDividerText, showAuthorizationNeeded);
    }

    /**
     * Shared by every bottom button. It always sets visibility, tint and listener, then fills the
     * text views, and each empty or null text hides its view so leftovers from an earlier state
     * disappear.
     */
    private void bindBottomButton(Context context, View button, int backgroundColor, int imageId, CharSequence topText, CharSequence bottomText, View.OnClickListener onClickListener, CharSequence bottomDividerText, boolean showAuthorizationNeeded) {
        if (context == null || button == null) {
            return;
        }

        button.setVisibility(View.VISIBLE);
        // mutate() keeps the color filter from changing other views that share this drawable's
        // state.
        Drawable backgroundDrawable = button.getBackground().mutate();
        // SRC_IN replaces the drawable's colors with the chosen color and keeps its alpha, so the
        // button's shape stays the same.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(context.getResources().getColor(backgroundColor), PorterDuff.Mode.SRC_IN);
        backgroundDrawable.setColorFilter(filter);
        button.setOnClickListener(onClickListener);

        TextView topImageView = button.findViewById(R.id.top_image);
        TextView topTextView = button.findViewById(R.id.top_text);
        TextView bottomTextView = button.findViewById(R.id.bottom_text);

        View bottomDividerView = button.findViewById(R.id.divider);
        TextView bottomDividerTextView = button.findViewById(R.id.bottom_divider_text);

        // If the layout lacks any of these subviews the method stops here, after the tint and
        // listener have already been applied.
        if (topImageView == null || topTextView == null || bottomTextView == null || bottomDividerView == null || bottomDividerTextView == null) {
            return;
        }

        // An image id of 0 hides the icon, as the retake button does.
        if (imageId > 0) {
            topImageView.setVisibility(View.VISIBLE);
            topImageView.setBackgroundResource(imageId);
            if (showAuthorizationNeeded) {
                topImageView.setText("!");
            } else {
                topImageView.setText("");
            }
        } else {
            topImageView.setVisibility(View.GONE);
        }

        if (topText == null || topText.toString().isEmpty()) {
            topTextView.setVisibility(View.GONE);
        } else {
            topTextView.setVisibility(View.VISIBLE);
            topTextView.setText(topText);
            // Alignment and compound drawables are reset because showRetakeButton changes both on
            // this same view.
            topTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            topTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (bottomText == null || bottomText.toString().isEmpty()) {
            bottomTextView.setVisibility(View.GONE);
        } else {
            bottomTextView.setVisibility(View.VISIBLE);
            bottomTextView.setText(bottomText);
        }

        if (bottomDividerText == null || bottomDividerText.toString().isEmpty()) {
            bottomDividerView.setVisibility(View.GONE);
            bottomDividerTextView.setVisibility(View.GONE);
        } else {
            bottomDividerView.setVisibility(View.VISIBLE);
            bottomDividerTextView.setVisibility(View.VISIBLE);
            bottomDividerTextView.setText(bottomDividerText);
        }
    }

    /**
     * Gives action buttons the DermTech logo and test label on top and the given text below.
     */
    private void showActionButton(Context context, View button, int backgroundColor, CharSequence bottomButtonText, View.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }
        setupButton(
                context,
                button,
                backgroundColor,
                R.drawable.dermtech_logo_svg,
                context.getText(R.string.dermtech_test),
                bottomButtonText,
                onClickListener
        );
    }

    /**
     * Does nothing if the button is already visible, so repeated refreshes do not reattach the
     * listener.
     */
    private void showCheckResultsButton() {
        if (rootView == null) {
            return;
        }
        View checkResultsButton = rootView.findViewById(R.id.check_results);
        if (checkResultsButton.getVisibility() == View.VISIBLE) {
            return;
        }
        checkResultsButton.setVisibility(View.VISIBLE);
        checkResultsButton.setOnClickListener((view) -> onCheckResultsClick(view));
    }

    /**
     * Called both from refreshDashboard and from updateRightBottomButton. The divider shows the
     * consent_required text, and the listener opens ConsentTestOrderActivity.
     */
    private void showConsentButton() {
        Context context = getContext();
        if (context != null && rootView != null) {
            setupButtonWithSubtitle(
                    context,
                    rootView.findViewById(R.id.right_bottom_button),
                    R.color.light_green,
                    R.drawable.dermtech_logo_svg,
                    context.getText(R.string.dermtech_test),
                    context.getString(R.string.recommeded),
                    view -> onConsentClick(context, view),
                    context.getString(R.string.consent_required)
            );
        }
    }

    /**
     * Like showCheckResultsButton, it skips work when the button is already visible.
     */
    private void showContinueSubmissionButton() {
        if (rootView == null) {
            return;
        }
        View continueSubmission = rootView.findViewById(R.id.continue_submission);
        if (continueSubmission.getVisibility() == View.VISIBLE) {
            return;
        }
        continueSubmission.setVisibility(View.VISIBLE);
        continueSubmission.setOnClickListener((view) -> onContinueSubmissionClick(view));
    }

    /**
     * The message view is looked up after the dialog is built, and web URLs in it are made
     * clickable. If the view is not found, the dialog keeps plain text.
     */
    private void showCaseSuspensionAlert() {
        Context context = getActivity();
        if (WelleLorApplication.isDermTech() && context instanceof BaseActivity) {
            Dialog alert = ((BaseActivity) context).buildMessageDialog(
                    context.getString(R.string.alert_dermtech_case_suspension),
                    context.getString(R.string.alert_title_alert)
            );
            TextView message = alert.findViewById(android.R.id.message);
            if (message == null) {
                return;
            }
            Linkify.addLinks(message, Linkify.WEB_URLS);
            message.setLinksClickable(true);
        }
    }

    /**
     * Shows the progress bar before the background refresh starts; updateBottomButtons hides it
     * when the refresh ends.
     */
    private void loadPatientImage() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View progressBar = activity.findViewById(R.id.progressBar);
        HttpRequest.setProgressVisible(progressBar, true);
        ThemeHelper.runInBackground(activity, () -> refreshDashboard());
    }

    /**
     * Runs off the UI thread, so every view change is posted with runOnUiThread. It returns
     * without hiding the progress bar if the fragment is detached or there is no patient.
     */
    private void refreshDashboard() {
        Activity activity = getActivity();
        if (activity == null || patient == null) {
            return;
        }
        DiagnosisRepository repository = DiagnosisRepository.getInstance(activity);
        Mole mole = repository.getMoleWithOpenDiagnosis(patient);
        // Unconsented diagnoses both show the consent button and become the wait flag passed to
        // updateBottomButtons.
        boolean rejected = repository.getUnconsentedDiagnoses(patient).size() > 0;
        ArrayList<Diagnosis> resultsAvailable = new ArrayList<>();
        ArrayList<Diagnosis> officeRequired = new ArrayList<>();
        ArrayList<Diagnosis> rejectedList = new ArrayList<>();
        if (repository.hasUndiagnosedMoles(patient)) {
            activity.runOnUiThread(() -> showContinueSubmissionButton() );
        }
        if (repository.hasDiagnoses(patient)) {
            activity.runOnUiThread(() -> showCheckResultsButton() );
        }
        if (rejected) {
            activity.runOnUiThread(() -> showConsentButton());
        }
        List<Diagnosis> completeDiagnoses = repository.getCompletedDiagnoses(patient);
        // Each completed diagnosis is sorted by its last status. Status 9 goes to officeRequired
        // unless a reorder appointment exists. Status 10 with a lab report goes to rejectedList.
        // Any other status whose assay diagnosis equals the assay-result string and has a lab
        // report goes to resultsAvailable.
        for (Diagnosis diagnosis : completeDiagnoses) {
            MoleBase assay = diagnosis.getAssayResult(activity);
            int status = repository.getLastDermTechStatus(diagnosis);

            if (status == 9) {
                if (DiagnosisRepository.getInstance(activity).hasReorderAppointment(diagnosis)) {
                    continue;
                }
                officeRequired.add(diagnosis);
            } else if (status == 10) {
                if (diagnosis.hasLabReport()) {
                    rejectedList.add(diagnosis);
                }
            } else if (assay.getDiagnosis().equals(activity.getString(R.string.ic_dermtech_assay_result))) {
                if (diagnosis.hasLabReport()) {
                    resultsAvailable.add(diagnosis);
                }
            }
        }
        // The lists are filled before this point and are not modified afterwards, so the UI-thread
        // lambda reads finished lists.
        activity.runOnUiThread(() -> updateBottomButtons(activity, mole, officeRequired, rejected, resultsAvailable, rejectedList));
    }

    /**
     * Effective statuses -2, 3 and 6 show the reschedule prompt in red_alert, which also adds the
     * "!" mark. Any other status shows the start date and time on two lines in the secondary
     * color.
     */
    private void showRescheduleButton(Context context, View button, List<Appointment> futureAppointments) {
        if (context == null || button == null || futureAppointments == null || futureAppointments.isEmpty()) {
            return;
        }

        Appointment appointment = futureAppointments.get(0);
        SpannableStringBuilder topText;
        CharSequence rescheduleText = context.getString(R.string.please_reschedule_home_button);
        int buttonColor;

        int status = appointment.getEffectiveStatus();
        if (status == -2 || status == 3 || status == 6) {
            topText = new SpannableStringBuilder(rescheduleText);
            buttonColor = R.color.red_alert;
        } else {
            String date = DateFormatter.formatLocalDate(appointment.getStartsAt());
            String time = DateFormatter.formatTime(appointment.getStartsAt());
            topText = new SpannableStringBuilder(date + "\n" + time);
            buttonColor = R.color.app_color_secondary_border;
        }

        showActionButton(context, button, buttonColor, topText, (view) -> onRescheduleClick(context, futureAppointments, view));
    }

    /**
     * Index 1 selects records and index 2 selects notifications in the bottom menu and title.
     * Other indexes only hide the logo and swap the fragment. The fragment comes from the
     * dashboard, so it is null under any other host and no transaction runs. The replacement goes
     * on the back stack, so Back returns here.
     */
    public Fragment showTab(int index) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        BottomNavigationView menu = activity.findViewById(R.id.navigation_menu);
        TextView pageTitle = activity.findViewById(R.id.page_title);

        Fragment fragment = null;
        if (activity instanceof PatientDashboardActivity) {
            fragment = ((PatientDashboardActivity) activity).getFragment(index);
        }
        switch (index) {
            case 1 -> {
                menu.setSelectedItemId(R.id.navigation_records);
                pageTitle.setText(R.string.dashboard_records);
            }
            case 2 -> {
                menu.setSelectedItemId(R.id.navigation_notifications);
                TextView title = getActivity().findViewById(R.id.page_title);
                title.setText(R.string.dashboard_notifications);
            }
        }
        View logo = activity.findViewById(R.id.page_logo);
        logo.setVisibility(View.GONE);

        if (fragment != null) {
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
        return fragment;
    }
}
