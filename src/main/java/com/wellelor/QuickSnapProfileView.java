/*
 * Holds one app-wide quick snap prompt panel in static fields and drives it through a fixed
 * sequence. A setShowing overload records the selected items and raises the show flag. show() then
 * fills the panel found in the given activity from that selection and attaches a layout listener.
 * Either finish() slides the panel away and opens WoundActivity, or its cancel button closes it
 * and notifies the activity. close() collapses the panel, removes the listener and recycles its
 * bitmaps.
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

public class QuickSnapProfileView {
    /**
     * Raised only by setShowing; show() and finish() do nothing while it is false.
     */
    private static boolean show = false;
    private static View view = null;
    // This listener hides the view while the keyboard is up
    private static ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;

    /**
     * Index 0 fills the main thumbnail and indexes 1 to 3 fill the three smaller images; show()
     * reads index 0, so it needs a non-empty selection.
     */
    private static List<SyncEntity> selection = null;
    /**
     * Stays null until setViewAnimation builds one, and is cleared when that animation ends, so
     * the next finish() builds a fresh default.
     */
    private static TranslateAnimation animation;
    /**
     * Kept so that stopShowing and the cancel button can call back into the activity that showed
     * the panel.
     */
    private static Context savedContext = null;

    /**
     * The panel is set to its full height before the listener is attached. The listener collapses
     * it again whenever it has been pushed high on the screen.
     */
    public static void show(BaseActivity context) {
        if (show) {
            savedContext = context;
            view = getQuickSnapView(context);

            if (view != null) {
                final int heightView = (int) context.getResources().getDimension(R.dimen.height_help_prompt);
                view.getLayoutParams().height = heightView;

                // When the view is pushed up by the keyboard, it is hidden so the keyboard is visible.
                // Otherwise it's shown again
                if(keyboardListener == null) {
                    // Captured once along with heightView, because the listener is built only on
                    // the first call and reused after that.
                    final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                    keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Height 1 is the collapsed state set here and in close(), so anything
                            // above 1 counts as shown.
                            boolean isVisible = view.getLayoutParams().height > 1;

                            // For example, with a 1920-pixel screen the threshold is 1440, so a
                            // panel with its top at y=1000 is collapsed.
                            if (view.getY() < (screenHeight * 3 / 4f)) {
                                if (isVisible) {
                                    view.getLayoutParams().height = 1;
                                    view.requestLayout();
                                }
                            }
                            else if (!isVisible) {
                                view.getLayoutParams().height = heightView;
                                view.requestLayout();
                            }
                        }
                    };
                }
                view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
            }
            else {
                // If the activity has no panel layout the flag is dropped, so a later finish()
                // does nothing.
                show = false;
            }
        }
    }

    public static void close() {
        // Setting height to 1, rather than 0, so that views still have measurements, and return correct results (for GlobalLayoutListener)
        if (view != null) {
            // Removed before view is cleared, because the listener reads the static view on every
            // layout pass.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            view.getLayoutParams().height = 1;

            if(view instanceof ViewGroup) {
                // Recycle all the photos to reduce memory usage
                ViewGroup group = (ViewGroup) view;
                ImageView imageView;

                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);

                    // ImageButton is a subclass of ImageView, so it is excluded here to keep the
                    // button's image.
                    if (child instanceof ImageView && !(child instanceof ImageButton)) {
                        imageView = (ImageView) child;

                        if (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable &&
                                ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
                            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                            imageView.setImageBitmap(null);
                        }

                        if (imageView.getBackground() != null && imageView.getBackground() instanceof BitmapDrawable &&
                                ((BitmapDrawable) imageView.getBackground()).getBitmap() != null) {
                            ((BitmapDrawable) imageView.getBackground()).getBitmap().recycle();
                            // The white background replaces the recycled bitmap so that the view
                            // does not draw it again.
                            imageView.setBackgroundColor(Color.WHITE);
                        }
                    }
                }
            }

            view.requestLayout();
        }
        // Cleared even when no panel was found, so setViewAnimation and finish() need show() to
        // run again first.
        view = null;
    }

    public static boolean isShowing() {
        return show;
    }

    public static void stopShowing() {
        show = false;
        selection = null;
        if (savedContext != null && savedContext instanceof WoundListActivity)
            ((WoundListActivity) savedContext).showAllMoles();
        savedContext = null;
    }

    public static void setShowing(List<GalleryImage> imageList) {
        show = true;
        // The list is copied, so later changes to the caller's list do not reach the panel.
        selection = new ArrayList<>(imageList);
    }

    public static void setShowing(BodyPartMole mole) {
        show = true;
        selection = new ArrayList<>();
        selection.add(mole);
    }

    /**
     * Returns the live list when one is set, and a new empty list otherwise.
     */
    public static List<SyncEntity> getSelection() {
        if (selection == null) {
            return new ArrayList<>();
        }
        else {
            return selection;
        }
    }

    private static View getQuickSnapView(final BaseActivity context) {
        View view;
        view = context.findViewById(R.id.quick_snap_layout);

        if (view != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);

            // Stays empty if the first item is neither a BodyPartMole nor a GalleryImage.
            byte[] blob = new byte[0];
            // set the main imageView (which is 1st image)
            if (selection.get(0) instanceof BodyPartMole) {
                BodyPartMole bodyPartMole = (BodyPartMole) selection.get(0);
                int image_id = bodyPartMole.getImage_id();
                BodyPartImage bodyPartImage = BodyPartDatabaseHandler.getInstance(context).getImage(image_id);

                Bitmap moleBitmap;
                try {
                    // A null bodyPartImage throws here as well, and the catch then leaves blob
                    // empty. Any other failure falls back to the uncropped thumbnail.
                    moleBitmap = bodyPartMole.getCroppedBitmap(context, null, bodyPartImage.getThumbnail(), R.dimen.tbp_overview_image_size);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    moleBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    blob = stream.toByteArray();
                }
                catch (Exception e) {
                    if (bodyPartImage != null)
                        blob = bodyPartImage.getThumbnail();
                }
            }
            else if (selection.get(0) instanceof GalleryImage) {
                blob = ((GalleryImage) selection.get(0)).getThumbnail();
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            imageView.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            // set the size of image_button as a square
            int size = (int) (context.getResources().getDimension(R.dimen.abcd_icon_size) - 3 *
                    context.getResources().getDimension(R.dimen.border_size));
            imageView.getLayoutParams().width = size;
            imageView.getLayoutParams().height = size;

            // set relative view images to previously selected images
            ImageView[] imageViews = new ImageView[] {(ImageView) view.findViewById(R.id.image1),
                    (ImageView) view.findViewById(R.id.image2), (ImageView) view.findViewById(R.id.image3)};
            // i runs from 1 to 3 over selection indexes and fills imageViews[i-1]. Slots beyond
            // the selection, or holding non-gallery items, are set to null, which clears any image
            // shown before.
            for (int i = 1; i <= 3; i++) {
                Bitmap relatedBitmap = null;

                if (selection.size() > i)
                    if (selection.get(i) instanceof GalleryImage) {
                        byte[] relatedBlob = ((GalleryImage) selection.get(i)).getThumbnail();
                        if (relatedBlob != null && relatedBlob.length > 0)
                            relatedBitmap = BitmapFactory.decodeByteArray(relatedBlob, 0, relatedBlob.length);
                    }
                imageViews[i - 1].setImageBitmap(relatedBitmap);
            }

            // set text
            String type = context.getString(R.string.mole);
            // The label switches to the patient word when the activity's class name, in lower
            // case, contains the type_patient string.
            if (context.getLocalClassName().toLowerCase().contains(context.getString(R.string.type_patient)))
                type = context.getString(R.string.patient).toLowerCase();
            ((TextView) view.findViewById(R.id.text)).setText(String.format(context.getString(R.string.quick_snap_create_profile), type));
            // set cancel button
            View cancelButton = view.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is dropped before close(), so the panel is not filled again until
                    // setShowing is called.
                    show = false;
                    close();
                    if (savedContext != null && savedContext instanceof WoundListActivity)
                        ((WoundListActivity) savedContext).showAllMoles();
                    else if (savedContext != null && savedContext instanceof BodyMapActivity)
                        ((BodyMapActivity) savedContext).closeQuickSnapProfileView();
                    savedContext = null;
                }
            });
        }
        return view;
    }

    /**
     * The translation is measured from the panel's current position. With no endView and a panel
     * at (100,800) that is 300 wide and 200 tall, the target is (400,600), a shift of +300 and
     * -200.
     */
    public static void setViewAnimation(final Activity context, View endView) {

        float toEndX, toEndY;
        if (endView != null) {
            toEndX = endView.getX();
            toEndY = endView.getY();
        }
        else {
            // without a target view, slide up and to the right by the view's own size
            toEndX = (view.getX() + view.getWidth());
            toEndY = (view.getY() - view.getHeight());
        }

        // Animate sliding view to the target position
        animation = new TranslateAnimation(0, toEndX - view.getX(), 0, toEndY - view.getY());
        // Uses the platform's medium animation duration.
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // at the end of the animation, go to WoundActivity
                close();
                Intent intent = new Intent(context, WoundActivity.class);
                context.startActivity(intent);
                QuickSnapProfileView.animation = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static void finish(Activity context) {

        if (show) {
            if (animation == null)
                setViewAnimation(context, null);
            // stopShowing runs straight after the animation starts, so the flag and selection are
            // already cleared when onAnimationEnd opens WoundActivity.
            view.startAnimation(animation);
            stopShowing();
        }
    }
}
