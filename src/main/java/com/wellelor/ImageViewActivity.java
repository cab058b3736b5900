package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-size viewer for the session image. The image is shown in an AnnotationView, which zooms,
 * pans and toggles the annotation overlay, with the checkup's images as a thumbnail row below it.
 * Extras: IS_GENERAL_DERMATOLOGY lists every image of the checkup instead of the micro images,
 * IS_SPOT_TYPE_MOLE applies the registration angles passed in "rotation".
 */
public class ImageViewActivity extends BaseActivity {

    private Answer image;
    private List<Answer> images;
    private float[] rotations;
    private int firstImagePosition;
    private boolean generalDermatology;
    private boolean spotTypeMole;
    private AnnotationView annotationView;
    private FrameLayout imageContainer;
    private View thumbnailsView;
    private LinearLayout thumbnailsLayout;
    private ProgressBar progressBar;
    private ImageRepository database;
    private ActionMode actionMode;

    /**
     * Every action item is handled by the annotation view. Closing the mode, after a save or with
     * Back, goes back to the plain viewer.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return annotationView != null && annotationView.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return annotationView != null && annotationView.onMenuItemSelected(item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            findViewById(R.id.annotationColorMenu).setVisibility(View.GONE);
            show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        imageContainer = findViewById(R.id.image_container);
        thumbnailsView = findViewById(R.id.thumbnails_scroll);
        thumbnailsLayout = findViewById(R.id.thumbnails_layout);
        database = ImageRepository.getInstance(this);

        generalDermatology = getIntent().getBooleanExtra("IS_GENERAL_DERMATOLOGY", false);
        spotTypeMole = getIntent().getBooleanExtra("IS_SPOT_TYPE_MOLE", false);
        rotations = getIntent().getFloatArrayExtra("rotation");

        image = SessionState.getImage(this);
        if (image == null) {
            finish();
            return;
        }
        loadImages();
        showThumbnails();
        show();
    }

    /**
     * The images of the session checkup, picked as the checkup row does. Without a checkup, or
     * when the image is not among them, only the session image is listed.
     */
    private void loadImages() {
        Checkup checkup = SessionState.getCheckup(this);
        images = null;
        if (checkup != null && checkup.getSsid() == image.getSpotId()) {
            if (generalDermatology)
                images = database.getAllImagesForCheckup(checkup);
            else
                images = database.getImagesForCheckupByType(checkup, SnapItem.ImageType.MICROIMAGE.ordinal(), -1);
            firstImagePosition = CheckupDatabaseHandler.getInstance(this).getFirstImagePosition(checkup);
        }
        if (images == null || indexOf(image) < 0) {
            images = new ArrayList<>();
            images.add(image);
            firstImagePosition = 0;
        }
    }

    private int indexOf(Answer item) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getSsid() == item.getSsid())
                return i;
        }
        return -1;
    }

    /**
     * One thumbnail per image; a tap makes that image the session image and shows it. The row is
     * hidden when there is only one image.
     */
    private void showThumbnails() {
        thumbnailsLayout.removeAllViews();
        if (images.size() < 2) {
            thumbnailsView.setVisibility(View.GONE);
            return;
        }
        int size = (int) getResources().getDimension(R.dimen.thumbnail_size);
        int padding = (int) getResources().getDimension(R.dimen.border_size);
        for (final Answer item : images) {
            ImageView thumbnailView = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMargins(padding, 0, padding, 0);
            thumbnailView.setLayoutParams(layoutParams);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            byte[] thumbnail = item.getImageData();
            if (thumbnail != null && thumbnail.length > 0)
                thumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
            thumbnailView.setOnClickListener(v -> onThumbnailClicked(item));
            thumbnailsLayout.addView(thumbnailView);
        }
        thumbnailsView.setVisibility(View.VISIBLE);
    }

    private void onThumbnailClicked(Answer item) {
        if (actionMode != null)
            return;
        image = item;
        SessionState.setImage(this, image);
        show();
    }

    /**
     * Shows the current image. An image without full-size data is downloaded first;
     * ImageLoadTask then calls onSyncComplete, which shows it.
     */
    public void show() {
        Answer storedImage = database.findExistingImage(image);
        if (storedImage != null)
            image = storedImage;
        releaseViewer();
        if (image.getAnnotationData() == null || image.getAnnotationData().length == 0) {
            HttpRequest.setProgressVisible(progressBar, true);
            HttpRequest.executeTask(this, new ImageLoadTask(this, progressBar, image));
            return;
        }
        HttpRequest.setProgressVisible(progressBar, false);
        annotationView = new AnnotationView(this, image);
        imageContainer.addView(annotationView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applyRotation();
        // A stored annotation file without local overlay data is fetched; restoreViewer shows it.
        if ((image.getImageBytes() == null || image.getImageBytes().length == 0)
                && !StringUtils.isBlank(image.getFilePath())) {
            AnnotationView.openAnnotation(this, image);
        }
        setTitle(DateFormatter.formatLocalDate(image));
        invalidateOptionsMenu();
    }

    /**
     * The registration angle of image i is rotations[firstImagePosition + i], as in the checkup
     * row. Angles exist only for moles.
     */
    private void applyRotation() {
        int index = indexOf(image);
        if (spotTypeMole && rotations != null && index >= 0 && firstImagePosition + index < rotations.length) {
            annotationView.setRotation(rotations[firstImagePosition + index]);
        }
    }

    private void releaseViewer() {
        if (annotationView != null) {
            annotationView.release();
            imageContainer.removeView(annotationView);
            annotationView = null;
        }
    }

    /**
     * Called after the annotation has been loaded or saved: leaves the editor and shows the image
     * again with its overlay.
     */
    public void restoreViewer() {
        if (actionMode != null) {
            // onDestroyActionMode shows the image.
            actionMode.finish();
        } else {
            show();
        }
    }

    /**
     * Slides the thumbnail row out while the image is zoomed and back in at zoom 1.
     */
    public void animateThumbnails(boolean visible) {
        if (images == null || images.size() < 2)
            return;
        float offset = visible ? 0 : thumbnailsView.getHeight();
        thumbnailsView.animate()
                .translationY(offset)
                .alpha(visible ? 1f : 0f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .start();
    }

    @Override
    protected void onSyncComplete() {
        Answer downloaded = SessionState.getImage(this);
        // ImageLoadTask stores the downloaded image as the session image.
        if (downloaded != null && downloaded.getSsid() == image.getSsid())
            image = downloaded;
        show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_view, menu);
        boolean loaded = annotationView != null;
        menu.findItem(R.id.annotationButton).setEnabled(loaded);
        menu.findItem(R.id.showButton).setEnabled(loaded);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.annotationButton) {
            if (annotationView != null && actionMode == null) {
                annotationView.resetZoom();
                actionMode = startSupportActionMode(actionModeCallback);
            }
            return true;
        } else if (id == R.id.showButton) {
            if (annotationView != null)
                annotationView.toggleOverlay();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        releaseViewer();
        super.onDestroy();
    }
}
