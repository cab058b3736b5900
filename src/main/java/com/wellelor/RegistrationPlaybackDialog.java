/*
 * Plays back a mole's stored micro images as a timed sequence, one per second, placing each frame
 * by a per-frame transform taken from the activity's image registration. onCreateView loads the
 * frames and registration, sizes the frames, derives a horizontal origin, wires the buttons and
 * touch handler, then starts playback. startPlayback schedules showFrame on a Timer thread, which
 * decodes and scales the bitmap there and posts the view changes to the UI thread. Zoom buttons
 * rescale between 1 and 2, drags scroll the container, and dismissing cancels the timer and
 * recycles the shown bitmap.
 */
package com.wellelor;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drmolescope.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RegistrationPlaybackDialog extends DialogFragment implements
		OnClickListener, OnTouchListener {

	private RelativeLayout container;
	private ImageView imageView;
	private List<Answer> frames;
	private ImageRegistration registration;
	private ImageRepository store;
	/**
	 * Volatile because showFrame writes it on the timer thread while click handlers read it on the
	 * UI thread.
	 */
	private volatile boolean playing;
	private Timer timer;
	private float originX;
	private float lastTouchX;
	private float lastTouchY;
	private int frameWidth;
	private float zoom = 1;

	public static RegistrationPlaybackDialog newInstance() {

		RegistrationPlaybackDialog result = new RegistrationPlaybackDialog();
		// Retaining the instance keeps fields such as frameWidth across recreation, so the
		// frameWidth == 0 check in onCreateView computes it only once.
		result.setRetainInstance(true);
		return result;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.playButton:
			startPlayback();
			break;
		case R.id.zoomInButton:
			setZoom(zoom + 0.1f);
			break;
		case R.id.zoomOutButton:
			setZoom(zoom - 0.1f);
			break;
		}
	}

	private void startPlayback() {

		// Prevents a second overlapping schedule; playing is cleared only by the last frame or by
		// onDismiss.
		if (!playing) {

			playing = true;
			if (timer != null) {
				timer.cancel();
			}
			// One Timer for all frames, frame i firing at i seconds. showFrame therefore runs off the
			// UI thread.
			timer = new Timer();
			// Frame i is delayed 1000 * i ms, so frame 3 appears after three seconds and frame 0
			// at once.
			for (int i = 0; i < frames.size(); i++) {
				final int frame = i;
				timer.schedule(new TimerTask() {

					@Override
					public void run() {

						showFrame(frame);
					}
				}, 1000 * i);
			}
		}
	}

	private void showFrame(int frame) {

		Answer frameInfo = frames.get(frame);
		SnapItem item = store.findExistingImage(frameInfo);
		if (item != null) {
			byte[] bytes;
			// Annotated image data wins when present and non-empty; otherwise the raw image is
			// shown.
			if (item.getAnnotationData() != null
					&& item.getAnnotationData().length > 0) {
				bytes = item.getAnnotationData();
			} else {
				bytes = item.getImageData();
			}
			final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length);
			// Height keeps the source aspect ratio: frameWidth 600 with a 1000x800 bitmap gives
			// 600x480.
			final Bitmap scaled = Bitmap.createScaledBitmap(bmp, frameWidth,
					(int) (1f * frameWidth * bmp.getHeight() / bmp
							.getWidth()), true);

			// Index 0 and 1 are offsets in frame widths and frame heights, index 2 is a rotation
			// in radians; e.g. transform[0] 0.1, originX 0.8, zoom 1 gives (0.1 + 0.8 + 0.5) * 600
			// = 840 px.
			final double[] transform = registration.getTransform(frame);
			final Activity activity = getActivity();
			// A fragment no longer attached has no activity; the frame is then skipped but the
			// last-frame check below still runs.
			if (activity != null ) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					container.setScaleX(zoom);
					container.setScaleY(zoom);
					imageView.setImageBitmap(scaled);
					imageView.setPivotX(0f);
					imageView.setPivotY(0f);
					imageView
							.setTranslationX((float) ((transform[0] + originX + (zoom/2) ))
									* frameWidth);
					imageView.setTranslationY((float) (transform[1])
							* (int) (1f * frameWidth * bmp.getHeight() / bmp
									.getWidth()));
					imageView.setRotation((float) Math.toDegrees(transform[2]));
				}
			});
			}
		}
		// Clearing playing after the final frame lets the play button restart the sequence.
		if (frame == frames.size() - 1) {

			playing = false;
		}
	}

	private void setZoom(float zoom) {
		
		// Requests outside 1 to 2 are ignored and leave the current zoom unchanged.
		if (zoom < 1f || zoom > 2f) return;
		this.zoom = zoom;
		if (!playing) {
			// When idle, the final frame is redrawn so the new zoom shows at once; during playback
			// the next scheduled frame picks it up.
			showFrame(frames.size() - 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		WoundActivity activity = (WoundActivity) getActivity();
		View rootView = inflater.inflate(R.layout.activity_image_registration,
				container, false);
		// Screen width is used as the height, making the dialog area square.
		int height = activity.getResources().getDisplayMetrics().widthPixels;
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				height));
		registration = activity.getImageRegistration();
		// Without a registration the dialog dismisses itself and the inflated view is returned
		// unused.
		if (registration == null) {
			dismiss();
		} else {
			this.container = (RelativeLayout) rootView
					.findViewById(R.id.layout);
			imageView = (ImageView) rootView.findViewById(R.id.imageView);
			this.container.setOnTouchListener(this);
			this.container.getLayoutParams().height = height;

			store = ImageRepository.getInstance(activity);
			frames = store.getMicroImagesForMole(SessionState.getMole(activity));
			// frames take three quarters of the screen width minus the margins
			if (frameWidth == 0) {
				frameWidth = (int) ((activity.getResources()
						.getDisplayMetrics().widthPixels - activity
						.getResources().getDimension(
								R.dimen.activity_vertical_margin) * 2) * .75f);
			}

			// Starting at 0 and 1 keeps the range at least [0, 1]; x offsets -0.2, 0.5, 1.3 give
			// min -0.2, max 1.3 and originX 1 - 1.5 = -0.5.
			double min = 0d;
			double max = 1d;
			for (int i = 0; i < frames.size(); i++) {
				double[] transform = registration.getTransform(i);
				if (transform[0] < min) {
					min = transform[0];
				} else if (transform[0] > max) {
					max = transform[0];
				}
			}
			originX = (float) (1 - (max - min));

			rootView.findViewById(R.id.playButton).setOnClickListener(this);
			rootView.findViewById(R.id.zoomInButton).setOnClickListener(this);
			rootView.findViewById(R.id.zoomOutButton).setOnClickListener(this);

			// Centres the frame vertically: height 1080 and frameWidth 720 give scrollTo(0, -180).
			this.container.scrollTo(0, -height / 2
					+ frameWidth / 2);
			startPlayback();
		}
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		playing = false;
		// The cast holds because only setImageBitmap sets the drawable here.
		if (imageView != null && imageView.getDrawable() != null
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
			((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
			imageView.setImageBitmap(null);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			float x = event.getX();
			float y = event.getY();

			lastTouchX = x;
			lastTouchY = y;

			break;
		}

		case MotionEvent.ACTION_MOVE: {
			float x = event.getX();
			float y = event.getY();

			// Delta is last minus current because scrollBy moves content opposite to the finger.
			float dX = lastTouchX - x;
			float dY = lastTouchY - y;

			container.scrollBy((int) dX, (int) dY);

			lastTouchX = x;
			lastTouchY = y;

			break;
		}

		case MotionEvent.ACTION_UP: {
			float x = event.getX();
			float y = event.getY();

			float dX = lastTouchX - x;
			float dY = lastTouchY - y;

			container.scrollBy((int) dX, (int) dY);

			break;
		}

		}

		// Consuming every event keeps MOVE and UP events coming after DOWN.
		return true;
	}

}
