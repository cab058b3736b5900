package com.wellelor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drmolescope.R;

public class ImageCompareActivity extends BaseActivity {

    private Answer leftImage;
    private Answer rightImage;

    /**
     * Needs at least two pointers. Writes the point halfway between pointer 0 and pointer 1 into
     * mid instead of allocating a new one.
     */
    private void computeMidpoint(PointF mid, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        mid.set(x / 2, y / 2);
    }

    /**
     * Angle in degrees, -180 to 180, of the vector from pointer 1 to pointer 0. With pointer 0 at
     * (10,10) and pointer 1 at (0,0), it is 45.
     */
    private float computeRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    private void showBitmap(final ImageView imageView, byte[] imageBytes) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        imageView.setImageBitmap(bitmap);
        // Posted so that the view has been laid out and reports a non-zero size.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Matrix imageMatrix = imageView.getImageMatrix();
                int imageViewWidth = imageView.getWidth();
                int imageViewHeight = imageView.getHeight();
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();

                float scaleX, scaleY;

                // Compares aspect ratios by cross-multiplying. The image is scaled to cover the
                // whole view and overflow in one direction. For a 1000x500 view and a 400x400
                // image, the else branch gives scale 1000/400 = 2.5, so the image becomes
                // 1000x1000.
                if (imageWidth * imageViewHeight > imageViewWidth * imageHeight) {
                    scaleX = imageViewHeight;
                    scaleY = imageHeight;
                } else {
                    scaleX = imageViewWidth;
                    scaleY = imageWidth;
                }
                float scale = scaleX / scaleY;
                // setScale replaces the whole matrix, dropping any earlier pan or rotation.
                imageMatrix.setScale(scale, scale);
                imageView.setImageMatrix(imageMatrix);
            }
        });
    }

    /**
     * Distance between the first two pointers; pointers (3,4) apart give 5.
     */
    private float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupZoomPan(ImageView imageView) {
        // Each view gets its own listener, so the two images keep separate pan, zoom and rotation
        // state.
        imageView.setOnTouchListener(new View.OnTouchListener() {

            //These matrices will be used to move and zoom image
            Matrix matrix = new Matrix();
            Matrix savedMatrix = new Matrix();
            Matrix prev_matrix = new Matrix();

            // These constants will be used in touch event to identify what user wants
            final static int NONE = 0;
            final static int DRAG = 1;
            final static int ZOOM = 2;
            int mode = NONE;

            float[] rotation_vector = null;
            float start_angle = 0;
            float ang = 0;
            //this points will be used to remember where user pressed screen first time
            PointF start = new PointF();
            PointF mid = new PointF();
            //we are using spacing to check if the user first pressed 2 fingers
            float oldDist = 1;
            //this float [] will be used to retrieve the values of the matrix
            float[] values = new float[9];
            //these var accumulate the translation of finished drags
            float x = 0;
            float y = 0;
            float previousTransX = 0;
            float previousTransY = 0;

            @Override
            public boolean onTouch(View ImageView1, MotionEvent event) {
                //this is ImageView on which when user touches does whatever we will write inside this method
                ImageView Imgview = (ImageView) ImageView1;

                //The width and the height of the ImageView limit how far the image can be translated.
                float rightBorder = Imgview.getWidth() / 2.f;
                // With an 800-pixel-wide view, the accumulated pan must stay strictly between -400
                // and 400.
                float leftBorder = Imgview.getWidth() * -1 / 2.f;
                float lowerBorder = Imgview.getHeight() / 2.f;
                float topBorder = Imgview.getHeight() * -1 / 2.f;


                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    //this will mean user is touching screen
                    case MotionEvent.ACTION_DOWN:
                        //we will change the mode to DRAG
                        matrix.set(Imgview.getImageMatrix());
                        savedMatrix.set(matrix);
                        prev_matrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                        rotation_vector = null;
                        break;
                    //when user puts second finger on screen then this will be called
                    case MotionEvent.ACTION_POINTER_DOWN:
                        //Check how much distance is between two fingers this will help
                        //setting the zoom value
                        oldDist = computeSpacing(event);
                        // Fingers closer than 10 pixels never enter ZOOM, which keeps newDist /
                        // oldDist away from a tiny divisor.
                        if (oldDist > 10f) {
                            //if 2 fingers touched at same time
                            savedMatrix.set(matrix);
                            prev_matrix.set(matrix);
                            computeMidpoint(mid, event);
                            mode = ZOOM;
                        }

                        // Set even when ZOOM was not entered, but rotation is only applied in ZOOM
                        // mode.
                        rotation_vector = new float[4];
                        rotation_vector[0] = event.getX(0);
                        rotation_vector[1] = event.getX(1);
                        rotation_vector[2] = event.getY(0);
                        rotation_vector[3] = event.getY(1);
                        //get current rotation of line between 2 fingers
                        start_angle = computeRotation(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The remaining finger does nothing until a new ACTION_DOWN starts a drag.
                        mode = NONE;
                        rotation_vector = null;
                        break;
                    case MotionEvent.ACTION_UP:
                        //the last finger went up, so let's save the translation
                        y += previousTransY;
                        x += previousTransX;
                        previousTransX = 0;
                        previousTransY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            //if our mode is DRAG we dragging as one finger
                            matrix.set(savedMatrix);
                            float tempTransX = event.getX() - start.x;
                            float tempTransY = event.getY() - start.y;

                            // An offset past a border is not stored, so on that axis the image
                            // stays at the last in-bounds position.
                            if (x + tempTransX > leftBorder && x + tempTransX < rightBorder) {
                                previousTransX = tempTransX;
                            }

                            if (y + tempTransY > topBorder && y + tempTransY < lowerBorder) {
                                previousTransY = tempTransY;
                            }

                            matrix.postTranslate(previousTransX, previousTransY);

                            // saves the transform
                            prev_matrix.set(matrix);

                        } else if (mode == ZOOM && event.getPointerCount() == 2) {
                            float newDist = computeSpacing(event);
                            //reset matrix to last known state when image was touched
                            matrix.set(savedMatrix);
                            if (newDist > 10f) {
                                float scale = (newDist / oldDist); //setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
                                matrix.postScale(scale, scale, mid.x, mid.y);
                                matrix.getValues(values);


                                // keep the resulting scale within its limits
                                float sX, sY;

                                sX = values[Matrix.MSCALE_X];
                                sY = values[Matrix.MSKEW_Y];
                                // Scale factor regardless of rotation: at scale 2 rotated 90
                                // degrees, MSCALE_X is 0 and MSKEW_Y is 2, giving 2.
                                double finalScale = Math.sqrt(sX * sX + sY * sY);
                                // Accepts scales strictly between 0.9 and 3. Beyond those limits,
                                // only a change back toward them is accepted; otherwise the last
                                // accepted matrix is restored.
                                if ((finalScale >= 3 && scale < 1) || (finalScale < 3 && finalScale > 0.90f) || (finalScale <= 0.90f && scale > 1)) {
                                    prev_matrix.set(matrix);
                                } else matrix.set(prev_matrix);
                            }
                            if (rotation_vector != null) {
                                float rotation = computeRotation(event);
                                float newRot = rotation - start_angle;
                                ang = rotation;

                                // Rotates about the view centre by the angle turned since the
                                // second finger went down.
                                matrix.postRotate(newRot, Imgview.getMeasuredWidth() / 2.f, Imgview.getMeasuredHeight() / 2.f);
                            }
                        }
                        break;

                }

                Imgview.setImageMatrix(matrix);
                // Consuming ACTION_DOWN is what delivers the later MOVE and UP events to this
                // listener.
                return true;
            }
        });
    }

    private void loadImages() {
        ImageView leftImageView, rightImageView;

        TextView leftDateView, rightDateView;

        leftImageView = (ImageView) findViewById(R.id.image_compare_1);

        rightImageView = (ImageView) findViewById(R.id.image_compare_2);

        leftDateView = (TextView) findViewById(R.id.image_compare_date_1);

        rightDateView = (TextView) findViewById(R.id.image_compare_date_2);

        ImageRepository database = ImageRepository.getInstance(this);

        // The "_id" extras carry session ids and are looked up through the id column first. The
        // "_ssid" extras are the fallback for getImageById.
        int leftSessionId = getIntent().getIntExtra("image_1_id", -1);

        int rightSessionId = getIntent().getIntExtra("image_2_id", -1);

        int leftSsid = getIntent().getIntExtra("image_1_ssid", -1);

        int rightSsid = getIntent().getIntExtra("image_2_ssid", -1);

        leftImage = database.getImageByColumn(getString(R.string.id), String.valueOf(leftSessionId));

        if (leftImage == null) {
            leftImage = database.getImageById(leftSsid);
        }

        rightImage = database.getImageByColumn(getString(R.string.id), String.valueOf(rightSessionId));

        if (rightImage == null)
            rightImage = database.getImageById(rightSsid);

        // Without stored bytes, the image is fetched asynchronously and shown later through
        // replaceImage.
        if (leftImage.getAnnotationData() != null && leftImage.getAnnotationData().length != 0)
            showBitmap(leftImageView, leftImage.getAnnotationData());
        else
            new ImageLoadTask(this, null, leftImage, null).execute();

        if (rightImage.getAnnotationData() != null && rightImage.getAnnotationData().length != 0)
            showBitmap(rightImageView, rightImage.getAnnotationData());
        else
            new ImageLoadTask(this, null, rightImage, null).execute();

        leftDateView.setText(DateFormatter.formatLocalDate(leftImage));

        rightDateView.setText(DateFormatter.formatLocalDate(rightImage));

        setupZoomPan(leftImageView);

        setupZoomPan(rightImageView);

    }

    /**
     * Called after an asynchronous image has been loaded.
     *
     * @param image the loaded image.
     */
    public void replaceImage(Answer image) {
        // Matched by ssid, with the left side checked first. An image matching neither side is
        // ignored.
        if (image.getSsid() == leftImage.getSsid()) {
            this.leftImage = image;
            byte[] imageData = image.getAnnotationData();
            ImageView leftImageView = (ImageView) findViewById(R.id.image_compare_1);
            showBitmap(leftImageView, imageData);
        } else if (image.getSsid() == rightImage.getSsid()) {
            this.rightImage = image;
            byte[] imageData = image.getAnnotationData();
            ImageView rightImageView = (ImageView) findViewById(R.id.image_compare_2);
            showBitmap(rightImageView, imageData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_compare);
        loadImages();

    }
}
