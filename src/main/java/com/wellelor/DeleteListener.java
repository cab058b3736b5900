/*
 * Deletes one record on the server and then marks it deleted locally. The record can be a patient,
 * mole, checkup, image, body-part image, body-part mole or gallery image. Each constructor stores
 * the record and fixes a Type, and onClick hands a new DeleteTask to HttpRequest.connectServer;
 * the task's stages read that shared state. The background step posts a JSON delete request, and
 * if the post returns null it queues the request as a NotSyncedObject. On success the post-execute
 * step flags the record and its dependants with setIs_deleted(true), saves them, and then closes
 * or relaunches the host activity according to the type.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.wellelor.SyncEntity.Type;

public class DeleteListener implements View.OnClickListener{
    /**
     * Host activity, used for string resources, database handlers and view lookups, and finished
     * or relaunched after a successful delete.
     */
    private Activity context;
    private SyncEntity object;
    /**
     * Fixed at construction; it selects the progress view, the JSON type string and the local
     * cleanup branch.
     */
    private Type type;
    /**
     * Only the Image constructor that takes a boolean sets this; otherwise it stays false. When
     * true, the progress view is not hidden afterwards and an IMAGE delete does not finish the
     * activity.
     */
    private boolean multipleDelete;

    public DeleteListener(Activity context, Patient patient){
        this.context = context;
        this.object = patient;
        type = Type.PATIENT;
    }

    public DeleteListener(Activity context, Wound mole){
        this.context = context;
        this.object = mole;
        type = Type.MOLE;
    }

    public DeleteListener(Activity context, Checkup checkup){
        this.context = context;
        this.object = checkup;
        type = Type.CHECKUP;
    }

    public DeleteListener(Activity context, Image image){
        this.context = context;
        this.object = image;
        type = Type.IMAGE;
    }

    public DeleteListener(Activity context, Image image, boolean multipleDelete){
        this.context = context;
        this.object = image;
        type = Type.IMAGE;
        this.multipleDelete = multipleDelete;
    }

    public DeleteListener(Activity context, BodyPartImage image) {
        this.context = context;
        this.object = image;
        // An image counts as a gallery image only when body site, facing and body side are all -1.
        // For example, site 2 with facing and side both -1 is still a BODY_PART_IMAGE. Because of
        // this, a BodyPartImage can also arrive under GALLERY_IMAGE.
        if(image.getBody_site() == -1 && image.getFacing() == -1 && image.getBody_side() == -1)
            type = Type.GALLERY_IMAGE;
        else
            type = Type.BODY_PART_IMAGE;
    }

    public DeleteListener(Activity context, BodyPartMole mole) {
      this.context = context;
      this.object = mole;
      type = Type.BODY_PART_MOLE;
    }

    public DeleteListener(Activity context, GalleryImage image){
        this.context = context;
        this.object = image;
        type = Type.GALLERY_IMAGE;
    }

    @Override
    public void onClick(View v) {
        // Only the list delete button starts a request; clicks on any other view that carries this
        // listener do nothing.
        if (v.getId() == R.id.list_buttonDelete) {
            HttpRequest.connectServer(context, new DeleteTask());
        }
    }

    /**
     * Runs one delete in three stages. onPreExecute shows progress and gathers the handlers,
     * doInBackground talks to the server, and onPostExecute applies the local soft delete. Fields
     * set in one stage are read in the next.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Boolean>{
        private WoundDatabaseHandler woundDB;
        private CheckupDatabaseHandler checkupDB;
        private ImageDatabaseHandler imageDB;
        private DiagnosisDatabaseHandler diagnosisDB;
        private BodyPartDatabaseHandler fullBodyDB;
        private GalleryDatabaseHandler galleryDB;

        /**
         * Holds server or JSON error text, which is shown as a toast only when the delete fails.
         */
        private String message;
        private String url_delete;
        private String json;
        /**
         * Chosen by type and shown in onPreExecute, then hidden in onPostExecute. If the layout
         * has no matching view it stays null, and progress is neither shown nor hidden.
         */
        private View progressBar;

        protected void onPreExecute() {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    ReminderCalendar cal = new ReminderCalendar(context);
                    // show progress
                    if (type == Type.CHECKUP || type == Type.IMAGE || type == Type.BODY_PART_IMAGE || type == Type.BODY_PART_MOLE) {
                        progressBar = context.findViewById(R.id.progressBar);
                    } else if(type == Type.PATIENT || type == Type.MOLE || type == Type.GALLERY_IMAGE){
                        progressBar = context.findViewById(R.id.swipeRefreshLayout);
                    }
                    if (progressBar != null)
                        HttpRequest.showProgress(progressBar, true);
                }
            });
            // All handlers are fetched here, whatever the type, because the cascades in
            // onPostExecute can reach mole, checkup, image, diagnosis and body-part tables.
            woundDB = WoundDatabaseHandler.getInstance(context);
            checkupDB = CheckupDatabaseHandler.getInstance(context);
            imageDB = ImageDatabaseHandler.getInstance(context);
            diagnosisDB = DiagnosisDatabaseHandler.getInstance(context);
            fullBodyDB = BodyPartDatabaseHandler.getInstance(context);
            galleryDB = GalleryDatabaseHandler.getInstance(context);
            // Every type uses the same endpoint; the type key in the body tells which kind of
            // record to delete.
            url_delete = WelleLorApplication.BASE_URL + context.getString(R.string.url_delete);
        }

        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                json = "";
                JSONObject jsonObject = new JSONObject();
                // The record is identified by the current user id plus its own ssid and uuid.
                jsonObject.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
                jsonObject.accumulate(context.getString(R.string.ssid), object.getSsid());
                jsonObject.accumulate(context.getString(R.string.uuid), object.getUuid());

                // Checkups are sent without an account id; every other type adds the account id
                // its record reports.
                if(type != Type.CHECKUP){
                    jsonObject.accumulate(context.getString(R.string.account_id), object.getAccount_id(context));
                }
                // Maps the Type to its delete-type string resource. The default leaves the type
                // key out, but no constructor reaches it, because each one sets one of the seven
                // listed values.
                switch (type){
                    case PATIENT:
                        jsonObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_patient));
                        break;
                    case MOLE:
                        jsonObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_mole));
                        break;
                    case CHECKUP:
                        jsonObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_checkup));
                        break;
                    case IMAGE:
                        jsonObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_image));
                        break;
                    case BODY_PART_IMAGE:
                        jsonObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_body_part_image));
                        break;
                    case BODY_PART_MOLE:
                        jsonObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_body_part_mole));
                        break;
                    case GALLERY_IMAGE:
                        jsonObject.accumulate(context.getString(R.string.type), context.getString(R.string.delete_type_gallery_image));
                        break;
                    default:
                        break;
                }

                json = jsonObject.toString();
                ParseUtils.log(context, "DeleteTask", json, url_delete, ParseUtils.ActionType.delete, type, ParseUtils.Level.information, "success", false);
                // A null result is not treated as failure. The delete counts as successful
                // locally, and the same URL, body and type are stored in SyncDatabaseHandler so
                // they can be sent later.
                String result = HttpRequest.post(context, url_delete, json, null);
                if(result == null){
                    success = true;
                    // This local variable named object shadows the outer record field only inside
                    // this block.
                    NotSyncedObject object = new NotSyncedObject(url_delete, json, null, type);
                    SyncDatabaseHandler.getInstance(context).addObject(object);
                }else {
                    // The reply must hold a response object with result and message strings.
                    // Success requires result to equal the success string resource, and a missing
                    // key throws JSONException, which is caught below.
                    jsonObject = new JSONObject(result);
                    jsonObject = jsonObject.getJSONObject(context.getString(R.string.response));
                    success = jsonObject.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                    message = jsonObject.getString(context.getString(R.string.message));
                }
            } catch (JSONException e) {
                // The exception text becomes the toast message. success keeps whatever value it
                // had when the throw happened: false, unless the result comparison had already
                // run.
                message = e.getMessage();
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // During a multiple delete the progress view is left showing.
            if (progressBar != null && !multipleDelete)
                HttpRequest.showProgress(progressBar, false);
            if (success) {
                // Set only for patient and mole deletes; a non-null class makes the end of this
                // method relaunch that activity.
                Class cls = null;
                switch (type){
                    case PATIENT:
                        Patient patient = (Patient) object;
                        // The patient is saved through the host's patient handler, so the context
                        // must be a PatientListActivity or the cast throws ClassCastException.
                        // Each of the patient's moles is then cascaded through flagDeletedMole.
                        patient.setIs_deleted(true);
                        ((PatientListActivity) context).getPatientDB().editPatient(patient);
                        ArrayList<Wound> moles = woundDB.getMoleList(patient);
                        for(Wound mole: moles){
                            flagDeletedMole(mole);
                        }
                        cls = PatientListActivity.class;
                        break;
                    case MOLE:
                        Wound mole = (Wound) object;
                        flagDeletedMole(mole);
                        cls = WoundListActivity.class;
                        break;
                    case CHECKUP:
                        Checkup checkup = (Checkup) object;
                        flagDeletedCheckup(checkup);
                        // A checkup delete just closes the current screen after the cascade.
                        context.finish();
                        break;
                    case IMAGE:
                        Image image = (Image) object;
                        image.setIs_deleted(true);
                        imageDB.addImage(image);
                        // A single image delete closes the activity, unless the host is a
                        // SmartSnapImageViewActivity.
                        if(!multipleDelete && !(context instanceof SmartSnapImageViewActivity)){
                            context.finish();
                        }
                        break;
                    case BODY_PART_IMAGE:
                        object.setIs_deleted(true);
                        fullBodyDB.addImage((BodyPartImage) object);
                        // The sync broadcast is sent before the body-part image screen closes.
                        context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                        context.finish();
                        break;
                    case BODY_PART_MOLE:
                        object.setIs_deleted(true);
                        fullBodyDB.addMole((BodyPartMole) object);
                        break;
                    case GALLERY_IMAGE:
                        // Inside QuickSnapActivity the object is cast to GalleryImage, saved as
                        // deleted, and the activity's list is updated and shown again. The
                        // selection is cancelled when the deleted image's ssid equals that of the
                        // last selected image. The break skips the generic path below.
                        if(context instanceof QuickSnapActivity){
                            GalleryImage gi = (GalleryImage) object;
                            gi.setIs_deleted(true);
                            galleryDB.addImage(gi);
                            List<GalleryImage> images = ((QuickSnapActivity)context).getSelection();
                            ((QuickSnapActivity)context).update(gi);
                            ((QuickSnapActivity)context).showImageList();
                            if(images.size() > 0 && gi.getSsid() == images.get(images.size()-1).getSsid()){
                                ((QuickSnapActivity)context).cancel();
                            }
                            break;
                        }
                        GalleryImage gi = null;
                        // GALLERY_IMAGE can hold either a BodyPartImage with all placement values
                        // at -1 or a GalleryImage. The BodyPartImage cast is tried first, and a
                        // ClassCastException switches to the gallery handler.
                        try{
                            BodyPartImage bpi = (BodyPartImage) object;
                            bpi.setIs_deleted(true);
                            fullBodyDB.addImage(bpi);
                        }catch (ClassCastException e){
                            gi = (GalleryImage) object;
                            gi.setIs_deleted(true);
                            galleryDB.addImage(gi);
                        }
                        // A CameraActivity host stays open and gets no sync broadcast; any other
                        // host gets the broadcast and is finished.
                        if(!(context instanceof CameraActivity)){
                            context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                            context.finish();
                        }
                        break;
                    default:
                        break;
                }
                if(cls != null) {
                    Intent intent = new Intent(context, cls);
                    // When the current intent carries the root-activity extra, the relaunched list
                    // gets that extra set to true; the old value itself is never read.
                    if (context.getIntent() != null && context.getIntent().hasExtra(context.getString(R.string.intent_root_activity))) {
                        intent.putExtra(context.getString(R.string.intent_root_activity), true);
                    }
                    context.startActivity(intent);
                    context.finish();
                }
            } else {
                // A failure with no message text shows no toast.
                if(message != null)
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Soft-deletes a mole and everything under it: its checkups, each cascading to its images
         * and diagnoses, and its body-part moles. Each record is saved right after it is flagged.
         */
        private void flagDeletedMole(Wound mole) {
            mole.setIs_deleted(true);
            woundDB.addMole(mole);
            ArrayList<Checkup> checkups = checkupDB.getCheckupList(mole);
            for(Checkup checkup: checkups){
                flagDeletedCheckup(checkup);
            }
            ArrayList<BodyPartMole> bodyPartMoles = fullBodyDB.getMoleList(mole);
            for(BodyPartMole bodyPartMole: bodyPartMoles){
                bodyPartMole.setIs_deleted(true);
                fullBodyDB.addMole(bodyPartMole);
            }
        }

        /**
         * Soft-deletes a checkup together with every image from getImageListAll and every
         * diagnosis. It is called for a direct checkup delete and from the mole cascade.
         */
        private void flagDeletedCheckup(Checkup checkup) {
            checkup.setIs_deleted(true);
            checkupDB.addCheckup(checkup);
            ArrayList<Image> images = imageDB.getImageListAll(checkup);
            for(Image img : images){
                img.setIs_deleted(true);
                imageDB.addImage(img);
            }
            ArrayList<Diagnosis> diagnoses = diagnosisDB.getDiagnosisList(checkup);
            for(Diagnosis diag: diagnoses){
                diag.setIs_deleted(true);
                diagnosisDB.addDiagnosis(diag);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
