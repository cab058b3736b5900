/*
 * Captures photos of a card: first the front and then, when a back is required, the back. Each
 * saved image path goes into resultIntent under the card_front or card_back string. The card type
 * extra picks the image types: type 1 is secondary, type 2 is government and never needs a back,
 * and any other value is insurance. When both sides are done, the images are sent through a
 * GroupLoadTask for the session's patient if the "send images" extra is set, or else returned with
 * RESULT_OK. Back returns RESULT_CANCELED with whatever paths were already stored.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import java.util.ArrayList;

public class CameraXCardActivity extends CameraXActivity
{
    private int cardType;
    private boolean backRequired;
    private ImageView frontPreview;
    private ImageView backPreview;
    private int imageCount;

    private void onCaptureClick(View view)
    {
        // The capture button calls the countdown-finished handler directly.
        onCountdownFinished();
    }

    private void onLibraryClick(View view)
    {
        checkStoragePermissionAndPick();
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.activity_card_camera);
    }

    @Override
    protected void initCardCapture()
    {
        // Type 1 is a secondary card and type 2 a government card, which never needs a back. Any
        // other value, including a missing extra (0), means an insurance card.
        cardType = getIntent().getIntExtra("card type extra", 0);
        imageSource = ImageSource.DERMTECH_CARD_IMAGES;
        // A back is required by default when the extra is missing.
        backRequired = getIntent().getBooleanExtra("IS_BACK_REQUIRED", true);
        torchState = TorchState.OFF;

        if (cardType == 1)
        {
            cardImageType = SnapItem.ImageType.SECONDARY_CARD_FRONT;
        } else if (cardType == 2)
        {
            cardImageType = SnapItem.ImageType.GOVERNMENT_CARD_FRONT;
            backRequired = false;
        } else
        {
            cardImageType = SnapItem.ImageType.INSURANCE_CARD_FRONT;
        }

        if (!backRequired)
        {
            // Hides the front and back preview area when only one side is taken.
            findViewById(R.id.layout_preview).setVisibility(View.GONE);
        }

        imageType = cardImageType.ordinal();
        frontPreview = findViewById(R.id.image_front_preview);
        backPreview = findViewById(R.id.image_back_preview);
    }

    @Override
    protected void onImagesCaptured(ArrayList<ImageExport> capturedImages)
    {
        if (capturedImages == null || capturedImages.size() == 0) { return; }

        // Always takes the last captured image; with one image, both branches give index 0.
        String imagePath = capturedImages.get(capturedImages.size() == 1 ? 0 : capturedImages.size() - 1).name;

        // The first capture is the front (side 0), and every later one is treated as the back.
        int cardSide = ++imageCount == 1 ? 0 : 1;

        resultIntent.putExtra(getString(cardSide == 0 ? R.string.card_front : R.string.card_back),
                imagePath);

        // After the front, this switches to the back type, re-enables the controls and shows the
        // front as a thumbnail. Without a required back, or after the back, the screen finishes.
        if (cardSide == 0 && backRequired)
        {
            // Any front other than insurance switches to the secondary back. Government cards
            // never reach here because their backRequired is false.
            cardImageType = cardImageType == SnapItem.ImageType.INSURANCE_CARD_FRONT ?
                    SnapItem.ImageType.INSURANCE_CARD_BACK : SnapItem.ImageType.SECONDARY_CARD_BACK;
            imageType = cardImageType.ordinal();
            setControlsEnabled(true);
            ((TextView) findViewById(R.id.instructions)).setText(getString(R.string.position_back));
            byte[] bytes = BitmapUtils.loadScaledBytes(this, imagePath, (int) getResources().getDimension(R.dimen.header_image_size));
            Bitmap previewImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            frontPreview.setBackground(new BitmapDrawable(getResources(), previewImage));
            // Clears the image resource so only the background bitmap shows.
            frontPreview.setImageResource(0);
        } else
        {
            finishWithImages(cardType);
        }
    }

    @Override
    protected void initMacroModeButton()
    {
        findViewById(R.id.button_capture).setOnClickListener(this::onCaptureClick);
        findViewById(R.id.action_library).setOnClickListener(this::onLibraryClick);
        findViewById(R.id.action_flash).setOnClickListener(this::toggleTorch);
        findViewById(R.id.cancel_button).setOnClickListener(this::cancel);
    }

    @Override
    protected void onPreResume()
    {
        if (UxCamTracker.isTrackingDisabled(this)) { return; }

        // Re-reads the type with a default of -1, so a missing extra is tagged as an insurance
        // screen here.
        int cardType = getIntent().getIntExtra("card type extra", -1);

        if (cardType == 2)
        {
            UxCamTracker.tagScreen(this, "Capture ID Image", "DT Test Consent");
        } else
        {
            // The flow tag depends on whether a back is required.
            UxCamTracker.tagScreen(this, "Capture Insurance Images", backRequired ? "Account" : "DT Test Consent");
        }
    }

    @Override
    public void onBackPressed()
    {
        // Returns any path already stored, such as the front, along with the cancel result.
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    public void toggleTorch(View view)
    {
        TorchState newMode = torchState == TorchState.ON ? TorchState.OFF : TorchState.ON;
        boolean torchSuccess = cameraFragment.setTorchEnabled(newMode == TorchState.ON);
        // The state and icon change only when the camera reports that the torch change succeeded.
        if (torchSuccess)
        {
            torchState = newMode;
            int torchDrawable = (newMode == TorchState.ON) ? R.drawable.ic_camera_flash_on : R.drawable.ic_camera_flash_off;
            ((ImageView) findViewById(R.id.action_flash)).setImageDrawable(ContextCompat.getDrawable(this, torchDrawable));
        }
    }

    private void finishWithImages(int cardType)
    {
        SpotNavigator.trackImageAdded(this, "Image Added", cardImageType.ordinal(), getCaptureRequestCode());
        if (getIntent().getBooleanExtra("send images", false))
        {
            // Row cardType holds this card's front and back paths, and the other rows stay null.
            // With no back taken, the back entry is null.
            String[][] images = new String[3][2];

            images[cardType][0] = resultIntent.getStringExtra(getString(R.string.card_front));
            images[cardType][1] = resultIntent.getStringExtra(getString(R.string.card_back));

            Patient patient = SessionState.getPatient(CameraXCardActivity.this);
            // Sends the images together with the camera fragment instead of finishing here.
            HttpRequest.executeTask(this, new GroupLoadTask(this, patient, images, cameraFragment));
        } else
        {
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    protected void onRefreshData()
    {
        super.onRefreshData();

        // With tracking disabled, only the occlusion below is skipped.
        if (UxCamTracker.isTrackingDisabled(this)) { return; }

        // The previews are occluded only for the card image source.
        if (imageSource == ImageSource.DERMTECH_CARD_IMAGES)
        {
            UxCamTracker.occludeSensitiveView(this, frontPreview);
            UxCamTracker.occludeSensitiveView(this, backPreview);
        }
    }

    @Override
    protected int getCaptureRequestCode()
    {
        return R.string.camera_view_name_card;
    }
}
