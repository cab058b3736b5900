/*
 * Dialog that plays one wound's images as an animation, one frame per second. Each frame is placed
 * using the hosting WoundActivity's registration transform: x and y offsets as fractions of the
 * frame size, plus a rotation in radians. play() schedules one TimerTask per image. play(index)
 * decodes and scales each frame on the timer thread, then posts the view changes to the UI thread.
 * isPlaying and timer are shared across these threads and are reset in onDismiss. The zoom buttons
 * change scale and redraw the last frame; dragging pans the layout.
 */
package com.wellelor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drmolescope.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageRegistrationFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener
{
	// Components
	private RelativeLayout layout;
	private ImageView imageView;
	
	/**
	 * Frame width in pixels. 0 means it has not been computed yet; because the instance is
	 * retained, the value survives re-creation.
	 */
	private int size;
	private float scale = 1f;
	/**
	 * Horizontal shift applied to every frame, in units of size, taken from the spread of the
	 * transforms' x values.
	 */
	private float tx;
	
	private float mx;
	private float my;
	
	// Image Resources
	private ImageDatabaseHandler imageDB;
	private List<Image> imageList;
	private ImageRegistration imageRegistration;
	
	// Other Variables
	private boolean isPlaying;
	private Timer timer;
	
	// Static factory method
	public static ImageRegistrationFragment newInstance()
	{
		ImageRegistrationFragment irf = new ImageRegistrationFragment();
		// The retained instance keeps size, scale and the timer through configuration changes.
		irf.setRetainInstance(true);
		return irf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
    public void onDismiss(final DialogInterface dialog) 
	{
        super.onDismiss(dialog);
        // Cancelling the timer drops frames that have not run yet. The bitmap is recycled so its
        // memory is freed when the dialog closes.
        if (timer != null) timer.cancel();
        isPlaying = false;
        if (imageView != null && imageView.getDrawable() != null) 
        {
    		BitmapDrawable bmpDrawable = (BitmapDrawable)(imageView.getDrawable());
        	if (bmpDrawable.getBitmap() != null) 
        	{
        		bmpDrawable.getBitmap().recycle();
        		imageView.setImageBitmap(null);
            } 
        }
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		WoundActivity wa = (WoundActivity)getActivity();
		View v = inflater.inflate(R.layout.activity_image_registration, container, false);
		// Screen width is used as the height, so the view is a square as wide as the screen.
		int height = wa.getResources().getDisplayMetrics().widthPixels;
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		
		imageRegistration = wa.getImageRegistration();
		// Without a registration the dialog dismisses itself; the view is still returned but no
		// listeners are attached.
		if (imageRegistration == null) dismiss();
		else
		{
			layout = (RelativeLayout)v.findViewById(R.id.layout);
			imageView = (ImageView)v.findViewById(R.id.imageView);
			layout.setOnTouchListener(this);
			layout.getLayoutParams().height = height;
			
			imageDB = ImageDatabaseHandler.getInstance(wa);
			imageList = imageDB.getImageList(PageChangeClickListener.Current.getWound(wa));
			
			if ( size == 0 ) {
				DisplayMetrics dm = wa.getResources().getDisplayMetrics();
				float fm = wa.getResources().getDimension(R.dimen.activity_vertical_margin);
				// Example: width 1080 px and margin 16 px give 0.75 × (1080 − 32) = 786.
				size = (int)(0.75f * ((float)dm.widthPixels - fm*2f));
			}
			
			// The range starts at 0..1 and only widens. For x values −0.2 and 0.3, minx is −0.2
			// and maxx stays 1, so tx = 1 − 1.2 = −0.2. This needs a transform for every image
			// index.
			double minx = 0;
			double maxx = 1;
			for (int i = 0; i < imageList.size(); ++i)
			{
				double[] m = imageRegistration.getTransform(i);
				if (m[0] < minx) minx = m[0];
				else if (m[0] > maxx) maxx = m[0];
			}
			tx = (float)(1 - (maxx - minx));
			
			v.findViewById(R.id.playButton).setOnClickListener(this);
			v.findViewById(R.id.zoomInButton).setOnClickListener(this);
			v.findViewById(R.id.zoomOutButton).setOnClickListener(this);
			// Scrolls so a frame of height size sits in the middle; for example 1080 and 786 give
			// scrollTo(0, −147).
			layout.scrollTo(0, -height/2 + size/2);
			play();
		}
		
		return v;
	}

	public void onClick(View v)
	{
		switch(v.getId()) 
		{
			case R.id.playButton:
				play();
				break;
			case R.id.zoomInButton:
				scale(scale + 0.1f);
				break;
			case R.id.zoomOutButton:
				scale(scale - 0.1f);
				break;
		}
		
	}

	public boolean onTouch(View v, MotionEvent e)
	{
		switch(e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				mx = e.getX();
				my = e.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				final float x = e.getX();
				final float y = e.getY();
				// Each move pans by the change since the last event; updating mx and my keeps the
				// deltas from adding up.
				layout.scrollBy((int)(mx - x), (int)(my - y));
				mx = x;
				my = y;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				final float x = e.getX();
				final float y = e.getY();
				layout.scrollBy((int)(mx - x), (int)(my - y));
				break;
			}
		}
		
		// Returning true takes the gesture, so MOVE and UP events keep arriving.
		return true;
	}
	
	// Zooming Methods
	
	private void scale(float scale)
	{
		// Scale stays within 1 to 2, so zoom steps beyond either end are ignored. When playback is
		// stopped, the last frame is redrawn so the zoom shows at once.
		if (scale < 1 || scale > 2) return;
		this.scale = scale;
		if (!isPlaying) play(imageList.size() - 1);
	}
	
	// Playback Methods
	
	private void play()
	{
		if (isPlaying) return;
		isPlaying = true;
		
		// Each image gets a task on one Timer firing after index seconds, so frames show in order
		// one second apart. A second play() is ignored while frames are pending.
		if (timer != null) timer.cancel();
		timer = new Timer();
		for (int i = 0; i < imageList.size(); ++i)
		{
			final int index = i;
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					play(index);
				}
			}, i * 1000);
		}
	}
	
	private void play(final int index)
	{
		// This runs on the Timer thread, so decoding and scaling stay off the UI thread.
		Image image = imageDB.getImage(imageList.get(index));
		if (image != null)
		{
			byte[] data;
			// The full-size bytes are used when present; otherwise the thumbnail is used.
			if (image.getFullsize() != null && image.getFullsize().length > 0)
			{
				data = image.getFullsize();
			}
			else
			{
			 	data = image.getThumbnail();
			}

			final Bitmap fullBitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 

			// The frame is scaled to width size with its aspect ratio kept; for example a
			// 2000×1500 image at size 786 becomes 786×589.
			final Bitmap bitmap = Bitmap.createScaledBitmap(fullBitmap, size, (int)((float)size*1*(float)fullBitmap.getHeight()/(float)fullBitmap.getWidth()), true);
			
			final double[] m = imageRegistration.getTransform(index);
			
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						layout.setScaleX(scale);
						layout.setScaleY(scale);
						imageView.setImageBitmap(bitmap);
						// With the pivot at the top-left, rotation and translation act from that
						// corner.
						imageView.setPivotX(0f);
						imageView.setPivotY(0f);
						// For example, m[0] = 0.1, tx = −0.2 and scale 1 give (0.1 − 0.2 + 0.5) ×
						// 786 ≈ 314 px.
						imageView.setTranslationX((float)(m[0] + tx + scale / 2f) * size);
						imageView.setTranslationY((float)m[1] * (int)((float)size*1*(float)fullBitmap.getHeight()/(float)fullBitmap.getWidth()));
						// The transform's angle is in radians, and setRotation expects degrees.
						imageView.setRotation((float)Math.toDegrees(m[2]));
					}
				});
			}
		}
		// Clearing the flag after the last frame lets the next play() schedule a new run and lets
		// zoom redraw.
		if (index == imageList.size() - 1) isPlaying = false;
	}
	
}
