/*
 * Runs a four-step lettered self-check, steps A to D, on one mole image of the session's checkup,
 * and records a no, not sure or yes answer for each step. The image record from SessionState is
 * decoded at half resolution. Each step starts an ABCDImageTask that segments the lesion once into
 * baseBitmap and then derives a cached per-step bitmap through MolePacs, showing the original
 * image while it works. Answering a step stores the answer in the SelfExamRecord and advances
 * currentStep; after D, SelfExamTask posts the record or queues it, saves it locally and shows a
 * result dialog whose dismissal finishes the activity. The bitmap fields are shared between the
 * analysis thread and the lifecycle release, and both hold the activity's own lock.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.drmolescope.R;
import com.wellelor.AppLogger.Severity;
import com.wellelor.AppLogger.ActionType;
import com.wellelor.GuideActivity.GuideDirection;
import com.wellelor.SyncedRecord.EntityType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.CvException;

public class ABCDActivity extends BaseActivity {
	private SelfExamDatabase checkupStore;
	/**
	 * originalBitmap is the decoded image, baseBitmap its segmented copy, and bitmapA to bitmapD
	 * the per-step results; each stays null until computed and is reset to null when released, so
	 * the next analysis rebuilds it.
	 */
	private Bitmap baseBitmap, originalBitmap, bitmapA, bitmapB, bitmapC, bitmapD;
	/**
	 * Holds 'A' to 'D' once setStep has run; before that it is the char default 0, which compares
	 * below every step letter in setupActionItem.
	 */
	private char currentStep;
	private ImageView mainImage;
	private TextView flagView, summaryView, questionView, normalLabel, abnormalLabel;
	private LinearLayout checkPanel, normalExamples, abnormalExamples;
	private ToggleButton yesButton, noButton, notSureButton;
	private SwitchCompat showExamplesSwitch;
	private ProgressBar progressBar;
	private MolePacs analyzer;
	private SelfExamRecord checkup;
	private Answer imageRecord;
	private Checkup patient;
	/**
	 * isNewCheckup is true only when no SelfExamRecord existed for the checkup; it selects the -1
	 * ssid in the request and is passed to saveRecord. showingOriginal tracks which image a tap on
	 * the main image shows.
	 */
	private boolean isNewCheckup, showingOriginal;
	private int redColor, greyColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abcd);
		
		initViews();
		patient = SessionState.getCheckup(this);
		checkupStore = SelfExamDatabase.getInstance(this);
		// Only the first record in the list is used; with none, a fresh record is built with every
		// step answer at -1, which updateQuestion and setupActionItem treat as unanswered.
		if (checkupStore.getSelfExamList(patient).size() > 0) {
			checkup = checkupStore.getSelfExamList(patient).get(0);
		} else {
			isNewCheckup = true;
			checkup = new SelfExamRecord();
			checkup.setPatientId(patient.getPatientId());
			checkup.setCheckupId(patient.getId());
			checkup.setDate(DateFormatter.isoTimestamp(0));
			checkup.setStep1(-1);	checkup.setStep2(-1);	checkup.setStep3(-1);	checkup.setStep4(-1);
		}
		checkup.setLastModified(DateFormatter.isoTimestamp(0));
		
		imageRecord = SessionState.getImage(this);
		if (imageRecord != null && !imageRecord.isDeleted()) {
			loadImageRecord(imageRecord);
			// Without full annotation data loadImageRecord only shows the thumbnail and
			// ImageLoadTask is started; analysis starts only from the branch of loadImageRecord
			// that has annotation data.
			if (imageRecord.getAnnotationData() == null ||
					imageRecord.getAnnotationData().length == 0)
				HttpRequest.executeTask(this, new ImageLoadTask(this, progressBar, imageRecord));
		} else
			//image record not found or deleted:
			finish();
	}

	private void initViews() {
		drawerToggle = MenuHandler.setupDrawer(this);
		redColor = ContextCompat.getColor(this, R.color.delete);
		greyColor = ContextCompat.getColor(this, R.color.greyTransparent);
		flagView = (TextView)findViewById(R.id.flag);
		flagView.setText(getResources().getString(R.string.flag));
		flagView.setTypeface(MolePacs.getSymbolFont(this));
		summaryView = (TextView)findViewById(R.id.summary);
		showExamplesSwitch = (SwitchCompat)findViewById(R.id.switchButton);
		showExamplesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchButton(buttonView);
			}
		});
		normalLabel = (TextView)findViewById(R.id.labelNormal);
        abnormalLabel = (TextView)findViewById(R.id.labelAbnormal);
        normalExamples = (LinearLayout)findViewById(R.id.examplesNormal);
        abnormalExamples = (LinearLayout)findViewById(R.id.examplesAbnormal);
        checkPanel = (LinearLayout)findViewById(R.id.checkPanel);
		questionView = (TextView)findViewById(R.id.questionView);
        yesButton = (ToggleButton)findViewById(R.id.yesButton);
		noButton = (ToggleButton)findViewById(R.id.noButton);
		notSureButton = (ToggleButton)findViewById(R.id.notSureButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mainImage = (ImageView)findViewById(R.id.imageView);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Sets the image height to the screen width minus both horizontal margins, giving a square
		// center-cropped view; a 1080 px wide screen with 32 px margins gives a height of 1016 px.
		mainImage.getLayoutParams().height = (int)(displayMetrics.widthPixels - (2 * getResources().getDimension(R.dimen.activity_horizontal_margin)));
		mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		bitmapA = bitmapB = bitmapC = bitmapD = null;
		// Starts with no analysed bitmaps and the check panel disabled until the first
		// ABCDImageTask succeeds.
		setCheckPanelEnabled(false);
    }
	
	public void loadImageRecord(Answer imageRecord) {
		if (imageRecord.getAnnotationData() != null &&
				imageRecord.getAnnotationData().length > 0) {
	        findViewById(R.id.progressView).setBackgroundColor(Color.TRANSPARENT);
			byte[] imageData = imageRecord.getAnnotationData();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			// inSampleSize 2 halves each dimension, so a 4000 by 3000 image decodes to 2000 by
			// 1500 with a quarter of the pixel memory, as a mutable 32-bit bitmap.
			options.inSampleSize = 2;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			originalBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			
			// A failed decode returns null and no analysis starts. On first load the check panel
			// is still disabled from initViews, so setStep('A') saves no answer and only starts
			// step A.
			if (originalBitmap != null) {
				analyzer = new MolePacs();
				//execute abcd analysis for original image:
				setStep('A');
			}
		} else {//no full image data: show the thumbnail
			Bitmap bitmap = BitmapFactory.decodeByteArray(
					imageRecord.getImageData(), 0, imageRecord.getImageData().length);
			mainImage.setImageBitmap(bitmap);
		}
	}
	
	@Override
	protected void onHelpShown() {
		// Prompt positions are view coordinates moved into screen coordinates: the action bar
		// height is added and, for views inside the scroll view, the scroll offset is subtracted.
		int actionBarHeight = getSupportActionBar() == null ? 0 : getSupportActionBar().getHeight();//added to absolute y
		int screenX = getResources().getDisplayMetrics().widthPixels;
		
		//prompt for abcd checkPanel
		int absoluteY = (int)(checkPanel.getY() + checkPanel.getHeight());
		String message = getString(R.string.help_selfexam_decision);
		GuideActivity.showPrompt(this, message,
				(screenX/2), absoluteY, GuideDirection.center);

		//prompt for examples
		int scrollY = findViewById(R.id.scrollView).getScrollY();//scroll position
		View examplesLayout = findViewById(R.id.showExamplesLayout);
		absoluteY = (int)(examplesLayout.getY() + examplesLayout.getHeight() + actionBarHeight);
		// The examples prompt is shown only if the bottom of its layout is still below the top of
		// the visible area; with a 56 px action bar, scroll 100 and layout bottom at 160,
		// absoluteY is 216, 156 is less than 216, and the prompt points at y 116.
		if (actionBarHeight + scrollY < absoluteY) {
			message = getString(R.string.help_selfexam_examples);
			GuideActivity.showPrompt(this, message,
					screenX, absoluteY - scrollY, GuideDirection.right);
		}
		
		//prompt for image analysis
		absoluteY = (int)(findViewById(R.id.imageViewLayout).getY() - scrollY +
				getResources().getDimension(R.dimen.height_help_prompt)
				+ actionBarHeight);
		// The image-analysis prompt sits one prompt height below the top of the image area and is
		// shown only if room for two more prompt heights with their arrows remains above the
		// bottom of the check panel.
		if (absoluteY + (2 * (getResources().getDimension(R.dimen.height_help_prompt) +
				getResources().getDimension(R.dimen.help_prompt_arrow_size)))
				< (int)(checkPanel.getY() + checkPanel.getHeight())) {
			message = getString(R.string.help_selfexam_original_analyzed);
			GuideActivity.showPrompt(this, message,
					(screenX/2), absoluteY, GuideDirection.center);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.abcd, menu);
		// Each step item is rebuilt on every invalidateOptionsMenu, so its tint and enabled state
		// follow the current step and the saved answers.
		setupActionItem(menu, R.drawable.progressbar_b, R.id.action_a, 'A');
		setupActionItem(menu, R.drawable.progressbar_m, R.id.action_b, 'B');
		setupActionItem(menu, R.drawable.progressbar_m, R.id.action_c, 'C');
		setupActionItem(menu, R.drawable.progressbar_e, R.id.action_d, 'D');
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseBitmaps();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//toggle drawer
		if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        
		// Choosing a step item here only changes currentStep and redraws the menu; saving the
		// answer, running the analysis and updating the texts happen through the action view's
		// click listener, which calls setStep.
		int itemId = item.getItemId();
		if (itemId == R.id.action_a) {
        	currentStep = 'A';
        	invalidateOptionsMenu();
            return true;
		} else if (itemId == R.id.action_b) {
			currentStep = 'B';
			invalidateOptionsMenu();
			return true;
		} else if (itemId == R.id.action_c) {
        	currentStep = 'C';
        	invalidateOptionsMenu();
            return true;
		} else if (itemId == R.id.action_d) {
        	currentStep = 'D';
        	invalidateOptionsMenu();
            return true;
		} else {
            return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		//finish if the checkup or the image record is gone
		patient = CheckupDatabaseHandler.getInstance(this).getCheckup(patient.getId());
		// finish() does not return, so the image lookup below still runs even when the checkup is
		// gone.
		if (patient == null || patient.isDeleted())
			finish();
		
		// Bitmaps were recycled in onStop, so a surviving image is decoded and analysed again from
		// step A.
		imageRecord = ImageRepository.getInstance(this).getImageById(imageRecord.getSsid());
		if (imageRecord == null ||
				imageRecord.isDeleted())
			finish();
		else
			loadImageRecord(imageRecord);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		releaseBitmaps();
	}

	private void releaseBitmaps(){
		// Unchecking fires the switch listener, whose switchButton call recycles the example
		// thumbnails before the main bitmaps are released.
		if (showExamplesSwitch.isChecked())
			showExamplesSwitch.setChecked(false);
        // ABCDImageTask.doInBackground holds the same lock, so bitmaps are not recycled while an
        // analysis is reading or writing them.
        synchronized (this) {
        Bitmap[] bitmapArray = {originalBitmap, baseBitmap, bitmapA, bitmapB, bitmapC, bitmapD};
        for (Bitmap bitmap : bitmapArray)
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		// Nulling the fields makes the next ABCDImageTask segment and evaluate from scratch
		// instead of reusing recycled bitmaps.
		originalBitmap = baseBitmap = bitmapA = bitmapB = bitmapC = bitmapD = null;
        }
        // Detaches the image view from the recycled bitmap so it is not drawn again.
        mainImage.setImageBitmap(null);
        System.gc();
	}
	
	public void switchButton(View view) {
		// When checked, example thumbnails for currentStep are loaded; when unchecked, they are
		// recycled and removed.
		if (showExamplesSwitch.isChecked()) {
			normalLabel.setVisibility(View.VISIBLE);
			abnormalLabel.setVisibility(View.VISIBLE);
			int borderPadding = (int)getResources().getDimension(R.dimen.border_size);
			List<List<Bitmap>> bitmaps = MoleImageLoader.loadMoleImages(this, currentStep);
			// The loader's result is used only when it has exactly two lists, the first filling
			// the normal row and the second the abnormal row; any other size adds no thumbnails
			// while the labels still show.
			if (bitmaps.size() == 2) {
				for (int iResult = 0; iResult < bitmaps.size(); iResult++)
					for (Bitmap bitmap : bitmaps.get(iResult)) {
						//create image view:
						ImageView imageView = new ImageView(this);
						imageView.setLayoutParams(new ViewGroup.LayoutParams(
								(int)getResources().getDimension(R.dimen.thumbnail_size),
								(int)getResources().getDimension(R.dimen.thumbnail_size)));
						// Each thumbnail is a square of thumbnail_size with border_size padding on
						// the left and right.
						imageView.setPadding(borderPadding, 0, borderPadding, 0);
						imageView.setImageBitmap(bitmap);
						if (iResult == 0)
							normalExamples.addView(imageView);
						else if (iResult == 1)
							abnormalExamples.addView(imageView);
					}
			}
		} else {
			normalLabel.setVisibility(View.GONE);
			abnormalLabel.setVisibility(View.GONE);
			// Every example bitmap is recycled and detached before its row is emptied.
			for (int i = 0; i < normalExamples.getChildCount(); i++) {
				View mChild = normalExamples.getChildAt(i);
				
				if (mChild instanceof ImageView) {
					ImageView imView = (ImageView) mChild;
					if (imView.getDrawable() != null &&
						imView.getDrawable() instanceof BitmapDrawable &&
						((BitmapDrawable) imView.getDrawable()).getBitmap() != null) {
					
						//Release bitmap to free memory
						((BitmapDrawable) imView.getDrawable()).getBitmap().recycle();
					}
					imView.setImageBitmap(null);
				}
			}
			normalExamples.removeAllViews();
			for (int i = 0; i < abnormalExamples.getChildCount(); i++) {
				View mChild = abnormalExamples.getChildAt(i);
				
				if (mChild instanceof ImageView) {
					ImageView imView = (ImageView) mChild;
					if (imView.getDrawable() != null &&
						imView.getDrawable() instanceof BitmapDrawable &&
						((BitmapDrawable) imView.getDrawable()).getBitmap() != null) {
					
						//Release bitmap to free memory
						((BitmapDrawable) imView.getDrawable()).getBitmap().recycle();
					}
					imView.setImageBitmap(null);
				}
			}
			abnormalExamples.removeAllViews();
		}
	}
	
	@Override
	protected void setSingleToggleSelected(ToggleButton selectedButton,
			ToggleButton otherButton1, ToggleButton otherButton2) {
		super.setSingleToggleSelected(selectedButton, otherButton1, otherButton2);

		// After the base class handles the toggle group, the flag glyph takes the colour of the
		// chosen answer; any other button clears it with colour 0, which is fully transparent.
		int id = selectedButton.getId();
		if (id == R.id.noButton) {
				flagView.setTextColor(ContextCompat.getColor(this, R.color.color_no));
		} else if (id == R.id.notSureButton) {
				flagView.setTextColor(ContextCompat.getColor(this, R.color.color_notSure));
		} else if (id == R.id.yesButton) {
				flagView.setTextColor(ContextCompat.getColor(this, R.color.color_yes));
		} else {
				flagView.setTextColor(0);
		}
	}
 
	public void toggle(View view) {
		// Each answer button selects itself alone and moves to the next letter, so 'B' plus one
		// gives 'C', and 'D' gives 'E', which makes setStep submit the exam.
		int id = view.getId();
		if (id == R.id.yesButton) {
				setSingleToggleSelected(yesButton, noButton, notSureButton);
				setStep((char)(currentStep + 1));
		} else if (id == R.id.noButton) {
				setSingleToggleSelected(noButton, yesButton, notSureButton);
				setStep((char)(currentStep + 1));
		} else if (id == R.id.notSureButton) {
				setSingleToggleSelected(notSureButton, yesButton, noButton);
				setStep((char)(currentStep + 1));
		} else if (id == R.id.showExamplesText) {
                showExamplesSwitch.toggle();
		} else if (id == R.id.imageView) {
				//toggle main image between original and analyzed
				showingOriginal = !showingOriginal;
				// The tap flips showingOriginal even when the image cannot change: with a null
				// original it falls back to the current step's bitmap, and if that is null too the
				// view keeps what it had.
				if (showingOriginal && originalBitmap != null)
					mainImage.setImageBitmap(originalBitmap);
				else {
					Bitmap currentBitmap = null;
					switch (currentStep) {
						case 'A':
							currentBitmap = bitmapA;
							break;
						case 'B':
							currentBitmap = bitmapB;
							break;
						case 'C':
							currentBitmap = bitmapC;
							break;
						case 'D':
							currentBitmap = bitmapD;
							break;
					}
					if (currentBitmap != null)
						mainImage.setImageBitmap(currentBitmap);
				}
		}
	}

	private void setStep(char newStep) {
		// Answers are saved only while the check panel is enabled, which is not the case before
		// the first analysis succeeds or after submission starts; the three toggles are read in
		// the order no, not sure, yes, matching the 0, 1 and 2 that updateQuestion reads back.
		if (checkPanel.isEnabled()) 
			//save answer for the current step:
			switch (currentStep) {
				case 'A':
					checkup.setStep1(getToggleSelection3(noButton, notSureButton, yesButton));
					break;
				case 'B':
					checkup.setStep2(getToggleSelection3(noButton, notSureButton, yesButton));
					break;
				case 'C':
					checkup.setStep3(getToggleSelection3(noButton, notSureButton, yesButton));
					break;
				case 'D':
					checkup.setStep4(getToggleSelection3(noButton, notSureButton, yesButton));
					break;
			}

		// Any letter outside 'A' to 'D' ends the exam.
		if (newStep >= 'A' && newStep <= 'D') {
			currentStep = newStep;
			invalidateOptionsMenu();
			// The listener fires only when the switch actually changes, so the direct switchButton
			// call clears the example rows even if the switch was already off.
			showExamplesSwitch.setChecked(false);
			switchButton(null);
			// Question text and toggles are filled only when this task succeeds, through
			// updateQuestion in its onPostExecute.
			new ABCDImageTask().execute();
			switch (currentStep) {
				case 'A':
					summaryView.setText(getString(R.string.stepA));
					break;
				case 'B':
					summaryView.setText(getString(R.string.stepB));
					break;
				case 'C':
					summaryView.setText(getString(R.string.stepC));
					break;
				case 'D':
					summaryView.setText(getString(R.string.stepD));
					break;
			}
		} else {
			//all steps answered: submit the self exam
			setCheckPanelEnabled(false);
			// The panel was disabled just before, so no answer is saved and no step item responds
			// while the request runs.
			HttpRequest.executeTask(this, new SelfExamTask());
		}
	}
	
	private void updateQuestion() {
		switch (currentStep) {
		case 'A':
			questionView.setText(getString(R.string.questionA));
			break;
		case 'B':
			questionView.setText(getString(R.string.questionB));
			break;
		case 'C':
			questionView.setText(getString(R.string.questionC));
			break;
		case 'D':
			questionView.setText(getString(R.string.questionD));
			break;
		}
		
		// A stored answer of 0, 1 or 2 restores the toggles and flag colour; a negative value,
		// such as the -1 of a new record, clears them.
		if (checkup.getStepAnswer(currentStep) >= 0) {
			setToggleSelection3(checkup.getStepAnswer(currentStep),
		    		noButton, notSureButton, yesButton);
			switch (checkup.getStepAnswer(currentStep)) {
				case 0:
					flagView.setTextColor(ContextCompat.getColor(this, R.color.color_no));
					break;
				case 1:
					flagView.setTextColor(ContextCompat.getColor(this, R.color.color_notSure));
					break;
				case 2:
					flagView.setTextColor(ContextCompat.getColor(this, R.color.color_yes));
					break;
				default:
					flagView.setTextColor(0);
			}
		} else {
			setToggleSelection3(-1, yesButton, noButton, notSureButton);
			flagView.setTextColor(0);
		}
	}
	
	private void setupActionItem(Menu menu, int drawableId, int menuItem, final char step) {
		Drawable drawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
		RelativeLayout actionLayout = (RelativeLayout) menu.findItem(menuItem).getActionView();
        // A step is active once currentStep has reached it, compared as chars, or once it has a
        // saved answer; with currentStep 'B', items A and B are red, and C is red only if step C
        // was answered earlier.
        if (currentStep >= step || checkup.getStepAnswer(step) >= 0) {
		
	        // mutate() gives this drawable its own state, so tinting B does not tint C, which is
	        // loaded from the same progressbar_m resource.
	        drawable.mutate().setColorFilter(redColor, PorterDuff.Mode.SRC_ATOP);
	        
	        menu.findItem(menuItem)
	        	.setEnabled(true);
	        
	        actionLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The panel is checked at click time, so clicks do nothing while it is
	            	// disabled, for example during submission.
	            	if (checkPanel.isEnabled())
	            		setStep(step);
	            }
	        });
	        
        } else {
	       //grey out step if user has not completed prior steps
        	drawable.mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);
	        
	        menu.findItem(menuItem)
	        	.setEnabled(false);
        }
        
        ((TextView)actionLayout.findViewById(R.id.text))
        	.setText(String.valueOf(step));
        ((ImageView)actionLayout.findViewById(R.id.image))
        	.setImageDrawable(drawable);
        // The same tinted drawable serves both the custom action view and the item icon.
        menu.findItem(menuItem)
        	.setIcon(drawable);
	}

    private void setCheckPanelEnabled(boolean isEnabled) {
    	// A disabled panel is drawn at 40 percent opacity; the menu is redrawn so the step items
    	// are rebuilt from the current state.
    	if (isEnabled)
    		checkPanel.setAlpha(1f);
    	else
    		checkPanel.setAlpha(.4f);
        checkPanel.setEnabled(isEnabled);
		for (ToggleButton button : new ToggleButton[]{noButton, notSureButton, yesButton})
			button.setEnabled(isEnabled);
		invalidateOptionsMenu();
    }
	
	@Override
	protected void onSyncComplete() {
		// When the record has no positive id, the checkup is looked up again after sync, the first
		// stored self exam for it, if any, supplies the id, and the patient and checkup ids are
		// refreshed.
		if (checkup.getId() <= 0) {
			patient = CheckupDatabaseHandler.getInstance(this)
					.findCheckup(patient);
			List<SelfExamRecord> existingRecord = checkupStore.getSelfExamList(patient);
			if (existingRecord.size() > 0)
				checkup.setId(existingRecord.get(0).getId());
			checkup.setPatientId(patient.getPatientId());
			checkup.setCheckupId(patient.getId());
		}
		// The image record is resolved again and reloaded, which restarts the analysis at step A.
		imageRecord = ImageRepository.getInstance(this).findExistingImage(imageRecord);
		if (imageRecord != null &&
				!imageRecord.isDeleted()) 
			loadImageRecord(imageRecord);
	}

	/**
	 * onPreExecute builds the JSON body on the UI thread, doInBackground posts it, and
	 * onPostExecute saves the record and shows the result.
	 */
	public class SelfExamTask extends AsyncTask<Void, Void, Boolean> {
        private String requestBody, url;
        private boolean success;

        @Override
        protected Boolean doInBackground(Void... params) {
        	AppLogger.logRequestWithFlag(ABCDActivity.this, "SelfExamTask", requestBody, url,
					ActionType.create, EntityType.SELF_EXAM, Severity.information, "success", false);
        	// A null response counts as success: the same url and body are queued as an
        	// UploadRequest, and a new checkup takes that request's id.
        	String response = HttpRequest.postRequest(ABCDActivity.this, url, requestBody, null);
        	if (response == null) {	
        		//no response: treat as success and queue the request for later upload
        		success = true;
				UploadRequest request = new UploadRequest(url, requestBody, null, EntityType.SELF_EXAM);
        		if (isNewCheckup)
        			checkup.setId(request.getId());
    			SyncDatabaseHandler.getInstance(ABCDActivity.this).addToNotSynced(request);
        	} else {
        		// The response is read as response.result compared with the success string; on
        		// success the server's ssid becomes the record id, and a malformed response leaves
        		// success false.
        		try {
					JSONObject jObject = new JSONObject(response);
					JSONObject jResp = jObject.getJSONObject(getString(R.string.response));
					success = jResp.getString(getString(R.string.result)).equals(getString(R.string.success));
					if (success)//provides server-generated ssId
						checkup.setId(jResp.getInt(getString(R.string.ssid)));
				} catch (JSONException e) {}
        	}
        	
            return success;
        }

        /**
         * Ignores the dialog and finishes the activity.
         */
        private void finishOnDismiss(final DialogInterface dialog) {
            ABCDActivity.this.finish();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            HttpRequest.setProgressVisible(progressBar, false);
            // The record is saved only on success, but the result dialog is shown either way;
            // dismissing it finishes the activity, and any exception while building it finishes at
            // once.
            if (result) {
            	checkupStore.saveRecord(checkup, isNewCheckup);
            }
            try {
	            final ABCDActivity mContext = ABCDActivity.this;
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                View view = getLayoutInflater().inflate(R.layout.activity_abcd_result, null);

                TextView message = (TextView)view.findViewById(R.id.resultMessage);
                // The placeholder in selfExam_result is filled with an empty string.
                message.setText(String.format(getString(R.string.selfExam_result), ""));
                TextView resultView = (TextView)view.findViewById(R.id.result);
                resultView.setTypeface(MolePacs.getSymbolFont(mContext));
                resultView.setText(checkup.getResultText(mContext));
    	        builder.setView(view);
    	        builder.setPositiveButton(android.R.string.ok, null);
    	        AlertDialog dialog = builder.create();
    	        dialog.setOnDismissListener(dialogInterface -> finishOnDismiss(dialogInterface));
    	        dialog.show();
    		} catch (Exception e) {
    			ABCDActivity.this.finish();
    		}
        }
        
        @Override
        protected void onPreExecute() {
        	HttpRequest.setProgressVisible(progressBar, true);
        	try {
				// requestBody starts empty, so a JSON failure sends an empty body.
				requestBody = "";
        		JSONObject jObject = new JSONObject();
        		
            	// A new checkup sends ssid -1 and keeps its local id as its backup id.
            	if (isNewCheckup) {
            		jObject.accumulate(getString(R.string.ssid), -1);
            		checkup.setBackupId(checkup.getLocalId());
            	} else
            		jObject.accumulate(getString(R.string.ssid), checkup.getId());
        		jObject.accumulate(getString(R.string.checkup_id), checkup.getCheckupId());
        		
        		jObject.accumulate(getString(R.string.date), checkup.getDate());
        		jObject.accumulate(getString(R.string.last_modified), checkup.getLastModified());
        		jObject.accumulate(getString(R.string.step1), checkup.getStep1());
        		jObject.accumulate(getString(R.string.step2), checkup.getStep2());
        		jObject.accumulate(getString(R.string.step3), checkup.getStep3());
        		jObject.accumulate(getString(R.string.step4), checkup.getStep4());
        		//steps 5 to 9 are sent as -1:
	        	checkup.setStep5(-1);	checkup.setStep6(-1);	checkup.setStep7(-1);	checkup.setStep8(-1);
	        	checkup.setStep9(-1);
        		jObject.accumulate(getString(R.string.step5), checkup.getStep5());
        		jObject.accumulate(getString(R.string.step6), checkup.getStep6());
        		jObject.accumulate(getString(R.string.step7), checkup.getStep7());
        		jObject.accumulate(getString(R.string.step8), checkup.getStep8());
        		jObject.accumulate(getString(R.string.step9), checkup.getStep9());

        		jObject.accumulate(getString(R.string.user_id), SessionState.getUserId(ABCDActivity.this));
        		jObject.accumulate(getString(R.string.uuid), checkup.getUuid());
        		requestBody = jObject.toString();
        	} catch (JSONException e) {}
        	
            // The path is appended to the application's base URL.
            url = WelleLorApplication.baseUrl +
            		getString(R.string.url_self_exam);
        }
    }

	/**
	 * Runs the lesion analysis for currentStep off the UI thread while the original image and the
	 * progress bar are shown.
	 */
	public class ABCDImageTask extends AsyncTask<Void, Void, Boolean> {
		
		//analyze image for ABCD:
        @Override
        protected Boolean doInBackground(Void... params) {
          // The lock is held for the whole analysis so releaseBitmaps cannot recycle the bitmaps
          // midway.
          synchronized (ABCDActivity.this) {
			//segment lesion in original image, for further analysis:
			if (baseBitmap == null && originalBitmap != null) {
				// Segmentation runs once per decoded image, and its result is copied into a
				// mutable ARGB_8888 bitmap that each step copies from; if it throws, baseBitmap
				// stays null and no step bitmap can be made.
				try {
					baseBitmap = analyzer.segmentLesion(originalBitmap);
					baseBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
				} catch (CvException e) {
					AppLogger.logWarning(ABCDActivity.this, e, getClass(),
							"Exception at doInBackGround in ABCDTask: " + e.getMessage(),
							-1, "", ActionType.create, EntityType.IMAGE);
				}
			}
				
			// A cached step bitmap is reused; the result is true only when that step's bitmap
			// exists.
			switch (currentStep) {
	    		case 'A':
	    			bitmapA = applyAbcd(bitmapA);
	    			return bitmapA != null;
	    		case 'B':
	    			bitmapB = applyAbcd(bitmapB);
	    			return bitmapB != null;
	    		case 'C':
	    			bitmapC = applyAbcd(bitmapC);
	    			return bitmapC != null;
	    		case 'D':
	    			bitmapD = applyAbcd(bitmapD);
	    			return bitmapD != null;
	            default:
	            	return false;
	    	}
          }
        }
        
        private Bitmap applyAbcd(Bitmap abcdBitmap) {
			// Works on a copy so evaluateLesion leaves the shared segmented base unchanged. If
			// evaluateLesion throws, the variable still holds that plain copy, which is returned
			// and cached for the step; with a null baseBitmap the argument comes back unchanged.
			if (abcdBitmap == null && baseBitmap != null) 
				try {
					abcdBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
					abcdBitmap = analyzer.evaluateLesion(abcdBitmap, currentStep);
					abcdBitmap = abcdBitmap.copy(Bitmap.Config.ARGB_8888, true);
				} catch (CvException e) {
					AppLogger.logWarning(ABCDActivity.this, e, getClass(),
							"excetion at applyABCD in ABCDTask: " + e.getMessage(),
							-1, "", ActionType.update, EntityType.IMAGE);
				}
				return abcdBitmap;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	// On false nothing changes: the progress bar stays visible and the panel keeps its
        	// previous state.
        	if (result) {
        		HttpRequest.setProgressVisible(progressBar, false);
        		switch (currentStep) {
    			case 'A':
    				mainImage.setImageBitmap(bitmapA);
    				break;
    			case 'B':
    				mainImage.setImageBitmap(bitmapB);
    				break;
    			case 'C':
    				mainImage.setImageBitmap(bitmapC);
    				break;
    			case 'D':
    				mainImage.setImageBitmap(bitmapD);
    				break;
    			}
        		// The analysed image is shown now, so the next tap shows the original.
        		showingOriginal = false;

    	        updateQuestion();
    	        // Enabling the panel here is what lets setStep save the answer for this step.
    	        setCheckPanelEnabled(true);
        	}
        }

        @Override
        protected void onPreExecute() {
        	mainImage.setImageBitmap(originalBitmap);//display original while loading
        	HttpRequest.setProgressVisible(progressBar, true);
        }
    }
}
