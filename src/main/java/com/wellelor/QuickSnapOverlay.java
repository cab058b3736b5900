/*
 * Keeps one process-wide QuickSnap prompt, held entirely in static fields so it carries over
 * between activities. activate stores the pending items and marks the prompt active. show then
 * fills the activity's QuickSnap view with the first item's thumbnail, up to three more images and
 * a prompt text. It also attaches a layout listener that collapses or expands the view by its
 * screen position. animateOut slides the overlay away; when the slide ends the overlay is
 * dismissed and the spot profile activity opens, while the cancel button and reset clear the state
 * and let the host activity refresh.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class that shows the QuickSnap prompt overlay and animates it
 * away when the QuickSnap images are assigned to a profile
 */
public class QuickSnapOverlay {

    /**
     * Set by activate and cleared by reset, by the cancel button, or by show when the layout lacks
     * the overlay. show and animateOut do nothing while it is false.
     */
    private static boolean active = false;
    private static List<SyncedRecord> snapItems;
    private static TranslateAnimation slideAnimation;
    /**
     * The activity the overlay was last shown in. Only WoundListActivity and BodyMapActivity hosts
     * are notified when the prompt ends.
     */
    private static Context host;
    private static View overlayView;
    /**
     * Created once, on the first show that finds a container, and reused afterwards, so it keeps
     * the prompt height and screen height read at that first show.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The default slide is built from the overlay's current position only if no target-specific
     * animation was prepared. reset runs at once rather than when the slide ends, so isActive
     * turns false and the items are dropped while the overlay is still moving. The overlay itself
     * is removed in the animation's end callback.
     */
    public static void animateOut(final Activity activity) {
        if (active) {
            if (slideAnimation == null) {
                buildSlideAnimation(activity, null);
            }
            overlayView.startAnimation(slideAnimation);
            reset();
        }
    }

    /**
     * Requires at least one snap item, because the first one is read unconditionally. Returns null
     * when the activity's layout has no QuickSnap view, leaving the static state untouched.
     */
    private static View createOverlay(final BaseActivity activity) {
        View container = activity.findViewById(R.id.quick_snap_layout);
        if (container != null) {
            ImageView thumbnail = container.findViewById(R.id.thumbnail);

            // Show the image of the first QuickSnap item, cropped when it is a lesion
            byte[] snapImage = new byte[0];
            if (snapItems.get(0) instanceof BodypartMole) {
                BodypartMole lesion = (BodypartMole) snapItems.get(0);
                int imageId = lesion.getImageId();
                SnapItem snapItem = BodyPartDatabase.getInstance(activity).getImageBySsid(imageId);
                // If the database has no image for the id, or cropping fails, the raw stored image
                // is used instead. When there is no stored image at all, the thumbnail stays
                // empty.
                try {
                    Bitmap bitmap = lesion.getCroppedBitmap(activity, snapItem.getImageData(), R.dimen.tbp_overview_image_size);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    snapImage = stream.toByteArray();
                } catch (Exception e) {
                    if (snapItem != null) {
                        snapImage = snapItem.getImageData();
                    }
                }
            } else if (snapItems.get(0) instanceof SnapItem) {
                SnapItem snapItem = (SnapItem) snapItems.get(0);
                snapImage = snapItem.getImageData();
            }
            if (snapImage == null) {
                snapImage = new byte[0];
            }
            // An empty array does not decode, so the background then gets a drawable with no
            // bitmap rather than an old picture.
            Bitmap bgBitmap = BitmapFactory.decodeByteArray(snapImage, 0, snapImage.length);
            thumbnail.setBackground(new BitmapDrawable(activity.getResources(), bgBitmap));
            // The thumbnail is the icon size less three border widths, so it fits inside the
            // framed icon.
            int spotImageSize = (int) (activity.getResources().getDimension(R.dimen.abcd_icon_size) - 3f * activity.getResources().getDimension(R.dimen.border_size));
            thumbnail.getLayoutParams().width = spotImageSize;
            thumbnail.getLayoutParams().height = spotImageSize;

            ImageView[] images = new ImageView[3];
            images[0] = container.findViewById(R.id.image1);
            images[1] = container.findViewById(R.id.image2);
            images[2] = container.findViewById(R.id.image3);
            // Items at indexes 1 to 3 fill the three small images. A missing item, a non-SnapItem
            // or empty data sets a null bitmap, which clears any image left from an earlier show.
            // For example, with two items only image1 shows a picture.
            for (int i = 1; i <= 3; ++i) {
                Bitmap bitmap = null;
                if ((snapItems.size() > i) && (snapItems.get(i) instanceof SnapItem)) {
                    SnapItem snapItem = (SnapItem) snapItems.get(i);
                    byte[] imageData = snapItem.getImageData();
                    if ((imageData != null) && (imageData.length > 0)) {
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    }
                }
                images[i - 1].setImageBitmap(bitmap);
            }

            // Set the 'create profile' prompt text
            TextView description = container.findViewById(R.id.text);
            String subject = activity.getString(R.string.mole);
            // The word for a patient replaces the one for a mole when the activity's class name,
            // in lower case, contains the patient type string.
            if (activity.getLocalClassName().toLowerCase().contains(activity.getString(R.string.type_patient))) {
                subject = activity.getString(R.string.patient).toLowerCase();
            }
            description.setText(String.format(activity.getString(R.string.quick_snap_create_profile), subject));

            // Attach a click listener to the cancel button
            container.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared before dismissing so later show calls do nothing. The
                    // item list stays in place until the next activate or reset.
                    active = false;
                    dismiss();
                    if ((host != null) && (host instanceof WoundListActivity)) {
                        ((WoundListActivity) host).updateListFragment();
                    } else if ((host != null) && (host instanceof BodyMapActivity)) {
                        ((BodyMapActivity) host).onQuickSnapCancelled();
                    }
                    host = null;
                }
            });
        }

        return container;
    }

    /**
     * Removes the layout listener and collapses the view to the 1-pixel height that the listener
     * treats as collapsed. It then recycles the bitmaps of the container's direct ImageView
     * children, skipping ImageButtons, so a dismissed overlay's pictures are released. A second
     * call only nulls the already-null reference.
     */
    public static void dismiss() {
        if (overlayView != null) {
            overlayView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            overlayView.getLayoutParams().height = 1;
            if (overlayView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) overlayView;
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    View view = viewGroup.getChildAt(i);
                    if ((view instanceof ImageView) && !(view instanceof ImageButton)) {
                        ImageView imgView = (ImageView) view;
                        if ((imgView.getDrawable() != null) && (imgView.getDrawable() instanceof BitmapDrawable)
                                && (((BitmapDrawable) imgView.getDrawable()).getBitmap() != null)) {
                            ((BitmapDrawable) imgView.getDrawable()).getBitmap().recycle();
                            imgView.setImageBitmap(null);
                        }
                        if ((imgView.getBackground() != null) && (imgView.getBackground() instanceof BitmapDrawable)
                                && (((BitmapDrawable) imgView.getBackground()).getBitmap() != null)) {
                            ((BitmapDrawable) imgView.getBackground()).getBitmap().recycle();
                            // The background is replaced with a solid colour because a recycled
                            // bitmap can no longer be drawn.
                            imgView.setBackgroundColor(Color.WHITE);
                        }
                    }
                }
            }
            overlayView.requestLayout();
        }
        overlayView = null;
    }

    public static List<SyncedRecord> getSnapItems() {
        // Returns a fresh empty list when nothing is pending, so changes made to that list are not
        // kept.
        return (snapItems == null) ? new ArrayList<>() : snapItems;
    }

    public static boolean isActive() {
        return active;
    }

    public static void activate(List<SnapItem> newItems) {
        active = true;
        // Copies the given list so that later changes to the caller's list do not change the
        // pending items.
        snapItems = new ArrayList<>(newItems);
    }

    /**
     * Needs overlayView to be set. With a destination view, the overlay slides to that view's
     * position. Without one, it moves one width right and one height up; for example, an overlay
     * at (0, 1500) sized 1080 by 200 slides by (1080, -200).
     */
    public static void buildSlideAnimation(final Activity activity, View destinationView) {
        float destinationX = 0;
        float destinationY = 0;
        if (destinationView != null) {
            destinationX = destinationView.getX();
            destinationY = destinationView.getY();
        } else {
            destinationX = overlayView.getX() + overlayView.getWidth();
            destinationY = overlayView.getY() - overlayView.getHeight();
        }
        slideAnimation = new TranslateAnimation(0, destinationX - overlayView.getX(),
                0, destinationY - overlayView.getY());
        slideAnimation.setDuration(activity.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Ignore
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
                Intent intent = new Intent(activity, WoundActivity.getSpotProfileActivityClass());
                activity.startActivity(intent);
                // Cleared so the next animateOut builds a fresh default animation instead of
                // reusing this one.
                slideAnimation = null;
            }
        });
    }

    /**
     * Show the QuickSnap prompt overlay in the given activity
     */
    public static void show(BaseActivity activity) {
        if (active) {
            QuickSnapOverlay.host = activity;

            // Create the overlay. If the layout has no QuickSnap view, deactivate
            View container = createOverlay(activity);
            // The previous overlay may belong to another activity. Detaching the shared listener
            // from it first keeps one listener from being registered on two view trees.
            if ((overlayView != null) && (layoutListener != null)) {
                overlayView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            overlayView = container;
            if (container != null) {
                final int height = (int) activity.getResources().getDimension(R.dimen.height_help_prompt);
                container.getLayoutParams().height = height;
                if (layoutListener == null) {
                    final int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            boolean isExpanded = (overlayView.getLayoutParams().height > 1);
                            // The overlay collapses while its top is in the upper three quarters
                            // of the screen and reopens below that. With a 2000-pixel screen the
                            // cut-off is 1500, so an overlay at y 1200 shrinks to 1 pixel. Layout
                            // is requested only when the state changes, so a repeated layout pass
                            // leaves the view as it is.
                            if (overlayView.getY() < 3 * screenHeight / 4f) {
                                if (isExpanded) {
                                    overlayView.getLayoutParams().height = 1;
                                    overlayView.requestLayout();
                                }
                            } else if (!isExpanded) {
                                overlayView.getLayoutParams().height = height;
                                overlayView.requestLayout();
                            }
                        }
                    };
                }
                overlayView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                // The layout has no QuickSnap view, so the prompt is switched off rather than kept
                // for a later show.
                active = false;
            }
        }
    }

    /**
     * Clears the prompt state without touching the view. A WoundListActivity host also refreshes
     * its list.
     */
    public static void reset() {
        active = false;
        snapItems = null;
        if ((host != null) && (host instanceof WoundListActivity)) {
            ((WoundListActivity) host).updateListFragment();
        }
        host = null;
    }
}
