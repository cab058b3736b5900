/*
 * Drives a capture sequence as a small state machine keyed on currentDevice. Each completed
 * capture moves from the first dermoscope to the second, then to a clinical capture, and finally
 * opens the study form for the mole. Selecting a device sets deviceSpecsName. That name tags the
 * processing task and the specs JSON, and it is also what onContentRefresh searches images by when
 * it updates the capture status. onCreate hides the clinical controls and selects the first
 * device.
 */
package com.wellelor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import org.json.JSONObject;

/**
 * Capture sequence: a dermoscopic image with WelleLor II, then with DermLite, then a clinical
 * overview, then the clinical study form.
 */
public class DermDxCameraActivity extends DermEngineCameraActivity {

    /**
     * Holds the string resource id of the device's display name, or -1 when no device is selected.
     */
    int currentDevice;
    /**
     * The resource id of the matching specs name, or -1 when the device has none.
     */
    int deviceSpecsName;

    /**
     * Ids other than the two known devices leave the specs name at -1. The content is refreshed
     * before the early return, so the status updates even when the device is cleared.
     */
    private void selectDevice(int deviceNameId){
        currentDevice = deviceNameId;
        deviceSpecsName = -1;
        if (deviceNameId == R.string.device_name_wellelor_ii)
            deviceSpecsName = R.string.specs_device_name_wellelor_ii;
        else if (deviceNameId == R.string.device_name_dermlite)
            deviceSpecsName = R.string.specs_device_name_dermlite;
        onContentRefresh();

        if (deviceNameId <= 0)
            return;
        // currentDevice is already set at this point, so the default-device branch in
        // setCaptureMode does not call selectDevice again.
        setCaptureMode(SnapItem.ImageType.MICROIMAGE.ordinal());
        String message = getString(R.string.camera_attach_dermoscope_take_dermoscopic, getString(deviceNameId));
        showDialogMessage(message);
    }

    private void showDialogMessage(String message){
        AlertDialog dialog = buildMessageDialog(message, "");
        // rename okay
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.done);
    }

    /**
     * A missing image, or one with ssid 0, hides Next; otherwise the loading animation starts.
     */
    protected void updateCaptureStatus(Answer result){
        if (result == null || result.getSsid() == 0) {
            nextButton.setVisibility(View.INVISIBLE);
            return;
        }

        startLoadingAnimation();
    }

    @Override protected void setCaptureMode(int mode){
        super.setCaptureMode(mode);

        // set your mode
        if (mode ==  SnapItem.ImageType.CLINICAL.ordinal()) {
            clinicalToggle.setVisibility(View.VISIBLE);
            clinicalIcon.setVisibility(View.VISIBLE);
            // Clearing the device switches the lookup in onContentRefresh to the latest clinical
            // image.
            selectDevice(-1);
        }
        else{
            nonClinicalToggle.setVisibility(View.VISIBLE);
            nonClinicalIcon.setVisibility(View.VISIBLE);

            // Entering a non-clinical mode with no device defaults to WelleLor II.
            if (currentDevice <= 0){
                selectDevice(R.string.device_name_wellelor_ii);
            }
        }
    }

    @Override protected void onCaptureComplete(){
        // The device reached determines the next step: the first dermoscope leads to the second,
        // the second leads to the clinical capture, and otherwise the study form opens.
        if (currentDevice == R.string.device_name_wellelor_ii)
            selectDevice(R.string.device_name_dermlite);
        else if (currentDevice == R.string.device_name_dermlite) {
            selectDevice(-1);
            String message = getString(R.string.camera_detach_dermoscope_take_overview);
            showDialogMessage(message);
            setCaptureMode(SnapItem.ImageType.CLINICAL.ordinal());
        }
        else{
            // show clinical study form
            Intent formIntent = new Intent(this, ClinicalStudyFormActivity.class);
            formIntent.putExtra(getString(R.string.mole_ssid), mole.getSsid());
            formIntent.putExtra(getString(R.string.mole_uuid), mole.getUuid());

            startActivity(formIntent);
        }
    }

    @Override protected void processImage(){
        // execute the image processing task on a separate thread
        ImageProcessingTask task = new ImageProcessingTask(this,
                captureMode, currentImage.name, currentImage.filePath, currentImage.caption,
                mole.getSsid(), mole.getUuid(), null, false);
        // The task is tagged with the device's specs name only when a device is selected; clinical
        // captures stay untagged.
        if (deviceSpecsName > 0)
            task.setImageUuid(getString(deviceSpecsName));

        HttpRequest.executeTaskOn(this, task, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        clinicalToggle.setVisibility(View.GONE);
        clinicalIcon.setVisibility(View.GONE);

        selectDevice(R.string.device_name_wellelor_ii);
    }

    @Override
    public String buildSpecsJson(String facing, float focalLength, String modelName){
        String json = super.buildSpecsJson(facing, focalLength, modelName);
        // With no device selected, the JSON built by the superclass is returned unchanged.
        if (deviceSpecsName <= 0)
            return json;

        try {
            JSONObject specsObj = new JSONObject(json);
            // append type of device
            specsObj.put(getString(R.string.specs_key_device_type), getString(deviceSpecsName));

            return specsObj.toString();
        } catch(Exception ax){
            // If parsing fails, the error is logged and the unmodified JSON is returned.
            AppLogger.logWarning(this, ax, getClass(), "Exception " + ax.getMessage(),
                    -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.IMAGE);
        }

        return json;
    }

    @Override protected void readIntentExtras(){
        super.readIntentExtras();
        // Forces the first capture into microimage mode whatever the intent specified.
        this.captureMode = SnapItem.ImageType.MICROIMAGE.ordinal();
    }

    @Override
    protected void onContentRefresh() {
        // get records
        // Looks up the image by device when one is selected; otherwise it takes the clinical
        // image.
        Answer result = deviceSpecsName > 0 ? moleDatabase.findImageIdByComment(mole.getSsid(), getString(deviceSpecsName)) :
                moleDatabase.getLastImageByMoleId(mole.getSsid(), SnapItem.ImageType.CLINICAL.ordinal());

        updateCaptureStatus(result);
    }

}
