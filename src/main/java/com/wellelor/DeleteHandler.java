/*
 * Handles a delete button for one synced record. Each constructor stores the activity, the record
 * and its entity type, and onClick checks the user's right to delete before anything happens.
 * Moles and images first go through a confirmation dialog whose positive button starts the delete,
 * while other types start at once. DeleteTask builds a JSON delete request off the UI thread and
 * either posts it or queues it for a later sync. On success it marks the record and its dependents
 * deleted in the local stores, then finishes or replaces the activity. The confirmShown flag, set
 * only by the dialog, decides whether a missing response is queued or reported as a connection
 * error.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Meant to be the click listener of list_buttonDelete; a click from any other view id is only
 * logged as a warning.
 */
public class DeleteHandler implements View.OnClickListener {

    private Activity activity;
    /**
     * The record to delete. onPostExecute casts it back to a concrete class chosen by type, so the
     * two must match the constructor that set them.
     */
    private SyncedRecord target;
    /**
     * Chooses the confirmation text, the progress view, the request's type value, whether the
     * request is posted at all, and which local cleanup runs.
     */
    private SyncedRecord.EntityType type;
    /**
     * Read only for IMAGE deletes. When true, the activity stays open after the image is marked
     * deleted.
     */
    private boolean keepOpen;
    /**
     * Only the Mole constructor sets this. For every other type, authorization rests on the DOCTOR
     * role alone.
     */
    private boolean isOwner;
    /**
     * Set once the user accepts the dialog and never reset. Later deletes through the same handler
     * therefore also report errors instead of queuing.
     */
    private boolean confirmShown;

    public DeleteHandler(Activity activity, Answer image) {
        this.activity = activity;
        target = image;
        type = SyncedRecord.EntityType.IMAGE;
    }

    /**
     * The two-argument constructor leaves keepOpen false.
     */
    public DeleteHandler(Activity activity, Answer image, boolean keepOpen) {
        this(activity, image);
        this.keepOpen = keepOpen;
    }

    public DeleteHandler(Activity activity, BodypartMole mole) {
        this.activity = activity;
        target = mole;
        type = SyncedRecord.EntityType.BODY_PART_MOLE;
    }

    public DeleteHandler(Activity activity, Checkup checkup) {
        this.activity = activity;
        target = checkup;
        type = SyncedRecord.EntityType.CHECKUP;
    }

    public DeleteHandler(Activity activity, Mole mole, boolean isOwner) {
        this.activity = activity;
        target = mole;
        type = SyncedRecord.EntityType.MOLE;
        this.isOwner = isOwner;
    }

    public DeleteHandler(Activity activity, Patient patient) {
        this.activity = activity;
        target = patient;
        type = SyncedRecord.EntityType.PATIENT;
    }

    public DeleteHandler(Activity activity, BodyPartImage bodyPartImage) {
        this.activity = activity;
        target = bodyPartImage;
        // A BodyPartImage counts as placed on the body when any position field is set (bodyPartGroupId
        // above 0, or site, facing or laterality other than -1). With none set, it is handled as a
        // gallery image, and line 338 must then accept a BodyPartImage target.
        if (bodyPartImage.getBodyPartGroupId() > 0 || bodyPartImage.getBodySite() != -1 || bodyPartImage.getFacing() != -1 ||
                bodyPartImage.getLaterality() != -1)
            type = SyncedRecord.EntityType.BODY_PART_IMAGE;
        else
            type = SyncedRecord.EntityType.GALLERY_IMAGE;
    }

    /**
     * A SnapItem is always treated as a gallery image, with no position check.
     */
    public DeleteHandler(Activity activity, SnapItem snapItem) {
        this.activity = activity;
        target = snapItem;
        type = SyncedRecord.EntityType.GALLERY_IMAGE;
    }

    /**
     * Each call builds a fresh DeleteTask, because an AsyncTask instance can run only once. The
     * task is then handed to HttpRequest.executeTask.
     */
    protected void startDelete() {
        if (activity == null) return;
        DeleteTask deleteTask = new DeleteTask();

        HttpRequest.executeTask(activity, deleteTask);
    }

    /**
     * The refusal is always logged. The error dialog appears only when the activity is a
     * BaseActivity.
     */
    protected void showNotAuthorized() {
        AppLogger.logInfo(activity, activity.getString(R.string.error_delete_not_authorized));
        if (!(activity instanceof BaseActivity)) return;
        ((BaseActivity) activity).buildErrorDialog(activity.getString(R.string.error_delete_not_authorized));

    }

    @Override
    public void onClick(View view) {

        // Example: a non-doctor who owns a mole passes through isOwner. The same user deleting a
        // checkup is refused, since isOwner stays false in every constructor but the Mole one.
        boolean authorized = LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR || isOwner;

        switch (view.getId()) {
            case R.id.list_buttonDelete:
                if (!authorized) {
                    showNotAuthorized();
                    return;
                }
                // Only moles and images ask for confirmation. Patients, checkups, body-part
                // records and gallery images go straight to startDelete, so confirmShown stays
                // false for them.
                if (type == SyncedRecord.EntityType.MOLE) {
                    confirmDelete(R.string.confirm_deletion_spot);
                } else if (type == SyncedRecord.EntityType.IMAGE) {
                    confirmDelete(R.string.confirm_deletion_image);
                } else {
                    startDelete();
                }
                break;
            default:
                AppLogger.logEvent(activity, "View onClick not delete button", AppLogger.ActionType.delete, type, AppLogger.Severity.warning, "failure");
        }
    }

    protected void confirmDelete(int resource) {
        if (activity == null) return;
        // The resource is a string id for the dialog text. Accepting calls onConfirm, which starts
        // the delete.
        showConfirmDialog(activity.getString(resource), (dialogInterface, i) -> onConfirm(dialogInterface, i));
    }

    protected void showConfirmDialog(String text, DialogInterface.OnClickListener handler) {
        // Outside a BaseActivity no dialog is shown, so the delete never starts.
        if (!(activity instanceof BaseActivity)) return;
        AlertDialog dialog = ((BaseActivity) activity).buildTwoButtonDialog(text, activity.getString(R.string.warning), handler,
                (dialogInterface, i) -> dialogInterface.dismiss());

        // The positive button, which runs the handler, is relabelled as delete and coloured red.
        // The negative button only dismisses the dialog.
        TextView btn_ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn_ok.setText(R.string.delete);
        btn_ok.setTextColor(ContextCompat.getColor(activity, R.color.red_alert));
    }

    private void onConfirm(DialogInterface dialog, int which) {
        // A delete the user accepted fails with an error instead of being queued when the server
        // does not answer.
        confirmShown = true;
        startDelete();
    }

    /**
     * Runs one delete. onPreExecute shows progress and loads the stores. doInBackground posts or
     * queues the request and returns whether the delete counts as done. onPostExecute applies the
     * local changes on true, or shows errorMessage on false.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private String errorMessage;
        private View progressView;
        private GalleryImageDatabaseHandler galleryStore;
        private CheckupDatabaseHandler checkupStore;
        private DiagnosisRepository diagnosisStore;
        private ImageRepository imageStore;
        private MoleRepository moleStore;
        private BodyPartDatabase bodyPartStore;

        @Override
        protected void onPreExecute() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ReminderScheduler(activity);
                    // Checkup, image, body-part image and body-part mole deletes show the
                    // progressBar. Patient, mole and gallery deletes use the swipeRefreshLayout,
                    // and a view missing from the layout is simply not shown.
                    if (type == SyncedRecord.EntityType.CHECKUP || type == SyncedRecord.EntityType.IMAGE ||
                            type == SyncedRecord.EntityType.BODY_PART_IMAGE || type == SyncedRecord.EntityType.BODY_PART_MOLE) {
                        progressView = activity.findViewById(R.id.progressBar);
                    } else if (type == SyncedRecord.EntityType.PATIENT || type == SyncedRecord.EntityType.MOLE ||
                            type == SyncedRecord.EntityType.GALLERY_IMAGE) {
                        progressView = activity.findViewById(R.id.swipeRefreshLayout);
                    }
                    if (progressView != null) HttpRequest.setProgressVisible(progressView, true);
                }
            });
            // The store singletons are fetched here so that both the background step and the
            // post-execute step can use them.
            moleStore = MoleRepository.getInstance(activity);
            checkupStore = CheckupDatabaseHandler.getInstance(activity);
            imageStore = ImageRepository.getInstance(activity);
            diagnosisStore = DiagnosisRepository.getInstance(activity);
            bodyPartStore = BodyPartDatabase.getInstance(activity);
            galleryStore = GalleryImageDatabaseHandler.getInstance(activity);
            url = WelleLorApplication.baseUrl + activity.getString(R.string.url_delete);
        }

        /**
         * A soft delete: the checkup, each image of it and each diagnosis of it are flagged
         * deleted and written back through their store's insert or save method.
         */
        private void deleteCheckup(Checkup checkup) {
            checkup.setDeleted(true);
            checkupStore.insertCheckup(checkup);
            List<Answer> images = imageStore.getAllImagesForCheckup(checkup);
            for (Answer image : images) {
                image.setDeleted(true);
                imageStore.insertImage(image);
            }
            List<Diagnosis> diagnoses = diagnosisStore.getDiagnosisList(checkup);
            for (Diagnosis diagnosis : diagnoses) {
                diagnosis.setDeleted(true);
                diagnosisStore.saveDiagnosis(diagnosis);
            }
        }

        /**
         * Cascades through deleteCheckup for every checkup of the mole, then flags and saves every
         * body-part mole linked to it.
         */
        private void deleteMole(Mole mole) {
            mole.setDeleted(true);
            moleStore.saveMole(mole);
            List<Checkup> checkups = checkupStore.getCheckupsForMole(mole);
            for (Checkup checkup : checkups) {
                deleteCheckup(checkup);
            }

            List<BodypartMole> lesions = bodyPartStore.getMolesForMole(mole);
            for (BodypartMole lesion : lesions) {
                lesion.setDeleted(true);
                bodyPartStore.insertMole(lesion);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a target nothing is sent and false is returned. errorMessage is still null
            // then, so onPostExecute shows no dialog.
            if (target == null) return false;
            boolean result = false;
            try {

                JSONObject object = new JSONObject();
                // Every request carries the user id, ssid and uuid. The account id is added for
                // all types except checkups.
                object.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
                object.accumulate(activity.getString(R.string.ssid), target.getSsid());
                object.accumulate(activity.getString(R.string.uuid), target.getUuid());
                if (type != SyncedRecord.EntityType.CHECKUP) {
                    object.accumulate(activity.getString(R.string.account_id), target.resolveAccountId(activity));
                }

                // The type field holds one string resource per entity type. There is a case for
                // each of the seven types the constructors can set.
                switch (type) {
                    case PATIENT:
                        object.accumulate(activity.getString(R.string.type), activity.getString(R.string.delete_type_patient));
                        break;
                    case MOLE:
                        object.accumulate(activity.getString(R.string.type), activity.getString(R.string.delete_type_mole));
                        break;
                    case CHECKUP:
                        object.accumulate(activity.getString(R.string.type), activity.getString(R.string.delete_type_checkup));
                        break;
                    case IMAGE:
                        object.accumulate(activity.getString(R.string.type), activity.getString(R.string.delete_type_image));
                        break;
                    case BODY_PART_IMAGE:
                        object.accumulate(activity.getString(R.string.type), activity.getString(R.string.delete_type_body_part_image));
                        break;
                    case BODY_PART_MOLE:
                        object.accumulate(activity.getString(R.string.type), activity.getString(R.string.delete_type_body_part_mole));
                        break;
                    case GALLERY_IMAGE:
                        object.accumulate(activity.getString(R.string.type), activity.getString(R.string.delete_type_gallery_image));
                        break;
                }

                String requestString = object.toString();
                // The request is logged before it is sent, including the ones that will only be
                // queued.
                AppLogger.logRequestWithFlag(activity, "DeleteTask", requestString, url, AppLogger.ActionType.delete,
                        type, AppLogger.Severity.information, "success", false);

                String webServiceResponse = null;
                // Body-part image and body-part mole deletes are never posted here, so the
                // response stays null. Since neither type asks for confirmation, they are always
                // queued.
                if (type != SyncedRecord.EntityType.BODY_PART_IMAGE && type != SyncedRecord.EntityType.BODY_PART_MOLE) {
                    webServiceResponse = HttpRequest.postRequest(activity, url, requestString, null);
                }
                // Example: a confirmed image delete with no response returns false with the
                // connection error. An unconfirmed patient delete returns true after queuing, so
                // its local delete goes ahead at once.
                if (webServiceResponse == null && confirmShown) {
                    errorMessage = activity.getString(R.string.error_connection);
                } else if (webServiceResponse == null) {
                    // Not sent or no response: queue the request for later
                    result = true;
                    // The queued request keeps the same url, body and type, so a later sync can
                    // send it unchanged.
                    UploadRequest request = new UploadRequest(url, requestString, null, type);
                    SyncDatabaseHandler.getInstance(activity).addToNotSynced(request);
                } else {
                    // The message is read even on success, but it is only shown when result is
                    // false. A missing key throws and falls through to the catch, which shows the
                    // connection error when result is false.
                    JSONObject json = new JSONObject(webServiceResponse);
                    JSONObject jsonResponse = json.getJSONObject(activity.getString(R.string.response));
                    // The result is true only when response.result equals the success string
                    // exactly.
                    result = jsonResponse.getString(activity.getString(R.string.result)).
                            equals(activity.getString(R.string.success));
                    errorMessage = jsonResponse.getString(activity.getString(R.string.message));
                }
            } catch (Exception e) {
                // The result keeps whatever value was assigned before the exception. A failure
                // after the queue insert or the success check therefore still counts as done.
                errorMessage = activity.getString(R.string.error_connection);
                AppLogger.logWarning(activity, e, this.getClass(), "Exception delete: " + e.getMessage(),
                        target.getSsid(), target.getUuid(), AppLogger.ActionType.delete, type);
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The progress view is hidden once the delete has finished.
            if (progressView != null) {
                HttpRequest.setProgressVisible(progressView, false);
            }
            // On false, an error dialog appears only when errorMessage is set and the activity is
            // a BaseActivity.
            if (result) {
                // Only the patient branch and the non-partner mole branch set this. The activity
                // then starts that class and finishes itself.
                Class<?> newActivityClass = null;
                switch (type) {
                    case PATIENT:
                        // The activity must be a PatientListActivity here, since its repository
                        // stores the patient. Each mole returned by getMolesByBodySite for the
                        // patient then cascades through deleteMole.
                        Patient patient = (Patient) target;
                        patient.setDeleted(true);
                        ((PatientListActivity)activity).getRepository().updatePatient(patient);
                        List<Mole> patientMoles = moleStore.getMolesByBodySite(patient);
                        for (Mole mole : patientMoles) {
                            deleteMole(mole);
                        }
                        newActivityClass = PatientListActivity.class;
                        break;
                    case MOLE:
                        deleteMole((Mole) target);
                        // Partner builds broadcast a sync and stay on the current screen. Other
                        // builds open the list class.
                        if (WelleLorApplication.isPartnerBuild()) {
                            activity.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                        } else {
                            newActivityClass = WoundListActivity.getListClass();
                        }
                        break;
                    case CHECKUP:
                        deleteCheckup((Checkup) target);
                        activity.finish();
                        break;
                    case IMAGE:
                        Answer image = (Answer) target;
                        image.setDeleted(true);
                        imageStore.insertImage(image);
                        // SmartSnapImageViewActivity removes the image in place. Other activities
                        // finish unless keepOpen is set or they are a SubmissionImagesActivity.
                        if (activity instanceof SmartSnapImageViewActivity) {
                            ((SmartSnapImageViewActivity) activity).deleteCurrentImage();
                        } else if (!keepOpen && !(activity instanceof SubmissionImagesActivity)) {
                            activity.finish();
                        }
                        break;
                    case BODY_PART_IMAGE:
                        // The flagged body-part image is stored, a sync is broadcast, and the
                        // activity is closed.
                        target.setDeleted(true);
                        bodyPartStore.insertImage((BodyPartImage) target);
                        activity.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                        activity.finish();
                        break;
                    case BODY_PART_MOLE:
                        // A body-part mole is only flagged and stored. The activity stays open and
                        // no sync is broadcast.
                        target.setDeleted(true);
                        bodyPartStore.insertMole((BodypartMole) target);
                        break;
                    case GALLERY_IMAGE:
                        // In a QuickSnapActivity the target must be a SnapItem. The selection is
                        // read before onImageChanged and reloadImages run.
                        if (activity instanceof QuickSnapActivity) {
                            SnapItem snapItem = (SnapItem) target;
                            snapItem.setDeleted(true);
                            galleryStore.save(snapItem);
                            List<SnapItem> selectedImages = ((QuickSnapActivity) activity).getSelectedImages();
                            ((QuickSnapActivity) activity).onImageChanged(snapItem);
                            ((QuickSnapActivity) activity).reloadImages();
                            // Action mode ends when the deleted item has the same ssid as the last
                            // selected image. An empty selection skips the check.
                            if (selectedImages.size() > 0 && snapItem.getSsid() == selectedImages.get(selectedImages.size() - 1).getSsid()) {
                                ((QuickSnapActivity) activity).dismissSupportActionMode();
                            }
                        } else {
                            try {
                                // Other activities try the BodyPartImage cast first and fall back
                                // to SnapItem when that cast fails. Either kind of gallery target
                                // is then saved to its own store.
                                BodyPartImage bodyPartImage = (BodyPartImage) target;
                                bodyPartImage.setDeleted(true);
                                bodyPartStore.insertImage(bodyPartImage);
                            } catch (ClassCastException e) {
                                SnapItem snapItem = (SnapItem) target;
                                snapItem.setDeleted(true);
                                galleryStore.save(snapItem);
                            }
                            // A CameraActivity stays open and sends no sync broadcast.
                            if (!(activity instanceof CameraActivity)) {
                                activity.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                                activity.finish();
                            }
                        }
                        break;
                }
                // The root-activity marker is passed on to the new activity when the current
                // intent carries it. The current activity then finishes.
                if (newActivityClass != null) {
                    Intent openNewActivityIntent = new Intent(activity, newActivityClass);
                    if (activity.getIntent() != null && activity.getIntent().hasExtra(activity.getString(R.string.intent_root_activity))) {
                        openNewActivityIntent.putExtra(activity.getString(R.string.intent_root_activity), true);
                    }
                    activity.startActivity(openNewActivityIntent);
                    activity.finish();
                }
            } else if (errorMessage != null && activity instanceof BaseActivity) {
                ((BaseActivity) activity).buildErrorDialog(errorMessage);
            }
        }
    }
}
