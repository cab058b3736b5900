/*
 * Saves a captured, cropped or re-typed image, a body part image, a lesion position or a new
 * checkup on a background thread, and then moves the screen on once the work is done. Each
 * constructor fills a different subset of fields and picks an ImageAction. doInBackground first
 * finds the mole and a current checkup for the mole-bound actions, and then hands off to
 * addImageRecord, saveCameraImage, addBodyPartImage, uploadMoleMap or saveLesionThumbnails. Each
 * of those builds a JSON body and tries postRequest; a null reply means the request is queued as
 * an UploadRequest instead. The local record is saved only when that post or queueing counts as
 * inserted. Any failed step clears the shared success flag, which becomes the result that
 * onPostExecute branches on. The setters and enableUpload only take effect if they are called
 * before the task runs.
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

/**
 * Saves image files and database records for the camera, crop, body part and lesion workflows,
 * and posts them to the server or queues the upload requests.
 */
public class ImageProcessingTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held for the whole task for resources, strings and database handles, and set to null at the
     * end of onPostExecute once the UI has been updated.
     */
    private Activity activity;
    /**
     * Holds the record last built by addImageRecord. Each call to addImageRecord replaces it with
     * a new Answer, so after a thumbnail-then-full-size pair it describes the full size save. The
     * edit constructors and the quick snap attach loop set it before that happens.
     */
    private Answer image;
    /**
     * Passed as localId to addImageRecord and addBodyPartImage and then overwritten with the id
     * they return, so a thumbnail save and the full size save that follows it hit the same record.
     */
    private int imageId; // primary key id
    private String outputPath;
    private String thumbnailPath;
    private String queryUuid;
    private int orientation;
    /**
     * Picks the branch taken in doInBackground, onPreExecute and onPostExecute. Several
     * constructors set it only when their flag or activity type check passes, so it can be left
     * unassigned.
     */
    public ImageAction action;
    /**
     * Set only by createThumbnail, as height divided by width of the decoded full size file.
     * onPostExecute opens the crop screen for addImage when it is not exactly 1.0.
     */
    private float aspectRatio;
    /**
     * Ordinal of SnapItem.ImageType.
     */
    private int imageType;
    /**
     * Extra JSON for the image. addImageRecord and addBodyPartImage move its date key into the
     * record caption and store the rest as the record's storage path, which is sent as specs.
     */
    private String extraJson;
    /**
     * Used as the name, which is sent as the comment, of image records created new in
     * addImageRecord. Existing records keep their stored name.
     */
    private String imageUuid;
    /**
     * When true, addImageRecord links the image to the current checkup's patient, mole and
     * checkup. It defaults to true, so constructors that never assign it still link.
     */
    private boolean checkupEnabled = true;
    /**
     * Working bitmap reused by createThumbnail for its scaled copy and its thumbnail.
     */
    private Bitmap bitmap;
    private float[] coordinates;
    /**
     * Earlier record that onPostExecute deletes through DeleteHandler once the new save succeeded,
     * for addImage, addBodyPartImage, serialTBP, serialImaging and smartSnap.
     */
    private SnapItem imageRecord;
    /**
     * Together with moleUuid, tried in order (id first, then uuid, then the session mole) when
     * doInBackground has to find the mole.
     */
    private int moleId;
    private String moleUuid;
    /**
     * Set by setSmartSnapData. For smartSnap, doInBackground adds the new image's uuid under
     * query_uuid and logs the whole object.
     */
    private JSONObject smartSnapQuery;
    /**
     * Stays false unless enableUpload is called. While false, postRequest always returns null, so
     * every write is queued for later sync instead of posted.
     */
    private boolean uploadEnabled;
    private Mole mole; // this can be assigned by the constructor, otherwise it will be looked up
    private Checkup checkup;
    /**
     * The three repositories are assigned at the start of doInBackground, and all helper methods
     * read these fields rather than fetching instances themselves.
     */
    private ImageRepository imageDatabase;
    private BodyPartDatabase bodyPartDatabase;
    private MoleRepository moleDatabase;
    /**
     * Set to true at the start of doInBackground and only ever cleared afterwards, so one failed
     * step makes the whole task report false.
     */
    private boolean success; // whether the database operations were successful

    // properties for attached lesions
    private boolean keepOpen;
    /**
     * When non-null, addImageRecord calls addAnnotation after a successful save, so the annotation
     * is stored against the image just created.
     */
    private Bitmap annotationBitmap;
    /**
     * Lesion placed by the mapLesion constructor; doInBackground posts its position and crops the
     * image around it.
     */
    private BodypartMole lesion;

    // properties for Tbp
    private int patientId;
    private int sideIndex;
    private int siteIndex;
    private int facingIndex;
    /**
     * When true, addBodyPartImage takes facing, side and site from bodyMap's mapping coordinates
     * and uses the v2 URL with the group id. When false it uses the three index fields and the v1
     * URL.
     */
    private boolean useV2Api;
    /**
     * Group of the body diagram for the image. It comes from the constructor or, when cropping
     * with the v2 API, is looked up from the user's stored template.
     */
    private ImagingBodySite bodyMap;
    private BodyDiagram bodyDiagram;

    /**
     * action is set only when checkupEnabled is true. The mole id and uuid passed here are what
     * doInBackground uses to find the mole.
     */
    public ImageProcessingTask(Activity activity, int imageType, String outputPath, String thumbnailPath, String extraJson, boolean checkupEnabled, int moleId, String moleUuid) {
        if(checkupEnabled) {
            action = ImageAction.addImage;
        }
        this.activity = activity;
        this.imageType = imageType;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = extraJson;
        this.checkupEnabled = checkupEnabled;
        this.moleUuid = moleUuid;
        this.moleId = moleId;
    }

    /**
     * Draws a stroked green circle at the annotation's left and top point onto a new transparent
     * bitmap that is right wide and bottom high, then saves it for image through AnnotationView.
     * Nothing is drawn unless left, right and bottom are all positive; top may be zero.
     */
    private void drawCircleAnnotation(CropRect annotation) {
        if(annotation != null && annotation.getLeft() > 0 && annotation.getRight() > 0 && annotation.getBottom() > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // The bitmap takes the annotation's right and bottom as its width and height, so the
            // overlay matches the frame that the left/top point is measured in.
            Bitmap bitmap =  Bitmap.createBitmap(annotation.getRight(), annotation.getBottom(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            Paint paint = new Paint(Paint.DITHER_FLAG);
            paint.setColor(ContextCompat.getColor(activity, R.color.annotation_green));
            paint.setStrokeWidth(activity.getResources().getDimension(R.dimen.fbi_circle_stroke));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawColor(Color.TRANSPARENT);
            // scale the radius to the photos actual resolution
            float circleRadius = activity.getResources().getDimension(R.dimen.annotation_circle_radius) * ((bitmap.getWidth() * 1f) / activity.getResources().getDisplayMetrics().widthPixels);
            canvas.drawCircle(annotation.getLeft(), annotation.getTop(), circleRadius, paint);
            // image must already hold the lesion's image record. In doInBackground this call comes
            // after saveLesionThumbnails, whose addImageRecord call sets it.
            AnnotationView.saveAnnotation(activity, image, bitmap);
        }
    }

    /**
     * Always an addImage. checkupEnabled keeps its default of true, so the image is linked to the
     * checkup, and the annotation is saved after the image record.
     */
    public ImageProcessingTask(Activity activity, int imageType, String outputPath, String thumbnailPath, String extraJson, int moleId, String moleUuid, Bitmap annotation, boolean keepOpen) {
        action = ImageAction.addImage;
        this.activity = activity;
        this.imageType = imageType;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = extraJson;
        this.moleUuid = moleUuid;
        this.moleId = moleId;
        this.annotationBitmap = annotation;
        this.keepOpen = keepOpen;
    }

    /**
     * Used for editing existing images
     */
    public ImageProcessingTask(Activity activity, Answer image, String outputPath, String thumbnailPath) {
        // Only an ImageCropActivity gets the cropImage action. The image field is not kept;
        // addImageRecord rebuilds it from the record stored under imageId.
        if(activity instanceof ImageCropActivity) action = ImageAction.cropImage;
        this.activity = activity;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.imageType = image.getType().ordinal();
        this.imageId = image.getSsid();
        // The mole and checkup are resolved from the image's own ids. doInBackground skips its
        // mole lookup for cropImage, and addImageRecord refreshes this checkup through
        // findCheckup.
        this.mole = MoleRepository.getInstance(activity).getMoleBySsid(image.resolveImageId(activity));
        this.checkup = CheckupDatabaseHandler.getInstance(activity).getCheckup(image.resolveSpotId(activity));
    }

    /**
     * Used for editing existing images
     */
    public ImageProcessingTask(Activity activity, Answer image) {
        // Tagging from ImageViewActivity and retyping from QuickSnapActivity both go through
        // saveCameraImage in doInBackground. Any other activity leaves action unassigned.
        if(activity instanceof ImageViewActivity) action = ImageAction.addTag;
        else if(activity instanceof QuickSnapActivity) action = ImageAction.changeImageType;
        this.activity = activity;
        this.image = image;
        this.imageType = image.getType().ordinal();
    }

    /**
     * Attaches the selected quick snap images or lesion to a mole.
     * @param activity activity that creates the image
     */
    public ImageProcessingTask(Activity activity) {
        this.activity = activity;
        // The action follows only the type of the first selected overlay item. If the list is
        // empty, or that item is neither a SnapItem nor a BodypartMole, no action is chosen.
        if(activity instanceof BodyMapActivity || activity instanceof WoundListActivity) {
            List<SyncedRecord> selectedItems = QuickSnapOverlay.getSnapItems();
            if (selectedItems.size() > 0 && selectedItems.get(0) instanceof SnapItem) {
                action = ImageAction.attachQuickSnapImage;
            } else if (selectedItems.size() > 0 && selectedItems.get(0) instanceof BodypartMole) {
                action = ImageAction.attachBodyPartImage;
                // BodypartMole images are always clinical.
                imageType = SnapItem.ImageType.CLINICAL.ordinal();
            }
        }
    }

    /**
     * isCheckup picks between a checkup image and a gallery image. Gallery images also turn
     * checkupEnabled off, so no patient, mole or checkup ids are sent with them.
     */
    public ImageProcessingTask(Activity activity, int imageType, String outputPath, String thumbnailPath, String extraJson, boolean isCheckup) {
        if(isCheckup) {
            action = ImageAction.addImage;
        } else {
            action = ImageAction.addQuickSnapImage;
        }
        this.activity = activity;
        this.imageType = imageType;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = extraJson;
        checkupEnabled = isCheckup;
    }

    /**
     * Same choice as the constructor above. Here record is deleted after a successful addImage,
     * but the addQuickSnapImage branch in onPostExecute does not delete it.
     */
    public ImageProcessingTask(Activity activity, int imageType, String outputPath, String thumbnailPath, String extraJson, boolean isCheckup,
                               SnapItem record) {
        if(isCheckup) {
            action = ImageAction.addImage;
        } else {
            action = ImageAction.addQuickSnapImage;
        }
        this.activity = activity;
        this.imageType = imageType;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = extraJson;
        checkupEnabled = isCheckup;
        imageRecord = record;
    }

    /**
     * Used for taking multiple photos in a row
     */
    public ImageProcessingTask(Activity activity, int imageType, String outputPath, String thumbnailPath, String extraJson, SnapItem record) {
        // Serial capture keeps checkupEnabled at true, so every frame needs the mole and checkup
        // that doInBackground resolves.
        action = ImageAction.serialImaging;
        this.activity = activity;
        this.imageType = imageType;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = extraJson;
        this.imageRecord = record;
    }

    /**
     * Used for Smart Snap images
     */
    public ImageProcessingTask(Activity activity, int imageType, String outputPath, String thumbnailPath, String extraJson,
                               SnapItem record, String moleUuid, int moleId) {
        // The mole id and uuid feed the mole lookup in doInBackground, and later the ImageData
        // that onPostExecute registers.
        action = ImageAction.smartSnap;
        this.activity = activity;
        this.imageType = imageType;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = extraJson;
        this.imageRecord = record;
        this.moleUuid = moleUuid;
        this.moleId = moleId;
    }

    // constructor for cropping images from the TBP view
    public ImageProcessingTask(Activity activity, BodyPartImage bodyPartImage, String outputPath, String thumbnailPath, boolean useV2Api) {
        // Crops an existing body part image. addBodyPartImage finds it by imageId, so the site,
        // facing and side copied below are used only if that record cannot be found.
        action = ImageAction.cropBodyPartImage;
        this.activity = activity;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.useV2Api = useV2Api;
        this.imageId = bodyPartImage.getSsid();
        // set the body group
        if(useV2Api) {
            // Parses the user's stored template JSON with Gson as a BodyDiagram and takes the
            // group that matches the image's body part group id.
            String siteMapsJson = new TemplateDatabase(activity).getTemplate(SessionState.getUserId(activity));
            bodyMap = new Gson().fromJson(siteMapsJson, BodyDiagram.class).getGroup(bodyPartImage.getBodyPartGroupId());
        }
        siteIndex = bodyPartImage.getBodySite();
        facingIndex = bodyPartImage.getFacing();
        sideIndex = bodyPartImage.getLaterality();
    }

    /**
     * Used for adding circle annotations to lesions
     */
    public ImageProcessingTask(Activity activity, BodyPartImage tbp, BodypartMole lesion, Mole mole) {
        // The mole is supplied, so doInBackground skips its own lookup. imageType is fixed to
        // clinical, which makes addImageRecord flag the lesion crop as sent.
        action = ImageAction.mapLesion;
        this.activity = activity;
        this.imageId = tbp.getSsid();
        this.lesion = lesion;
        this.imageType = SnapItem.ImageType.CLINICAL.ordinal();
        this.moleUuid = mole.getUuid();
        this.mole = mole;
    }

    /**
     * Used for taking a body part image
     * @param outputPath The location the full size image is saved to the file system.
     * @param thumbnailPath The location the thumbnail image is saved to the file system.
     * @param queryString Extra json data of the image.
     * @param patientId Id of the patient.
     * @param siteIndex Id of the body site.
     * @param facingIndex Id of the body facing.
     * @param sideIndex Id of the body side.
     */
    public ImageProcessingTask(Activity activity, String outputPath, String thumbnailPath, String queryString, int patientId, int siteIndex,
                               int facingIndex, int sideIndex, SnapItem record, boolean isSaveAndClose) {
        // isSaveAndClose picks serial TBP capture, where the camera is reset in onPostExecute
        // instead of the activity being finished.
        if(isSaveAndClose) {
            // serial mode is enabled
            action = ImageAction.serialTBP;
        } else {
            action = ImageAction.addBodyPartImage;
        }
        this.imageRecord = record;
        this.activity = activity;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = queryString;
        this.patientId = patientId;
        this.siteIndex = siteIndex;
        this.facingIndex = facingIndex;
        this.sideIndex = sideIndex;
        // Without a body map, addBodyPartImage uses siteIndex, facingIndex and sideIndex for a new
        // record and posts to the v1 URL.
        this.useV2Api = false;
    }

    /**
     * Used for taking a body part image with the body group map
     * @param outputPath The location the full size image is saved to the file system.
     * @param thumbnailPath The location the thumbnail image is saved to the file system.
     * @param queryString Extra json data of the image.
     * @param patientId Id of the patient.
     */
    public ImageProcessingTask(Activity activity, String outputPath, String thumbnailPath, String queryString, int patientId,
                               ImagingBodySite map, BodyDiagram diagram, SnapItem record, boolean isSaveAndClose) {
        if(isSaveAndClose) {
            // serial mode is enabled
            action = ImageAction.serialTBP;
        } else {
            action = ImageAction.addBodyPartImage;
        }
        this.imageRecord = record;
        this.activity = activity;
        this.outputPath = outputPath;
        this.thumbnailPath = thumbnailPath;
        this.extraJson = queryString;
        this.patientId = patientId;
        this.bodyMap = map;
        this.bodyDiagram = diagram;
        // With a body map, a new record takes its group id, label and mapping coordinates from
        // map, and the post uses the v2 URL.
        this.useV2Api = true;
    }

    /**
     * Used for adding a checkup before a diagnosis is submitted
     */
    public ImageProcessingTask(Activity activity, Mole mole, Diagnosis diagnosisData) {
        // doInBackground always adds a fresh checkup for this mole. onPostExecute then hands that
        // checkup to DiagnosisActivity and submits.
        action = ImageAction.diagnosis;
        this.activity = activity;
        this.mole = mole;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Returns the success flag. Errors inside the helpers clear it rather than throw, except for
     * the early return when no mole can be found.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        // Repositories are fetched here, off the UI thread, because every helper reached below
        // reads these fields.
        imageDatabase = ImageRepository.getInstance(activity);
        bodyPartDatabase = BodyPartDatabase.getInstance(activity);
        moleDatabase = MoleRepository.getInstance(activity);
        success = true;
        // && binds tighter than ||, so the check for a non-empty overlay applies only to the two
        // attach actions. The other listed actions always need a mole and checkup.
        if (action == ImageAction.addImage
                || (action == ImageAction.attachQuickSnapImage || action == ImageAction.attachBodyPartImage) && QuickSnapOverlay.getSnapItems().size() > 0
                || action == ImageAction.serialImaging
                || action == ImageAction.mapLesion
                || action == ImageAction.smartSnap) {
            // look up the mole and make sure there is a current checkup
            if (mole == null) {
                // Lookup order is the stored id, then the uuid column, then the session mole. An
                // id of 0 means no id was given.
                if (moleId != 0) {
                    mole = moleDatabase.getMoleBySsid(moleId);
                }
                if (mole == null && moleUuid != null) {
                    mole = moleDatabase.getMoleByColumn(activity.getString(R.string.uuid), moleUuid);
                }
                if (mole == null) {
                    mole = SessionState.getMole(activity);
                    if (mole == null) {
                        // something is wrong - we shouldn't be doing this
                        this.cancel(true);
                        // After cancel(true), AsyncTask calls onCancelled instead of
                        // onPostExecute, and onCancelled does nothing here, so the activity is
                        // finished on this path directly.
                        activity.finish();
                        return false;
                    }
                }
            }
            // Swaps the mole for its stored version so the ssid used for the checkup lookup and
            // the new checkup is current.
            mole = moleDatabase.findExistingMole(mole);
            CheckupDatabaseHandler checkupDb = CheckupDatabaseHandler.getInstance(activity);
            Checkup latestCheckup = checkupDb.getLastCheckup(mole.getSsid());
            // A new checkup is added when the mole has none or DateFormatter.isBeforeNow reports
            // the latest one's date as past. Otherwise the latest one becomes the task's and the
            // session's checkup.
            if (latestCheckup == null || DateFormatter.isBeforeNow(latestCheckup.getDate())) {
                addCheckup();
            } else {
                checkup = latestCheckup;
                SessionState.setCheckup(activity, checkup);
            }
        }
        // Diagnosis skips the lookup above, so it depends on the mole passed to its constructor.
        if (action == ImageAction.diagnosis) {
            addCheckup();
        }

        // don't attempt the operation if checkup didn't insert properly
        if (success) {
            // These actions save a new file pair through addImageRecord. cropImage comes here too,
            // with imageId set from the edited image.
            if(action == ImageAction.addImage || action == ImageAction.addQuickSnapImage || action == ImageAction.cropImage || action == ImageAction.serialImaging
            || action == ImageAction.smartSnap) {
                // When a request cannot be sent now, a thumbnail record is saved first. Its
                // returned id is then passed in for the full size save, so both files update the
                // same record.
                if(!HttpRequest.canSendRequestFlagged(activity, true)) {
                    // A thumbnail needs to be saved
                    imageId = addImageRecord(thumbnailPath, imageId);
                }
                // The returned id is not kept; image now holds the saved full size record that the
                // lines below and onPostExecute read.
                addImageRecord(outputPath, imageId);
                if(action == ImageAction.smartSnap && smartSnapQuery != null) {
                    try {
                        // image.getUuid() is the uuid of the record just saved, so the logged
                        // query points at the new image.
                        smartSnapQuery.accumulate("query_uuid", image.getUuid());
                        String message = "Smart Snap image assigned. " + smartSnapQuery.toString();
                        AppLogger.logEvent(activity, message, AppLogger.ActionType.create,
                                SyncedRecord.EntityType.IMAGE, AppLogger.Severity.information, "none");
                    } catch (JSONException ignored) {
                    }
                }
                // The session image is set even when success has been cleared above.
                SessionState.setImage(activity, image);
            } else if(action == ImageAction.attachQuickSnapImage) {
                List<SyncedRecord> cameraImages = QuickSnapOverlay.getSnapItems();
                // Each selected gallery image is copied into the image store, deleted
                // asynchronously and saved again as a checkup image. imageType is switched per
                // item because saveCameraImage and addImageRecord read the field.
                for (SyncedRecord attachedImage : cameraImages) {
                    if(attachedImage instanceof SnapItem) {
                        GalleryImageDatabaseHandler galleryDb = GalleryImageDatabaseHandler.getInstance(activity);
                        SnapItem galleryImage = (SnapItem) attachedImage;
                        // The gallery item's ssid and uuid are copied into a new Answer so that
                        // saveCameraImage can find the stored record and reuse its image data.
                        galleryDb.moveImageToGallery(galleryImage);
                        imageType = galleryImage.getType().ordinal();
                        this.image = new Answer();
                        image.setSsid(attachedImage.getSsid());
                        image.setUuid(attachedImage.getUuid());
                        DeleteHandler handler = new DeleteHandler(activity, galleryImage);
                        // The gallery copy is removed by a separate delete task started here; the
                        // checkup copy is saved right after on this thread.
                        HttpRequest.executeTask(activity, handler.new DeleteTask());
                        saveCameraImage(image);
                    }
                }
            } else {
                // Tags and type changes rewrite the files of the edited image and update its
                // record through saveCameraImage.
                if (action == ImageAction.addTag || action == ImageAction.changeImageType) {
                    saveCameraImage(image);
                } else if(action == ImageAction.addBodyPartImage || action == ImageAction.cropBodyPartImage || action == ImageAction.serialTBP) {
                    // Looked up before the crop so the lesions can be moved relative to the image
                    // as it was before cropping.
                    BodyPartImage tbp = bodyPartDatabase.getImageBySsid(imageId);
                    // BodypartMole x and y are fractions of the image size, so they are converted to
                    // pixels, shifted by the crop origin and divided by the crop size. Example:
                    // outWidth 1000, x 0.5 gives 500 px; with crop left 200 and width 400 the new
                    // x is (500 - 200) / 400 = 0.75. Results outside [0, 1) lie outside the crop
                    // and the lesion is deleted.
                    if(action == ImageAction.cropBodyPartImage && activity instanceof ImageCropActivity && tbp != null) {
                        // make sure coordinates of lesions are within the image bounds
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding the stored annotation data fills options.outWidth and
                        // outHeight, which turn the lesions' fractional x and y into pixels.
                        BitmapFactory.decodeByteArray(tbp.getAnnotationData(), 0, tbp.getAnnotationData().length, options);
                        List<BodypartMole> lesions = bodyPartDatabase.getMolesForImage(tbp);
                        RectF userCropRect = ((ImageCropActivity)activity).getCropRect();
                        float newX, newY;
                        for(BodypartMole lesion : lesions) {
                            // Only lesions linked to a mole (positive mole id) are moved or
                            // deleted; the rest keep their old coordinates.
                            if(lesion.getMoleId() > 0) {
                                newX = (lesion.getX() * options.outWidth - userCropRect.left) / userCropRect.width();
                                newY = (lesion.getY() * options.outHeight - userCropRect.top) / userCropRect.height();
                                if(newX < 0 || newY < 0 || newX >= 1 || newY >= 1) {
                                    // it's out of bounds. Need to delete it
                                    DeleteHandler handler = new DeleteHandler(activity, lesion);
                                    HttpRequest.executeTask(activity, handler.new DeleteTask());
                                } else {
                                    lesion.setX(newX);
                                    lesion.setY(newY);
                                    // The result is ignored, so a failed lesion post does not
                                    // clear success.
                                    uploadMoleMap(lesion);
                                }
                            }
                        }
                    }
                    // Same thumbnail-first rule as for regular images: the thumbnail save's id is
                    // passed to the full size save so both update one record.
                    if(!HttpRequest.canSendRequestFlagged(activity, true)) {
                        // A thumbnail needs to be saved
                        imageId = addBodyPartImage(thumbnailPath, imageId);
                    }
                    imageId = addBodyPartImage(outputPath, imageId);
                } else if(action == ImageAction.attachBodyPartImage && QuickSnapOverlay.getSnapItems().size() > 0) {
                    // Only the first selected item is used, and it is taken to be a BodypartMole.
                    BodypartMole lesion = (BodypartMole) QuickSnapOverlay.getSnapItems().get(0);
                    // Loaded from the lesion's image id; the code below expects it to exist.
                    BodyPartImage record =  bodyPartDatabase.getImageBySsid(lesion.getImageId());
                    saveLesionThumbnails(record, lesion);
                    // A body site of -1 means the image has no body site, and then the lesion
                    // position is not posted.
                    if(record.getBodySite() != -1) {
                        uploadMoleMap(lesion);
                    }
                    // Runs after saveLesionThumbnails so that image holds the new lesion image
                    // record the circle is saved for.
                    drawCircleAnnotation(lesion.getFbiAnnotation());
                } else if(action == ImageAction.mapLesion) {
                    // The position is posted before the crop is made, so the lesion carries the
                    // ssid that posting gave it when it is cropped.
                    uploadMoleMap(lesion);
                    BodyPartImage record =  bodyPartDatabase.getImageBySsid(imageId);
                    saveLesionThumbnails(record, lesion);
                    drawCircleAnnotation(lesion.getFbiAnnotation());
                }
            }
        }
        return success;
    }

    /**
     * Writes the thumbnail and full size files of an existing image, then adds the image records
     */
    private void saveCameraImage(Answer record) {
        // url stays empty until the full size load starts. It is only used to log which request
        // failed.
        String url = "";
        // changeImageType saves the passed record as it is. All other actions first swap it for
        // the stored version and take its ssid as imageId.
        if (action != ImageAction.changeImageType) {
            record = imageDatabase.findExistingImage(record);
            imageId = record.getSsid();
        }
        FileOutputStream thumbnailStream = null;
        FileOutputStream outputStream = null;
        try {
            // save thumbnail
            thumbnailPath = CameraActivity.createImageFile(activity, imageType, true).getAbsolutePath().substring(1);
            thumbnailStream = new FileOutputStream(thumbnailPath);
            Bitmap thumbnail = BitmapFactory.decodeByteArray(record.getImageData(), 0, record.getImageData().length);
            if (thumbnail != null) {
                // Both sides are set to sync_width_thumbnail, so the saved thumbnail is square
                // whatever the source's aspect ratio. It is written as JPEG at quality 80.
                Bitmap.createScaledBitmap(thumbnail, activity.getResources().getInteger(R.integer.sync_width_thumbnail),
                        activity.getResources().getInteger(R.integer.sync_width_thumbnail), true)
                        .compress(Bitmap.CompressFormat.JPEG, 80, thumbnailStream);
                thumbnailStream.close();
                // When the thumbnail is written and a request cannot be sent now, a thumbnail
                // record is added first. The full size save below then reuses its id.
                if (!HttpRequest.canSendRequestFlagged(activity, true)) {
                    // A negative imageId is resolved again from the stored record before the
                    // thumbnail save, except when retyping.
                    if (imageId < 0 && action != ImageAction.changeImageType) {
                        record = imageDatabase.findExistingImage(record);
                        imageId = record.getSsid();
                    }
                    imageId = addImageRecord(thumbnailPath, imageId);
                }
            }
            // save full size
            outputPath = CameraActivity.createImageFile(activity, imageType, false).getAbsolutePath().substring(1);
            outputStream = new FileOutputStream(outputPath);
            url = WelleLorApplication.baseUrl + record.getTitle();
            // The full size bitmap is loaded at most max_width_image wide and written at JPEG
            // quality 100. If it cannot be loaded, the stored annotation bytes are written to the
            // file instead.
            Bitmap fullSize = HttpRequest.loadObjectBitmap(activity, record, activity.getResources().getDimension(R.dimen.max_width_image));
            if (fullSize != null) {
                fullSize.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                fullSize.recycle();
            } else {
                outputStream.write(record.getAnnotationData());
            }
            outputStream.close();
            // Same negative-id lookup as for the thumbnail, so the full size save updates the
            // stored record rather than making a new one.
            if (imageId < 0 && action != ImageAction.changeImageType) {
                imageId = imageDatabase.findExistingImage(record).getSsid();
            }
            addImageRecord(outputPath, imageId);
        } catch (NullPointerException | IOException e) {
            AppLogger.logFailure(activity, e, ImageProcessingTask.class, activity.getString(R.string.error_connection), imageId, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.IMAGE, "", url);
            // The toast is posted to the UI thread because this method runs inside doInBackground.
            activity.runOnUiThread(() -> Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_SHORT).show());
            success = false;
        } finally {
            // Closing again here covers a failure before the explicit closes. close on an already
            // closed FileOutputStream has no effect.
            closeStream(thumbnailStream);
            closeStream(outputStream);
        }
    }

    /**
     * Closes a stream, ignoring null and any IOException, so cleanup can never throw.
     */
    private static void closeStream(FileOutputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Posts the lesion position on the body part image. Returns whether the lesion was saved.
     */
    private boolean uploadMoleMap(BodypartMole lesion) {
        // An ssid of 0 or below means the lesion has no server id yet. It is sent with ssid -1 and
        // a freshly generated uuid, and its date is set to now.
        boolean isNewLesion = lesion.getSsid() <= 0;
        String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_body_part_mole);
        String data = "";
        try {
            JSONObject lesionJson = new JSONObject();
            if (isNewLesion) {
                lesionJson.accumulate(activity.getString(R.string.ssid), -1);
                lesionJson.accumulate(activity.getString(R.string.uuid), lesion.generateUuid());
                lesion.setDate(DateFormatter.isoTimestamp(0));
            } else {
                lesionJson.accumulate(activity.getString(R.string.ssid), lesion.getSsid());
            }
            // A mole id of 0 or -1 is treated as unset and replaced by the session mole's ssid
            // when there is one.
            if (lesion.getMoleId() == 0 || lesion.getMoleId() == -1) {
                Mole currentMole = SessionState.getMole(activity);
                if (currentMole != null) {
                    lesion.setMoleId(currentMole.getSsid());
                }
            }
            lesion.setLastModified(DateFormatter.isoTimestamp(0));
            lesionJson.accumulate(activity.getString(R.string.bodypart_image_id), lesion.getImageId());
            // The lesion's mole is found by id, or else by this task's moleUuid. Only a found mole
            // adds patient_id and rewrites the lesion's mole id.
            Mole lesionMole = MoleRepository.getInstance(activity).getMoleBySsid(lesion.getMoleId());
            if (lesionMole == null) {
                lesionMole = MoleRepository.getInstance(activity).getMoleByColumn(activity.getString(R.string.uuid), moleUuid);
            }
            if (lesionMole != null) {
                lesionJson.accumulate(activity.getString(R.string.patient_id), lesionMole.getPatientId());
                lesion.setMoleId(lesionMole.getSsid());
            }
            lesionJson.accumulate(activity.getString(R.string.mole_id), lesion.getMoleId());
            lesionJson.accumulate(activity.getString(R.string.x), lesion.getX());
            lesionJson.accumulate(activity.getString(R.string.y), lesion.getY());
            lesionJson.accumulate(activity.getString(R.string.date), lesion.getDate());
            lesionJson.accumulate(activity.getString(R.string.last_modified), lesion.getLastModified());
            lesionJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
            lesionJson.accumulate(activity.getString(R.string.account_id), lesion.resolveAccountId(activity));
            data = lesionJson.toString();
        } catch (JSONException ignored) {
        }
        AppLogger.logRequestWithFlag(activity, "adding mole map", data, url, AppLogger.ActionType.create, SyncedRecord.EntityType.MOLE,
                AppLogger.Severity.information, "success", false);
        // outputPath is whatever the field holds at this moment. postRequest returns null when
        // upload is off or sending is not possible.
        String response = postRequest(url, data, outputPath);
        boolean dataInserted;
        if (response == null) {
            // the mole isn't on the server yet, so send its uuid along
            if (lesion.getMoleId() < -1) {
                try {
                    JSONObject lesionJson = new JSONObject(data);
                    lesionJson.accumulate(activity.getString(R.string.mole_uuid), moleUuid);
                    data = lesionJson.toString();
                } catch (Exception ignored) {
                }
            }
            // The request is queued with no file. For a new lesion, the queued request's id
            // becomes the lesion's ssid until the server replies.
            UploadRequest lesionData = new UploadRequest(url, data, null, SyncedRecord.EntityType.BODY_PART_MOLE);
            // set the id for the server Id, used to match the http response to the local record
            if (isNewLesion) {
                lesion.setSsid(lesionData.getId());
            }
            SyncDatabaseHandler.getInstance(activity).addToNotSynced(lesionData);
            dataInserted = true;
        } else {
            dataInserted = false;
            try {
                JSONObject responseJson = new JSONObject(response).getJSONObject(activity.getString(R.string.response));
                dataInserted = responseJson.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));
                lesion.setSsid(responseJson.getInt(activity.getString(R.string.ssid)));
            } catch (JSONException ignored) {
            }
        }
        // The lesion is stored locally only when it was queued or the server confirmed it, so a
        // rejected post leaves no local row.
        if (dataInserted) {
            BodyPartDatabase.getInstance(activity).insertMole(lesion);
        }
        return dataInserted;
    }

    /**
     * Adds time_slot_id only when the navigator reports a positive id. A JSON error is logged and
     * the object is left as it was.
     */
    private void addTimeSlot(JSONObject json) {
        int timeSlotId = ActivityNavigator.getTimeSlotId(activity);
        if (timeSlotId > 0) {
            try {
                json.accumulate(activity.getString(R.string.time_slot_id), timeSlotId);
            } catch (JSONException e) {
                AppLogger.logWarning(activity, e, getClass(), "Exception adding time_slot_id: " + e.getMessage(), -1, "",
                        AppLogger.ActionType.create, SyncedRecord.EntityType.CHECKUP);
            }
        }
    }

    /**
     * Crops the body part image around the lesion into a new image pair. imageId is reset to -1 so
     * addImageRecord creates a new record. If cropping gives no bitmap, no files are written and
     * the records use the paths the fields already held.
     */
    private void saveLesionThumbnails(BodyPartImage record, BodypartMole lesion) {
        imageId = -1;
        String fileName;
        // add the date to the extras json if it exists
        try {
            // The body part record's storage path holds its extra JSON and its caption holds its
            // date. Both are merged into extraJson so the new image record takes that date.
            if(record.getStoragePath() != null) {
                JSONObject imageJson = new JSONObject(record.getStoragePath());
                imageJson.accumulate(activity.getString(R.string.date), record.getCaption());
                extraJson = imageJson.toString();
            }
        } catch (JSONException ignored) {
        }
        // Loads at twice the usual maximum width so the crop around the lesion keeps detail. If
        // loading fails, the stored annotation bytes are used instead.
        float resizeWidth = activity.getResources().getDimension(R.dimen.max_width_image) * 2;
        Bitmap bitmap = HttpRequest.loadObjectBitmap(activity, record, resizeWidth);
        byte[] byteArray;
        if (bitmap != null) {
            byteArray = BitmapUtils.bitmapToBytes(bitmap, Bitmap.CompressFormat.JPEG);
        } else {
            byteArray = record.getAnnotationData();
        }
        // crop the bitmap around lesion space on the image
        bitmap = lesion.getCroppedBitmap(activity, byteArray, R.dimen.tbp_overview_image_size);
        if (bitmap != null) {
            // save full size
            fileName = CameraActivity.createImageFile(activity, imageType, false).getAbsolutePath().substring(1);
            // outputPath and thumbnailPath are updated to the new files because addImageRecord and
            // drawCircleAnnotation read these fields.
            outputPath = fileName;
            BitmapUtils.saveBitmap(activity, fileName, bitmap);

            // save thumbnail
            thumbnailPath = CameraActivity.createImageFile(activity, imageType, true).getAbsolutePath().substring(1);
            fileName = thumbnailPath;
            // The thumbnail is a square of sync_width_thumbnail on both sides, scaled from the
            // crop.
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, activity.getResources().getInteger(R.integer.sync_width_thumbnail),
                    activity.getResources().getInteger(R.integer.sync_width_thumbnail), true);
            BitmapUtils.saveBitmap(activity, fileName, thumbnail);
            bitmap.recycle();
        }
        // add thumbnail record
        if(!HttpRequest.canSendRequestFlagged(activity, true)) {
            // Same thumbnail-first rule: only when a request cannot be sent now, with the returned
            // id reused for the full size record.
            imageId = addImageRecord(thumbnailPath, imageId);
        }
        // add the full size image record
        imageId = addImageRecord(outputPath, imageId);
    }

    /**
     * Blocks the calling thread for 1000 ms. An interrupt ends the wait early and is ignored.
     */
    public static void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Returns the pixel size for a camera model. The name is trimmed and compared without case to
     * two named models; null or any other model gets the default dimen. The value is read as a
     * float through TypedValue.
     */
    private float getPixelSize(String model) {
        int resource = R.dimen.pixel_size_default;
        if(model != null) {
            model = model.trim();
            if(model.equalsIgnoreCase(activity.getString(R.string.nexus5))) {
                resource = R.dimen.pixel_size_nexus5;
            } else if(model.equalsIgnoreCase(activity.getString(R.string.sghi747m))) {
                resource = R.dimen.pixel_size_sghi747m;
            }
        }
        TypedValue outValue = new TypedValue();
        activity.getResources().getValue(resource, outValue, true);
        return outValue.getFloat();
    }

    /**
     * Returns the server reply, or null when there is no activity, upload was not enabled, or
     * HttpRequest says the data cannot be sent now. Every caller treats null as "queue the
     * request".
     */
    private String postRequest(String url, String data, String path) {
        String response = null;
        if(activity != null && uploadEnabled && HttpRequest.canSendRequestWithData(activity, true, data)) {
            response = HttpRequest.postRequest(activity, url, data, path);
        }
        return response;
    }

    /**
     * Stores the annotation overlay for image. It writes a PNG file, queues an image upload for it
     * (this is never posted directly), and keeps the PNG bytes in the record's image bytes. It
     * needs image to hold a saved record, which addImageRecord sets just before calling it.
     */
    void addAnnotation() {
        // save the annotation image
        File imageFile = CameraActivity.createImageFile(activity, SnapItem.ImageType.ANNOTATION.ordinal(), false);
        if (imageFile != null) {
            try {
                String filename = imageFile.getAbsolutePath().substring(1);
                FileOutputStream outputStream = new FileOutputStream(filename);
                // Writes at PNG quality 100; PNG ignores the quality value and is lossless.
                annotationBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                closeStream(outputStream);
                JSONObject imageJson = new JSONObject();
                imageJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
                imageJson.accumulate(activity.getString(R.string.image_type), image.getType().ordinal());
                imageJson.accumulate(activity.getString(R.string.ssid), image.getSsid());
                // The keys reuse the fields addImageRecord filled: index is the patient id, the
                // resolved image id is the mole id, and spot id is the checkup id.
                imageJson.accumulate(activity.getString(R.string.checkup_id), image.getSpotId());
                imageJson.accumulate(activity.getString(R.string.mole_id), image.resolveImageId(activity));
                imageJson.accumulate(activity.getString(R.string.patient_id), image.getIndex());
                imageJson.accumulate(activity.getString(R.string.last_modified), DateFormatter.isoTimestamp(0));
                imageJson.accumulate(activity.getString(R.string.date), image.getCaption());
                imageJson.accumulate(activity.getString(R.string.specs), image.getStoragePath());
                imageJson.accumulate(activity.getString(R.string.comment), image.getName());
                imageJson.accumulate(activity.getString(R.string.uuid), image.getUuid());
                String imageJsonString = imageJson.toString();
                String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_image);
                // The annotation file is always queued rather than posted, so it is uploaded by
                // the sync queue with the filename attached.
                UploadRequest imageData = new UploadRequest(url, imageJsonString, filename, SyncedRecord.EntityType.IMAGE);
                SyncDatabaseHandler syncDb = SyncDatabaseHandler.getInstance(activity);
                syncDb.addToNotSynced(imageData);

                // Store the annotations in the image record
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The bytes are stored on the image record and saved as an existing record
                // (false), so the row addImageRecord made is updated.
                if(annotationBitmap != null) annotationBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] bitmapData = byteArrayOutputStream.toByteArray();
                image.setImageBytes(bitmapData);
                ImageRepository.getInstance(activity).saveImage(image, false);
            } catch (FileNotFoundException e) {
                AppLogger.logWarning(activity, e, getClass(), "FileNotFoundException at addAnnotation in CameraTask: " + e.getMessage(), -1,
                        "", AppLogger.ActionType.none, SyncedRecord.EntityType.IMAGE);
            } catch(JSONException e) {
                AppLogger.logWarning(activity, e, getClass(), "JSONException at addAnnotation in CameraTask: " + e.getMessage(), -1,
                        "", AppLogger.ActionType.none, SyncedRecord.EntityType.IMAGE);
            }
        }
    }

    /**
     * Returns the image id
     */
    public int addBodyPartImage(String imageFile, int localId) {
        // Only a confirmed post or a queued request sets this to true. Anything else, including a
        // JSON error, leaves it false and clears success below.
        boolean dataInserted = false;
        // A localId with no stored body part image makes this a new image, built from the
        // constructor's patient and site data.
        BodyPartImage tbp = bodyPartDatabase.getImageBySsid(localId);
        boolean isNewImage = (tbp == null);
        try {
            // Add image to the server
            JSONObject imageJson = new JSONObject();
            if(!isNewImage) {
                imageJson.accumulate(activity.getString(R.string.ssid), tbp.getSsid());
            } else {
                tbp = new BodyPartImage();
                imageJson.accumulate(activity.getString(R.string.ssid), -1);
                // A new image gets a fresh uuid and a caption dated now. The caption is replaced
                // below if extraJson carries a date.
                tbp.setUuid(tbp.generateUuid());
                // set the tbp date to now. It will be updated if it exists in extraJson
                tbp.setCaption(DateFormatter.isoTimestamp(0));
                tbp.setIndex(patientId);
                if (useV2Api) {
                    // Mapping coordinates are read in order as facing, side, then body site.
                    int[] coordinates = bodyMap.getMappingCoords();
                    tbp.setBodyPartGroupId(bodyMap.getId());
                    tbp.setName(bodyMap.getLabel());
                    tbp.setFacing(coordinates[0]);
                    tbp.setLaterality(coordinates[1]);
                    tbp.setBodySite(coordinates[2]);
                } else {
                    tbp.setBodySite(siteIndex);
                    tbp.setFacing(facingIndex);
                    tbp.setLaterality(sideIndex);
                }
                // Setting imageType here means onPostExecute reports a body part image.
                imageType = SnapItem.ImageType.BODY_PART_IMAGE.ordinal();
                tbp.setType(SnapItem.ImageType.BODY_PART_IMAGE);
                if(extraJson != null) {
                    tbp.setStoragePath(extraJson);
                    // set the date for the tbp if it exists in extraJson
                    try {
                        JSONObject extraJsonObject = new JSONObject(extraJson);
                        String dateKey = activity.getString(R.string.date);
                        // The date key is moved out of the extra JSON and into the caption, and
                        // the remaining JSON becomes the storage path.
                        if(extraJsonObject.has(dateKey)) {
                            tbp.setCaption(extraJsonObject.getString(dateKey));
                            extraJsonObject.remove(dateKey);
                            tbp.setStoragePath(extraJsonObject.toString());
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
            tbp.setLastModified(DateFormatter.isoTimestamp(0));
            boolean useOldUrl = false;
            String url = WelleLorApplication.baseUrl;
            // Site, facing and side are only sent when at least one of them is 0 or more; -1 marks
            // a value that is not set.
            boolean addFacing = tbp.getBodySite() >= 0 || tbp.getFacing() >= 0 || tbp.getLaterality() >= 0;
            // With no group and no site data the image goes to the gallery route instead. For
            // example, group 0 with all three values at -1 posts image type, mole -1 and checkup
            // -1 there.
            if (tbp.getBodyPartGroupId() <= 0 && !addFacing) {
                useOldUrl = true;
            }
            if (!useOldUrl) {
                if (useV2Api) {
                    url += activity.getString(R.string.url_body_part_image_v2);
                } else {
                    url += activity.getString(R.string.url_body_part_image_v1);
                }
                if (addFacing) {
                    imageJson.accumulate(activity.getString(R.string.body_site), tbp.getBodySite());
                    imageJson.accumulate(activity.getString(R.string.facing), tbp.getFacing());
                    imageJson.accumulate(activity.getString(R.string.body_side), tbp.getLaterality());
                }
                imageJson.accumulate(activity.getString(R.string.body_site_string), tbp.describe(activity));
                if(useV2Api && tbp.getBodyPartGroupId() > 0) {
                    imageJson.accumulate(activity.getString(R.string.bodyPartGroup), tbp.getBodyPartGroupId());
                }
            } else {
                // old style without bodypart group
                url += activity.getString(R.string.url_gallery);
                imageJson.accumulate(activity.getString(R.string.image_type), SnapItem.ImageType.BODY_PART_IMAGE.ordinal());
                imageJson.accumulate(activity.getString(R.string.mole_id), -1);
                imageJson.accumulate(activity.getString(R.string.checkup_id), -1);
            }
            // add the tbp fields that need to be sent on an update
            imageJson.accumulate(activity.getString(R.string.patient_id), tbp.getIndex());
            imageJson.accumulate(activity.getString(R.string.specs), tbp.getStoragePath());
            imageJson.accumulate(activity.getString(R.string.date), tbp.getCaption());
            imageJson.accumulate(activity.getString(R.string.last_modified), tbp.getLastModified());
            imageJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
            imageJson.accumulate(activity.getString(R.string.account_id), tbp.resolveAccountId(activity));
            imageJson.accumulate(activity.getString(R.string.uuid), tbp.getUuid());
            String data = imageJson.toString();
            // A path containing the thumbnail string is taken to be a thumbnail already. Other
            // paths get scaled data and a thumbnail made from the file.
            if(imageFile != null && !imageFile.contains(activity.getString(R.string.thumbnail))) {
                // images that are not thumbnails need to be converted and saved as thumbnails
                createThumbnail(tbp, imageFile);
            }
            AppLogger.logRequestWithFlag(activity, "addBodyPartImage: " + action.name(), data, url, AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE,
                    AppLogger.Severity.information, "success", false);
            // The file is sent with the post; if it is queued, the same path goes into the
            // UploadRequest.
            String response = postRequest(url, data, imageFile);
            // get the ssid of the image record
            if (response == null) {
                // For a new image, the queued request's id stands in as its ssid until the server
                // replies. Existing images keep their ssid.
                UploadRequest imageData = new UploadRequest(url, data, imageFile, SyncedRecord.EntityType.BODY_PART_IMAGE);
                // set the id for the server Id, used to match the http response to the local record
                if(isNewImage) {
                    tbp.setSsid(imageData.getId());
                }
                SyncDatabaseHandler syncDb = SyncDatabaseHandler.getInstance(activity);
                syncDb.addToNotSynced(imageData);
                // Only a queued addBodyPartImage calls FeatureFlags.restart here; crops and serial
                // captures do not.
                if (action == ImageAction.addBodyPartImage) {
                    FeatureFlags.restart(false);
                }
                dataInserted = true;
            } else {
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject responseJson = jsonResponse.getJSONObject(activity.getString(R.string.response));
                // The reply's result must equal the success string, and the ssid it returns
                // replaces the local one.
                dataInserted = responseJson.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));
                tbp.setSsid(responseJson.getInt(activity.getString(R.string.ssid)));

                // extract the image path response
                if (jsonResponse.has(activity.getString(R.string.object))) {
                    if (jsonResponse.getJSONObject(activity.getString(R.string.object)).has(activity.getString(R.string.image))) {
                        String imagePath = jsonResponse.getJSONObject(activity.getString(R.string.object)).getString(activity.getString(R.string.image));
                        // The server image path is kept as the title only when it starts with "/".
                        if(imagePath.startsWith("/")) tbp.setTitle(imagePath);
                    }
                }
            }
            // Saved locally only after a queue or a confirmed post. isNewImage picks insert or
            // update.
            if (dataInserted) {
                // save image data to database
                bodyPartDatabase.saveImage(tbp, isNewImage);
            }
        } catch (JSONException ignored) {
        }

        // if the server insert failed, report it
        if(!dataInserted) success = false;
        // Returns the record's ssid, which callers store in imageId for the next save of the same
        // image.
        return tbp.getSsid();
    }

    /**
     * Needs mole to be set. It creates a checkup dated now, with no diagnosis requested, and
     * either posts or queues it. On success it becomes this task's checkup and the session
     * checkup; on any failure success is cleared.
     */
    public void addCheckup() {
        CheckupDatabaseHandler checkupDb = CheckupDatabaseHandler.getInstance(activity);
        boolean dataInserted = false;
        Checkup record = new Checkup();
        record.setPatientId(mole.getPatientId());
        record.setLastModified(DateFormatter.isoTimestamp(0));
        record.setMoleId(mole.getSsid());
        record.setDiagnosisRequested(false);
        record.setDate(DateFormatter.isoTimestamp(0));
        try {
            JSONObject checkupJson = new JSONObject();
            // The body always carries ssid -1 and a newly generated uuid, because this method only
            // ever creates checkups.
            checkupJson.accumulate(activity.getString(R.string.ssid), -1);
            checkupJson.accumulate(activity.getString(R.string.uuid), record.generateUuid());
            checkupJson.accumulate(activity.getString(R.string.date), record.getDate());
            checkupJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
            checkupJson.accumulate(activity.getString(R.string.patient_id), record.getPatientId());
            checkupJson.accumulate(activity.getString(R.string.last_modified), record.getLastModified());
            checkupJson.accumulate(activity.getString(R.string.mole_id), record.getMoleId());
            checkupJson.accumulate(activity.getString(R.string.is_diagnosis_requested), record.isDiagnosisRequested());
            // A mole id below -1 makes the body also carry moleUuid, so the checkup can be matched
            // to its mole.
            if(record.getMoleId() < -1) {
                checkupJson.accumulate(activity.getString(R.string.mole_uuid), moleUuid);
            }
            // The time slot is added only when the navigator has a positive one.
            addTimeSlot(checkupJson);
            String json = checkupJson.toString();
            String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_checkup);
            AppLogger.logRequestWithFlag(activity, "Adding new Checkup " + json, json, url, AppLogger.ActionType.create, SyncedRecord.EntityType.CHECKUP,
                    AppLogger.Severity.information, "success", false);
            String response = postRequest(url, json, null);
            // With no reply, the queued request's id becomes the checkup's ssid, and the checkup
            // counts as inserted.
            if (response == null) {
                // not posted, queue the request
                UploadRequest checkupData = new UploadRequest(url, json, null, SyncedRecord.EntityType.CHECKUP);
                // set the id for the server Id, used to match the http response to the local record
                record.setSsid(checkupData.getId());
                SyncDatabaseHandler syncDb = SyncDatabaseHandler.getInstance(activity);
                syncDb.addToNotSynced(checkupData);
                dataInserted = true;
            } else {
                // post succeeded, get the ssid
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject responseJson = jsonResponse.getJSONObject(activity.getString(R.string.response));
                dataInserted = responseJson.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));
                record.setSsid(responseJson.getInt(activity.getString(R.string.ssid)));
            }
            // Only an inserted checkup is stored and set on the session, so addImageRecord can
            // later find it through SessionState.
            if (dataInserted) {
                // save checkup data to database
                checkupDb.saveCheckup(record, true);
                checkup = record;
                // set the user session checkup
                SessionState.setCheckup(activity, checkup);
            }
        } catch (JSONException e) {
        }

        // if the server insert failed, report it
        if(!dataInserted) success = false;
    }

    /**
     * Builds a new Answer into image for one file and posts it or queues it, and returns its ssid.
     * When localId names a stored record, that record's fields are copied and it is updated;
     * otherwise a new record is created. Any failure clears success.
     */
    public int addImageRecord(String imageFile, int localId) {
        boolean dataInserted = false;
        image = new Answer();
        image.setLastModified(DateFormatter.isoTimestamp(0));
        try {
            // Add image to the server
            JSONObject imageJson = new JSONObject();
            // A localId with no stored image, such as -1, makes this a new record with a caption
            // dated now, a new uuid and ssid -1.
            Answer existingRecord = imageDatabase.getImageById(localId);
            boolean isNewImage = existingRecord == null;
            if (isNewImage) {
                image.setCaption(DateFormatter.isoTimestamp(0));
                image.setUuid(image.generateUuid());
                imageJson.accumulate(activity.getString(R.string.ssid), -1);
                image.setName(imageUuid);
            } else {
                // Updating copies the stored fields so the rewritten record keeps its data, name,
                // title and uuid.
                image.setSsid(localId);
                image.setSessionId(existingRecord.getSessionId());
                image.setCaption(existingRecord.getCaption());
                image.setStoragePath(existingRecord.getStoragePath());
                image.setScale(existingRecord.getScale());
                image.setName(existingRecord.getName());
                image.setTitle(existingRecord.getTitle());
                image.setImageData(existingRecord.getImageData());
                image.setAnnotationData(existingRecord.getAnnotationData());
                image.setImageBytes(existingRecord.getImageBytes());
                image.setUuid(existingRecord.getUuid());
                imageJson.accumulate(activity.getString(R.string.ssid), image.getSsid());
            }
            // A clinical image made from a lesion on a body part image is marked sent. This flag
            // is what goes out as is_cropped_from_tbp.
            if((action == ImageAction.mapLesion || action == ImageAction.attachBodyPartImage)  && imageType == SnapItem.ImageType.CLINICAL.ordinal()) {
                image.setSent(true);
            } else {
                image.setSent(false);
            }
            // if there is extra data to save to the record
            if(extraJson != null) {
                // The storage path and scale change only when extraJson is present; otherwise an
                // update keeps the copied values.
                image.setStoragePath(extraJson);
                String modelId = null;
                // set the date for the image if it exists in extraJson
                try {
                    JSONObject jsonExtra = new JSONObject(extraJson);
                    String dateKey = activity.getString(R.string.date);
                    if(jsonExtra.has(dateKey)) {
                        image.setCaption(jsonExtra.getString(dateKey));
                        jsonExtra.remove(dateKey);
                        image.setStoragePath(jsonExtra.toString());
                    }
                    // The camera model picks the pixel size. DigitalZoomRatio is stored as the
                    // rotation, and defaults to 1.0 when it is missing.
                    if (jsonExtra.has("Model")) {
                        modelId = jsonExtra.getString("Model");
                    }
                    image.setRotation((float)jsonExtra.optDouble("DigitalZoomRatio", 1.0));
                } catch (JSONException e) {
                    // Malformed extra JSON falls back to the default pixel size. Any other
                    // exception is logged and the model found so far is kept.
                    modelId = null;
                } catch (Exception e) {
                    // log the exception
                    AppLogger.logWarning(activity, e, getClass(), "Exception: " + e.getMessage(), image.getSsid(),
                            image.getUuid(), AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE);
                }
                this.image.setScale(getPixelSize(modelId));
            }
            imageJson.accumulate(activity.getString(R.string.specs), image.getStoragePath());
            imageJson.accumulate(activity.getString(R.string.pixel_size), image.getScale());
            imageJson.accumulate(activity.getString(R.string.zoom_ratio), image.getRotation());
            imageJson.accumulate(activity.getString(R.string.comment), image.getName());
            imageJson.accumulate(activity.getString(R.string.date), image.getCaption());
            imageJson.accumulate(activity.getString(R.string.is_cropped_from_tbp), image.isSent());

            if (checkupEnabled) {
                // get the user session checkup if it doesn't exist yet
                if(checkup == null) {
                    // A task without its own checkup takes the session checkup. One that has its
                    // own reloads it through findCheckup.
                    checkup = SessionState.getCheckup(activity);
                } else {
                    // make sure the checkup is up to date
                    checkup = CheckupDatabaseHandler.getInstance(activity).findCheckup(checkup);
                }
                // The record won't be saved if the checkup is null
                if(checkup == null) {
                    // With no checkup, nothing is posted or saved. The method returns at once with
                    // success cleared.
                    success = false;
                    return image.getSsid();
                }
                // The record's index, image id and spot id hold the checkup's patient, mole and
                // checkup ids. addAnnotation reads them back under those same keys.
                image.setIndex(checkup.getPatientId());
                image.setImageId(checkup.getMoleId());
                image.setSpotId(checkup.getSsid());
                imageJson.accumulate(activity.getString(R.string.patient_id), image.getIndex());
                imageJson.accumulate(activity.getString(R.string.mole_id), image.getImageId());
                imageJson.accumulate(activity.getString(R.string.checkup_id), image.getSpotId());
                imageJson.accumulate(activity.getString(R.string.mole_uuid), moleUuid);
                imageJson.accumulate(activity.getString(R.string.checkup_uuid), checkup.getUuid());
            }

            // A negative imageType leaves the record's type unset and sends -1. Otherwise the
            // ordinal picks a SnapItem.ImageType.
            if (imageType >= 0) {
                image.setType(SnapItem.ImageType.values()[imageType]);
                imageJson.accumulate(activity.getString(R.string.image_type), image.getType().ordinal());
            } else {
                imageJson.accumulate(activity.getString(R.string.image_type), -1);
            }
            imageJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));
            imageJson.accumulate(activity.getString(R.string.account_id), image.resolveAccountId(activity));
            imageJson.accumulate(activity.getString(R.string.last_modified), image.getLastModified());
            imageJson.accumulate(activity.getString(R.string.uuid), image.getUuid());
            // put replaces the ssid sent above, whereas accumulate would turn it into an array. An
            // attached image is therefore always posted as new.
            if(action == ImageAction.attachQuickSnapImage) {
                imageJson.put(activity.getString(R.string.ssid), -1);
            }
            // Sets the record's source to queryUuid, then lets the record add its source data to
            // the JSON body.
            image.setSource(queryUuid);
            // check if Smart Snap data was sent
            image.addSourceTo(activity, imageJson);
            String data = imageJson.toString();
            // Full size files get scaled data and a thumbnail, except for tags, attached gallery
            // images and type changes, which keep their existing data.
            if(imageFile != null && !imageFile.contains(activity.getString(R.string.thumbnail))) {
                // images that are not thumbnails need to be converted and saved as thumbnails
                if(action != ImageAction.addTag && action != ImageAction.attachQuickSnapImage
                && action != ImageAction.changeImageType) createThumbnail(image, imageFile);
            }
            String url = WelleLorApplication.baseUrl;
            SyncedRecord.EntityType type = SyncedRecord.EntityType.IMAGE;
            // Gallery saves and type changes go to the gallery route and are queued as gallery
            // images. Everything else uses the image route.
            if(action == ImageAction.addQuickSnapImage || action == ImageAction.changeImageType) {
                // gallery images use the gallery route
                url += activity.getString(R.string.url_gallery);
                type = SyncedRecord.EntityType.GALLERY_IMAGE;
            } else {
                url += activity.getString(R.string.url_image);
            }
            AppLogger.logRequestWithFlag(activity, action.name(), data, url, AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE,
                    AppLogger.Severity.information, "success", false);
            String response = postRequest(url, data, imageFile);
            if (response == null) {
                // not posted, queue the request
                UploadRequest imageData = new UploadRequest(url, data, imageFile, type);
                SyncDatabaseHandler syncDb = SyncDatabaseHandler.getInstance(activity);
                // New or attached images take the queued request's id as their ssid. Crop edits of
                // stored images update the queued file for localId; other updates are simply
                // queued.
                if(isNewImage || action == ImageAction.attachQuickSnapImage) {
                    // set the id for the server Id, used to match the http response to the local record
                    image.setSsid(imageData.getId());
                    syncDb.addToNotSynced(imageData);
                } else {
                    if(action == ImageAction.cropImage) {
                        syncDb.queueOrUpdateFile(imageData, localId);
                    } else {
                        syncDb.addToNotSynced(imageData);
                    }
                }
                dataInserted = true;
            } else {
                // post succeeded, get the ssid
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject responseJson = jsonResponse.getJSONObject(activity.getString(R.string.response));
                // A reply counts only if its result is the success string. The returned ssid
                // replaces the local one.
                dataInserted = responseJson.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));
                image.setSsid(responseJson.getInt(activity.getString(R.string.ssid)));

                // extract the image path response
                if (jsonResponse.has(activity.getString(R.string.object))) {
                    if (jsonResponse.getJSONObject(activity.getString(R.string.object)).has(activity.getString(R.string.image))) {
                        String imagePath = jsonResponse.getJSONObject(activity.getString(R.string.object)).getString(activity.getString(R.string.image));
                        // The server image path becomes the title only when it starts with "/".
                        if(imagePath.startsWith("/")) image.setTitle(imagePath);
                    }
                }
            }
            if (dataInserted) {
                // save image data to database
                if(action == ImageAction.addQuickSnapImage || action == ImageAction.changeImageType) {
                    // Gallery records are stamped with the user id as their version and kept in
                    // the gallery database, not the image repository.
                    image.setVersion(SessionState.getUserId(activity));
                    GalleryImageDatabaseHandler.getInstance(activity).saveImage(image, isNewImage);
                } else if (action == ImageAction.attachQuickSnapImage) {
                    // Attached images are saved as existing records (false), because their ssid
                    // came from the gallery item.
                    imageDatabase.saveImage(image, false);
                } else {
                    imageDatabase.saveImage(image, isNewImage);
                }
                // The annotation is added only after a successful save, so it always has a record
                // with ids to attach to.
                if(annotationBitmap != null) {
                    // add the annotation only if the other operations succeeded, otherwise it'll have no lesion or checkup to attach to
                    addAnnotation();
                }

            }
        } catch (JSONException e) {
            // A JSON error anywhere above marks the save failed, and the line below clears
            // success.
            dataInserted = false;
        }
        // if the server insert failed, report it
        if(!dataInserted) success = false;
        // For a queued new record this is the request id. For a confirmed post it is the server
        // ssid.
        return image.getSsid();
    }

    /**
     * Fills record's annotation data with a screen-width JPEG and its image data with a square
     * thumbnail, both read from imageFile. For example, with a 4000x3000 file and a 1000 px usable
     * width, the aspect ratio is 0.75, the scaled copy is 1000x750, panX is 4.0, and a 200 px
     * thumbnail size gives an inSampleSize of 5.
     */
    public void createThumbnail(SyncedRecord record, String imageFile) {
        // convert the thumbnail
        int thumbnailSize = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
        // The first decode reads only the bounds to get the original width. Turning
        // inJustDecodeBounds off below makes the next decode load pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, options);
        int width = options.outWidth;
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = true;

        // Resize full size image
        int horizontalMargin = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // If decoding runs out of memory, the annotation data is not set and width stays at the
        // original width. The sample size below then grows to match.
        try {
            bitmap = BitmapFactory.decodeFile(imageFile, options);
            aspectRatio = bitmap.getHeight() * 1.0f / bitmap.getWidth();
            // The usable width is the screen width minus a horizontal margin on each side. The
            // copy is scaled to that width and keeps its aspect ratio.
            int widthPixels = activity.getResources().getDisplayMetrics().widthPixels - horizontalMargin * 2;
            if(record instanceof Answer) {
                Answer image = (Answer) record;
                // panX keeps how many file pixels map to one pixel of the scaled copy.
                float widthRatio = bitmap.getWidth() * 1.0f / widthPixels;
                image.setPanX(widthRatio);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, widthPixels,
                    (int)(aspectRatio * widthPixels), true);
            width = bitmap.getWidth();

            // Add the binary data for the record
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The screen-width copy becomes the annotation data, which other code here reads back,
            // for example for lesion coordinates.
            BitmapUtils.compressJpeg(bitmap, stream);
            byte [] byte_arr = stream.toByteArray();
            if(record instanceof Answer) {
                ((Answer) record).setAnnotationData(byte_arr);
            } else if(record instanceof BodyPartImage) {
                ((BodyPartImage) record).setAnnotationData(byte_arr);
            }
        } catch (OutOfMemoryError e) {
            AppLogger.logError(activity, e, getClass(), "caught OutOfMemoryError at " +
                            "resizeImage in CameraTask. Error is: " + e.getLocalizedMessage(), -1,
                    "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, "",
                    "", "failure", AppLogger.Severity.warning);
        }
        // BitmapFactory rounds inSampleSize down to a power of two, so a ratio of 5 decodes at a
        // quarter of the size. A ratio below 1 decodes at full size.
        options.inSampleSize = width / thumbnailSize;
        bitmap = BitmapFactory.decodeFile(imageFile, options);
        // Crops the centre of the decoded image to a thumbnailSize square and recycles the input,
        // then stores it as JPEG at quality 90.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize,
                thumbnailSize,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte [] byte_arr = stream.toByteArray();
        if(record instanceof Answer) {
            ((Answer) record).setImageData(byte_arr);
        } else if(record instanceof BodyPartImage) {
            ((BodyPartImage) record).setImageData(byte_arr);
        }
    }

    /**
     * Must be set before the task runs; it becomes the name of image records created new.
     */
    public void setImageUuid(String imageUuid) {
        this.imageUuid = imageUuid;
    }

    /**
     * The coordinates and orientation go into the ImageData made in onPostExecute, and the query
     * is logged in doInBackground, both for smartSnap only.
     */
    public void setSmartSnapData(float[] coordinates, int orientation, JSONObject smartSnap) {
        this.coordinates = coordinates;
        this.orientation = orientation;
        this.smartSnapQuery = smartSnap;
    }

    /**
     * Set before the task runs; it replaces the id given to the constructor for the mole lookup.
     */
    public void setMoleId(int id) {
        moleId = id;
    }

    /**
     * Set before the task runs; used for the mole lookup and sent as mole_uuid with checkups and
     * images.
     */
    public void setMoleUuid(String moleUuid) {
        this.moleUuid = moleUuid;
    }

    /**
     * Without this call every post in this class is skipped and queued for later sync.
     */
    public void enableUpload() {
        uploadEnabled = true;
    }

    /**
     * Becomes the source of the next image records addImageRecord builds.
     */
    public void setQueryUuid(String queryUuid) {
        this.queryUuid = queryUuid;
    }

    /**
     * Runs on the UI thread with the value from doInBackground. On success each action moves the
     * screen on in its own way; on failure the activity is finished.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // Any camera activity is told about the save and records it for tracking before the
        // per-action handling below.
        if(result && activity instanceof BaseCameraActivity) {
            SpotNavigator.trackImageAdded(this.activity, "Image Added", imageType,
                    ((BaseCameraActivity) this.activity).getCaptureRequestCode());
            ((BaseCameraActivity) this.activity).onImagesSaved();
        }
        // That camera activity handles its own flow after saving, so only smartSnap continues past
        // here for it.
        if(this.activity instanceof DermEngineCameraActivity && action != ImageAction.smartSnap) return;
        if (result) {
            Intent myIntent = null;
            switch (action) {
                case addImage:
                    // CameraXActivity stays open unless keepOpen is set. Other activities go to
                    // the crop screen when the image is not square; for example, a 4000x3000 image
                    // gives 0.75, so the crop screen opens.
                    if(activity instanceof CameraXActivity) {
                        if(!keepOpen) return;
                        FeatureFlags.restart(false);
                    } else if (aspectRatio != 1.0f) {
                        // go to the crop activity
                        myIntent = new Intent(activity,
                                ImageCropActivity.class);
                        // The crop screen gets the push flag, the full size path and the saved
                        // record's ssid, uuid and type, so it can edit that same record.
                        myIntent.putExtra(activity.getString(R.string.push_camera), (activity.getIntent().getBooleanExtra(activity.getString(R.string.push_camera), false)));
                        myIntent.putExtra(activity.getString(R.string.intent_fullsize), outputPath);
                        myIntent.putExtra(activity.getString(R.string.ssid), image.getSsid());
                        myIntent.putExtra(activity.getString(R.string.uuid), image.getUuid());
                        myIntent.putExtra(activity.getString(R.string.type), image.getType().ordinal());
                    } else {
                        // A square image needs no crop. It either goes on to the wound target or
                        // finishes.
                        FeatureFlags.restart(false);
                        if(activity.getIntent().getBooleanExtra(activity.getString(R.string.push_camera), false)) {
                            myIntent = new Intent(activity, WoundActivity.getTargetClass());
                        } else {
                            activity.finish();
                        }
                    }
                    // The earlier record passed in is deleted only now, after the new image was
                    // saved.
                    if(imageRecord != null) {
                        DeleteHandler deleteHandler = new DeleteHandler(activity, imageRecord);
                        HttpRequest.executeTask(activity, deleteHandler.new DeleteTask());
                    }
                    break;
                case addQuickSnapImage:
                    // Gallery captures finish at once; no earlier record is deleted on this path.
                    FeatureFlags.restart(false);
                    activity.finish();
                    break;
                case attachQuickSnapImage:
                case attachBodyPartImage:
                    // Clears the selection so the same items cannot be attached twice, then
                    // refreshes the lesion and spot views.
                    QuickSnapOverlay.reset();
                    if(activity instanceof BodyMapActivity) ((BodyMapActivity)activity).refreshLesions();
                    SpotNavigator.refresh();
                    break;
                case cropImage:
                    // A crop launched from the push flow goes on to the wound target. A crop
                    // screen returns its result, and anything else finishes.
                    if(activity.getIntent().getBooleanExtra(activity.getString(R.string.push_camera), false)) {
                        myIntent = new Intent(activity, WoundActivity.getTargetClass());
                    } else if(activity instanceof ImageCropActivity) {
                        ((ImageCropActivity) activity).finishWithResult();
                    } else {
                        activity.finish();
                    }
                    break;
                case addBodyPartImage:
                    // The earlier record is removed before the manual body part capture is logged
                    // and the screen closes.
                    if(imageRecord != null) {
                        DeleteHandler deleteHandler = new DeleteHandler(activity, imageRecord);
                        HttpRequest.executeTask(activity, deleteHandler.new DeleteTask());
                    }
                    SpotNavigator.logBodyPartImage("Manual");
                    activity.finish();
                    break;
                case serialTBP:
                    // Serial capture keeps the camera open: it hides the progress bar, resets
                    // capture, deletes the earlier record and returns to camera mode.
                    if(activity instanceof CameraActivity) {
                        HttpRequest.setProgressVisible(activity.findViewById(R.id.progressBar), false);
                        ((CameraActivity) activity).resetCapture(true);
                        FeatureFlags.restart(false);
                        if(imageRecord != null) {
                            DeleteHandler deleteHandler = new DeleteHandler(activity,
                                    imageRecord);
                            HttpRequest.executeTask(activity, deleteHandler.new DeleteTask());
                        }
                        SpotNavigator.logBodyPartImage("Serial");
                        ((CameraActivity)activity).setCameraMode(CameraActivity.CameraMode.CAMERA, null);
                    }
                    break;
                case cropBodyPartImage:
                    activity.finish();
                    break;
                case serialImaging:
                    // Serial imaging resets the camera for the next shot and deletes the earlier
                    // record, instead of finishing.
                    if(activity instanceof CameraActivity) {
                        ((CameraActivity)activity).resetCapture(true);
                        FeatureFlags.restart(false);
                        if(imageRecord != null) {
                            DeleteHandler deleteHandler = new DeleteHandler(activity, imageRecord);
                            HttpRequest.executeTask(activity, deleteHandler.new DeleteTask());
                        }
                    }
                    break;
                case smartSnap:
                    if(activity instanceof CameraSmartSnapActivity) {
                        if(imageRecord != null) {
                            DeleteHandler deleteHandler = new DeleteHandler(activity, imageRecord);
                            HttpRequest.executeTask(activity, deleteHandler.new DeleteTask());
                        }
                        // The registered ImageData carries the thumbnail bytes, the Smart Snap
                        // coordinates and orientation, the mole uuid and id, and the new image's
                        // uuid.
                        ImageData imageData = new ImageData(coordinates, image.getImageData(), orientation);
                        imageData.setText(moleUuid);
                        imageData.setLabel(image.getUuid());
                        imageData.setId(moleId);
                        ItemRegistry.getInstance().addItem(imageData);
                        ((CameraSmartSnapActivity) activity).setMole(mole);
                    }
                    break;
                case diagnosis:
                    // The checkup made in doInBackground is handed to the diagnosis screen, which
                    // then submits.
                    if(activity instanceof DiagnosisActivity) {
                        ((DiagnosisActivity) activity).setCurrentCase(checkup);
                        ((DiagnosisActivity) activity).onClickSubmitButton(null);
                    }
                    break;
                default:
                    break;
            }
            // Opening a next screen always finishes this one.
            if (myIntent != null) {
                activity.startActivity(myIntent);
                activity.finish();
            }
        } else {
            // Any failure, including a cleared success, finishes the activity.
            activity.finish();
        }
        // Dropping the reference stops a finished task from holding on to the activity.
        activity = null;
    }

    @Override
    protected void onPreExecute() {
        // The progress view depends on the activity type; other activities show none.
        View progressBar = null;
        if(activity instanceof CameraActivity || activity instanceof ImageCropActivity) {
            progressBar = activity.findViewById(R.id.progressBar);
        } else if(activity instanceof WoundListActivity) {
            progressBar = activity.findViewById(R.id.swipeRefreshLayout);
        }
        if(progressBar != null) HttpRequest.setProgressVisible(progressBar, true);
        // Smart Snap hides the bar again right away. Diagnosis shows the bar inside its own
        // progress view, if that view exists.
        if(action == ImageAction.smartSnap) {
            HttpRequest.setProgressVisible(progressBar, false);
        } else if(action == ImageAction.diagnosis) {
            if(activity instanceof DiagnosisActivity) {
                View progressView = activity.findViewById(R.id.progress_view);
                progressBar = progressView != null ? progressView.findViewById(R.id.progressBar) : null;
                HttpRequest.setProgressVisible(progressBar, true);
            }
        }
    }

    /**
     * Chosen by the constructors. doInBackground, onPreExecute, onPostExecute and addImageRecord
     * compare against these values to pick their branches.
     */
    public enum ImageAction {
        addImage, addQuickSnapImage, attachQuickSnapImage, cropImage, addTag, addBodyPartImage, cropBodyPartImage, attachBodyPartImage, changeImageType, serialImaging,
        mapLesion, serialTBP, smartSnap, diagnosis
    }
}
