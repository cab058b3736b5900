/*
 * Shows a tappable body map for the session patient, in either a front/back or a sides layout, and
 * opens the imaging screen filtered to the tapped region. onCreate reads the size of the female
 * front/back drawable and derives one scale from image pixels to screen pixels, and that scale is
 * reused for every map image. The touch listener divides touch positions by this scale and
 * hit-tests them against fixed rectangles, storing bodySite, facing and bodySide for
 * openSelectedImaging to send as extras. The same scale places the highlight overlay and the
 * per-region count icons, which come from BodyPartDatabase counts. toggle switches layouts and
 * reloads everything; onStop frees the bitmap, and onRestart reloads the patient and the image.
 */
package com.wellelor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.drmolescope.R;

public class FullBodyImagingMapActivity extends BaseActivity {
    private Patient patient;
    /**
     * Screen pixels per pixel of the unscaled map. For example, a 1080 px screen over a 640 px
     * wide image gives 1.6875.
     */
    private float scale;
    private View highlightView;
    private ImageView imageView;
    private RelativeLayout countLayout;
    private View serialImagingButton;
    /**
     * True selects the front/back layout and false the sides layout. It chooses both the hit test
     * and the icon positions.
     */
    private boolean frontBack;
    /**
     * Selection from the last tap, with -1 meaning none or unspecified. Front/back hits use facing
     * 0 and 1, sides hits use facing 3 and 2, and regions without a left or right half keep
     * bodySide at -1.
     */
    private int bodySite, facing, bodySide;
    private ToggleButton frontBackButton, sidesButton, allButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbi_map);
        drawerToggle = MenuHandler.setupDrawer(this);
        countLayout = (RelativeLayout) findViewById(R.id.countLayout);
        frontBackButton = (ToggleButton) findViewById(R.id.frontBackButton);
        sidesButton = (ToggleButton) findViewById(R.id.sidesButton);
        allButton = (ToggleButton) findViewById(R.id.allButton);
        serialImagingButton = findViewById(R.id.serial_imaging_btn);
        imageView = (ImageView) findViewById(R.id.imageView);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight are filled in without allocating
        // a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.fbi_female_front_back, options);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The 1f makes this a float division. Integer division would truncate the scale to 0 or 1.
        scale = 1f * screenWidth / options.outWidth;
        imageView.getLayoutParams().width = screenWidth;
        // Keeps the drawable's aspect ratio at full screen width.
        imageView.getLayoutParams().height = (int) (options.outHeight * scale);
        highlightView = findViewById(R.id.highlight);

        patient = SessionState.getPatient(this);
        // A deleted patient closes the screen. A null patient skips all map setup, but the message
        // dialog below can still appear.
        if(patient != null && patient.isDeleted()) {
            finish();
        } else if (patient != null) {
            updateAllButton();
            // Selects the front/back layout at start through the button's own click handling.
            frontBackButton.performClick();
            // Deferred until after layout, because addCountIcon draws nothing while the image view
            // still has zero width or height.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    populateCountIcons();
                }
            });

            imageView.setOnTouchListener(new View.OnTouchListener() {
                // The touch-down position is kept so MOVE events can measure drift from it.
                private float touchDownX, touchDownY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            // Converts to unscaled image pixels. For example, a touch at x=540
                            // with scale 1.6875 becomes 320.
                            int tappedX = (int) (touchDownX / scale);
                            int tappedY = (int) (touchDownY / scale);
                            handleTap(tappedX, tappedY);
                            // Returning true on DOWN is what makes the later MOVE, UP and CANCEL
                            // events reach this listener.
                            return true;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            bodySite = -1;
                            highlightRegion(-1, -1, -1, -1);
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                            // Opens only if the selection survived. A cancel, or a drift of over
                            // 50 screen pixels during MOVE, resets bodySite to -1.
                            if (bodySite != -1) {
                                openSelectedImaging();
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE: {
                            float distance = Math.abs(touchDownX - event.getX());
                            float yDistance = Math.abs(touchDownY - event.getY());
                            if(distance > 50 || yDistance > 50) {
                                bodySite = -1;
                                highlightRegion(-1, -1, -1, -1);
                            }
                            return true;
                        }
                        default:
                            break;
                    }
                    return false;
                }
            });

            new ImageTask(this, patient);
        }
        if(getIntent().getBooleanExtra(getString(R.string.show_message), false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.error_select_bodypart));
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    private void handleTap(int x, int y) {
        if (frontBack) {
            hitTestFrontBack(x,y);
        } else {
            hitTestSides(x,y);
        }
    }

    // Coordinates are in pixels of the unscaled body map image.
    private void hitTestFrontBack(int x, int y) {
        // All three values are reset so that a miss leaves -1. The inequalities are strict, so a
        // tap exactly on a boundary such as x=103 matches nothing.
        bodySite = -1;
        facing = -1;
        bodySide = -1;
        if (y < 160 && y > 68) {
            if (x > 103 && x < 220) {
                bodySite = 11;
                facing = 0;
                highlightRegion(103, 68, 220, 160);
            } else if (x > 420 && x < 537) {
                bodySite = 11;
                facing = 1;
                highlightRegion(420, 68, 537, 160);
            }
        } else if (y > 160 && y < 370) {
            if (x < 313 && x > 10) {
                facing = 0;
                if (x < 103 && x > 10) {
                    bodySite = 9;
                    bodySide = 1;
                    highlightRegion(10, 160, 103, 370);
                } else if (x > 103 && x < 220) {
                    bodySite = 12;
                    highlightRegion(103, 160, 220, 370);
                } else if (x > 220 && x < 313) {
                    bodySite = 9;
                    bodySide = 0;
                    highlightRegion(220, 160, 313, 370);
                }
            } else if (x > 327 && x < 631) {
                facing = 1;
                if (x < 420 && x > 327) {
                    bodySite = 9;
                    bodySide = 0;
                    highlightRegion(327, 160, 420, 370);
                } else if (x > 420 && x < 537) {
                    bodySite = 12;
                    highlightRegion(420, 160, 537, 370);
                } else if (x > 537 && x < 631) {
                    bodySite = 9;
                    bodySide = 1;
                    highlightRegion(537, 160, 631, 370);
                }
            }
        } else if (y > 370 && y < 470) {
            // For example, a tap at (150, 400) gives site 2, facing 0 and, since x<162, bodySide
            // 1, highlighting 103,370–162,470.
            if (x > 103 && x < 220) {
                bodySite = 2;
                facing = 0;
                if (x < 162) {
                    bodySide = 1;
                    highlightRegion(103, 370, 162, 470);
                } else {
                    bodySide = 0;
                    highlightRegion(162, 370, 220, 470);
                }
            } else if (x > 420 && x < 537) {
                bodySite = 2;
                facing = 1;
                if (x < 479) {
                    bodySide = 0;
                    highlightRegion(420, 370, 479, 470);
                } else {
                    bodySide = 1;
                    highlightRegion(479, 370, 537, 470);
                }
            }
        } else if (y > 470 && y < 675) {
            if (x > 103 && x < 220) {
                bodySite = 1;
                facing = 0;
                if (x < 162) {
                    bodySide = 1;
                    highlightRegion(103, 470, 162, 675);
                } else {
                    bodySide = 0;
                    highlightRegion(162, 470, 220, 675);
                }
            } else if (x > 420 && x < 537) {
                bodySite = 1;
                facing = 1;
                if (x < 479) {
                    bodySide = 0;
                    highlightRegion(420, 470, 479, 675);
                } else {
                    bodySide = 1;
                    highlightRegion(479, 470, 537, 675);
                }
            }
        }
        // A miss hides the highlight, because highlightRegion shows nothing when left is not
        // positive.
        if(bodySite == -1) highlightRegion(-1, -1, -1, -1);
    }

    /**
     * Same scheme for the sides layout. The left figure reports facing 3 and the right figure
     * facing 2. Taps with y from 178 to 243 match no region.
     */
    private void hitTestSides(int x, int y) {
        bodySite = -1;
        facing = -1;
        bodySide = -1;
        if (y < 178 && y > 83) {
            if (x > 188 && x < 299) {
                bodySite = 11;
                facing = 3;
                highlightRegion(188, 83, 299, 178);
            } else if (x > 341 && x < 453) {
                bodySite = 11;
                facing = 2;
                highlightRegion(341, 83, 453, 178);
            }
        } else if (y > 243 && y < 351) {
            if (x > 188 && x < 299) {
                bodySite = 12;
                facing = 3;
                highlightRegion(188, 243, 299, 351);
            } else if (x > 341 && x < 453) {
                bodySite = 12;
                facing = 2;
                highlightRegion(341, 243, 453, 351);
            }
        } else if (y > 351 && y < 595) {
            if (x > 188 && x < 299) {
                bodySite = 2;
                bodySide = 0;
                facing = 3;
                highlightRegion(188, 351, 299, 595);
            } else if (x > 18 && x < 188 && y < 423) {
                bodySite = 2;
                bodySide = 1;
                facing = 3;
                highlightRegion(18, 351, 188, 423);
            } else if (x > 18 && x < 188) {
                bodySite = 1;
                bodySide = 1;
                facing = 3;
                highlightRegion(18, 423, 188, 595);
            }
            // This second chain runs even after the left chain matched. Its x ranges do not
            // overlap the left ones, so at most one chain sets a region.
            if (x > 341 && x < 453) {
                bodySite = 2;
                bodySide = 1;
                facing = 2;
                highlightRegion(341, 351, 453, 595);
            } else if (x > 453 && x < 623 && y < 423) {
                bodySite = 2;
                bodySide = 0;
                facing = 2;
                highlightRegion(453, 351, 623, 423);
            } else if (x > 453 && x < 623) {
                bodySite = 1;
                bodySide = 0;
                facing = 2;
                highlightRegion(453, 423, 623, 595);
            }
        } else if (y > 595 && y < 732) {
            if (x > 164 && x < 299) {
                bodySite = 1;
                bodySide = 0;
                facing = 3;
                highlightRegion(164, 595, 299, 732);
            } else if (x > 341 && x < 476) {
                bodySite = 1;
                bodySide = 1;
                facing = 2;
                highlightRegion(341, 595, 476, 732);
            }
        }
        if(bodySite == -1) highlightRegion(-1, -1, -1, -1);
    }

    /**
     * Sends whatever the last hit test or showAll left in the three fields, including -1 values.
     */
    private void openSelectedImaging() {
        Intent intent = new Intent(this, FullBodyImagingActivity.class);
        intent.putExtra(getString(R.string.body_site), bodySite);
        intent.putExtra(getString(R.string.facing), facing);
        intent.putExtra(getString(R.string.body_side), bodySide);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to consume the item.
        return drawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onHelpShown() {
        // The prompt is anchored at the screen's horizontal centre and at half the image view's
        // height.
        GuideActivity.showPrompt(this, getResources().getString(R.string.help_fbi_select_body_part),
                getResources().getDisplayMetrics().widthPixels / 2, imageView.getHeight() / 2,
                GuideActivity.GuideDirection.center);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reads the patient from the database while the screen was stopped. If the lookup
        // returns null, the current patient object is kept.
        PatientDatabaseHandler db = new PatientDatabaseHandler(this);
        Patient temp = db.findExistingPatient(patient);
        db.close();

        if (temp != null) {
            patient = temp;
            SessionState.setPatient(this, temp);
        }
        if(patient == null || patient.isDeleted()) {
            finish();
        } else {
            // Needed because onStop recycled the bitmap and removed the count icons.
            reloadImage();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The bitmap is recycled to release its memory while stopped. The image view is then
        // cleared so it never draws the recycled bitmap.
        if(imageView != null && imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if(drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
                imageView.setImageBitmap(null);
            }
        }
        countLayout.removeAllViews();
    }

    private void highlightRegion(int left, int top, int right, int bottom) {
        // The highlight is hidden first. Any left value of 0 or less, including the -1 used to
        // clear, leaves it hidden.
        highlightView.setVisibility(View.GONE);
        if(left > 0) {
            // Scaled image coordinates are offset by the image view's position. For example, with
            // scale 1.5 the region 103–220 maps to x=154.5 plus imageView.getX(), with width 175.
            highlightView.setX(left * scale + imageView.getX());
            highlightView.setY(top * scale + imageView.getY());
            highlightView.getLayoutParams().width = (int) ((right - left) * scale);
            highlightView.getLayoutParams().height = (int) ((bottom - top) * scale);
            highlightView.setVisibility(View.VISIBLE);
        }
    }

    private void reloadImage() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        Bitmap image;
        // Gender 1 selects the male drawables, and any other value selects the female ones.
        if(patient.getGender() != 1) {
            image = frontBack ? decodeScaledBitmap(R.drawable.fbi_female_front_back, screenWidth) :
                    decodeScaledBitmap(R.drawable.fbi_female_sides, screenWidth);
        } else {
            image = frontBack ? decodeScaledBitmap(R.drawable.fbi_male_front_back, screenWidth) :
                    decodeScaledBitmap(R.drawable.fbi_male_sides, screenWidth);
        }
        imageView.setImageBitmap(image);
        // The old highlight is dropped because it was placed for the previous image.
        highlightRegion(-1, -1, -1, -1);
        populateCountIcons();
        updateAllButton();
    }

    @Override
    protected void onSyncComplete() {
        // Refreshes the counts after a sync. The null check matters because both calls dereference
        // patient.
        if (patient != null) {
            updateAllButton();
            populateCountIcons();
        }
    }

    private void populateCountIcons() {
        // Old icons are removed first so repeated calls do not stack them. Each call passes
        // (bodySite, facing, bodySide) as the hit tests produce them, plus that region's
        // bottom-right corner. For example, (11, 0, -1) sits at 220,160, the corner of the
        // 103,68–220,160 rectangle.
        countLayout.removeAllViews();
        if(frontBack) {
            addCountIcon(11, 0, -1, 220, 160);
            addCountIcon(12, 0, -1, 220, 370);

            addCountIcon(9, 0, 1, 103, 370);
            addCountIcon(9, 0, 0, 313, 370);

            addCountIcon(2, 0, 1, 162, 470);
            addCountIcon(2, 0, 0, 220, 470);

            addCountIcon(1, 0, 1, 162, 675);
            addCountIcon(1, 0, 0, 220, 675);


            addCountIcon(11, 1, -1, 537, 160);
            addCountIcon(12, 1, -1, 537, 370);

            addCountIcon(9, 1, 0, 420, 370);
            addCountIcon(9, 1, 1, 631, 370);

            addCountIcon(2, 1, 0, 479, 470);
            addCountIcon(2, 1, 1, 537, 470);

            addCountIcon(1, 1, 0, 479, 675);
            addCountIcon(1, 1, 1, 537, 675);
        } else {
            addCountIcon(11, 3, -1, 299, 178);
            addCountIcon(12, 3, -1, 299, 351);

            addCountIcon(2, 3, 0, 299, 595);
            addCountIcon(1, 3, 0, 299, 732);

            addCountIcon(2, 3, 1, 188, 423);
            addCountIcon(1, 3, 1, 188, 595);


            addCountIcon(11, 2, -1, 453, 178);
            addCountIcon(12, 2, -1, 453, 351);

            addCountIcon(2, 2, 1, 453, 595);
            addCountIcon(1, 2, 1, 476, 732);

            addCountIcon(2, 2, 0, 623, 423);
            addCountIcon(1, 2, 0, 623, 595);
        }
    }

    private void addCountIcon(int region, int orientation, int side, int x, int y) {
        // The count is filtered by patient and region. No icon is added when the count is zero or
        // the image view has not been laid out yet.
        long count = BodyPartDatabase.getInstance(this).countImages(patient.getSsid(), region, orientation, side);
        if(count > 0 && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
            int countIconSize = (int) getResources().getDimension(R.dimen.circle_icon_small);
            ImageView countIcon = new ImageView(this);

            countIcon.setImageDrawable(createClinicIconDrawable(count, false));
            // Subtracting the icon size puts the icon's bottom-right at the given corner, so it
            // sits inside the region.
            countIcon.setX(x * scale + imageView.getX() - countIconSize);
            countIcon.setY(y * scale + imageView.getY() - countIconSize);
            countIcon.setLayoutParams(new RelativeLayout.LayoutParams(countIconSize, countIconSize));
            countLayout.addView(countIcon);
        }
    }

    public void showAll(View v) {
        // Sets all three fields to -1 so the imaging screen receives no region filter.
        bodySite = -1;
        facing = -1;
        bodySide = -1;
        openSelectedImaging();
    }

    public void startSerialImaging(View v) {
        Intent intent = new Intent(this, CameraActivity.class);
        // The image type is sent as the enum's ordinal int.
        intent.putExtra(getString(R.string.image_type), SnapItem.ImageType.BODY_PART_IMAGE.ordinal());
        intent.putExtra(getString(R.string.is_tbp_serial_imaging), true);
        startActivity(intent);
    }

    public void toggle(View v) {
        // Any view other than the front/back button selects the sides layout.
        frontBack = v.getId() == R.id.frontBackButton;
        updateToggleState(frontBack ? frontBackButton : sidesButton, frontBack ? sidesButton : frontBackButton);
        if (patient != null) {
            reloadImage();
        }
    }

    private void updateAllButton() {
        // Passing -1 for region, orientation and side counts all of the patient's images. When the
        // count is zero, the button is disabled and drawn at half opacity.
        long count = BodyPartDatabase.getInstance(this).countImages(patient.getSsid(), -1, -1, -1);
        allButton.setCompoundDrawables(null, null, createClinicIconDrawable(count, true), null);
        allButton.setEnabled(count > 0);
        if(count > 0) allButton.setAlpha(1.0f);
        else allButton.setAlpha(0.5f);
    }
}
