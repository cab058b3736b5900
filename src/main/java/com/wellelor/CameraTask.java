/*
 * Saves camera, crop, tag and body-map images as local records and queues each one as a
 * NotSyncedObject for later upload, all in a background task. Each constructor picks a Task value
 * and fills only the fields that task reads. onPreExecute shows a progress view, and
 * doInBackground finds the wound and checkup and then runs the branch for the task. That branch
 * writes images, checkups and mole marks into the local databases. onPostExecute then opens the
 * next screen or finishes the activity. The helpers share mutable fields (image, ssid, path,
 * pathThumbnail, checkup, wound, success), so each step reads what an earlier step left there, and
 * context is cleared at the end, so an instance runs once.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraTask extends AsyncTask<Void, Void, Boolean > {

    /**
     * Selects the branch taken in doInBackground and in the onPostExecute switch. Some
     * constructors set it only when the activity type or the selection matches, so task can stay
     * null.
     */
    public enum Task { addImage, addQuickSnapImage, attachQuickSnapImage, cropImage, addTag, addBodyPartImage, cropBodyPartImage, attachBodyPartImage, changeImageType, serialImaging, mapLesion, serialTBP, smartSnap, diagnosis}
    public Task task;
    private Activity context;
    private Bitmap photo;
    /**
     * Height divided by width of the last decoded photo, set in resizeImage. It keeps its default
     * 0 when resizeImage never ran, and the addImage case of onPostExecute opens the crop screen
     * for any value other than 1.
     */
    private float ratio;
    /**
     * Local id of the image being created or updated. It is passed into addNewImage and
     * addBodyPartImage and replaced by their return value, so a second call updates the record the
     * first call created.
     */
    private int ssid;
    private String path;
    private String pathThumbnail;
    private String specs;
    private int patient_id;
    private Image image;
    private Wound wound;
    private BodyPartMole lesion;
    private int body_site;
    private int facing;
    private int body_side;
    private GalleryImage galleryImage;
    private String mole_uuid;
    private int mole_ssid;
    /**
     * Used as an index into GalleryImage.Type.values() in addNewImage. A negative value is sent as
     * -1 and leaves the image type unset.
     */
    private int imageType; //see GalleryImage Types
    /**
     * When true, addNewImage links the image to a checkup and fails the task if none can be found.
     * When false, the image is stored as a gallery image with no checkup.
     */
    private boolean hasParent = true;
    private Bitmap annotationBitmap;
    /**
     * Read only in the addImage case of onPostExecute when the activity is a CameraXActivity.
     * Other paths reschedule sync without checking it.
     */
    private boolean shouldRescheduleSync;
    private Checkup checkup;
    private Diagnosis diagnosis;
    private ImageDatabaseHandler imageDB;
    private BodyPartDatabaseHandler bodyPartDB;
    private WoundDatabaseHandler woundDB;
    private TbpTemplateGroup selectedGroup;
    /**
     * Smart snap inputs, set through setImageSmartSnapData and read only in the smartSnap case of
     * onPostExecute, where they are combined with the saved image's thumbnail and uuid.
     */
    private float[] smartSnapVector;
    private int smartSnapMoleSsid;
    private JSONObject smartSnapLogMessage;
    /**
     * Chooses how body part placement is found. When true, facing, side and site come from
     * selectedGroup and the v2 body part URL is used. When false, the body_site, facing and
     * body_side fields are used with the v1 URL.
     */
    private boolean is_total_body_2;
    private TbpTemplate activeTemplate;

    /**
     * Combined result of the run. doInBackground resets it to true, and the helpers only AND their
     * own result into it (addNewImage also clears it when no checkup exists), so one failed step
     * makes the whole task report false.
     */
    private boolean success = true;

    /**
     * Derives the task from the first entity in the QuickSnapProfileView selection, and only for a
     * BodyMapActivity or WoundListActivity. A gallery image leads to attachQuickSnapImage and a
     * body part mole leads to attachBodyPartImage with the clinical type. Any other case leaves
     * task unset.
     */
    public CameraTask(Activity context){
        this.context = context;

        if(context instanceof BodyMapActivity || context instanceof WoundListActivity){
            List<SyncEntity> selection = QuickSnapProfileView.getSelection();
//            If the selection is a quickSnap image we need to attach the image to a mole
            if(selection.size() > 0 && selection.get(0) instanceof GalleryImage) {
                task = Task.attachQuickSnapImage;
            }else if(selection.size() > 0 && selection.get(0)  instanceof BodyPartMole){
                task = Task.attachBodyPartImage;
                imageType = GalleryImage.Type.CLINICAL.ordinal();
            }
        }
    }

    /** ADD IMAGE FROM CAMERA */
    public CameraTask(Activity context, int imageType, String path, String pathThumbnail, String specs, GalleryImage galleryImage, String mole_uuid, int mole_ssid){
        // The smart snap task uses the same save path as addImage. onPostExecute additionally
        // caches the result for CameraActivity.
        task = Task.smartSnap;
        this.context = context;
        this.imageType = imageType;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.galleryImage = galleryImage;
        this.mole_uuid = mole_uuid; // we always connect newly added image to the wound & checkpoint it was received from
        this.mole_ssid = mole_ssid; //if plus icon pressed from moleProfile page
    }

    /** ADD IMAGE FROM CLINICAL PHOTOS */
    public CameraTask(Activity context, int imageType, String path, String pathThumbnail, String specs, int mole_ssid, String mole_uuid, Bitmap annotationBitmap, boolean shouldRescheduleSync){
        // hasParent keeps its default true, so the image is tied to a checkup. The annotation
        // bitmap, if given, is saved by addAnnotation after each addNewImage call.
        task = Task.addImage;
        this.context = context;
        this.imageType = imageType;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.mole_uuid = mole_uuid; // we always connect newly added image to the wound & checkpoint it was received from
        this.mole_ssid = mole_ssid; //if plus icon pressed from moleProfile page
        this.annotationBitmap = annotationBitmap;
        this.shouldRescheduleSync = shouldRescheduleSync;
    }

    /** SET UUID */
    public void setMoleUuid(String mole_uuid){
        this.mole_uuid = mole_uuid;
    }

    public void setMoleSsid(int mole_ssid){
        this.mole_ssid = mole_ssid;
    }

    // The smart snap mole ssid is taken from the task's mole ssid, not from the argument
    public void setImageSmartSnapData(float[] smartSnapVector, int moleSsid, JSONObject smartSnapLogMessage){
        this.smartSnapVector = smartSnapVector;
        // The mole ssid is read from the field, so setMoleSsid has to be called before this method
        // for the value to be set.
        smartSnapMoleSsid = mole_ssid;
        this.smartSnapLogMessage = smartSnapLogMessage;
    }

    /** ADD IMAGE FROM CAMERA */
    public CameraTask(Activity context, int imageType, String path, String pathThumbnail, String specs, GalleryImage galleryImage){
        // Serial imaging saves through addNewImage like addImage. In onPostExecute it resets the
        // CameraActivity instead of leaving the screen.
        task = Task.serialImaging;
        this.context = context;
        this.imageType = imageType;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.galleryImage = galleryImage;
    }

    /** ADD IMAGE FROM CAMERA */
    public CameraTask(Activity context, int imageType, String path, String pathThumbnail, String specs, boolean hasParent){
        // Without a parent the image becomes a quick snap (gallery) image. addNewImage then sends
        // it to the gallery URL and stores it in the gallery database rather than the image
        // database.
        if(hasParent){
            task = Task.addImage;
        } else {
            task = Task.addQuickSnapImage;
        }
        this.context = context;
        this.imageType = imageType;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.hasParent = hasParent;
    }

    /** ADD IMAGE FROM CAMERA */
    public CameraTask(Activity context, int imageType, String path, String pathThumbnail, String specs, boolean hasParent, int mole_ssid, String mole_uuid){
        // Same task choice as the constructor above. It also records the wound ssid and uuid that
        // doInBackground uses first when it looks up the wound.
        if(hasParent){
            task = Task.addImage;
        } else {
            task = Task.addQuickSnapImage;
        }
        this.context = context;
        this.imageType = imageType;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.hasParent = hasParent;
        this.mole_uuid = mole_uuid;
        this.mole_ssid = mole_ssid;
    }

    /** ADD IMAGE FROM CAMERA */
    public CameraTask(Activity context, int imageType, String path, String pathThumbnail, String specs, boolean hasParent, GalleryImage galleryImage){
        // Keeps galleryImage so that the addImage case of onPostExecute starts a DeleteTask for it
        // after the new image is saved.
        if(hasParent){
            task = Task.addImage;
        } else {
            task = Task.addQuickSnapImage;
        }
        this.context = context;
        this.imageType = imageType;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.hasParent = hasParent;
        this.galleryImage = galleryImage;
    }

    /** UPDATE IMAGE CUT RECT */
    public CameraTask(Activity context, Image image, String path, String pathThumbnail) {
        // task is set only for an ImageCropActivity. The wound and checkup are loaded here, before
        // the task runs, because cropImage is not in the branch of doInBackground that resolves
        // them.
        if(context instanceof ImageCropActivity) {
            task = Task.cropImage;
        }
        this.context = context;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        imageType = image.getImage_type().ordinal();
        // Keeping the existing ssid makes addNewImage find the stored record and update it in
        // place. The sync queue entry is then replaced through replaceCropImage.
        ssid = image.getSsid();
        this.wound = WoundDatabaseHandler.getInstance(context).getMole(image.getMole_id(context));
        this.checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(image.getCheckup_id(context));
    }

    /** ADD TAG TO IMAGE ( adds object to new list, images are assigned in metadata ) */
    public CameraTask(Activity context, Image image){
        // Tagging from ImageViewActivity and changing the type from QuickSnapActivity both re-save
        // the existing image through addImageFullsize. Other activities leave task unset.
        if(context instanceof ImageViewActivity) {
            task = Task.addTag;
        }else if(context instanceof QuickSnapActivity){
            task = Task.changeImageType;
        }
        this.context = context;
        this.image = image;
        imageType = image.getImage_type().ordinal();
    }

    /** ADD BODY PART IMAGE ( NOT CONNECTED TO PROFILE? ) */
    public CameraTask(Activity context, String path, String pathThumbnail, String specs, int patient_id, int body_site, int facing, int body_side, GalleryImage galleryImage, boolean isSerial) {
        // Body part image placed by the explicit site, facing and side values. isSerial switches
        // to serialTBP, which keeps the camera open afterwards instead of finishing.
        if(isSerial){
            task = Task.serialTBP;
        }else {
            task = Task.addBodyPartImage;
        }
        this.galleryImage = galleryImage;
        this.context = context;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.patient_id = patient_id;
        this.body_site = body_site;
        this.facing = facing;
        this.body_side = body_side;
        is_total_body_2 = false;
    }
    /**
     * Template-based variant: placement is derived later from selectedGroup's body parts in
     * addBodyPartImage, and activeTemplate is only stored here.
     */
    public CameraTask(Activity context, String path, String pathThumbnail, String specs, int patient_id, TbpTemplateGroup selectedGroup, TbpTemplate activeTemplate, GalleryImage galleryImage, boolean isSerial) {
        if (isSerial) {
            task = Task.serialTBP;
        } else {
            task = Task.addBodyPartImage;
        }
        this.galleryImage = galleryImage;
        this.context = context;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.specs = specs; // image specs from metadata
        this.patient_id = patient_id;
        this.selectedGroup = selectedGroup;
        this.activeTemplate = activeTemplate;
        is_total_body_2 = true;
    }

    /** CROP BODY PART IMAGE */
    public CameraTask(Activity context, BodyPartImage image, String path, String pathThumbnail, boolean is_total_body_2) {
        // Crop of an existing body part image. The ssid lets addBodyPartImage update it, and the
        // stored site, facing and side are copied for the crop.
        task = Task.cropBodyPartImage;
        this.context = context;
        this.path = path; // path of the last image
        this.pathThumbnail = pathThumbnail; // path of the last image thumbnail
        this.is_total_body_2 = is_total_body_2;
        ssid = image.getSsid();
        if(is_total_body_2) {
            // For template-based images, the current user's template JSON is parsed with Gson and
            // the group matching the image's group id becomes selectedGroup.
            TbpTemplateDatabaseHandler tbpTemplateDatabaseHandler = new TbpTemplateDatabaseHandler(context);
            String templateString = tbpTemplateDatabaseHandler.getTbpTemplate(PageChangeClickListener.Current.getUser(context).getSsid());
            TbpTemplate template = new Gson().fromJson(templateString, TbpTemplate.class);
            this.selectedGroup = template.findTemplateGroup(image.getGroup_id());
        }
        body_site = image.getBody_site();
        facing = image.getFacing();
        body_side = image.getBody_side();
    }

    /** ATTACH BODY PART IMAGE */
    public CameraTask(Activity context, BodyPartImage image, BodyPartMole lesion, String mole_uuid) {
        // Crops the lesion out of the given body part image into a new clinical image, maps it on
        // the body map and adds its annotation circle. The wound is resolved from mole_uuid or the
        // current wound in doInBackground.
        task = Task.mapLesion;
        this.context = context;
        ssid = image.getSsid();
        this.lesion = lesion;
        imageType = GalleryImage.Type.CLINICAL.ordinal();
        this.mole_uuid = mole_uuid;
    }

    /** ADD DIAGNOSIS */
    public CameraTask(Activity context, Wound wound, Diagnosis diagnosis){
        // The diagnosis task only creates a new checkup for this wound in the background. The
        // diagnosis itself is sent from onPostExecute once that checkup has an ssid.
        task = Task.diagnosis;
        this.context = context;
        this.wound = wound;
        this.diagnosis = diagnosis;
    }

    @Override
    protected void onPreExecute() {
        // The progress view depends on the hosting activity. A WoundListActivity uses its swipe
        // refresh layout, and other activities get none.
        View progressBar = null;
        if(context instanceof CameraActivity || context instanceof ImageCropActivity) {
            progressBar = context.findViewById(R.id.progressBar);
        } else if(context instanceof WoundListActivity){
            progressBar = context.findViewById(R.id.swipeRefreshLayout);
        }
        if(progressBar != null) {
            HttpRequest.showProgress(progressBar, true);
        }
        // Smart snap saves quietly, so the progress shown just above is hidden again. The
        // diagnosis task shows the submit button's own progress instead.
        if(task == Task.smartSnap){
            HttpRequest.showProgress(progressBar, false);
        } else if(task == Task.diagnosis){
            if(context instanceof DiagnosisActivity) {
                View progressBarSubmitButton = context.findViewById(R.id.progressBarSubmitButton);
                HttpRequest.showProgress(progressBarSubmitButton, true);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // SEND IMAGE
        imageDB = ImageDatabaseHandler.getInstance(context);
        bodyPartDB = BodyPartDatabaseHandler.getInstance(context);
        woundDB = WoundDatabaseHandler.getInstance(context);

        // Reset so that a previous run's result does not carry over before the helpers AND into
        // it.
        success = true;

        // && binds tighter than ||, so the non-empty selection check applies only to the two
        // attach tasks. addImage, serialImaging, mapLesion and smartSnap always enter this block
        // to resolve a wound and a checkup.
        if(task == Task.addImage || (task == Task.attachQuickSnapImage || task == Task.attachBodyPartImage) && (QuickSnapProfileView.getSelection().size() > 0) || task == Task.serialImaging || task == Task.mapLesion || task == Task.smartSnap){ //add image from wound visit / checkup / view
            // The wound is looked up by ssid, then by uuid, then taken from the current page. A
            // constructor that already set the wound (cropImage, diagnosis) skips the lookup.
            if(wound == null) {
                if(mole_ssid != 0) {
                    wound = woundDB.getMole(mole_ssid);
                }
//                for if was created offline, uuids may serve as recognition method
                if(wound == null && mole_uuid != null) {
                    wound = woundDB.getMole(context.getString(R.string.uuid), mole_uuid);
                }
                if(wound == null) {
                    wound = PageChangeClickListener.Current.getWound(context);
                }
                if(wound == null) {
                    // Cancelling means onPostExecute will not run (onCancelled is empty), so the
                    // activity is finished here from the background thread.
                    cancel(true);
                    context.finish();
                    return false;
                }
            }
            CheckupDatabaseHandler instance = CheckupDatabaseHandler.getInstance(context);
            Checkup checkupFromDatabase = instance.getLastCheckup(wound.getSsid());

            // A new checkup is created when the wound has none or when DateUtil.updateAuto judges
            // the last one's date as due. Otherwise the last checkup is reused and made current
            // for later screens.
            if(checkupFromDatabase == null || DateUtil.updateAuto(checkupFromDatabase.getDate())) {
                addNewCheckup();
            }else{
                checkup = checkupFromDatabase;
                PageChangeClickListener.Current.setCheckup(context, checkup);
            }
        }

        // A diagnosis always gets a fresh checkup, using the wound passed to its constructor.
        if(task == Task.diagnosis) {
            addNewCheckup();
        }

        if(success){
            if(task == Task.addImage || task == Task.addQuickSnapImage || task == Task.cropImage || task == Task.serialImaging || task == Task.smartSnap){

                //if we are not connected to internet use the thumbnail of the image as a temp image
                if (!HttpRequest.shouldConnect(context, true)) {
                    // Offline, the thumbnail is saved first as a placeholder record, and its
                    // returned ssid makes the next call update that same record with the full
                    // image. Example: ssid 0 finds no image, so a new record is created and its
                    // ssid is returned. The second call then finds that record and merges into it.
                    ssid = addNewImage(pathThumbnail, ssid);
                }

                // Online this is the only call. The returned ssid is ignored, and the saved record
                // is read back through the image field that addNewImage replaces.
                addNewImage(path, ssid);

                // The log is sent only when a log message was supplied. It uses the uuid of the
                // image just created, so it must follow addNewImage.
                if(task == Task.smartSnap && smartSnapLogMessage != null){
                    try {
                        smartSnapLogMessage.accumulate("query_uuid", image.getUuid());
                        String logString = "Smart Snap image assigned. " + smartSnapLogMessage.toString();
                        ParseUtils.log(context, logString, ParseUtils.ActionType.create, SyncEntity.Type.IMAGE, ParseUtils.Level.information, "none");
                    } catch (JSONException ignored) {}
                }

                PageChangeClickListener.Current.setImage(context, image);
            }else if(task ==  Task.attachQuickSnapImage){
                // Each selected gallery image is reassigned to the mole in the gallery database. A
                // stub Image carrying only its ssid and uuid is built, a DeleteTask is started for
                // the gallery copy, and addImageFullsize reloads and re-saves it as a wound image.
                for (SyncEntity entity : QuickSnapProfileView.getSelection()) {
                    if(entity instanceof GalleryImage) {
                        GalleryDatabaseHandler instance = GalleryDatabaseHandler.getInstance(context);
                        GalleryImage bodyPartImage = (GalleryImage) entity;
                        instance.assignMoleImage(bodyPartImage);
                        // imageType is overwritten per entity, because addImageFullsize and
                        // addNewImage read the field to name files and set the type.
                        imageType = bodyPartImage.getImage_type().ordinal();
                        image = new Image();
                        image.setSsid(entity.getSsid());
                        image.setUuid(entity.getUuid());
                        // delete the gallery image from the cloud:
                        HttpRequest.connectServer(context, new DeleteListener(context, bodyPartImage).new DeleteTask());
                        addImageFullsize(image);
                    }
                }
            }else if(task == Task.addTag || task == Task.changeImageType) { //add tag to image
                // Tag and type changes rewrite the same image. For addTag it is first reloaded
                // from the image database inside addImageFullsize.
                addImageFullsize(image);
            }else if(task == Task.addBodyPartImage || task == Task.cropBodyPartImage ||  task == Task.serialTBP){
                // The stored image is loaded to check whether it exists. For addBodyPartImage with
                // a fresh ssid this is usually null, and addBodyPartImage then creates the record.
                BodyPartImage bodyPartImage = bodyPartDB.getImage(ssid);
                if(task == Task.cropBodyPartImage && context instanceof ImageCropActivity && bodyPartImage != null){
                    BitmapFactory.Options outViewBounds = new BitmapFactory.Options();
                    byte[] fullsize = bodyPartImage.getFullsize();
                    // Only the bounds from outViewBounds are used below, to turn the moles' 0..1
                    // coordinates into pixels.
                    BitmapFactory.decodeByteArray(fullsize, 0, fullsize.length, outViewBounds);
                    List<BodyPartMole> moles = bodyPartDB.getMoleList(bodyPartImage);
                    RectF cropRect = ((ImageCropActivity)context).getCropRect();
                    for (BodyPartMole mole : moles) {
                        // Only moles linked to a wound are moved; unlinked marks are left as
                        // stored.
                        if(mole.getMole_id() > 0) {
                            // Mole coordinates are fractions of the image size, remapped into the
                            // crop rectangle. Example: a 1000 x 800 image with a mole at 0.5, 0.5
                            // gives pixel 500, 400. A crop with left 200, top 100 and size 600 x
                            // 600 gives (500-200)/600 = 0.5 and (400-100)/600 = 0.5.
                            float x = (mole.getX() * outViewBounds.outWidth -  cropRect.left)/cropRect.width();
                            float y = (mole.getY() * outViewBounds.outHeight -  cropRect.top)/cropRect.height();
                            // A result outside [0, 1) on either axis means the mole lies outside
                            // the crop, so a DeleteTask is started for it instead of saving the
                            // new position.
                            if (x >= 0 && y >= 0 && x < 1 && y < 1) {
                                mole.setX(x);
                                mole.setY(y);
                                addMoleMap(mole);
                            } else {
                                // The mole is outside the cropped area
                                HttpRequest.connectServer(context, new DeleteListener(context, mole).new DeleteTask());
                            }
                        }
                    }
                }
//                if we are not connected to internet use the thumbnail of the image as a temp image
                if (!HttpRequest.shouldConnect(context, true)) {
                    // Same offline placeholder order as for wound images: the thumbnail record
                    // comes first and the full image then updates it by the returned ssid.
                    ssid = addBodyPartImage(pathThumbnail, ssid);
                }
                ssid = addBodyPartImage(path, ssid);
            }else if(task == Task.attachBodyPartImage && QuickSnapProfileView.getSelection().size() > 0){
                    // The first selected entity is assumed to be a BodyPartMole, as set up by the
                    // first constructor. The mole's own image supplies the crop source.
                    BodyPartMole mole = (BodyPartMole) QuickSnapProfileView.getSelection().get(0);
                    // Use the moleoverview image
                    BodyPartImage bodyPartImage = bodyPartDB.getImage(mole.getImage_id());
                    // Add the cropped image from mole overview
                    attachBodyPartImage(bodyPartImage, mole);
                    // Add the mole in the bodymap
                    if(bodyPartImage.getBody_site() != -1){
                        addMoleMap(mole);
                    }
                    addFBIAnnotation(mole.getFBI_annotation());
            }else if(task == Task.mapLesion){
                // attachBodyPartImage sets the image field, which addFBIAnnotation then uses, so
                // the annotation has to come after it.
                BodyPartImage bodyPartImage = bodyPartDB.getImage(ssid);
                attachBodyPartImage(bodyPartImage, lesion);
                addMoleMap(lesion);
                addFBIAnnotation(lesion.getFBI_annotation());
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if(success) {

            Intent intent = null;

            // OPEN NEXT ACTIVITY:
            switch (task){
                case addImage:

                    // A CameraXActivity handles the next step itself through imageSaved. Sync is
                    // rescheduled here only when the caller asked for it.
                    if(context instanceof CameraXActivity){
                        if(shouldRescheduleSync){
                            SyncScheduler.reschedule(false);
                        }
                        ((CameraXActivity) context).imageSaved();
                    } else if (ratio != 1) {
                        // A photo that is not square goes to the crop screen with the new image's
                        // ssid, uuid and type. Example: a 4000 x 3000 photo gives a ratio of 0.75,
                        // so the crop screen opens. The push_camera flag is passed on so the crop
                        // screen can return to WoundActivity.
                        intent = new Intent(context, ImageCropActivity.class);
                        intent.putExtra(context.getString(R.string.push_camera), context.getIntent().getBooleanExtra(context.getString(R.string.push_camera), false));
                        intent.putExtra(context.getString(R.string.intent_fullsize), path);
                        intent.putExtra(context.getString(R.string.ssid), image.getSsid());
                        intent.putExtra(context.getString(R.string.uuid), image.getUuid());
                        intent.putExtra(context.getString(R.string.type), image.getImage_type().ordinal());
                    } else {
                        // A square image needs no crop, so it is queued for upload right away.
                        // With push_camera the wound screen is opened, otherwise the camera
                        // activity closes.
                        SyncScheduler.reschedule(false);

                        if (context.getIntent().getBooleanExtra(context.getString(R.string.push_camera), false)) {
                            intent = new Intent(context, WoundActivity.class);
                        } else {
                            context.finish();
                        }
                    }
                // The gallery image this photo replaced is deleted once the new image is saved.
                // This runs for every addImage path, including CameraX.
                if(galleryImage != null) HttpRequest.connectServer(context, new DeleteListener(context, galleryImage).new DeleteTask());
                MixpanelUtil.imageAdded(imageType);
                    break;
                // Quick snap images need no crop step: upload is rescheduled and the activity
                // closes.
                case addQuickSnapImage:
                    SyncScheduler.reschedule(false);
                    context.finish();
                    break;
                // Clears the quick snap selection and re-enables the body map so another spot can
                // be picked.
                case attachQuickSnapImage:
                    QuickSnapProfileView.finish(context);
                    if(context instanceof BodyMapActivity) ((BodyMapActivity) context).setBodymapEnabled();
                    MixpanelUtil.tbpSingleSpotMapped();
                    break;
                case attachBodyPartImage:
                    QuickSnapProfileView.finish(context);
                    if(context instanceof BodyMapActivity) ((BodyMapActivity) context).setBodymapEnabled();
                    MixpanelUtil.tbpSingleSpotMapped();
                    break;
                case cropImage:

                    // push_camera opens the wound screen, and inside ImageCropActivity the crop
                    // screen finishes itself through finishCropping. Any other activity just
                    // closes.
                    if (context.getIntent().getBooleanExtra(context.getString(R.string.push_camera), false)) {
                        intent = new Intent(context, WoundActivity.class);
                    } else if(context instanceof ImageCropActivity) {
                        ((ImageCropActivity)context).finishCropping();
                    }else{
                        context.finish();
                    }
                    break;
                // The replaced gallery image is deleted only after the body part image is stored.
                // addBodyPartImage already rescheduled sync for this task.
                case addBodyPartImage:
                    if(galleryImage != null) HttpRequest.connectServer(context, new DeleteListener(context, galleryImage).new DeleteTask());
                    MixpanelUtil.tbpImageAdded("Manual");
                    context.finish();
                    break;
                case cropBodyPartImage:
                    context.finish();
                    break;
                case serialImaging:
                    // Serial capture keeps the camera open: reset(true) prepares the next shot,
                    // and the upload is scheduled.
                    if(context instanceof CameraActivity){
                        ((CameraActivity) context).reset(true);

                        SyncScheduler.reschedule(false);

                        if(galleryImage != null) HttpRequest.connectServer(context, new DeleteListener(context, galleryImage).new DeleteTask());

                    }
                    break;
                case smartSnap:
                    if(context instanceof CameraActivity){

                        if(galleryImage != null) HttpRequest.connectServer(context, new DeleteListener(context, galleryImage).new DeleteTask());

                        // The result combines the vector, the new image's thumbnail and
                        // smartSnapMoleSsid. The SmartSnapCache singleton keeps it for later use
                        // by the camera screen.
                        SmartSnapImageResult smartSnapImageResult = new SmartSnapImageResult(smartSnapVector, image.getThumbnail(), smartSnapMoleSsid);
                        smartSnapImageResult.setMole_uuid(mole_uuid);
                        smartSnapImageResult.setImage_uuid(image.getUuid());
                        smartSnapImageResult.setMole_id(mole_ssid);

                        SmartSnapCache.getInstance().addSmartSnapImageResult(smartSnapImageResult);
                    }
                    break;
                case serialTBP:
                    // Hides the progress, resets for the next serial shot, schedules upload and
                    // switches the camera buttons back to the plain camera state.
                    if(context instanceof CameraActivity){
                        HttpRequest.showProgress(context.findViewById(R.id.progressBar), false);
                        ((CameraActivity) context).reset(true);

                        SyncScheduler.reschedule(false);

                        if(galleryImage != null) HttpRequest.connectServer(context, new DeleteListener(context, galleryImage).new DeleteTask());

                        MixpanelUtil.tbpImageAdded("Serial");
                        ((CameraActivity) context).setTbpCameraButtons(CameraActivity.TbpCameraState.CAMERA, null);
                    }
                    break;
                case diagnosis:
                    if(context instanceof DiagnosisActivity ){
                        // The diagnosis is tied to the checkup made in doInBackground, whose ssid
                        // is the local one from the sync queue, before AddDiagnosisTask sends it.
                        diagnosis.setCheckup_id(checkup.getSsid());
                        DiagnosisActivity activity = (DiagnosisActivity) context;
                        HttpRequest.connectServer(context, activity.new AddDiagnosisTask(diagnosis));
                    }
                    break;
                default:
                    break;
            }

            // The current activity is finished only after the next one is started, so the back
            // stack does not return to it.
            if(intent != null) {
                context.startActivity(intent);
                context.finish();
            }
        }else{
            // Any failure (for example, no checkup found in addNewImage) closes the activity
            // without further steps.
            context.finish();
        }

        // UNSET CONTEXT:
        context = null;
    }

    /**
     * Intentionally empty: the only cancel in this class already finishes the activity before
     * returning.
     */
    @Override
    protected void onCancelled() {}

    private void addImageFullsize(Image image){
        // Except for changeImageType, the image is reloaded from the image database so the full
        // stored record and its ssid are used. changeImageType works on the object given to the
        // constructor.
        if(task != Task.changeImageType){
            image = imageDB.getImage(image);
            ssid = image.getSsid();
        }

        String url = "";

        try{
            // THUMBNAIL
            pathThumbnail = CameraActivity.createImageFile(context,imageType,true).getAbsolutePath().substring(1);
            // A new thumbnail file is created for the current imageType. The stored path drops the
            // first character of the absolute path, the same way as the other file writers in this
            // class.
            FileOutputStream outThumbnail = new FileOutputStream(pathThumbnail);
            try {
                // The stored thumbnail bytes are decoded and rescaled to a square
                // sync_width_thumbnail size, then written as JPEG at quality 80. If decoding
                // fails, nothing is written and the stream is only closed.
                Bitmap localThumbnail = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
                if (localThumbnail != null) {
                    localThumbnail = Bitmap.createScaledBitmap(localThumbnail, context.getResources().getInteger(R.integer.sync_width_thumbnail), context.getResources().getInteger(R.integer.sync_width_thumbnail), true);
                    localThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outThumbnail);
                    outThumbnail.close();

                    // Offline, the thumbnail is registered first as a placeholder. A negative ssid
                    // is refreshed from the database so the placeholder updates the right record.
                    if(!HttpRequest.shouldConnect(context, true)) {
                        if(ssid < 0 && task != Task.changeImageType) {
                            image = imageDB.getImage(image);
                            ssid = image.getSsid();
                        }
                        ssid = addNewImage(pathThumbnail, ssid);
                    }
                }
            } finally {
                outThumbnail.close();
            }

            // WOUND FULLSIZE
            path = CameraActivity.createImageFile(context,imageType,false).getAbsolutePath().substring(1);
            // The full image is downloaded from the server path stored on the image. If the
            // download returns null, the locally stored fullsize bytes are written instead.
            FileOutputStream outFullsize = new FileOutputStream(path);

            url = WelleLorApplication.BASE_URL + image.getImage();
            Bitmap localFullsize = HttpRequest.getImage(context, url, context.getResources().getDimension(R.dimen.max_width_image));

            if(localFullsize != null) {
                localFullsize.compress(Bitmap.CompressFormat.JPEG, 100, outFullsize);
                localFullsize.recycle();
            }else{
                outFullsize.write(image.getFullsize());
            }

            outFullsize.close();

            // The ssid is refreshed once more before the final save, so the full image updates the
            // record the thumbnail step may have just written.
            if(ssid < 0 && task != Task.changeImageType) ssid = imageDB.getImage(image).getSsid();

            addNewImage(path, ssid);
        }catch (NullPointerException | IOException e){
            // A missing file or bitmap surfaces as NullPointerException or IOException. It is
            // logged with the download URL, and a toast is posted to the UI thread because this
            // runs in the background.
            ParseUtils.log(context, e, CameraTask.class, context.getString(R.string.error_connection), ssid, "", ParseUtils.ActionType.read, SyncEntity.Type.IMAGE, "", url);
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void attachBodyPartImage(BodyPartImage bodyPartImage, BodyPartMole mole) {
        // ssid -1 makes addNewImage treat the cropped lesion as a new image instead of updating an
        // existing one.
        ssid = -1;
        try {
            // Write the specs to the metadata
            if(bodyPartImage.getSpecs() != null){
                // The body part image's date is added to the specs so that addNewImage takes it as
                // the new image's date and strips it from the stored specs.
                JSONObject jMeta = new JSONObject(bodyPartImage.getSpecs());
                jMeta.accumulate(context.getString(R.string.date), bodyPartImage.getDate());
                specs = jMeta.toString();
            }
        }catch (JSONException ignored){}
        try {
            //Set up the path to the proper file
            path = CameraActivity.createImageFile(context,imageType,false).getAbsolutePath().substring(1);
            // The body part fullsize is first written out as a JPEG so that getCroppedBitmap can
            // read it from the path.
            FileOutputStream outFullsize = new FileOutputStream(path);
            //Write the fullsize from the database to the path:
            byte[] fullsize = bodyPartImage.getFullsize();
            // When decoding fails, localFullsize is null and the resulting NullPointerException is
            // caught below like an I/O error.
            if(fullsize != null) {
                Bitmap localFullsize = BitmapFactory.decodeByteArray(fullsize, 0, fullsize.length);
                localFullsize.compress(Bitmap.CompressFormat.JPEG, 100, outFullsize);
                localFullsize.recycle();
            }else{
                outFullsize.write(bodyPartImage.getFullsize());
            }
            outFullsize.close();

            // Try to cut the image based on the mole overview image
            Bitmap croppedSportImage = mole.getCroppedBitmap(context, path, null, R.dimen.tbp_overview_image_size);
            // When the crop succeeds, the file is overwritten with the crop and a square thumbnail
            // is written. When it fails, the full image stays and pathThumbnail keeps whatever
            // value it had before.
            if(croppedSportImage != null){
                // Replace the file with compressed version
                FileOutputStream os = new FileOutputStream(path);
                croppedSportImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
                // Also write a thumbnail
                pathThumbnail = CameraActivity.createImageFile(context,imageType,true).getAbsolutePath().substring(1);
                FileOutputStream outThumbnail = new FileOutputStream(pathThumbnail);
                Bitmap.createScaledBitmap(croppedSportImage, context.getResources().getInteger(R.integer.sync_width_thumbnail), context.getResources().getInteger(R.integer.sync_width_thumbnail), true).compress(Bitmap.CompressFormat.JPEG, 80, outThumbnail);
                outThumbnail.close();

                // recycle
                croppedSportImage.recycle();
            }
            // Same placeholder order as elsewhere: offline the thumbnail record first, then the
            // full image updates it by ssid.
            if(!HttpRequest.shouldConnect(context, true)) {
                ssid = addNewImage(pathThumbnail, ssid);
            }
            ssid = addNewImage(path, ssid);
        } catch (IOException | NullPointerException e) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public int addNewImage(String path, int ssid) {
        // The image field is replaced on every call, and callers such as doInBackground,
        // addFBIAnnotation and onPostExecute read the last saved image from it.
        image = new Image();
        boolean success = false;

        image.setLast_modified(DateUtil.getDate(0));

        try {
            JSONObject jImage = new JSONObject();

            // CHECK IF IMAGE EXISTS:
            Image tempImage = imageDB.getImage(ssid);

            // GET IMAGE:
            boolean isNew = tempImage == null;

            // GET IMAGE IF EXISTS:
            if(isNew) {
                image.setDate(DateUtil.getDate(0));
                image.setUuid(image.newUuid());
                // ssid -1 in the JSON marks the record as new for the sync side. An existing image
                // sends its own ssid instead.
                jImage.accumulate(context.getString(R.string.ssid), -1);
            }else {
                // For an existing record, the stored fields are copied, so only what this call
                // sets below (specs, type, checkup links, resized bytes) changes.
                image.setSsid(ssid);
                image.setId(tempImage.getId());
                image.setDate(tempImage.getDate());
                image.setSpecs(tempImage.getSpecs());
                image.setPixel_size(tempImage.getPixel_size());
                image.setComment(tempImage.getComment());
                image.setImage(tempImage.getImage());
                image.setThumbnail(tempImage.getThumbnail());
                image.setFullsize(tempImage.getFullsize());
                image.setAnnotation(tempImage.getAnnotation());
                image.setUuid(tempImage.getUuid());
                jImage.accumulate(context.getString(R.string.ssid), image.getSsid());
            }

            // Only clinical images cut from a body part image, in mapLesion or
            // attachBodyPartImage, are flagged as cropped from total-body photos.
            if((task == Task.mapLesion || task == Task.attachBodyPartImage) && imageType == GalleryImage.Type.CLINICAL.ordinal()){
                image.setIs_cropped_from_tbp(true);
            }else {
                image.setIs_cropped_from_tbp(false);
            }

            // SPECS & CAMERA PIXEL SIZE:
            if(specs != null) {
                // A date key in the specs overrides the image date and is then removed from the
                // stored specs. A Model key selects the pixel size, and unparsable specs fall back
                // to the default pixel size.
                image.setSpecs(specs);

                String phoneModel = null;

                try {
                    JSONObject jMeta = new JSONObject(specs);
                    if(jMeta.has(context.getString(R.string.date))) {
                        image.setDate(jMeta.getString(context.getString(R.string.date)));
                        jMeta.remove(context.getString(R.string.date));
                        image.setSpecs(jMeta.toString());
                    }
                    if(jMeta.has("Model")) phoneModel = jMeta.getString("Model");
                }catch (JSONException ignored){}

                image.setPixel_size(getPixelSize(phoneModel));
            }

            jImage.accumulate(context.getString(R.string.specs), image.getSpecs());
            jImage.accumulate(context.getString(R.string.pixel_size), image.getPixel_size());

            jImage.accumulate(context.getString(R.string.comment), image.getComment());
            jImage.accumulate(context.getString(R.string.date), image.getDate());
            jImage.accumulate(context.getString(R.string.is_cropped_from_tbp), image.getIs_cropped_from_tbp());

            // Images with a parent get patient, wound and checkup ids from the checkup. A known
            // checkup is re-read from the database to pick up values written since it was loaded.
            if(hasParent) {
                if(checkup == null) {
                    checkup = PageChangeClickListener.Current.getCheckup(context);
                }else{
                    checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(checkup); // we need actual checkup, if checkup / mole is scheduled for saving
                }

                // Without a checkup the task fails: nothing is queued or stored, and the returned
                // ssid is that of the unsaved object.
                if(checkup == null) {
                    this.success = false;
                    return image.getSsid();
                }

                image.setPatient_id(checkup.getPatient_id());
                image.setMole_id(checkup.getMole_id());
                image.setCheckup_id(checkup.getSsid());
                jImage.accumulate(context.getString(R.string.patient_id), image.getPatient_id());
                jImage.accumulate(context.getString(R.string.mole_id), image.getMole_id());
                jImage.accumulate(context.getString(R.string.checkup_id), image.getCheckup_id());
                jImage.accumulate(context.getString(R.string.mole_uuid), mole_uuid);
                jImage.accumulate(context.getString(R.string.checkup_uuid), checkup.getUuid());
            }

            // A type index at or above the number of GalleryImage types would throw here; callers
            // pass ordinals taken from that enum.
            if(imageType >= 0) {
                image.setImage_type(GalleryImage.Type.values()[imageType]);
                jImage.accumulate(context.getString(R.string.image_type), image.getImage_type().ordinal());
            }else {
                jImage.accumulate(context.getString(R.string.image_type), -1);
            }

            jImage.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
            jImage.accumulate(context.getString(R.string.account_id), image.getAccount_id(context));
            jImage.accumulate(context.getString(R.string.last_modified), image.getLast_modified());
            jImage.accumulate(context.getString(R.string.uuid), image.getUuid());
            // put replaces the ssid accumulated above, so a quick snap image being attached is
            // always sent as new.
            if(task == Task.attachQuickSnapImage){
                //Not synced to server:
                jImage.put(context.getString(R.string.ssid), -1);
            }
            String gson = jImage.toString();

            // COMPRESS AND SET IMAGE AND THUMBNAIL:
            if(path != null && !path.contains(context.getString(R.string.thumbnail)) && task != Task.addTag && task != Task.attachQuickSnapImage && task!= Task.changeImageType) {
                // Resizing fills the image's fullsize and thumbnail bytes and sets ratio. It is
                // skipped for thumbnail paths and for tasks that reuse stored bytes.
                resizeImage(image, path);
            }

            // CREATE JSON OBJECT:
            String url = WelleLorApplication.BASE_URL;
            SyncEntity.Type type;
            // Quick snap and type-change images go to the gallery endpoint as gallery images.
            // Every other task uses the image endpoint.
            if(task != Task.addQuickSnapImage && task != Task.changeImageType) {
                url += context.getString(R.string.url_image);
                type = SyncEntity.Type.IMAGE;
            } else {
                url += context.getString(R.string.url_gallery);
                type = SyncEntity.Type.GALLERY_IMAGE;
            }

            // The log always records the entity type as IMAGE, even when the upload targets the
            // gallery.
            ParseUtils.log(context, task.name(), gson, url, ParseUtils.ActionType.create, SyncEntity.Type.IMAGE, ParseUtils.Level.information, "success", false);

            // SYNC IMAGE LATER:
            NotSyncedObject notSyncedObject = new NotSyncedObject(url, gson, path, type);

            // ADD TO NOT SYNCED DATABASE:
            SyncDatabaseHandler instance = SyncDatabaseHandler.getInstance(context);
            // An existing image being cropped replaces its queued upload through replaceCropImage.
            // Other updates add another queue entry, and a new image takes the queue entry's ssid.
            if(!isNew && task != Task.attachQuickSnapImage) {
                if(task == Task.cropImage){
                    instance.replaceCropImage(notSyncedObject, ssid);
                } else {
                    instance.addObject(notSyncedObject);
                }
            }else {
                // New local records use the sync queue object's ssid as their id until the server
                // assigns one.
                image.setSsid(notSyncedObject.getSsid()); // set new ssid
                instance.addObject(notSyncedObject);
            }

            // ADD / EDIT IMAGE TO DATABASE:
            if(task == Task.addQuickSnapImage || task == Task.changeImageType) {
                // Gallery images are stored with the sending user. attachQuickSnapImage writes
                // into the image database as an update even though its sync entry is new.
                image.setSent_by_user_id(PageChangeClickListener.Current.getUserId(context));
                GalleryDatabaseHandler.getInstance(context).addImage(image, isNew);
            } else if(task != Task.attachQuickSnapImage) {
                imageDB.addImage(image, isNew);
            } else {
                imageDB.addImage(image, false);
            }
            // The annotation is saved after the image so it can use the image's final ssid and
            // checkup links.
            if(annotationBitmap != null){
                addAnnotation();
            }
            success = true;
        } catch (JSONException ignored) {}

        // The local flag only turns true after every step succeeded, so a JSONException leaves the
        // task marked as failed.
        this.success = this.success && success;
        return image.getSsid();
    }

    void addAnnotation(){
        // When no file can be created, the annotation is skipped without changing success.
        File annotationFile = CameraActivity.createImageFile(context, GalleryImage.Type.ANNOTATION.ordinal(), false);
        if(annotationFile != null) {
            try {
                String path = annotationFile.getAbsolutePath().substring(1);
                FileOutputStream outFullsize = new FileOutputStream(path);
                // The annotation is written as a lossless PNG file, which becomes the upload file
                // of its own sync entry.
                annotationBitmap.compress(Bitmap.CompressFormat.PNG, 100, outFullsize);
                outFullsize.close();
                // The annotation is queued as an image-endpoint upload that carries the parent
                // image's type, ids, dates, specs and uuid.
                JSONObject jAnnotation = new JSONObject();
                jAnnotation.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
                jAnnotation.accumulate(context.getString(R.string.image_type), image.getImage_type().ordinal());
                jAnnotation.accumulate(context.getString(R.string.ssid), image.getSsid());
                jAnnotation.accumulate(context.getString(R.string.checkup_id), image.getCheckup_id());
                jAnnotation.accumulate(context.getString(R.string.mole_id), image.getMole_id(context));
                jAnnotation.accumulate(context.getString(R.string.patient_id), image.getPatient_id());
                jAnnotation.accumulate(context.getString(R.string.last_modified), DateUtil.getDate(0));
                jAnnotation.accumulate(context.getString(R.string.date), image.getDate());
                jAnnotation.accumulate(context.getString(R.string.specs), image.getSpecs());
                jAnnotation.accumulate(context.getString(R.string.comment), image.getComment());
                jAnnotation.accumulate(context.getString(R.string.uuid), image.getUuid());
                String jsonString = jAnnotation.toString();
                String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_image);
                NotSyncedObject notSyncedObject = new NotSyncedObject(url, jsonString, path, SyncEntity.Type.IMAGE);
                SyncDatabaseHandler.getInstance(context).addObject(notSyncedObject);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // Convert bitmap to byte array
                if(annotationBitmap != null) annotationBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bitmapData = baos.toByteArray();

                // The same PNG bytes are stored on the image record, and addImage is called again
                // to save them locally.
                image.setAnnotation(bitmapData);
                ImageDatabaseHandler.getInstance(context).addImage(image);
            } catch (FileNotFoundException e) {
                ParseUtils.log(context, e, getClass(), "FileNotFoundException at addAnnotation in CameraTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE);
            } catch (JSONException e) {
                ParseUtils.log(context, e, getClass(), "JSONException at addAnnotation in CameraTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE);
            } catch (IOException e) {
                ParseUtils.log(context, e, getClass(), "IOException at addAnnotation in CameraTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE);
            }
        }
    }

    public int addBodyPartImage(String path, int ssid){
        // Works like addNewImage, but for body part images stored in the body part database. It
        // returns the ssid so the offline placeholder and the full image share one record.
        boolean success = false;

        // GET IMAGE:
        BodyPartImage image = bodyPartDB.getImage(ssid);

        // CHECK IF IMAGE EXISTS:
        boolean isNew = image == null;

        try {

            // CREATE IMAGE OBJECT:
            JSONObject jImage = new JSONObject();
            String url = WelleLorApplication.BASE_URL;

            // SET DATA:
            if(isNew) {
                // A new record gets a fresh uuid, the current date, the patient and a placement.
                // The type is always BODY_PART_IMAGE.
                image = new BodyPartImage();
                jImage.accumulate(context.getString(R.string.ssid), -1);
                image.setUuid(image.newUuid());
                image.setDate(DateUtil.getDate(0));
                image.setPatient_id(patient_id);
                if(is_total_body_2){
                    // For template-based images, the group's body parts are mapped to facing, side
                    // and site, read from indexes 0, 1 and 2 of the returned array.
                    int[] facingSideSite = TbpActivity.groupToFacingSideSite(selectedGroup.getBody_parts());

                    image.setGroup_id(selectedGroup.getId());
                    image.setFacing(facingSideSite[0]);
                    image.setBody_side(facingSideSite[1]);
                    image.setBody_site(facingSideSite[2]);
                }else {
                    image.setBody_site(body_site);
                    image.setFacing(facing);
                    image.setBody_side(body_side);
                }
                image.setImage_type(GalleryImage.Type.BODY_PART_IMAGE);
                if(specs != null) {
                    image.setSpecs(specs);
                    try {
                        JSONObject jMeta = new JSONObject(specs);
                        if(jMeta.has(context.getString(R.string.date))) {
                            image.setDate(jMeta.getString(context.getString(R.string.date)));
                            jMeta.remove(context.getString(R.string.date));
                            image.setSpecs(jMeta.toString());
                        }
                    }catch (JSONException ignored){}
                }
            }else {
                jImage.accumulate(context.getString(R.string.ssid), image.getSsid());
            }

            image.setLast_modified(DateUtil.getDate(0));

            // IF BODYSITE, SIDE AND FACING ARE ALL -1, SEND AS GALLERY IMAGE, OTHERWISE WRITE ALL DATA:
            if (image.getBody_site() == -1 && image.getFacing() == -1 && image.getBody_side() == -1) {
                // An image with all three placement values at -1 is sent as a gallery image with
                // no wound or checkup (-1 for both).
                url += context.getString(R.string.url_gallery);
                jImage.accumulate(context.getString(R.string.image_type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
                jImage.accumulate(context.getString(R.string.mole_id), -1);
                jImage.accumulate(context.getString(R.string.checkup_id), -1);
            } else {
                // CONT. CREATING OBJECT:
                if(is_total_body_2) {
                    // Placed images use the v2 URL when built from a template group, otherwise the
                    // v1 URL. The group id is sent only when a group is known.
                    url += context.getString(R.string.url_body_part_image_v2);
                } else {
                    url += context.getString(R.string.url_body_part_image_v1);
                }
                jImage.accumulate(context.getString(R.string.body_site), image.getBody_site());
                jImage.accumulate(context.getString(R.string.facing), image.getFacing());
                jImage.accumulate(context.getString(R.string.body_side), image.getBody_side());
                jImage.accumulate(context.getString(R.string.body_site_string), image.getBody_site_string(context));
                if(is_total_body_2 && selectedGroup != null){
                    jImage.accumulate(context.getString(R.string.bodyPartGroup), selectedGroup.getId());
                }
            }

            jImage.accumulate(context.getString(R.string.patient_id), image.getPatient_id());
            jImage.accumulate(context.getString(R.string.specs), image.getSpecs());
            jImage.accumulate(context.getString(R.string.date), image.getDate());
            jImage.accumulate(context.getString(R.string.last_modified), image.getLast_modified());
            jImage.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
            jImage.accumulate(context.getString(R.string.account_id), image.getAccount_id(context));
            jImage.accumulate(context.getString(R.string.uuid), image.getUuid());

            String gson = jImage.toString();

            // COMPRESS AND SET IMAGE AND THUMBNAIL:
            if(path != null && !path.contains(context.getString(R.string.thumbnail))) {
                // Fills the fullsize and thumbnail bytes from the file. Thumbnail paths,
                // identified by the thumbnail string resource, skip it.
                resizeImage(image, path);
            }

            ParseUtils.log(context, "addBodyPartImage: " + task.name(), gson, url, ParseUtils.ActionType.create, SyncEntity.Type.IMAGE, ParseUtils.Level.information, "success", false);

            // SYNC IMAGE LATER:
            NotSyncedObject notSyncedObject = new NotSyncedObject(url, gson, path, SyncEntity.Type.BODY_PART_IMAGE);

            // Only new images take the queue entry's ssid, so a crop keeps its existing id.
            if(isNew) image.setSsid(notSyncedObject.getSsid());

            // ADD TO NOT SYNCED DATABASE:
            SyncDatabaseHandler.getInstance(context).addObject(notSyncedObject);

            // Only manually added body part images reschedule sync here. Serial and crop tasks
            // reschedule elsewhere or not at all.
            if(task == Task.addBodyPartImage) {
                SyncScheduler.reschedule(false);
            }

            // ADD IMAGE TO DATABASE:
            bodyPartDB.addImage(image, isNew);
            success = true;

        } catch (JSONException ignored) {}

        this.success = this.success && success;
        return image.getSsid();
    }

    // ADD CHECKUP:
    public void addNewCheckup(){
        // Creates a checkup for the current wound, dated now and with no diagnosis requested. It
        // is queued for upload, saved locally, and made both this task's checkup and the current
        // one.
        boolean success = false;

        CheckupDatabaseHandler instance = CheckupDatabaseHandler.getInstance(context);

        Checkup checkup = new Checkup();
        checkup.setPatient_id(wound.getPatient_id());
        checkup.setLast_modified(DateUtil.getDate(0));
        checkup.setMole_id(wound.getSsid());
        checkup.setIs_diagnosis_requested(false);
        checkup.setDate(DateUtil.getDate(0));

        try {
            JSONObject jCheckup = new JSONObject();
            jCheckup.accumulate(context.getString(R.string.ssid), -1);
            jCheckup.accumulate(context.getString(R.string.uuid), checkup.newUuid());
            jCheckup.accumulate(context.getString(R.string.date), checkup.getDate());
            jCheckup.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
            jCheckup.accumulate(context.getString(R.string.patient_id), checkup.getPatient_id());
            jCheckup.accumulate(context.getString(R.string.last_modified), checkup.getLast_modified());
            jCheckup.accumulate(context.getString(R.string.mole_id), checkup.getMole_id());
            jCheckup.accumulate(context.getString(R.string.is_diagnosis_requested), checkup.getIs_diagnosis_requested());
            // For wound ids below -1, mole_uuid is added so the checkup can be matched to the
            // wound by uuid.
            if(checkup.getMole_id() < -1) {
                jCheckup.accumulate(context.getString(R.string.mole_uuid), mole_uuid);
            }

            String gson = jCheckup.toString();
            String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_checkup);

            ParseUtils.log(context, "Adding new Checkup", gson, url, ParseUtils.ActionType.create, SyncEntity.Type.CHECKUP, ParseUtils.Level.information, "success", false);

            // SYNC CHECKUP LATER:
            NotSyncedObject notSyncedObject = new NotSyncedObject(url, gson, null, SyncEntity.Type.CHECKUP);

            // The local checkup id is the sync queue object's ssid, which the diagnosis later uses
            // as its checkup id.
            checkup.setSsid(notSyncedObject.getSsid());

            // ADD TO NOT SYNCED DATABASE:
            SyncDatabaseHandler.getInstance(context).addObject(notSyncedObject);

            // ADD CHECKUP TO DATABASE:
            instance.addCheckup(checkup, true);
            // Setting the field lets addNewImage link images to this checkup without another
            // lookup.
            this.checkup = checkup;
            PageChangeClickListener.Current.setCheckup(context, checkup);
            success = true;

        } catch (JSONException ignored) {}

        this.success = this.success && success;
    }

    private boolean addMoleMap(BodyPartMole mole) {

        final int ssid = mole.getSsid(); // local ssid of the mole
        // A mole with ssid 0 or less counts as new. It gets a fresh uuid and today's date, and
        // later takes the sync queue entry's ssid.
        final boolean isNew = ssid <= 0;

        String url = WelleLorApplication.BASE_URL + context.getString(R.string.url_body_part_mole);
        String gson = "";

        // CREATE "BODY_PART_MOLE" OBJECT:
        try {
            JSONObject jMole = new JSONObject();

            if (isNew){
                jMole.accumulate(context.getString(R.string.ssid), -1);
                jMole.accumulate(context.getString(R.string.uuid), mole.newUuid()); //set new uuid only when mole was not synced to server before
                mole.setDate(DateUtil.getDate(0));
            }else {
                jMole.accumulate(context.getString(R.string.ssid), mole.getSsid());
            }

            // An unlinked mole (id 0 or -1) is linked to the current wound when one exists.
            if(mole.getMole_id() == 0 || mole.getMole_id() == -1){
                Wound mole1 = PageChangeClickListener.Current.getWound(context);
                if(mole1 != null) {
                    mole.setMole_id(mole1.getSsid());
                }
            }

//            Set date:
            mole.setLast_modified(DateUtil.getDate(0));

            jMole.accumulate(context.getString(R.string.bodypart_image_id), mole.getImage_id());

            // The wound is looked up by the mole's wound id, falling back to this task's
            // mole_uuid. When found, its ssid replaces the mole's wound id and its patient id is
            // sent.
            Wound mole1 = WoundDatabaseHandler.getInstance(context).getMole(mole.getMole_id());
            if (mole1 == null) {
                mole1 = WoundDatabaseHandler.getInstance(context).getMole(context.getString(R.string.uuid), mole_uuid);
            }
//            if mole is not null
            if(mole1 != null) {
                jMole.accumulate(context.getString(R.string.patient_id), mole1.getPatient_id());
                mole.setMole_id(mole1.getSsid());
            }
            jMole.accumulate(context.getString(R.string.mole_id), mole.getMole_id());
            jMole.accumulate(context.getString(R.string.x), mole.getX());
            jMole.accumulate(context.getString(R.string.y), mole.getY());
            jMole.accumulate(context.getString(R.string.date), mole.getDate());
            jMole.accumulate(context.getString(R.string.last_modified), mole.getLast_modified());
            jMole.accumulate(context.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(context));
            jMole.accumulate(context.getString(R.string.account_id), mole.getAccount_id(context));

            gson = jMole.toString();

        } catch (JSONException ignored) {}

        // On a JSONException, gson is still the empty string and an entry with empty content is
        // queued. The method still returns true.
        ParseUtils.log(context, "adding mole map", gson, url, ParseUtils.ActionType.create, SyncEntity.Type.MOLE, ParseUtils.Level.information, "success", false);

        // SYNC MOLE LATER:
        //add mole_uuid to json
        if(mole.getMole_id() < -1) {
            // As for checkups, wound ids below -1 also carry mole_uuid. Parse failures are ignored
            // and leave gson unchanged.
            try {
                JSONObject jObject = new JSONObject(gson);
                jObject.accumulate(context.getString(R.string.mole_uuid), mole_uuid);
                gson = jObject.toString();
            } catch (Exception e) {
            }
        }
        NotSyncedObject notSyncedObject = new NotSyncedObject(url, gson, null, SyncEntity.Type.BODY_PART_MOLE);

        // Existing moles keep their ssid, so addMole updates them instead of creating another
        // mark.
        if (isNew) mole.setSsid(notSyncedObject.getSsid());

        // ADD TO NOT SYNCED DATABASE:
        SyncDatabaseHandler.getInstance(context).addObject(notSyncedObject);

        // ADD MOLE TO DATABASE:
        BodyPartDatabaseHandler.getInstance(context).addMole(mole);

        return true;
    }

    // RESIZE IMAGE:
    public void resizeImage(SyncEntity object, String path){

        // The target thumbnail side length, from a dimension resource. It is also the divisor for
        // the thumbnail's sample size below.
        int imageSize = (int)context.getResources().getDimension(R.dimen.thumbnail_size);
        // DOWNSAMPLE IMAGE:
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the bounds. width is kept as a fallback for the thumbnail
        // sample size if the full decode runs out of memory.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        int width = options.outWidth;

        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;
        int scaledPadding = (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin);

        // SCALED IMAGE:
        try {
            // The full photo is decoded into a mutable ARGB_8888 bitmap. ratio is stored on the
            // task for onPostExecute.
            photo = BitmapFactory.decodeFile(path, options);
            this.ratio = photo.getHeight() * 1f / photo.getWidth();
            // The stored fullsize is scaled to the screen width minus two horizontal margins.
            // Example: a 1080 pixel screen with 32 pixel margins gives 1016. A 4000 x 3000 photo
            // then becomes 1016 x 762, and the downsampling ratio is 4000 / 1016, about 3.94.
            int width1 = context.getResources().getDisplayMetrics().widthPixels - scaledPadding * 2;
            if(object instanceof Image){
                ((Image) object).setDownsampling_ratio(photo.getWidth() * 1f / width1);
            }

            photo = Bitmap.createScaledBitmap(photo, width1, (int)(ratio * width1), true);
            width = photo.getWidth();

            ByteArrayOutputStream fullsize = new ByteArrayOutputStream();
            ImageUtils.compressImage(photo, fullsize);
            byte[] fullsizeBytes = fullsize.toByteArray();

            if(object instanceof Image){
                ((Image) object).setFullsize(fullsizeBytes);
            } else if(object instanceof BodyPartImage){
                ((BodyPartImage) object).setFullsize(fullsizeBytes);
            }

        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError only the failure is logged, and the fullsize bytes stay
            // unchanged.
            ParseUtils.log(context, e, getClass(), "caught OutOfMemoryError at resizeImage in CameraTask. Error is: " + e.getLocalizedMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER, "", "", "failure", ParseUtils.Level.warning);
        }

        // THUMBNAIL:
        options.inSampleSize = width / imageSize;
        // inSampleSize is the scaled width divided by the thumbnail size, using integer division.
        // Example: 1016 / 200 = 5. BitmapFactory then decodes at a reduced power-of-two scale, and
        // extractThumbnail center-crops to a square.
        photo = BitmapFactory.decodeFile(path, options);
        // The recycle option frees the decoded bitmap once the square thumbnail is cut. The
        // thumbnail is then stored as JPEG at quality 90.
        photo = ThumbnailUtils.extractThumbnail(photo, imageSize, imageSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, thumbnail);
        byte[] thumbnailBytes = thumbnail.toByteArray();

        if(object instanceof Image){
            ((Image) object).setThumbnail(thumbnailBytes);
        } else if(object instanceof BodyPartImage){
            ((BodyPartImage) object).setThumbnail(thumbnailBytes);
        }

    }

    // GET PIXEL SIZE VALUE:
    private float getPixelSize(String phoneModel){
        // Holds a dimension resource id, not a size. Two known phone models each map to their own
        // resource, and any other or missing model uses the default.
        int pixel_size;

        if(phoneModel == null){
            pixel_size = R.dimen.pixel_size_default;
        }else{
            if(phoneModel.trim().equalsIgnoreCase(context.getString(R.string.nexus5)))
            {
                pixel_size = R.dimen.pixel_size_nexus5;
            }else if(phoneModel.trim().equalsIgnoreCase(context.getString(R.string.sghi747m)))
            {
                pixel_size = R.dimen.pixel_size_sghi747m;
            }else{
                pixel_size = R.dimen.pixel_size_default;
            }
        }

        // getValue with resolveRefs true follows references, and getFloat reads the resource as a
        // float.
        TypedValue value = new TypedValue();
        context.getResources().getValue(pixel_size, value, true);
        return value.getFloat();
    }

    private void addFBIAnnotation(FBIAnnotation annotation) {
        if(annotation != null){
            // Only an annotation with positive x, width and height is drawn. Otherwise nothing is
            // saved for the lesion.
            if(annotation.getX() > 0 && annotation.getWidth() > 0 && annotation.getHeight() > 0) {
                BitmapFactory.Options ssidOptions = new BitmapFactory.Options();
                ssidOptions.inJustDecodeBounds = true;

                // A transparent bitmap the size of the annotation gets one stroked circle in the
                // annotation color at the annotation's x and y.
                Bitmap bitmap = Bitmap.createBitmap(annotation.getWidth(), annotation.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);

                canvas.drawBitmap(bitmap, 0f, 0f, null);

                Paint paint = new Paint(Paint.DITHER_FLAG);
                paint.setColor(ContextCompat.getColor(context, R.color.annotation_green));
                paint.setStrokeWidth(context.getResources().getDimension(R.dimen.fbi_circle_stroke));
                paint.setStyle(Paint.Style.STROKE);

                canvas.drawColor(Color.TRANSPARENT);
                // The circle radius is scaled from screen pixels to annotation pixels. Example: a
                // 2000 pixel wide annotation on a 1000 pixel wide screen doubles the radius
                // resource.
                float scale = bitmap.getWidth() * 1f / context.getResources().getDisplayMetrics().widthPixels;
                canvas.drawCircle(annotation.getX(), annotation.getY(), context.getResources().getDimension(R.dimen.annotation_circle_radius) * scale, paint);

                // Create annotation:
                File annotationImage = CameraActivity.createImageFile(context, GalleryImage.Type.ANNOTATION.ordinal(), false);
                if (annotationImage != null) {
                    try {
                        String annotationPath = annotationImage.getAbsolutePath();
                        annotationPath = annotationPath.substring(1);
                        FileOutputStream annotationOutput = new FileOutputStream(annotationPath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, annotationOutput);
                        // The PNG file and bitmap go to a SaveAnnotationTask for this.image, which
                        // is the clinical image most recently created by attachBodyPartImage.
                        annotationOutput.close();

                        // Add FBI circle
                        HttpRequest.connectServer(context, new AnnotationView(context, this.image, bitmap).new SaveAnnotationTask(annotationPath));
                    } catch (FileNotFoundException e) {
                        ParseUtils.log(context, e, getClass(), "FileNotFoundException at addFBIAnnotation in CameraTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE);
                    } catch (IOException e) {
                        ParseUtils.log(context, e, getClass(), "IOException at addFBIAnnotation in CameraTask: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.IMAGE);
                    }
                }
            }
        }
    }

}
