/*
 * Hosts the DermTech submission flow for one mole. It loads the mole and its clinical images,
 * shows them in a DermtechSubmissionList fragment, and lets the user add photos or continue.
 * continueWithSubmission, called by the list, opens SubmissionActivity for a result; a cancelled
 * result or the toolbar cancel button brings the list back. Every fragment swap goes through
 * startFragment, which keeps currentFragment matching what is shown.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import java.util.ArrayList;

public class DermTechSubmissionActivity extends BaseActivity implements DermtechSubmissionList.DermTechSubmissionListListener {

  /**
   * Lets onActivityResult recognise the return from SubmissionActivity.
   */
  private static final int REQUEST_CODE_SUBMISSION = 2;
  public static final int RESULT_CODE_ADD_IMAGES = 9;

  private Fragment currentFragment;
  private Wound mole;
  private ArrayList<Image> images;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_derm_tech_submission);
    Toolbar toolbar = findViewById(R.id.customToolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    WoundDatabaseHandler db = WoundDatabaseHandler.getInstance(DermTechSubmissionActivity.this);
    // The mole is looked up by its integer id first, which defaults to -1 when the extra is
    // missing. If that returns null, the lookup is retried by the uuid column.
    int woundId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
    String woundUUID = getIntent().getStringExtra(getString(R.string.mole_uuid));
    mole = db.getMole(woundId);
    if (mole == null) {
      mole = db.getMole(getString(R.string.uuid), woundUUID);
    }

    ImageDatabaseHandler imgDb = ImageDatabaseHandler.getInstance(this);
    // Only images of the CLINICAL gallery type are loaded for this mole, with the type passed as
    // its ordinal.
    images = (ArrayList<Image>) imgDb.getImageList(mole, GalleryImage.Type.CLINICAL.ordinal());
    String lastSubmitted = getIntent().getStringExtra(getString(R.string.last_modified));
    // With a last-submission date, only images for which isDateAfter(lastSubmitted, last_modified)
    // is false are listed, also when the cancel and result paths below rebuild the list.
    if(lastSubmitted != null && !lastSubmitted.equals("")) {
      ArrayList<Image> newImages = new ArrayList<>();
      for (int i = 0; i < images.size(); i++) {
        if(!DateUtil.isDateAfter(lastSubmitted, images.get(i).getLast_modified()))
          newImages.add(images.get(i));
      }
      images = newImages;
      startFragment(DermtechSubmissionList.newInstance(this, mole, newImages));
    }else {
      startFragment(DermtechSubmissionList.newInstance(this, mole, images));
    }
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);

    // The custom view is read before the buttons are wired and set back afterwards, with custom
    // display turned on.
    View customSubmissionView = getSupportActionBar().getCustomView();
    TextView cancelButton = findViewById(R.id.cancel_submission_option);
    ImageButton mediaButton = findViewById(R.id.add_a_photo);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Inside the questionnaire, cancel returns to the image list; on any other fragment it
        // acts like the back button.
        if (currentFragment instanceof QuestionnaireFragment) {
          startFragment(DermtechSubmissionList.newInstance(DermTechSubmissionActivity.this, mole, images));
        } else {
          onBackPressed();
        }
      }
    });

    mediaButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the camera for a single DermTech image of this mole, passing both its ssid and its
        // uuid. The camera is started without a result request.
        Intent intent = new Intent(getApplicationContext(), CameraXActivity.class);
        intent.putExtra(getString(R.string.mole_id), mole.getSsid());
        intent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
        intent.putExtra(getString(R.string.type), CameraXActivity.TASK.DERMTECH_SINGLE_IMAGE);
        startActivity(intent);
      }
    });

    actionBar.setCustomView(customSubmissionView);
    actionBar.setDisplayShowCustomEnabled(true);
  }

  private void startFragment(Fragment fragment) {
    // Recorded before the transaction so the cancel button can tell which fragment is showing.
    // Each call replaces the container content with a slide animation.
    currentFragment = fragment;
    getSupportFragmentManager().beginTransaction()
        .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        .replace(R.id.fragment_container, fragment)
        .commit();
  }

  @Override
  public void continueWithSubmission() {
    Intent intent = new Intent(this, SubmissionActivity.class);
    // The fixed task code goes under the literal key "task". The mole is passed by ssid and uuid,
    // as for the camera.
    intent.putExtra("task", 103);
    intent.putExtra(getString(R.string.mole_id), mole.getSsid());
    intent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
    startActivityForResult(intent, REQUEST_CODE_SUBMISSION);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a cancelled submission is handled; any other result code leaves the current fragment in
    // place.
    if (requestCode == REQUEST_CODE_SUBMISSION) {
      if (resultCode == Activity.RESULT_CANCELED) {
        // Questionnaire was canceled, show dermtech submission list instead.
        startFragment(DermtechSubmissionList.newInstance(DermTechSubmissionActivity.this, mole, images));
      }
    }
  }
}
