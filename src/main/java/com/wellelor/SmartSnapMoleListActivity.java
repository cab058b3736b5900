/*
 * Lets the user attach a new photo to an existing spot, or to a new one, by visual similarity.
 * onCreate loads SmartSnapClassifier and calls loadMoleImage, which decodes the photo from the
 * given path, turns a 96x96 copy into a feature vector and calls loadMoleList. loadMoleList ranks
 * the ItemRegistry items by Euclidean distance to that vector, writes the ranked list back to the
 * registry, and shows one row per spot that can be found in MoleRepository. The chosen spot, or a
 * spot created through BodyMapActivity, is returned together with the feature vector.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.drmolescope.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

public class SmartSnapMoleListActivity extends BaseActivity implements View.OnClickListener{

    private ListView moleListView;
    private ImageView moleImageView;
    private Button newSpotButton;
    private Button retakeButton;
    
    private String moleImagePath;
    
    /**
     * Feature vector of the current photo; it is compared against every item and returned with the
     * result.
     */
    private float[] imageVector;

    private SmartSnapClassifier embeddingModel;
    
    private final int addSpotRequestCode = 101;
    
    /**
     * Euclidean distance to imageVector; an empty vector gives 1.0. A vector (3,4) against (0,0)
     * gives 5. The vector must not be longer than imageVector.
     */
    private float distanceFromTarget(float[] vector) {
        if(vector.length == 0) {
		return 1.0f;	
	}	
        float distance = 0.0f;
        for(int i = 0; i < vector.length; i++){
        	    distance += (float)Math.pow(imageVector[i] - vector[i], 2);
        }
        distance = (float)Math.sqrt(distance);
	return distance;
    }
    
    private void sortByDistance(List<ImageData> imageDataList){
    	
	    // Returning early also avoids building a PriorityQueue with capacity 0, which Java
	    // rejects.
	    if(imageDataList.size() == 0) {
			return;	
		}
	    
	    for (ImageData imgDataObject : imageDataList){
	    	// Each distance is stored in the item's scale field; items without coordinates keep
	    	// their old scale.
	    	if (imgDataObject.getCoordinates().length > 0) {
	    		float distance = distanceFromTarget(imgDataObject.getCoordinates());
	    		imgDataObject.setScale(distance);
	    		
	    		Log.i("SMART_SNAP", "measured distance: " + distance);
	    	}	
	    }
	    
	    PriorityQueue<ImageData> queue = 
	 		new PriorityQueue<ImageData>(imageDataList.size(), new Comparator<ImageData>() {
	
	                @Override
	                public int compare(ImageData imgData1, ImageData imgData2) {
	                    // Items without coordinates sort after all others; the rest are in
	                    // ascending distance order.
	                    if (imgData1.getCoordinates().length == 0 && imgData2.getCoordinates().length == 0)
	                        return 0;
	                    else if (imgData1.getCoordinates().length == 0)
	                            return 1;
	                    else if (imgData2.getCoordinates().length == 0)
	                            return -1;
	                    else
	                        return Float.compare(imgData1.getScale(), imgData2.getScale());
	                }
	            });
	 
	    queue.addAll(imageDataList);
	
	    List<ImageData> itemDataList = new ArrayList<ImageData>();
	    // Polling once per item gives ascending order, which iterating the queue directly would
	    // not.
	    for (int i = 0; i < imageDataList.size(); i++){
	    	itemDataList.add(queue.poll());
	    }
	
	    // The ranked list replaces the registry contents, and loadMoleList reads it back.
	    ItemRegistry.getInstance().setItems(itemDataList);
    }
    
    private float[][] computeFeatures(Bitmap imageBitmap) {
		// The model takes a 96x96 input, so the photo is squashed to a square; only the first
		// output row is used as the vector.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, 96, 96, false);
		float[][] features = embeddingModel.classify(scaledBitmap);
		return features;
    }
    
    private void loadMoleImage(){
	Bitmap bm = BitmapFactory.decodeFile(moleImagePath);
	moleImageView.setImageBitmap(bm);
	imageVector = computeFeatures(bm)[0];
	loadMoleList();
	// Buttons respond only after the list is built.
	newSpotButton.setOnClickListener(this);
	retakeButton.setOnClickListener(this);
    }
    
    private void loadMoleList(){
	    
	      List<ImageData> imagesDataList = ItemRegistry.getInstance().getItems();
		
	      // With nothing to compare against, only the no-spots message is shown.
	      if(imagesDataList == null || imagesDataList.size()==0){
			findViewById(R.id.no_existing_spots_text_view).setVisibility(View.VISIBLE);
			findViewById(R.id.add_to_existing_spot_text_view).setVisibility(View.GONE);
			moleListView.setVisibility(View.GONE);
			return;
	      }
			
		  sortByDistance(imagesDataList);
		  
		  MoleRepository moleDB = MoleRepository.getInstance(this);
	      
		  List<ImageData> sortedImgDataList = ItemRegistry.getInstance().getItems();
		  HashSet<Integer> addedSsids = new HashSet<>();
		  HashSet<String> addedUuids = new HashSet<>();
		
		  ArrayList<ItemViewFactory> moleList = new ArrayList<ItemViewFactory>();
		  for(ImageData imgDataObject : sortedImgDataList){
			  // Ids of 0 or less are never treated as duplicate ssids, but the text value still
			  // removes duplicates. Two items with id 5 keep only the first, closer one; two items
			  // with id 0 and different text are both kept.
			  if((imgDataObject.getId() <= 0 || !addedSsids.contains(imgDataObject.getId())) &&
						!addedUuids.contains(imgDataObject.getText()))
			  {
				  Log.i("SMART_SNAP", "adding a mole to the list view " + 
						  imgDataObject.getScale() + "     " + imgDataObject.getId() + " " +
						  						   imgDataObject.getText() + " " + imgDataObject.getLabel());
				  // Keys are recorded before the database lookup, so a later duplicate is skipped
				  // even when this entry is not found.
				  addedSsids.add(imgDataObject.getId());
				  addedUuids.add(imgDataObject.getText());
				  // search for the mole in the database
				  
				  Mole mole = moleDB.getMoleBySsid(imgDataObject.getId());
				  if(mole == null) {
			  		mole = moleDB.getMoleByColumn(getString(R.string.uuid), imgDataObject.getText());
				  }
			  
				  // if the mole was still not found, do not include it in the list
				  if (mole == null)
					  continue;
				  // The row number counts 1-based among the shown rows; the last argument is the
				  // item's position in the ranked list.
				  SmartSnapMoleItem itemView = new SmartSnapMoleItem(this, mole, imgDataObject.getData(), moleList.size()+1, sortedImgDataList.indexOf(imgDataObject));
				  moleList.add(itemView);
			  }
		  }
		ListItemAdapter adapter = new ListItemAdapter(this, 
					      R.layout.list_item_smart_snap_mole, 
					      moleList);
		// These static flags change the behaviour of every list item, not just this list's.
		ListItemAdapter.editMode = false;
		SmartSnapMoleItem.setSelectionMode(true);
		moleListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
    }
    
    /**
     * Returns the spot's uuid and ssid, the row and image order, and the photo's vector, then
     * closes.
     */
    public void finishWithSpot(MoleBase mole, int order, int imageOrder){
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
    	returnIntent.putExtra(getString(R.string.mole_ssid), mole.getSsid());
    	returnIntent.putExtra("EXTRA_LIST_ITEM_ORDER", order);
    	returnIntent.putExtra("EXTRA_IMAGE_ORDER", imageOrder);

		returnIntent.putExtra("SMART_SNAP_IMAGE_VECTOR_DATA", imageVector);
    	setResult(Activity.RESULT_OK, returnIntent);
    	finish();
    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only a successful add-spot result is passed on; a cancelled body map leaves this screen
		// open.
		if (requestCode == addSpotRequestCode && resultCode == Activity.RESULT_OK){
			
			String uuid = data.getStringExtra(getString(R.string.mole_uuid));
	    	// The ssid is -1 if the body map did not supply one.
	    	int ssid = data.getIntExtra(getString(R.string.mole_ssid), -1);
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra(getString(R.string.mole_uuid), uuid);
	    	returnIntent.putExtra(getString(R.string.mole_ssid), ssid);
			returnIntent.putExtra("SMART_SNAP_IMAGE_VECTOR_DATA", imageVector);
	    	setResult(Activity.RESULT_OK,returnIntent);
	    	finish();
		}	
    }
    
    @Override
    public void onClick(View v) {
		
		if(v.getId() == R.id.smart_snap_new_spot_button){
	
		    Intent intent = new Intent(this, BodyMapActivity.class);
		    intent.putExtra("task", BodyMapActivity.TASK_ADD_SPOT);
		    intent.putExtra("requestCode", BodyMapActivity.SMART_SNAP_REQUEST_CODE);
		    startActivityForResult(intent, addSpotRequestCode);
		}
		else if (v.getId() == R.id.retake_button){
			// Retake closes without setting a result.
			onBackPressed();
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
     
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_snap_mole_list);
		
		moleListView = (ListView) findViewById(R.id.smart_snap_mole_list);
		moleImageView = (ImageView) findViewById(R.id.smart_snap_mole_image);
		newSpotButton = (Button) findViewById(R.id.smart_snap_new_spot_button);
		retakeButton = (Button) findViewById(R.id.retake_button);
	
		moleImagePath = getIntent().getStringExtra("mole_image_path");
		// If the model cannot be created, the activity logs a warning and closes before any image
		// is loaded.
		try {
		    embeddingModel = new SmartSnapClassifier(this);
		} catch (IOException ex) {
			    AppLogger.logWarning(this, ex, getClass(), 
				    "Caught exception while creating instance of tflite model. " +
			 	    "Exception is: " + ex.getMessage(), -1, "",
				    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
			    finish();
			    return;
		}
		
		loadMoleImage();
    }
 
}
