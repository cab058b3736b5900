/*
 * Shows an in-app dialog for a received push payload, syncs that patient's data in the background,
 * and then opens the screen the payload points to. showNotification turns the push extras into an
 * intent for this activity. onCreate parses the JSON, picks a branch that sets notificationType,
 * entityId and the dialog text, builds a dialog whose buttons start disabled (or a progress dialog
 * when no dialog is wanted), and starts SyncPatientTask. When the sync reports back through
 * onSyncFinished, the buttons are enabled, a stored early click is replayed, or a positive click
 * is made automatically. onClick builds the target intent on top of a back stack, then dismisses
 * the dialog and finishes; SerialImagingTask keeps one lesion from each before/after pair for the
 * image task.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own dialogs and as the sync listener that SyncPatientTask
 * reports back to, so both kinds of callback share the fields below.
 */
public class PushNotificationActivity extends BaseActivity implements DialogInterface.OnClickListener, AppointmentSyncTask.SyncListener {
    /**
     * Starts as a tinted ProgressBar; the appointment branch replaces it with an inflated layout
     * and the camera branch sets it to null, and before the sync starts it is narrowed to the
     * ProgressBar itself.
     */
    View progressView;
    private PatientDatabaseHandler helper;
    private AlertDialog dialog;
    private ProgressDialog progressDialog;
    /**
     * Its meaning depends on notificationType: a diagnosis id for DIAGNOSIS, a mole ssid for
     * IMAGE, or a time slot id for APPOINTMENT.
     */
    private int entityId;
    /**
     * Left null by the serial imaging and generic branches of onCreate, so a positive click in
     * those cases builds no target intent unless SerialImagingTask has set BODY_PART_IMAGE.
     */
    private SyncedRecord.EntityType notificationType;
    private int patientId;
    ConsentFormFragment fragment;
    /**
     * Filled only by SerialImagingTask, which also prunes it to one lesion per pair; a non-null
     * list is what makes enableButtons check the total body permission.
     */
    private ArrayList<BodypartMole> lesions;
    /**
     * Relative path, set only for the serial imaging action; SerialImagingTask puts
     * WelleLorApplication.baseUrl in front of it before the request.
     */
    private String lesionDataUrl;
    /**
     * False means no dialog is shown: a progress dialog covers the screen and onDataReady presses
     * the positive button by itself once the sync is done.
     */
    private boolean showDialog;
    /**
     * Stays false until the sync finishes, so no navigation can use patient data that has not been
     * downloaded yet.
     */
    private boolean clickEnabled;
    /**
     * Holds the id of a click made before clickEnabled was set, so enableButtons can replay it.
     */
    private int pendingClick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String title = "";
        super.onCreate(savedInstanceState);
        String message = "";
        String clickText = "";
        Intent intent = getIntent();
        // With no payload the method returns before any dialog or sync is set up.
        Bundle extras = intent != null ? intent.getExtras() : null;
        String jsonData = extras != null ? extras.getString(getString(R.string.push_data)) : null;
        if (jsonData == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The in-app notification preference defaults to true, so only an explicit opt-out skips
        // the dialog; the payload is logged and the activity finishes.
        if (!preferences.getBoolean(getString(R.string.key_preference_show_in_app_notifications), true)) {
            AppLogger.logInfo(this, String.format("Not showing notification from In-App Preferences: %s", jsonData));
            finish();
            return;
        }

        // Built before parsing so every branch has a progress view to put in the dialog; the tint
        // is applied only when the bar has an indeterminate drawable.
        progressView = new ProgressBar(this);
        if (((ProgressBar)progressView).getIndeterminateDrawable() != null) {
            ((ProgressBar) progressView).getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
        }
        // Defaults to true when the extra is missing; showNotification always sets this extra.
        showDialog = getIntent().getBooleanExtra(getString(R.string.key_preference_notification), true);
        try {
            JSONObject data = new JSONObject(jsonData);
            boolean hasMessage = data.has(getString(R.string.alert));
            String[] alert = SNSFirebaseMessagingService.extractTitleAndBody(this, data);

            // optInt returns 0 for a missing key, so a payload with no usable patient_id, for
            // example 0, falls back to patient_ssid.
            patientId = data.optInt(getString(R.string.patient_id));
            if (patientId <= 0) {
                patientId = data.optInt(getString(R.string.patient_ssid));
            }

            boolean ownedByUser = StringUtils.isOwnedByCurrentUser(this, data);
            // An action is only honoured when the payload belongs to the current user; otherwise
            // action stays empty and only the diagnosis or generic branch can match.
            boolean hasAction = ownedByUser && data.has(getString(R.string.action));
            String action = hasAction ? data.getString(getString(R.string.action)) : "";

            if (data.has(getString(R.string.diagnosis_id))) {
                notificationType = SyncedRecord.EntityType.DIAGNOSIS;
                entityId = data.getInt(getString(R.string.diagnosis_id));
                title = getString(R.string.notification_diagnosis_title);
                // A diagnosis push with no alert skips the dialog: it gets the progress dialog and
                // an automatic positive click after the sync.
                if (hasMessage) {
                    message = alert[1] + "\n" + data.optString(getString(R.string.message));
                    clickText = getString(R.string.dialog_show);
                } else {
                    showDialog = false;
                }
            } else if (hasAction && action.equals(getString(R.string.push_camera))){
                showCameraPrompt(data);
                return;
            } else if (hasAction && action.equals(getString(R.string.serial_imaging))){

                // A missing lesion_data_url is logged but still shows the dialog, with
                // lesionDataUrl left null.
                try {
                    lesionDataUrl = data.getString(getString(R.string.lesion_data_url));
                } catch (Exception ex) {
                    AppLogger.logRequestWithFlag(this, "caught exception in serial imaging push notification. message: " + ex.getMessage(),
                            data.toString(), "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, AppLogger.Severity.error, "failure", true);
                }
                message = alert[1];
                title = getString(R.string.push_camera_title);
                clickText = getString(R.string.continue_notification);
            } else if (hasAction && action.equals(getString(R.string.consent_form))) {
                helper = new PatientDatabaseHandler(this);
                HttpRequest.executeTask(this, new SyncPatientTask(this, patientId, helper, true));
                return;
            } else if (hasAction && action.equals(getString(R.string.consent_form_push_doctor_signature))) {
                setContentView(R.layout.fragment_view_fullscreen);
                showFragment(null);
                return;
            } else if (hasAction && action.equals(getString(R.string.push_action_appointment))) {
                // Appointment pushes are only handled in the DermTech build; other builds finish
                // at once.
                if (!WelleLorApplication.isDermTech()) {
                    finish();
                    return;
                }
                showDialog = false;
                notificationType = SyncedRecord.EntityType.APPOINTMENT;
                entityId = data.optInt(getString(R.string.time_slot_id));
                progressView = new LinearLayout(this);
                getLayoutInflater().inflate(R.layout.fragment_view_progress, (ViewGroup) progressView);
                clickText = "";
            } else {
                clickText = "";
                if (ownedByUser && hasMessage) {
                    message = alert[1];
                    if (data.has(getString(R.string.message))) {
                        message += "\n" + data.getString(getString(R.string.message));
                    }
                    // A generic message needs no download feedback, so its progress bar is hidden
                    // while the sync still runs.
                    HttpRequest.setProgressVisible(progressView, false);
                }
            }
        } catch (Exception e) {
            // Any parse failure, such as a required key missing for getString or getInt, logs the
            // raw payload and finishes before a dialog is built.
            AppLogger.logFailure(this, e, getClass(),
                    "caught Exception in PushNotificationActivity onCreate. Exception is: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, jsonData, "");
            finish();
            clickText = "";
            return;
        }

        // Created here for the dialog path; the dismiss listener and the positive click path close
        // it.
        helper = new PatientDatabaseHandler(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setView(progressView);
        this.applyDialogTitle(builder, title);
        builder.setMessage(message);
        // The same listener handles both buttons; clickText is empty for the appointment and
        // generic branches.
        builder.setPositiveButton(clickText, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Every way of closing the dialog ends the activity, including the onStop dismissal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                helper.close();
                finish();
            }
        });
        // The buttons are disabled when the dialog appears and are only enabled by enableButtons
        // after the sync, which stops clicks while data is still missing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog d = (AlertDialog) dialog;
                Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
                if (d.getButton(Dialog.BUTTON_NEGATIVE) != null) {
                    Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
                    negativeButton.setEnabled(false);
                }
                // The divider is looked up by name in the platform package because it has no
                // public id constant; if it is not found, nothing is hidden.
                View titleDivider = d.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
                if (titleDivider != null) {
                    titleDivider.setVisibility(View.GONE);
                }
                TextView messageText = (TextView) d.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setGravity(Gravity.CENTER);
                }
            }
        });
        // With no dialog shown, the built dialog still exists, so onDataReady can pass it to
        // onClick.
        if (showDialog) {
            dialog.show();
        } else {
            // Not cancelable, so the user cannot leave before the sync ends; the transparent
            // window leaves only progressView visible.
            ProgressDialog p = ProgressDialog.show(this,null,  null);
            progressDialog = p;
            p.setCancelable(false);
            p.setContentView(progressView);
            if(p.getWindow() != null) {
                p.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }
        // For the appointment layout this gives the inner progress bar; a plain ProgressBar is
        // used as it is.
        progressView = progressView instanceof ProgressBar ? progressView : progressView.findViewById(R.id.progressBar);
        // Run on the thread pool executor rather than the default serial one, so it does not wait
        // behind other AsyncTasks queued in the app.
        HttpRequest.executeTaskOn(this, new SyncPatientTask(this, patientId, helper, progressView, lesionDataUrl), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a camera prompt with its own layout and buttons in place of the standard dialog, then
     * starts the sync that later enables those buttons.
     */
    private void showCameraPrompt(final JSONObject data) {
        notificationType = SyncedRecord.EntityType.IMAGE;
        entityId = data.optInt(getString(R.string.mole_ssid));
        View view = getLayoutInflater().inflate(R.layout.layout_push_notification_camera, null);
        TextView messageText = (TextView)view.findViewById(R.id.message_text);
        View dermoscopicButton = view.findViewById(R.id.button_take_dermoscopic);
        View overviewButton = view.findViewById(R.id.button_take_overview);
        View dismissButton = view.findViewById(R.id.button_dismiss);
        // The prompt has no progress view, so the sync task below gets null.
        progressView = null;
        ThemeHelper.applyAppTheme(this, view);

        String message;
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            message = getString(R.string.push_camera_message_patient);
        } else {
            String patientName = data.optString(getString(R.string.patient_fullname));
            message = String.format(getString(R.string.push_camera_message), patientName);
        }
        messageText.setText(message);
        // In the skin build a spot of type 0, or a spot not found locally, which also counts as 0,
        // keeps the dermoscopic button; any other type hides it.
        if (WelleLorApplication.isSkinApp()) {
            MoleRepository db = MoleRepository.getInstance(this);
            MoleBase spot = db.getMoleBySsid(entityId);
            int type = spot != null ? spot.getMoleType() : 0;
            dermoscopicButton.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setView(view);
        // Not cancelable, so the dialog only closes through the dismiss button or a completed
        // click.
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.setOnDismissListener(dialogInterface -> {
            helper.close();
            finish();
        });
        // Each button calls onClick with its view id, or with BUTTON_NEUTRAL for dismiss, so the
        // clickEnabled gate and the fall-through to dismiss apply to them too.
        dermoscopicButton.setOnClickListener(clickedView -> onTakeDermoscopicClicked(clickedView));
        overviewButton.setOnClickListener(clickedView -> onTakeOverviewClicked(clickedView));
        dismissButton.setOnClickListener(clickedView -> onDismissClicked(clickedView));
        dialog.show();

        helper = new PatientDatabaseHandler(this);
        HttpRequest.executeTask(this, new SyncPatientTask(this, patientId, helper, progressView, lesionDataUrl));
    }

    private void onTakeDermoscopicClicked(View view) {
        onClick(dialog, R.id.button_take_dermoscopic);
    }

    private void onTakeOverviewClicked(View view) {
        onClick(dialog, R.id.button_take_overview);
    }

    private void onDismissClicked(View view) {
        onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Chooses where an appointment push leads: with no local appointment for the slot the
     * dashboard opens with fragment 4, a status of -2 opens the dashboard showing that cancelled
     * appointment, and any other status opens the appointment screen with the booking as JSON.
     */
    private void openAppointment() {
        Appointment booking = AppointmentStore.getInstance(this).findAppointment(entityId, patientId);
        Intent intent;
        if (booking == null) {
            AppLogger.logInfo(this, String.format("No appointment for %s", entityId));
            intent = new Intent(this, PatientDashboardActivity.class);
            intent.putExtra("fragment_extra", 4);
        }
        else if (booking.getEffectiveStatus() == -2)  {
            intent = new Intent(this, PatientDashboardActivity.class);
            intent.putExtra(getString(R.string.intent_show_cancelled_appointment_id),  booking.getId());
        } else {
            intent = new Intent(this, DermTechAppointmentActivity.class);
            intent.putExtra("REQUEST_APPOINTMENT_CONFIRM", booking.toJson());
        }
        startActivity(intent);
    }

    /**
     * Entry point from the push handler; only an intent with a push_data string starts the
     * activity.
     */
    public static void showNotification(final Context context, Intent pushIntent) {
        if (context == null ||
                pushIntent  == null ||
                pushIntent.getExtras() == null) {
            return;
        }
        // With no payload, a plan_usage flag is logged as a warning and nothing is shown.
        if ((pushIntent.getExtras() == null) || pushIntent.getExtras().getString(context.getString(R.string.push_data)) == null) {
            boolean planUsage = pushIntent.getBooleanExtra(context.getString(R.string.plan_usage), false);
            if(planUsage){
                AppLogger.logResult(context,"in func showNotification. notification: plan usage over",
                        AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER,
                        SessionState.getUserId(context), "", "none", AppLogger.Severity.warning);
            }
            return;
        }

        Intent intent = new Intent(context, PushNotificationActivity.class);
        boolean showDialog = pushIntent.getBooleanExtra(context.getString(R.string.key_preference_notification), true);
        intent.putExtra(context.getString(R.string.key_preference_notification), showDialog);
        // All push extras are copied after the preference extra, so a value for the same key in
        // the push intent replaces it.
        intent.putExtras(pushIntent.getExtras());

        // Android requires NEW_TASK to start an activity from a context that is not an Activity;
        // CLEAR_TOP removes activities above an existing instance.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Dismisses whichever dialog is open so neither outlives the activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Dismissing here fires the dismiss listener, which finishes the activity, so leaving the
     * screen ends the notification flow; the progress dialog is only dismissed in onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void dismissDialog(){
        dialog.dismiss();
    }

    /**
     * Stretches the window to the full screen width and adds the consent form fragment, with
     * signature refresh pending, into the content view.
     */
    protected void showFragment(final Patient INTENT_PATIENT) {
        final DisplayMetrics metrics = getResources ().getDisplayMetrics();
        getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT);

        fragment = new ConsentFormFragment(INTENT_PATIENT, false);
        fragment.setPendingSignatureRefresh(true);

        // Committing a transaction on a finishing activity is skipped, since the fragment would
        // never be shown.
        if (isFinishing()) {
            return;
        }
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    /**
     * Handles the standard dialog buttons and the camera layout buttons; unless a click is held
     * for later, every call ends by dismissing the dialog and finishing.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        // An early click is stored and the dialog stays open; enableButtons replays it only when
        // pendingClick > 0, which holds for resource ids such as R.id.button_take_overview but not
        // for the negative dialog constants such as BUTTON_POSITIVE (-1) or BUTTON_NEUTRAL (-3).
        if (!clickEnabled) {
            AppLogger.logInfo(this, "Push notification click not enabled until download finished");
            pendingClick = id;
            return;
        }
        AppLogger.logInfo(this, "Push notification on click " + id);
        switch (id) {
            case R.id.button_take_dermoscopic:
            case R.id.button_take_overview:
            case DialogInterface.BUTTON_POSITIVE:
                // DermTech appointments and DermTech or skin diagnoses go straight to their own
                // screens without the session setup below.
                if (WelleLorApplication.isDermTech() && notificationType == SyncedRecord.EntityType.APPOINTMENT) {
                    openAppointment();
                } else if (WelleLorApplication.isDermTechOrSkinApp() && notificationType == SyncedRecord.EntityType.DIAGNOSIS) {
                    final Intent dashboardIntent = new Intent(PushNotificationActivity.this, PatientDashboardActivity.class);
                    dashboardIntent.putExtra("fragment_extra", 2);
                    startActivity(dashboardIntent);
                } else {
                    // In the remaining builds the session is reset to the synced patient, with
                    // mole and diagnosis cleared, before the target screen is chosen.
                    Intent intent = null;
                    if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                        SessionState.setPatient(this, null);
                    }
                    SessionState.setMole(this, null);
                    SessionState.setDiagnosis(this, null);
                    SessionState.setPatient(this, helper.getPatientBySsid(patientId));
                    helper.close();

                    // If the diagnosis is not in the local database no intent is set, so nothing
                    // opens and the dialog simply closes.
                    if (notificationType == SyncedRecord.EntityType.DIAGNOSIS) {
                        DiagnosisRepository diagnosisDatabaseHandler = DiagnosisRepository.getInstance(this);
                        Diagnosis diagnosis = diagnosisDatabaseHandler.getDiagnosisById(entityId);
                        if (diagnosis != null) {
                            CheckupDatabaseHandler dbHandler = CheckupDatabaseHandler.getInstance(this);
                            Checkup checkup = dbHandler.getCheckup(diagnosis.getCheckupId());
                            if (checkup != null) {
                                ImageRepository imageDB = ImageRepository.getInstance(this);
                                List<Answer> images = imageDB.getAllImagesForCheckup(checkup);
                                // Each image of the checkup is saved again with false as the
                                // second argument before the diagnosis screen opens.
                                for(Answer i : images){
                                    imageDB.saveImage(i, false);
                                }
                            }
                            else {
                                AppLogger.logInfo(this, "Checkup could not be retrieved from database");
                            }
                            SessionState.setCheckup(this, checkup);
                            SessionState.setDiagnosis(this, diagnosis);

                            //navigate to diagnosis activity
                            intent = LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR
                                    ? new Intent(PushNotificationActivity.this, DiagnosisActivity.class)
                                    : new Intent(PushNotificationActivity.this, PreviousDiagnosesActivity.class);
                        } else {
                            AppLogger.logInfo(this, "Diagnosis could not be retrieved from database");
                        }

                    } else if (notificationType == SyncedRecord.EntityType.IMAGE) {
                        // Returns null unless the clicked button's label and the local mole both
                        // resolve.
                        intent = buildCameraIntent(id);

                    } else if (notificationType == SyncedRecord.EntityType.BODY_PART_IMAGE) {
                        // The mapping screen gets the ssids of the lesions that remain after
                        // SerialImagingTask pruned each pair.
                        Intent addLesionIntent = new Intent(this, CameraTBPMappingActivity.class);
                        ArrayList<Integer> idArrayList = new ArrayList<>();
                        for (BodypartMole lesion : lesions) {
                            idArrayList.add(lesion.getSsid());
                        }
                        addLesionIntent.putIntegerArrayListExtra(getString(R.string.lesions), idArrayList);
                        intent = addLesionIntent;
                    }

                    // Targets open on top of a built back stack, so Back returns to the home
                    // screens rather than leaving the app.
                    if (intent != null) {
                        TaskStackBuilder builder = buildBackStack();
                        // Image and diagnosis targets also get the spot profile screen beneath
                        // them.
                        if (notificationType == SyncedRecord.EntityType.IMAGE ||
                                notificationType == SyncedRecord.EntityType.DIAGNOSIS) {
                            Intent spotIntent = new Intent(this, WoundActivity.getSpotProfileActivityClass());
                            builder.addNextIntent(spotIntent);
                        }
                        builder.addNextIntent(intent);
                        builder.startActivities();
                    }
                }
            // Every handled case falls through to here, and so do the cancel and neutral "dismiss"
            // clicks, so every click path ends by dismissing the dialog and finishing.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
        }
        dialogInterface.dismiss();
        finish();
    }

    /**
     * Builds the stack under the target: outside DermTech and skin builds, the login screen marked
     * as root and then the lesion list; in those builds, the dashboard on fragment 1.
     */
    private TaskStackBuilder buildBackStack() {
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        Intent homeIntent;
        if (!WelleLorApplication.isDermTechOrSkinApp()) {
            homeIntent = new Intent(this, LoginActivity.class);
            homeIntent.putExtra(getString(R.string.intent_root_activity), true);
            builder.addNextIntent(homeIntent);

            Intent performLesionIntent = new Intent(this, WoundListActivity.getListClass());
            builder.addNextIntent(performLesionIntent);
        } else {
            homeIntent = new Intent(this, PatientDashboardActivity.class);
            homeIntent.putExtra("fragment_extra", 1);
            builder.addNextIntent(homeIntent);
        }
        return builder;
    }

    /**
     * Picks the image type from the clicked button's label, not its id, and returns a camera
     * intent for the mole in entityId.
     */
    private Intent buildCameraIntent(int id) {
        if (dialog == null) {
            return null;
        }
        int type = -1;
        // When the id matches no view, the text is empty, type stays -1 and no intent is built.
        TextView button = dialog.findViewById(id);
        String text = button != null ? button.getText().toString() : "";
        if (text.equals(getString(R.string.push_take_overview))) {
            type = SnapItem.ImageType.CLINICAL.ordinal();
        } else if (text.equals(getString(R.string.push_take_dermoscopic))) {
            type = SnapItem.ImageType.MICROIMAGE.ordinal();
        }

        MoleRepository moleDatabaseHandler = MoleRepository.getInstance(this);
        Mole spot = moleDatabaseHandler.getMoleBySsid(entityId);
        final Intent intent;
        // Both a local mole and a known image type are needed; the mole also becomes the session
        // mole for the camera screen.
        if (spot != null && type >= 0) {
            SessionState.setMole(this, spot);
            if (!WelleLorApplication.isDermTechOrSkinApp()) {

                intent = new Intent(PushNotificationActivity.this, CameraActivity.class);
                intent.putExtra(getString(R.string.image_type), type);

            } else {
                intent = ActivityNavigator.newSpotIntent(this, spot);
                intent.putExtra(getString(R.string.type), CameraXActivity.ImageSource.DERMTECH_SINGLE_IMAGE);
                intent.putExtra(getString(R.string.intent_image_type), type);
            }
            String openCameraKey = getString(R.string.push_camera);
            // The push_camera extra is set to true on the camera intent in both builds.
            intent.putExtra(openCameraKey, true);
            return intent;
        }

        return null;
    }

    /**
     * Downloads the serial imaging pairs, keeps the newer lesion of each before/after pair, and
     * hands the rest to ImageTask on success.
     */
    class SerialImagingTask extends AsyncTask<Void, Void, Boolean> {
        View progressBar;
        String url;
        PatientDatabaseHandler dataHandler;
        Context context;
        int patientId;

        public SerialImagingTask(Context c, View progressView, String url, int patientId, PatientDatabaseHandler dataHandler) {
            this.context = c;
            this.progressBar = progressView;
            this.url = url;
            this.patientId = patientId;
            this.dataHandler = dataHandler;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Prefixes the relative path with the base URL; the field is changed in place, so the
            // full URL is what appears in the failure log.
            url = WelleLorApplication.baseUrl + url;
            JSONObject jsonObject = HttpRequest.getJson(context, url);
            boolean success = false;
            try {
                // Success means response.message equals the success string; a missing key or a
                // null response throws and is logged by the outer catch.
                success = jsonObject.getJSONObject(context.getString(R.string.response)).getString(context.getString(R.string.message)).equals(context.getString(R.string.success));
                if (success) {
                    JSONObject resultObject = jsonObject.getJSONObject(context.getString(R.string.object));
                    // Lesions and pairs are only read when the result has a lesions object;
                    // otherwise lesions and notificationType stay unchanged.
                    if (resultObject.has(context.getString(R.string.lesions))) {
                        ArrayList<SnapCounts> listPairs = new ArrayList<>();
                        JSONArray pairs = resultObject.getJSONArray(context.getString(R.string.pairs));
                        for (int i = 0; i < pairs.length(); i++) {
                            JSONObject data = pairs.getJSONObject(i);
                            SnapCounts pair = new SnapCounts();
                            // SnapCounts is used as a holder: mole count holds pair_id, image
                            // count the after lesion id and selected count the before lesion id.
                            pair.setMoleCount(data.getInt(context.getString(R.string.pair_id)));
                            pair.setImageCount(data.getInt(context.getString(R.string.after_lesion_id)));
                            pair.setSelectedCount(data.getInt(context.getString(R.string.before_lesion_id)));

                            listPairs.add(pair);
                        }
                        // Set from this background thread and read by onPostExecute and by onClick
                        // on the main thread.
                        lesions = new ArrayList<>();
                        notificationType = SyncedRecord.EntityType.BODY_PART_IMAGE;
                        JSONObject lesionJsonObject = resultObject.getJSONObject(context.getString(R.string.lesions));
                        for (int i = 0; i < lesionJsonObject.length(); i++) {
                            BodypartMole lesion = new BodypartMole();
                            // Each key of the lesions object is a lesion ssid, and the lesion's
                            // details are read back using that key.
                            int ssid = lesionJsonObject.names().getInt(i);
                            lesion.setSsid(ssid);
                            JSONObject data = lesionJsonObject.getJSONObject(String.valueOf(lesion.getSsid()));
                            lesion.setImageId(data.optInt(context.getString(R.string.image_id)));
                            lesion.setMoleId(data.optInt(context.getString(R.string.mole_id)));
                            lesion.setDate(data.optString(context.getString(R.string.image_date)));
                            lesions.add(lesion);
                        }

                        // Each pair is handled on its own, so a failure in one pair is logged and
                        // leaves the others to be resolved.
                        for (SnapCounts countPair : listPairs) {
                            try {
                                MoleRepository moleDatabaseHandler = MoleRepository.getInstance(context);
                                ImageRepository imageDB = ImageRepository.getInstance(context);
                                BodypartMole beforeLesionImage = null, afterLesionImage = null;
                                MoleBase beforeMole = null, afterMole = null;
                                String beforeLesionDate = null, afterLesionDate = null;

                                // Finds the after lesion by ssid and, through its mole, the mole's
                                // image date.
                                for (BodypartMole lesion : lesions) {
                                    if (lesion.getSsid() == countPair.getImageCount()) {
                                        AppLogger.logResult(context,"In PushNotificationActivity onCreate. Serial imaging: after lesion",
                                                AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_MOLE,
                                                lesion.getSsid(), lesion.getUuid(), "none", AppLogger.Severity.information);
                                        afterLesionImage = lesion;
                                        afterMole = moleDatabaseHandler.getMoleBySsid(afterLesionImage.getMoleId());
                                        if (afterMole != null) {
                                            afterLesionDate = imageDB.getImageDate(afterMole.getSsid(), true);
                                        }
                                    }
                                }

                                // Same lookup for the before lesion, matched on the selected count
                                // field.
                                for (BodypartMole lesion : lesions) {
                                    if (lesion.getSsid() == countPair.getSelectedCount()) {
                                        AppLogger.logResult(context,"In PushNotificationActivity onCreate. Serial imaging: before lesion ",
                                                AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_MOLE,
                                                lesion.getSsid(), lesion.getUuid(), "none", AppLogger.Severity.information);
                                        beforeLesionImage = lesion;
                                        beforeMole = moleDatabaseHandler.getMoleBySsid(beforeLesionImage.getMoleId());
                                        if (beforeMole != null) {
                                            beforeLesionDate = imageDB.getImageDate(beforeMole.getSsid(), true);
                                        }
                                    }
                                }

                                // Compare image dates first, then mole creation dates, then lesion dates
                                boolean isAfterNewerThanBefore = true;
                                // For example, an after image date with a missing before date
                                // leaves the result true and drops the before lesion, while the
                                // reverse gives false and drops the after lesion; mole creation
                                // dates are compared only when neither image date exists.
                                if (afterLesionDate != null && beforeLesionDate != null) {
                                    isAfterNewerThanBefore = DateFormatter.isOnOrAfter(afterLesionDate, beforeLesionDate);
                                } else if (afterLesionDate == null && beforeLesionDate != null) {
                                    isAfterNewerThanBefore = false;
                                } else if (afterLesionDate != null) {
                                } else if (afterMole != null && beforeMole != null) {
                                    isAfterNewerThanBefore = DateFormatter.isOnOrAfter(afterMole.getCreationDate(),
                                            beforeMole.getCreationDate());
                                } else if (afterMole == null && beforeMole != null) {
                                    isAfterNewerThanBefore = false;
                                } else if (afterMole != null) {
                                } else if (afterLesionImage != null && beforeLesionImage != null) {
                                    isAfterNewerThanBefore = DateFormatter.isOnOrAfter(afterLesionImage.getDate(),
                                            beforeLesionImage.getDate());
                                } else if (afterLesionImage == null) {
                                    isAfterNewerThanBefore = false;
                                }
                                AppLogger.logResult(context, "while serial imaging in PushNotificationActivity onCreate. after lesion image newer than before lesion image: " + isAfterNewerThanBefore,
                                        AppLogger.ActionType.none, SyncedRecord.EntityType.BODY_PART_MOLE, afterLesionImage.getSsid(), afterLesionImage.getUuid(), "none", AppLogger.Severity.information);

                                // The older lesion of the pair is removed, so ImageTask gets one
                                // lesion for each resolved pair.
                                if (isAfterNewerThanBefore) {
                                    lesions.remove(beforeLesionImage);
                                } else {
                                    lesions.remove(afterLesionImage);
                                }
                            } catch (Exception ex) {
                                // The pair id is logged with the warning, so a failed pair can be
                                // found again.
                                AppLogger.logWarning(context, ex, getClass(),
                                        "caught exception while getting the lesion pair data for searial imaging in" +
                                                "PushNotificationActivity onCreate. Exception is: " + ex.getMessage(),
                                        countPair.getMoleCount(), "", AppLogger.ActionType.read, SyncedRecord.EntityType.BODY_PART_MOLE_PAIR);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logFailure(context, e, getClass(), "caught exception while parsing jsonObject. Exception is: " + e.getMessage(),
                        -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, jsonObject.toString(), url);
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress bar before the request.
            HttpRequest.setProgressVisible(progressBar, true);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread; ImageTask gets the synced patient from the local database,
            // along with the pruned lesions.
            HttpRequest.setProgressVisible(progressBar, false);
            if (success) {
                // ImageTask receives the pruned list, with one lesion per pair.
                new ImageTask((BaseActivity) context, dataHandler.getPatientBySsid(patientId), lesions, progressBar);
            } else {
                AppLogger.logEvent(context, "GetSerialImagingData failed.",
                        AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, AppLogger.Severity.error, "failure");
            }
        }
    }

    /**
     * Used when no dialog is shown: clicks become allowed and the built dialog's positive action
     * runs at once.
     */
    public void onDataReady() {
        clickEnabled = true;
        if (!showDialog && dialog != null) {
            onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Called after a successful sync when the dialog is shown: an early click is replayed first,
     * otherwise the buttons that fit the notification type are enabled.
     */
    public void enableButtons() {
        clickEnabled = true;
        if (pendingClick > 0) {
            onClick(dialog, pendingClick);
        }
        else if (showDialog && dialog != null) {
            // The camera prompt has no standard dialog buttons, so its layout buttons are enabled
            // instead; if either one is missing, nothing is enabled.
            if (notificationType == SyncedRecord.EntityType.IMAGE) {
                View dermoscopicButton = dialog.findViewById(R.id.button_take_dermoscopic);
                View overviewButton = dialog.findViewById(R.id.button_take_overview);
                if (dermoscopicButton == null || overviewButton == null) return;
                dermoscopicButton.setEnabled(true);
                overviewButton.setEnabled(true);
            }
            else if (lesions != null && !SessionState.getUser(this).isTotalBodyTwo()) {
                // A serial imaging result for a user without the total body permission closes the
                // dialog, which finishes the activity through the dismiss listener.
                AppLogger.logEvent(this, "in func setButtonEnabled in PushNotificationActivity: no permission for total_body_2",
                        AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER,
                        AppLogger.Severity.warning, "failure");
                dialog.dismiss();
            }
            else {
                // The positive button always exists on the shared dialog; the negative one is
                // checked first.
                Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                yesButton.setEnabled(true);
                if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                    negativeButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Called when the sync ends: a failure closes everything, a shown dialog gets its buttons, and
     * the no-dialog path clicks positive and then finishes.
     */
    @Override
    public void onSyncFinished(boolean success) {
        if (!success) {
            // Dismissing a shown dialog fires the dismiss listener, which closes the helper and
            // finishes the activity; finish is also called when no dialog was shown.
            dismissDialog();
            finish();
        } else if (showDialog) {
            enableButtons();
        } else {
            onDataReady();
            finish();
        }
    }
}
