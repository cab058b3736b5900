/*
 * Shows an image in a crop view inside a BaseCameraActivity and, on confirm, writes the cropped
 * bitmap back over the same path. newInstance packs the path and image type into the fragment
 * arguments, and onCreate unpacks them. onViewCreated asks the activity to start manual cropping
 * for that path and wires the confirm button to cropAndSave.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;
import com.isseiaoki.simplecropview.CropImageView;

public class ImageCropFragment extends QuestionnaireBaseFragment {

    private static final String ARG_PATH = "ARG_PATH";
    private static final String ARG_IMAGE_TYPE = "ARG_IMAGE_TYPE";
    /**
     * Set from getContext in onViewCreated and null until then, which the type check in
     * cropAndSave also rejects.
     */
    protected Context activity;
    private String imagePath;
    private int imageType;
    private CropImageView cropView;
    private View progressView;

    private void onConfirmClicked(View view) {
        cropAndSave();
    }

    public static ImageCropFragment newInstance(String imagePath, int imageType) {
        ImageCropFragment imageCropFragment = new ImageCropFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, imagePath);
        args.putInt(ARG_IMAGE_TYPE, imageType);
        imageCropFragment.setArguments(args);
        return imageCropFragment;
    }

    private void cropAndSave() {
        // Shows progress, replaces the file at imagePath with the cropped bitmap, then returns
        // control to the activity through onAnnotationChanged with null.
        if (!(activity instanceof BaseCameraActivity)) {
            return;
        }
        HttpRequest.setProgressVisible(progressView, true);
        Bitmap bitmapCropped = cropView.getCroppedBitmap();
        BitmapUtils.saveBitmap(activity, imagePath, bitmapCropped);
        ((BaseCameraActivity) activity).onAnnotationChanged(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString(ARG_PATH);
            // Without arguments the path stays null and the type stays 0.
            imageType = getArguments().getInt(ARG_IMAGE_TYPE);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_crop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getContext();
        // Outside a BaseCameraActivity the view is left unset, so the confirm button gets no
        // listener.
        if (!(activity instanceof BaseCameraActivity)) {
            return;
        }
        Toolbar bottomToolbar = view.findViewById(R.id.toolbar_bottom);
        if (bottomToolbar != null) {
            ThemeHelper.styleToolbar(activity, bottomToolbar);
            bottomToolbar.setBackgroundColor(activity.getResources().getColor(R.color.background));
        }
        ((BaseCameraActivity) activity).startManualCrop(imagePath, true, imageType);
        cropView = view.findViewById(R.id.crop_image_view);
        progressView = view.findViewById(R.id.progressBar);
        view.findViewById(R.id.confirm_button).setOnClickListener( v -> onConfirmClicked(v));
        ThemeHelper.setGestureExclusion((Activity) activity, cropView);
    }
}
