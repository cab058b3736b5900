/*
 * Crop screen shown after a camera capture; it reuses ImageCropFragment's cropping and adds a
 * retake button that hands control back to the camera activity.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drmolescope.R;

public class CameraImageCropFragment extends ImageCropFragment {

    /**
     * The path and image type go into the fragment arguments, which Android keeps when it
     * re-creates the fragment.
     */
    public static CameraImageCropFragment newInstance(String path, int imageType) {
        CameraImageCropFragment fragment = new CameraImageCropFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PATH", path);
        args.putInt("ARG_IMAGE_TYPE", imageType);
        fragment.setArguments(args);
        return fragment;
    }

    private void onRetakeClicked(View v) {
        // Does nothing when the host activity is not a BaseCameraActivity.
        if (!(activity instanceof BaseCameraActivity)) return;
        BaseCameraActivity cameraActivity = (BaseCameraActivity) activity;
        cameraActivity.onRetakeRequested();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedState) {
        return inflater.inflate(R.layout.fragment_camera_image_crop, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        // The base class sets up its crop views on the inflated layout before the retake listener
        // is added.
        super.onViewCreated(view, state);
        view.findViewById(R.id.retake_button)
                .setOnClickListener(v -> onRetakeClicked(v));
    }

}
