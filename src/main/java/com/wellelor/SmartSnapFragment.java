/*
 * Matches new skin photos to a patient's existing moles and runs their processing tasks. On
 * creation, a background task turns each stored micro image into a vector and publishes the list
 * to ItemRegistry. startSnapAnalysis wraps each photo in an ImageProcessingTask: when a mole is
 * already chosen, the task runs at once with that mole and the photo's vector; otherwise it is
 * queued and a mole list screen opens. onActivityResult then gives the chosen mole and a
 * registry-based log to the queued tasks, runs them and keeps the mole until clearCache.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartSnapFragment extends Fragment {
    /**
     * Mole chosen for this capture session; null means the next photo must go through the mole
     * list screen. Only clearCache resets it.
     */
    private Mole currentRecord;
    /**
     * Tasks waiting for the mole list result; emptied after both an OK and a cancelled result.
     */
    private List<ImageProcessingTask> pendingTasks = new ArrayList<>();
    /**
     * Request code for the mole list screen, matched in onActivityResult.
     */
    private final int requestCode = 102;
    /**
     * Path of the latest photo, passed to the mole list screen when a task is queued.
     */
    private String imagePath;

    /**
     * Treats registry entry 0 as the top match and entry imageOrder as the chosen one. Top fields
     * are written when the first label is non-empty, and selected fields only when the chosen
     * label differs from the top one. Example: labels [a, b, c] with imageOrder 2 give top_uuid a
     * and selected_uuid c; imageOrder 0 gives only the top fields, and imageOrder 5 gives no
     * selected fields. Returns null when the registry has no list or a JSON call fails.
     */
    private JSONObject buildSmartSnapLog(int listItemOrder, int imageOrder) {
        List<ImageData> items = ItemRegistry.getInstance().getItems();
        if (items == null) return null;

        String topUuid = items.size() > 0 ? items.get(0).getLabel() : "";
        float topDistance = items.size() > 0 ? items.get(0).getScale() : 0f;
        String topOrSelectedUuid = items.size() > imageOrder ? items.get(imageOrder).getLabel() : "";
        float topOrSelectedDistance = items.size() > imageOrder ?
                items.get(imageOrder).getScale() : 0f;
        JSONObject smartSnapLogInfo = new JSONObject();
        try {
            // accumulate acts like put here because each key is written at most once.
            smartSnapLogInfo.accumulate("model_version", 1);
            smartSnapLogInfo.accumulate(getString(R.string.order), listItemOrder);
            if (!topUuid.isEmpty()) {
                smartSnapLogInfo.accumulate("top_uuid", topUuid);
                smartSnapLogInfo.accumulate("top_distance", topDistance);
            }
            if (!topOrSelectedUuid.isEmpty() && !topOrSelectedUuid.equals(topUuid)) {
                smartSnapLogInfo.accumulate("selected_uuid", topOrSelectedUuid);
                smartSnapLogInfo.accumulate("selected_distance", topOrSelectedDistance);
            }
            return smartSnapLogInfo;
        } catch (JSONException e) {
            AppLogger.logException(getContext(), e, getClass(),
                    "Caught JSONException at logSmartSnapResults. Exception is: " + e.getMessage(), "",
                    AppLogger.ActionType.none, smartSnapLogInfo.toString(), "");
            return null;
        }
    }

    /**
     * Queuing launches the mole list with the current imagePath, so startSnapAnalysis must set
     * imagePath before calling this.
     */
    private void queueOrRun(ImageProcessingTask task) {
        if (currentRecord == null) {
            pendingTasks.add(task);
            Intent intent = new Intent(getContext(), SmartSnapMoleListActivity.class);
            intent.putExtra("mole_image_path", imagePath);
            startActivityForResult(intent, requestCode);
        } else {
            task.execute();
        }
    }

    /**
     * Takes the source in this order: the file at imagePath, then the camera file, then the snap
     * item's image bytes, falling back to its annotation bytes when those are null or empty. The
     * bitmap is scaled to 96 by 96, a new classifier is built on each call, and the first row of
     * its output is the vector. Returns null if the model cannot be loaded.
     */
    private float[] computeImageVector(String imagePath, String cameraImagePath, SnapItem snapItem) {
        Bitmap bitmap = null;

        if (imagePath != null) {
            bitmap = BitmapFactory.decodeFile(imagePath);
            bitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, false);
        } else if (cameraImagePath != null) {
            Bitmap rawBitmap = BitmapFactory.decodeFile(cameraImagePath);
            bitmap = Bitmap.createScaledBitmap(rawBitmap, 96, 96, false);
        } else {
            byte[] rawImage = snapItem.getImageData();
            if (rawImage == null || rawImage.length <= 0) {
                rawImage = snapItem.getAnnotationData();
            }
            Bitmap rawBitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            bitmap = Bitmap.createScaledBitmap(rawBitmap, 96, 96, false);
        }

        if (bitmap != null) {
            try {
                SmartSnapClassifier classifier = new SmartSnapClassifier(getActivity());
                Log.i("SMART_SNAP", "Running inference on a new image.");
                return classifier.classify(Bitmap.createScaledBitmap(bitmap, 96, 96, false))[0];
            } catch (IOException e) {
                AppLogger.logWarning(getContext(), e, getClass(), "Caught exception while creating instance of tflite model. Exception is: " + e.getMessage(),
                        -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                return null;
            }
        } else return null;
    }

    /**
     * Needs a non-null currentRecord, whose list order fills the title format. Shows a long toast
     * using a custom white-text view that spans the top width, with a y offset of -100.
     */
    private void showSnapToast() {
        String notificationHeader =
                String.format(getString(R.string.smart_snap_notification_title),
                        currentRecord.getListOrder());
        String notificationMessage =
                getString(R.string.smart_snap_notification_message);
        String notification = notificationHeader + "\n" + notificationMessage;
        TextView tv = new TextView(getContext());
        tv.setText(notification);
        tv.setPadding(50, 50, 50, 50);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.smart_snap_notification));
        Toast toast = new Toast(getContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(tv);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, -100);
        toast.show();
    }

    /**
     * Ignores results unless the host is a BaseCameraActivity. On OK, it reads the chosen mole's
     * uuid and ssid, the list and image order and the photo vector, then looks the mole up in
     * MoleRepository. Queued tasks run only when that lookup finds the mole; otherwise they are
     * cleared without running. The mole id is set only for a positive ssid, since 0 is the
     * missing-extra default.
     */
    @Override
    public void onActivityResult(final int requestCode, int responseCode, Intent returnedIntent) {
        if (!(getActivity() instanceof BaseCameraActivity)) {
            return;
        }
        if (requestCode == this.requestCode && responseCode == Activity.RESULT_OK) {
            String moleUuid = returnedIntent.getStringExtra(getString(R.string.mole_uuid));
            int moleSsid = returnedIntent.getIntExtra(getString(R.string.mole_ssid), 0);
            int listItemOrder = returnedIntent.getIntExtra("EXTRA_LIST_ITEM_ORDER", 0);
            int imageOrder = returnedIntent.getIntExtra("EXTRA_IMAGE_ORDER", 0);
            float[] imageVector = returnedIntent.getFloatArrayExtra("SMART_SNAP_IMAGE_VECTOR_DATA");
            currentRecord = new Mole();
            currentRecord.setUuid(moleUuid);
            currentRecord.setSsid(moleSsid);
            currentRecord = MoleRepository.getInstance(getContext()).findExistingMole(currentRecord);
            for (ImageProcessingTask cameraTask : pendingTasks) {
                if (currentRecord != null) {
                    cameraTask.setMoleUuid(currentRecord.getUuid());
                    if (moleSsid > 0) {
                        cameraTask.setMoleId(moleSsid);
                    }
                    // The log is built per task from the current registry, and the assignment is
                    // tracked only when a log was produced.
                    JSONObject snapLog = buildSmartSnapLog(listItemOrder, imageOrder);
                    cameraTask.setSmartSnapData(imageVector, moleSsid, snapLog);
                    if (snapLog != null) {
                        SpotNavigator.trackSmartSnapAssigned(listItemOrder);
                    }
                    cameraTask.execute();
                }
            }
            // Clearing after the loop keeps a later result from running the same tasks again.
            pendingTasks.clear();
            if (currentRecord != null) {
                showSnapToast();
            }
        } else if (requestCode == this.requestCode && responseCode == Activity.RESULT_CANCELED) {
            pendingTasks.clear();
        }
    }

    /**
     * Without a session patient, the host activity is finished; otherwise the vector task starts
     * filling the registry that buildSmartSnapLog reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTasks = new ArrayList<>();
        ImageRepository imageDB = ImageRepository.getInstance(getContext());
        SyncedRecord patient = SessionState.getPatient(getContext());
        if (patient == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            ComputeVectorsTask vectorTask = new ComputeVectorsTask(getActivity(), patient.getSsid(), imageDB);
            vectorTask.execute();
        }
    }

    /**
     * Forgets the chosen mole, so the next photo opens the mole list again.
     */
    public void clearCache() {
        currentRecord = null;
    }

    /**
     * Drops the registry vectors and always reports the back press as handled.
     */
    public boolean clearCacheOnBack() {
        ItemRegistry.resetInstance();
        AppLogger.logInfo(getContext(), "Cleared smart snap cache on back press in smart snap fragment");
        return true;
    }

    /**
     * With a chosen mole, the task gets that mole's uuid and ssid plus the photo vector, computed
     * on the calling thread, and no log. Without one, the task starts with an empty mole uuid and
     * gets its mole data in onActivityResult.
     */
    public void startSnapAnalysis(int photoVectorId, String imagePath, String cameraImagePath, String locationData, SnapItem snapItem, ProgressBar progressBar) {
        ImageProcessingTask cameraTask;
        this.imagePath = imagePath;
        if (currentRecord != null) {
            cameraTask = new ImageProcessingTask(getActivity(), photoVectorId, imagePath,
                    cameraImagePath, locationData, snapItem, currentRecord.getUuid(), 0);
            cameraTask.setSmartSnapData(computeImageVector(imagePath, cameraImagePath, snapItem), currentRecord.getSsid(), null);
        } else {
            cameraTask = new ImageProcessingTask(getActivity(), photoVectorId,
                    imagePath, cameraImagePath, locationData, snapItem, "", 0);
        }
        queueOrRun(cameraTask);
    }

    /**
     * The classifier and the list are created in onPreExecute on the main thread, filled in
     * doInBackground, and handed to ItemRegistry in onPostExecute on the main thread.
     */
    private class ComputeVectorsTask extends AsyncTask<Void, Void, Boolean> {
        private SmartSnapClassifier embedder;
        private ImageRepository imageStore;
        private List<ImageData> vectors;
        private Activity activity;
        private int patientId;

        ComputeVectorsTask(Activity activity, int ssid, ImageRepository imageStore) {
            this.activity = activity;
            patientId = ssid;
            this.imageStore = imageStore;
        }

        /**
         * Scales to the 96 by 96 model input and returns the first output row.
         */
        private float[] embedBitmap(Bitmap rawBitmap) {
            Bitmap bitmap = Bitmap.createScaledBitmap(rawBitmap, 96, 96, false);
            float[] vector = embedder.classify(bitmap)[0];
            return vector;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The reused and newly created vector counts and the elapsed time are logged once,
            // after all moles are processed.
            long startTime = System.currentTimeMillis();
            MoleRepository moleStore = MoleRepository.getInstance(activity);
            Patient patient = new Patient();
            patient.setSsid(patientId);
            List<Mole> moles = moleStore.getMolesByBodySite(patient);
            int oldVector = 0;
            int newVector = 0;
            for (Mole m : moles) {
                List<Answer> microImages = imageStore.getImagesForMoleByType(m, SnapItem.ImageType.MICROIMAGE.ordinal());
                // A mole with no micro images still gets one entry, with an empty vector and empty
                // image data, so every mole is listed at least once.
                if (microImages == null || microImages.size() == 0) {
                    float[] coordinates = new float[0];
                    byte[] bitmap = new byte[0];
                    ImageData imageData = new ImageData(coordinates, bitmap, m.getSsid(), "");
                    imageData.setText(m.getUuid());
                    vectors.add(imageData);
                } else {
                    for (Answer img : microImages) {
                        // Images with null or empty data get no entry. Each entry carries the mole
                        // ssid, the image uuid (or an empty string) and the mole uuid as its text.
                        if (img.getImageData() != null && img.getImageData().length > 0) {
                            float[] coordinates;
                            // A stored vector is reused only when the site id is 1. Otherwise the
                            // image is embedded, marked with site id 1 and saved, so later runs
                            // reuse that vector.
                            if (img.getCoordinates() != null &&
                                    img.getCoordinates().length > 0 &&
                                    img.getSiteId() == 1) {
                                coordinates = img.getCoordinates();
                                oldVector ++;
                            } else {
                                Bitmap rawBitmap = BitmapFactory.decodeByteArray(img.getImageData(), 0, img.getImageData().length);
                                coordinates = embedBitmap(Bitmap.createScaledBitmap(rawBitmap, 96, 96, false));
                                img.setCoordinates(coordinates);
                                img.setSiteId(1);
                                imageStore.saveImage(img, false);
                                newVector++;
                            }
                            ImageData imageData = new ImageData(coordinates, img.getImageData(),
                                    m.getSsid(), img.getUuid() != null ?
                                    img.getUuid() : "");
                            imageData.setText(m.getUuid());
                            vectors.add(imageData);
                        }
                    }
                }
            }
            long timeDiff = System.currentTimeMillis() - startTime;
            AppLogger.logEvent(activity, "Calculated smart snap vectors for images. " +
                            "Old vectors used: " + oldVector + ". " + "New vectors created: "
                            + newVector + ". Model version: " + 1 + ". Time taken in millis: "
                            + timeDiff,
                    AppLogger.ActionType.none,
                    SyncedRecord.EntityType.IMAGE,
                    AppLogger.Severity.information,
                    "success");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Replaces whatever list the registry held with this task's list.
            ItemRegistry.getInstance().setItems(vectors);
            Log.i("SMART_SNAP", "onPostExecute");
        }

        @Override
        protected void onPreExecute() {
            vectors = new ArrayList<>();
            try {
                // If the model fails to load, the warning is logged and embedder stays null.
                embedder = new SmartSnapClassifier(activity);
            } catch (IOException e) {
                AppLogger.logWarning(activity, e, getClass(), "Caught exception while creating instance of tflite model. " +
                        "Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
            Log.i("SMART_SNAP", "onPreExecute");
        }
    }
}
