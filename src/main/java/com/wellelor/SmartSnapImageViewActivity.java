/*
 * Shows the stored images of one spot, filtered by an image type passed in the intent, as a large
 * zoomable image above a strip of dated thumbnails. onCreate binds the views, finds the spot by
 * ssid and then by uuid, loads its images from ImageRepository, and calls showImages; showImages
 * posts the first showImage so that it runs after layout. showImage draws the image's annotation
 * bytes when it has them, or else starts an ImageLoadTask. The activity and ThumbnailAdapter share
 * one image list, so deleteCurrentImage's removals appear in the grid. Going back returns the
 * image count and the first image's identifiers as the result.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

import java.util.ArrayList;

public class SmartSnapImageViewActivity extends BaseActivity {

    private ImageView selectedImageView;
    private RelativeLayout imageContainer;
    private Answer currentImage;
    private Mole currentSpot;
    private ArrayList<Answer> images;
    
    private TextView dateView;
    private GridView gridView;
    
    private int imageType;
    private ThumbnailAdapter thumbnailAdapter;    
    
    private ImageRepository imageRepository;
    private ProgressBar progressBar;
    
    private void loadInitialImages(){
	// The ssid is 0 when the extra is missing; the uuid is only used as a fallback when the ssid
	// lookup fails.
	int moleSsid = getIntent().getIntExtra(getString(R.string.mole_ssid), 0);
	String uuid = getIntent().getStringExtra(getString(R.string.mole_uuid));
	
	MoleRepository moleDB =
		MoleRepository
			.getInstance(this);
	
	currentSpot = moleDB
		.getMoleBySsid(moleSsid);

	// A spot found by ssid but carrying a negative ssid is treated as not found, and the uuid
	// column is searched instead.
	if(currentSpot == null || currentSpot.getSsid()<0) {
		currentSpot = moleDB
                       .getMoleByColumn(
                       	    this.getString(R.string.uuid),
                       	    uuid);
        }
	
	// The cast list is the same instance later handed to ThumbnailAdapter and edited by
	// deleteCurrentImage.
	images = 
		(ArrayList<Answer>) 
		imageRepository.getImagesForMoleByType(currentSpot, imageType);   
	    
    }
    
    /** Determine the midpoint between the first two fingers */
    private void midpoint(PointF point, MotionEvent event) {
    	// Sums, then halves, the coordinates of pointers 0 and 1; fingers at x=100 and x=300 give
    	// a midpoint x of 200. At least two pointers must be down.
    	float dx = event.getX(0) + event.getX(1);
	float dy = event.getY(0) + event.getY(1);
	point.set(dx / 2, dy / 2);
    }

    private float pointerDistance(MotionEvent event) {
	// Euclidean distance between pointers 0 and 1; dx=30 and dy=40 give 50.
	float dx = event.getX(0) - event.getX(1);
	float dy = event.getY(0) - event.getY(1);
	return (float) Math.sqrt(dx * dx + dy * dy);
	}

    /**
     * Each call installs a new listener with fresh matrices and offsets, so every image shown by
     * showImage starts unzoomed and centred.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupPinchZoom(ImageView view){
	view.setOnTouchListener(new View.OnTouchListener() {
		// we can be in one of these states
		private static final int NONE = 0;
		private static final int DRAG = 1;
		private static final int ZOOM = 2;

		// matrix is the one drawn, savedMatrix is its snapshot at gesture start, and stableMatrix
		// is the last matrix whose zoom passed the limits below.
		private Matrix matrix = new Matrix();
		private Matrix savedMatrix = new Matrix();
		private Matrix stableMatrix = new Matrix();

		private int touchMode = NONE;

		private PointF startPoint = new PointF();
		private PointF midPoint = new PointF();
		
		// Finger spacing when the pinch began; the zoom factor is measured against it.
		float oldDistance = 1f;

		float[] matrixValues = new float[9];
		float[] pointerValues = null;
		// offsetX/offsetY hold the translation committed by finished drags, and moveX/moveY hold
		// the current drag's translation.
		float offsetX = 0;
		float offsetY = 0;
		float moveX = 0;
		float moveY = 0;

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
			ImageView image = (ImageView) v;
			// the image can only be dragged within these bounds
			float rightBound = ((ImageView) v).getWidth() / 2.0f;
			// Drags are limited to half the view size either side of the start; an 800px-wide view
			// allows a total offset between -400 and 400.
			float leftBound = ((ImageView) v).getWidth() * -1 / 2.0f;
			float topBound = ((ImageView) v).getHeight() / 2.0f;
			float bottomBound = ((ImageView) v).getHeight() * -1 / 2.0f;

			// handle touch events here
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			    savedMatrix.set(matrix);
			    stableMatrix.set(matrix);
			    startPoint.set(event.getX(), event.getY());
			    touchMode = DRAG;
			    pointerValues = null;
			    moveX = 0;
			    moveY = 0;
			    break;
			    
			// Lifting any finger during a pinch ends the gesture; the remaining finger does not
			// drag until a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
			    touchMode = NONE;
			    pointerValues = null;
			    break;
			    
			case MotionEvent.ACTION_UP:
			    // Folding the drag into the offsets lets the next drag check its bounds against
			    // the total translation.
			    offsetY += moveY;
			    offsetX += moveX;

			    break;
			    
			case MotionEvent.ACTION_POINTER_DOWN:
			    oldDistance = pointerDistance(event);
			    // Spacing of 10px or less does not start a zoom, which also keeps the later
			    // division away from very small distances.
			    if (oldDistance > 10f) {
				savedMatrix.set(matrix);
				stableMatrix.set(matrix);
				midpoint(midPoint, event);
				touchMode = ZOOM;
			    }
			    pointerValues = new float[4];
			    pointerValues[0] = event.getX(0);
			    pointerValues[1] = event.getX(1);
			    pointerValues[2] = event.getY(0);
			    pointerValues[3] = event.getY(1);

			    break;
			    
			case MotionEvent.ACTION_MOVE:

			    if (touchMode == DRAG) {
				// Each move rebuilds from the snapshot, so the translation is measured from the
				// start point and not added step by step.
				matrix.set(savedMatrix);
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;
				// Each axis is checked on its own; if the new offset passes a bound, the move
				// keeps its previous value. With offsetX 350, bound 400 and dx 60, 410 fails and
				// moveX stays at its last value, stopping the image at the edge.
				if ((offsetX + dx > leftBound)
					&& (offsetX + dx < rightBound))
				    moveX = dx;
				if ((offsetY + dy > bottomBound)
					&& (offsetY + dy < topBound))
				    moveY = dy;
				matrix.postTranslate(moveX, moveY);
				stableMatrix.set(matrix);
			    }

			    
			    else if (touchMode == ZOOM && event.getPointerCount() == 2) {
				float newDist = pointerDistance(event);		
				matrix.set(savedMatrix);
				if(newDist > 10.0f) {
				    
				    // The factor is relative to the spacing at pinch start and is applied to the
				    // snapshot, so it does not compound; a spacing going from 100 to 150 gives
				    // 1.5.
				    float scale = (newDist / oldDistance);
				    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				    matrix.getValues(matrixValues);
				    
				    // Length of the transformed x unit vector, which is the current overall zoom;
				    // with no rotation it equals the x scale.
				    double size = Math.sqrt(matrixValues[Matrix.MSCALE_X]
						*matrixValues[Matrix.MSCALE_X]
						+matrixValues[Matrix.MSKEW_Y]
						*matrixValues[Matrix.MSKEW_Y]);
				    
				    // Zoom changes are accepted between 0.9 and 3.0, above 3.0 only when
				    // shrinking, and at or below 0.9 only when growing; otherwise the last
				    // accepted matrix is restored. For example, size 3.2 with scale 1.1 is
				    // reverted.
				    if (size >= 3.0 && scale<1.0f
					    || size < 3.0 && size > 0.9f
					    || size <= 0.9f && scale>1.0f)
					stableMatrix.set(matrix);
				    else
					matrix.set(stableMatrix);
				    
				    // Above 1.25 the grid, date and toolbar collapse, and below 1.25 they expand.
				    // Exactly 1.25 does neither, and the visibility checks stop the animation from
				    // restarting on every move.
				    if (size > 1.25 &&
				    	    gridView.getVisibility() == View.VISIBLE){
				    		
				    	collapseView(gridView);
				    	collapseView(dateView);
				    	collapseView(findViewById(R.id.toolbar));
				    }
				    else if (size < 1.25 && 
				    	    gridView.getVisibility() == View.GONE){
				    	
				    	// The grid gets a fixed height from resources, while the date and toolbar
				    	// pass 0 so that expandView measures their content height.
				    	int gridHeight = (int)getResources().getDimension(R.dimen.smart_snap_image_view_grid_height);
				    	expandView(gridView, gridHeight);
				    	expandView(dateView,0);
				    	expandView(findViewById(R.id.toolbar), 0);
				    }
				    
				}

			    }

			    break;
			}

			image.setImageMatrix(matrix);
			// Consuming every event keeps the following MOVE and UP events coming to this
			// listener.
			return true;
		    }
		});
    }
    
    private void collapseView(final View mView){
		// Animates the height from its measured value down toward 0.
		final int initialHeight = mView.getMeasuredHeight();
		    Animation transformation = new Animation(){
		    		
		    @Override
    			protected void applyTransformation(float interpolatedTime, Transformation t) {
			    if(interpolatedTime == 1){
			        // On the last frame the view becomes GONE instead of taking height 0, so it
			        // leaves the layout.
			        mView.setVisibility(View.GONE);
			    }else{
				    mView.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
				    mView.requestLayout();
			    }
		    }

            @Override
            public boolean willChangeBounds() {

                // Tells the animation framework that the frames change the view's bounds.
                return true;
            }
		    };
		
		    // The duration is 1 ms for each dp of height; 150px at density 2 animates for 75 ms.
		    int animationDuration =
		    	    (int) (initialHeight / mView.getContext().getResources().getDisplayMetrics().density);
		    transformation.setDuration(animationDuration);
		
		    mView.startAnimation(transformation);
    }
    
    /**
     * A desiredHeight of 0 or less means the view is measured for its natural height at the
     * parent's width.
     */
    private void expandView(final View mView, final int desiredHeight) {
	
		int widthSpec = View.MeasureSpec.makeMeasureSpec(((View)
			mView.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
		
	    // An UNSPECIFIED height lets measure report the content's full height.
	    int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
		    View.MeasureSpec.UNSPECIFIED);
	    
	    int height = desiredHeight;
	    
	    if(height<=0){
	    	
		mView.measure(widthSpec, heightSpec);
		height = mView.getMeasuredHeight();
	    }
	    
	    // The view is made visible at 1px and grows to targetHeight, where its height param stays
	    // when the animation ends.
	    mView.getLayoutParams().height = 1;
	    mView.setVisibility(View.VISIBLE);
	    final int targetHeight = height;
	    
	    
	    Animation transformation = new Animation() {
	    		
	    @Override
		    	protected void applyTransformation(float interpolatedTime,
		    	    Transformation t) {
			    mView.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
			    mView.requestLayout();
		    }
	
	            @Override
		    public boolean willChangeBounds() {
		    	return true;
		    }
		};
	
		// Same rule as collapseView: 1 ms of animation per dp of target height.
		int dur =
		    (int) (height / mView.getContext().getResources().getDisplayMetrics().density);
		transformation.setDuration(dur);
		mView.startAnimation(transformation);
    }
    
    private void showImages(){
	
		// With no images the activity closes without setting a result.
		if(images == null || images.size()==0){
		    finish();
		    return;
		}
		currentImage = images.get(0);
		
		// CLINICAL shows the overview title, and every other type shows the dermoscopic title.
		int titleId = imageType == SnapItem.ImageType.CLINICAL.ordinal() ? R.string.image_type_overview : R.string.image_type_dermoscopic;
		// The built-in title is cleared because the layout's own title TextView shows the text.
		setTitle("");
		((TextView) findViewById(R.id.title)).setText(titleId);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
		    setSupportActionBar(toolbar);
		}
		
		if(getSupportActionBar() != null){
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		thumbnailAdapter = new ThumbnailAdapter(images);
		gridView.setAdapter(thumbnailAdapter);
		
		//run the code after the selectedImageView has been measured
		selectedImageView.post(new Runnable() {
		    public void run() {
			showImage(images.get(0));
			
		    }
		});
		
    }
    
    void showImage(Answer image){
		
		currentImage = image;
		
		// With no annotation bytes, the repository is asked for a stored copy, which can replace
		// currentImage.
		if(currentImage.getAnnotationData() == null || currentImage.getAnnotationData().length == 0)
		    currentImage = imageRepository.findExistingImage(currentImage);
		
		//if there is an image in BD show it
		if (currentImage.getAnnotationData() != null && currentImage.getAnnotationData().length > 0) {
			
		    byte[] imageBytes = currentImage.getAnnotationData();
		    Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		    // The bitmap is scaled to a square the size of the view's shorter side, so the image's
		    // aspect ratio is not kept.
		    int size = Math.min(selectedImageView.getMeasuredHeight(), selectedImageView.getMeasuredWidth());
		    Bitmap newBitmap = Bitmap.createScaledBitmap(bm, size, size, false);
		    
		    selectedImageView.setImageBitmap(newBitmap);
		    // Reinstalling the listener resets the zoom and drag state for the new image.
		    setupPinchZoom(selectedImageView);
		    if(progressBar.getVisibility() == View.VISIBLE)
		    		progressBar.setVisibility(View.GONE);
	    
		} else { //if image not in BD, start a task that loads it
		    // The task receives the progress bar and the image to fetch; the date below is still
		    // filled in while it loads.
		    HttpRequest.executeTask(this, new ImageLoadTask(this, progressBar, currentImage));
		    selectedImageView.setOnGenericMotionListener(null);
		}
		
		dateView.setText(DateFormatter.formatLocalDate(currentImage));
		
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_snap_image_view);
		
		// Image types are compared by ordinal, with MICROIMAGE as the default.
		imageType = getIntent().getIntExtra("image_type_extra", SnapItem.ImageType.MICROIMAGE.ordinal());
		
		progressBar = ((ProgressBar) findViewById(R.id.progressBar));
    	imageContainer = (RelativeLayout) findViewById(R.id.image_view_container);
		selectedImageView = (ImageView) findViewById(R.id.smart_snap_selected_image_view);
		
		dateView = (TextView) findViewById(R.id.smart_snap_image_date);
		gridView = (GridView) findViewById(R.id.smart_snap_grid_view);
		
		// Must be set before loadInitialImages, which uses the repository.
		imageRepository =  ImageRepository.getInstance(this);
		
		loadInitialImages();
		showImages();
		
    }
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.smart_snap_image_view, menu);
	MenuItem deleteButton = menu.findItem(R.id.action_delete);
	// Delete is enabled only when an image is current.
	deleteButton.setEnabled(currentImage != null);
	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed() {
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("image_type_extra", imageType);
    	// The caller gets the type and count, plus the identifiers of the first image in the list
    	// when there is one.
    	returnIntent.putExtra("num_images_extra", images.size());
    	if(images.size()>0){
	    	returnIntent.putExtra("latest_image_id_extra", 
        		images.get(0).getImageId());
	    	returnIntent.putExtra("latest_image_ssid_extra", 
	        	images.get(0).getSsid());
	    	returnIntent.putExtra("latest_image_uuid_extra", 
	        	images.get(0).getUuid());
    	}
	    setResult(Activity.RESULT_OK,returnIntent);
	    super.onBackPressed();      
	   
    }
    
    public void deleteCurrentImage(){
		// index becomes the position of the first image whose imageId matches the current one.
		int index = 0;
		for(Answer image : images){
		    if(image.getImageId() != currentImage.getImageId())
			index++;
		    else
			break;
		}
		// Deleting the last element selects the one before it; otherwise the element that moves
		// into the freed slot is selected. In a list of 3, deleting index 2 selects 1, and
		// deleting index 0 selects the former second image.
		int newIndex = index == images.size()-1 ? index-1 : index;
		images.remove(index);
	
		if(images.size() == 0){
		    // The empty result reports zero images so the caller can clear its own display.
		    Intent returnIntent = new Intent();
		    returnIntent.putExtra("num_images_extra", 0);
		    returnIntent.putExtra("image_type_extra", imageType);
		    setResult(Activity.RESULT_OK, returnIntent);
	            finish();
		}
		else{
		    currentImage = images.get(newIndex);
		    showImage(currentImage);
		    // The adapter holds the same list, so only a notification is needed.
		    thumbnailAdapter.notifyDataSetChanged();
		}
	    
    }
    
    void refreshIfCurrent(Answer image) {
		// Matches on ssid, not imageId, and redraws with the given image object.
		if (currentImage.getSsid() == image.getSsid()) {
			showImage(image);
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
		// Home goes through onBackPressed so that the result intent is still set.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.action_confirm_delete) {
			showDeleteConfirmation();
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
    
    private void showDeleteConfirmation(){
    	DeleteHandler handler = new DeleteHandler(this, currentImage);	
	// DeleteTask is an inner class, so it is created through the handler instance it belongs to.
	HttpRequest.executeTask(SmartSnapImageViewActivity.this, handler.new DeleteTask());
    }
    
    /**
     * Adapter over the activity's image list; clicks on a cell change the main image and move the
     * highlight.
     */
    class ThumbnailAdapter extends BaseAdapter {
        private ArrayList<Answer> images;

        public ThumbnailAdapter(ArrayList<Answer> snapItems) {
            images = snapItems;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            return images.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Inflated only when there is no recycled view; the holder saves a lookup on
                // reuse.
                view = getLayoutInflater().inflate(R.layout.list_item_quicksnap, null);
                // save ViewHolder
                ViewHolder holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.view);
                view.setTag(holder);
            }
            // get holder back...much faster than inflate
            final ViewHolder holder = (ViewHolder) view.getTag();
            final Answer image = images.get(i);
            
            // Thumbnails use getImageData, not the annotation bytes used for the main image, and
            // are drawn above the date text.
            if (image.getImageData() != null && image.getImageData().length > 0) {
			byte[] imageBytes = image.getImageData();
			Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			BitmapDrawable background = new BitmapDrawable(getResources(), bm);
			holder.label.setCompoundDrawablesWithIntrinsicBounds(null, background, null, null);
	    } else if (image.getImageData() == null || image.getImageData().length == 0) {
	    	
	    	// A cell without thumbnail bytes gets the height of a filled cell: thumbnail size,
	    	// plus text size, plus two margins, each in pixels and truncated.
	    	int desiredHeight = (int) getResources().getDimension(R.dimen.thumbnail_size)
		    					+ (int) getResources().getDimension(R.dimen.size_text)
		    					+ (int) getResources().getDimension(R.dimen.text_margin)*2;
	    			holder.label.setHeight(desiredHeight);
			// Clears any drawable left on a recycled view.
			holder.label.setCompoundDrawables(null, null, null, null);
	    }
                
            // The listener is reset on every bind so that it holds this position's image.
            view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					boolean refresh = false;
					// The grid is redrawn only when the selection changes, which moves the
					// highlight border.
					if(currentImage.getImageId() != image.getImageId())
					    refresh = true;
					showImage(image);
					if(refresh)
					    notifyDataSetChanged();
				}
            });
            
                
            int padding = (int)getResources().getDimension(R.dimen.text_margin);
	    holder.label.setPadding(padding, padding, padding, padding);
            holder.label.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            holder.label.setText(DateFormatter.formatLocalDate(image));
            
            // Both branches set a background, because recycled views keep their previous one.
            if(image.getImageId() == currentImage.getImageId()){
            		holder.label.setBackgroundResource(R.drawable.border_clinical);
            }
            else
            		holder.label.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            return view;
        }

        private class ViewHolder {
            protected TextView label;
        }
    }
 
}
