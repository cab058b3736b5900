/*
 * Shows one or two captured images so the user can confirm they are not blurry, then lets the user
 * tap a lesion on the first image and passes on an annotation bitmap. The image list travels
 * through the fragment arguments as a Gson JSON string and is read back in onCreate. onCreateView
 * builds an AnnotationView for each image and wires the retake, not-blurry and next buttons. The
 * host must implement ConfirmationInteractionListener, which receives retake requests and the
 * final bitmap.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DermTechConfirmationFragment extends Fragment {

  private static final String ARG_IMAGES = "images";
  private ArrayList<CapturedImage> images;
  private STEP step;
  private AnnotationView topAnnotationView;

  private View layout;
  private ConfirmationInteractionListener mListener;

  public DermTechConfirmationFragment() {
    // Required empty public constructor
  }
  /**
   * The whole list is stored as one JSON string under ARG_IMAGES; onCreate reverses this.
   */
  public static DermTechConfirmationFragment newInstance(ArrayList<CapturedImage> paths) {
    DermTechConfirmationFragment fragment = new DermTechConfirmationFragment();
    Bundle args = new Bundle();
    Gson gson = new Gson();
    args.putString(ARG_IMAGES, gson.toJson(paths));
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      Gson gson = new Gson();
      // The TypeToken keeps the element type, so Gson builds CapturedImage objects. Without
      // arguments, images stays null and onCreateView fails on it.
      images = gson.fromJson(getArguments().getString(ARG_IMAGES), new TypeToken<ArrayList<CapturedImage>>(){}.getType());
    }
    step = STEP.blurryConfirmation;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    layout = inflater.inflate(R.layout.fragment_derm_tech_confirmation, container, false);

    FrameLayout topImageContainer = layout.findViewById(R.id.top_image_container);
    FrameLayout bottomImageContainer = layout.findViewById(R.id.bottom_image_container);

    // At least one image is required. The first image always goes on top, and only that view is
    // later used for lesion selection.
    topAnnotationView = new AnnotationView(getActivity(), images.get(0).path);
    topImageContainer.addView(topAnnotationView);
    // With one image the bottom container is hidden; with two, the second image fills it, centred.
    if (images.size() > 1) {
      AnnotationView bottomAnnotationView = new AnnotationView(getActivity(), images.get(1).path);
      bottomImageContainer.addView(bottomAnnotationView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    } else {
      bottomImageContainer.setVisibility(View.GONE);
    }

    layout.findViewById(R.id.button_retake).setOnClickListener(view -> {
      if (mListener != null) {
        mListener.retakeImage();
      }
    });

    layout.findViewById(R.id.button_image_not_blur).setOnClickListener(view -> {
      imageNotBlur();
    });

    layout.findViewById(R.id.button_next).setOnClickListener(view -> {
      next();
    });

    return layout;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host without the listener fails with a RuntimeException as soon as the fragment attaches,
    // rather than later at a button press.
    if (context instanceof ConfirmationInteractionListener) {
      mListener = (ConfirmationInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement ConfirmationInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so that a retake press after detach is skipped by the null check.
    mListener = null;
  }

  /**
   * Switches to lesion selection. The next button appears but stays disabled until the top
   * AnnotationView reports a selected lesion, and a translucent overlay dims the bottom image.
   */
  private void imageNotBlur() {
    step = STEP.lesionSelect;
    Button nextButton = layout.findViewById(R.id.button_next);
    nextButton.setVisibility(View.VISIBLE);
    nextButton.setEnabled(false);
    View transparentOverlay = new View(getContext());
    transparentOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_transparent));
    FrameLayout bottomImageContainer = layout.findViewById(R.id.bottom_image_container);
    bottomImageContainer.addView(transparentOverlay);
    layout.findViewById(R.id.button_image_not_blur).setVisibility(View.GONE);
    ((TextView) layout.findViewById(R.id.confirmation_text_view)).setText(R.string.tap_on_lesion_of_interest);
    topAnnotationView.startLesionSelection();
    topAnnotationView.setOnLesionSelectedListener(() -> nextButton.setEnabled(true));
  }

  private void next() {
    // The spinner is shown before the callback. This fragment never hides it again, so the
    // listener must call showSpinner(false) if it should disappear.
    showSpinner(true);
    mListener.imagesConfirmed(topAnnotationView.getAnnotationBitmap());
  }

  void showSpinner(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    layout.findViewById(R.id.spinner).setVisibility(visibility);
  }

  enum STEP {
    blurryConfirmation,
    lesionSelect
  }

  interface ConfirmationInteractionListener {
    void retakeImage();
    void imagesConfirmed(Bitmap annotation);
  }
}
