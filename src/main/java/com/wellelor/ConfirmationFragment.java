/*
 * Shows the captured images after a blur check and lets the user either retake them or accept
 * them, optionally after tapping the lesion of interest. newInstance stores the images as JSON,
 * plus the blur flag, blur score and spot type, in the arguments. onCreate reads these back, and
 * onCreateView builds the image overlays, picks the message and wires the buttons. Results go to
 * the host activity through ConfirmationListener, which onAttach requires and onDetach clears.
 * Accepting either reports a null annotation at once or enters lesion-selection mode, where a tap
 * enables Next and Next sends the overlay's annotation bitmap.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link QuestionnaireBaseFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ConfirmationListener} interface
 * to handle interaction events.
 */
public class ConfirmationFragment extends QuestionnaireBaseFragment {

    private static final String ARG_IS_BLURRY = "ARG_IS_BLURRY";
    private static final String ARG_BLUR_SCORE = "ARG_BLUR_SCORE";
    private static final String ARG_SPOT_TYPE = "ARG_SPOT_TYPE";

    private View rootView;
    private ConfirmationListener listener;

    /**
     * Stays null until onCreate finds arguments; setupImages reads it and expects at least one
     * entry.
     */
    private ArrayList<ImageExport> images = null;
    /**
     * Overlay for the top image; it also takes the lesion tap and supplies the annotation bitmap.
     */
    private MappingOverlay lesionView;

    /**
     * Holds -1 until the constructor sets it or onCreate restores it from the arguments; it is
     * compared with SnapItem.ImageType ordinals.
     */
    private int spotType = -1;

    private boolean isBlurry;

    private float blurScore;

    public ConfirmationFragment() {
        // Required empty public constructor
    }

    /**
     * Only newInstance uses this. When the system recreates the fragment it uses the empty
     * constructor, so onCreate restores spotType from the arguments.
     */
    public ConfirmationFragment(int spotType) {
        this.spotType = spotType;
    }

    /**
     * Used when the accept button does not lead to lesion selection. The spinner takes the place
     * of the tapped button, and a null annotation tells the listener that no lesion was marked.
     */
    private void onNotBlurClicked(View view) {
        SpotNavigator.trackImageQualityConfirmed(getContext(), isBlurry, blurScore, spotType);
        layoutSpinner(true, view);
        listener.onAnnotationChanged(null);
    }

    /**
     * Switches the screen into selection mode. Next appears but stays disabled, a dimming view
     * covers the bottom image, the accept button is removed and the prompt text changes;
     * onDataRefresh later checks that text to tag the right screen. Next is enabled only once the
     * overlay reports a selected lesion.
     */
    private void showLesionSelection() {
        SpotNavigator.trackImageQualityConfirmed(getContext(), isBlurry, blurScore, spotType);
        MarketingEvents.reportImageVerify();
        UxCamTracker.tagScreen(getContext(), "Circle Lesion", "Submit Lesion");
        final Button nextButton = rootView.findViewById(R.id.button_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        final View transparentView = new View(getContext());
        transparentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_transparent));
        final FrameLayout bottomImageContainer = rootView.findViewById(R.id.bottom_image_container);
        bottomImageContainer.addView(transparentView);
        rootView.findViewById(R.id.button_image_not_blur).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.confirmation_text_view)).setText(R.string.tap_on_lesion_of_interest);
        lesionView.allowSingleTap();
        lesionView.setOnLesionSelectedListener(
                () -> enableButton(nextButton));
    }

    private static void enableButton(Button nextButton) {
        nextButton.setEnabled(true);
    }

    /**
     * Does nothing after detach, because onDetach clears the listener.
     */
    private void onRetakeClicked(View view) {
        if(listener != null) {
            listener.onRetakeRequested();
            SpotNavigator.trackImageRetakeSelected(getContext(), isBlurry, blurScore, spotType);
            MarketingEvents.reportSubmitRetake();
        }
    }

    private void onNotBlurLesionClicked(View view) {
        showLesionSelection();
    }

    private void onNextClicked(View view) {
        submitAnnotation();
    }

    /**
     * Next is disabled first so a second tap cannot submit twice while the spinner shows. Passing
     * no anchor view leaves the spinner in its own layout position.
     */
    private void submitAnnotation() {
        final Button nextButton = rootView.findViewById(R.id.button_next);
        nextButton.setEnabled(false);
        SpotNavigator.trackImageAnnotated();
        MarketingEvents.reportImageAnnotate(getContext());
        setSpinnerVisible(true);
        Bitmap lesionViewBitmap = lesionView.getAnnotationBitmap();
        listener.onAnnotationChanged(lesionViewBitmap);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment passing data to present on screen
     *
     * @param images list of images to present on screen
     * @return A new instance of fragment ConfirmationFragment.
     */
    public static ConfirmationFragment newInstance(
            List<ImageExport> images,
            boolean isBlurry,
            float blurScore,
            int spotType
    ) {
        // The spot type goes both into the constructor and into the arguments, because only the
        // arguments survive recreation.
        ConfirmationFragment fragment = new ConfirmationFragment(spotType);
        Bundle args = new Bundle();

        Gson gson = new Gson();
        // The list is serialized with Gson because the Bundle holds it as a String under the
        // "images" key; onCreate parses it back with a TypeToken.
        String imagesJson = gson.toJson(images);
        args.putString("images", imagesJson);
        args.putBoolean(ARG_IS_BLURRY, isBlurry);
        args.putFloat(ARG_BLUR_SCORE, blurScore);
        args.putInt(ARG_SPOT_TYPE, spotType);
        fragment.setArguments(args);

        return fragment;
    }

    private void setupImages(FrameLayout topImageContainer, FrameLayout bottomImageContainer) {
        final FragmentActivity activity = getActivity();
        // True only when the host is a CameraXActivity that asks to skip final clipping; any other
        // host gives false.
        boolean skipFinalClipping = activity instanceof CameraXActivity && ((CameraXActivity) activity).shouldSkipFinalClipping();
        final ImageExport topImage;
        final ImageExport bottomImage;
        // Picks the images to show. With isWellelor and more than one image, only images[1] is
        // shown, and a single image is shown alone. For three images in the skin app with a
        // clinical spot and clipping skipped, the top is images[1] and the bottom is images[2];
        // other cases show images[0] over images[1].
        if (WelleLorApplication.isWellelor() && images.size() > 1) {
            topImage = images.get(1);
            bottomImage = null;
        } else if (images.size() == 1) {
            topImage = images.get(0);
            bottomImage = null;
        } else {
            if (WelleLorApplication.isSkinApp() && skipFinalClipping && images.size() > 1 && spotType == SnapItem.ImageType.CLINICAL.ordinal()) {
                topImage = images.get(1);
                bottomImage = images.get(images.size() - 1);
            } else {
                topImage = images.get(0);
                bottomImage = images.get(1);
            }
        }

        String topImageString = topImage.name;
        String bottomImageString = null;
        if (bottomImage != null) {
            bottomImageString = bottomImage.name;
        }

        lesionView = new MappingOverlay(activity, topImageString);
        topImageContainer.addView(lesionView);

        // The bottom overlay is added only when a second image was chosen and the app is not
        // Wellelor; otherwise the bottom container is hidden.
        if (bottomImageString != null && !WelleLorApplication.isWellelor()) {
            MappingOverlay dynamicMonitoringView = new MappingOverlay(getActivity(), bottomImageString);
            bottomImageContainer.addView(dynamicMonitoringView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            bottomImageContainer.setVisibility(View.GONE);
        }
    }

    void setSpinnerVisible(boolean show) {
        layoutSpinner(show, null);
    }

    /**
     * Given a topView, the spinner is aligned to all four edges of that view and the view is made
     * invisible, so the spinner appears in its place. INVISIBLE, unlike GONE, keeps the view's
     * bounds for that alignment. The cast requires the spinner's parent to be a RelativeLayout.
     */
    void layoutSpinner(boolean show, View topView) {
        View spinner = rootView.findViewById(R.id.spinner);
        if(topView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_START, topView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_END, topView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, topView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, topView.getId());
            spinner.setLayoutParams(layoutParams);
            topView.setVisibility(View.INVISIBLE);
        }
        spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        ThemeHelper.applyAppTheme(getContext(), rootView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConfirmationListener; any other host fails immediately
        // here.
        if (context instanceof ConfirmationListener) {
            listener = (ConfirmationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ConfirmationInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String imagesString = getArguments().getString("images");
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<ImageExport>>() {}.getType();
            images = gson.fromJson(imagesString, listType);

            isBlurry = getArguments().getBoolean(ARG_IS_BLURRY);
            blurScore = getArguments().getFloat(ARG_BLUR_SCORE);
            // The current field value is the default, so a value set by the constructor survives
            // when the key is missing.
            spotType = getArguments().getInt(ARG_SPOT_TYPE, spotType);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_derm_tech_confirmation, container, false);
        // Only doctors see the toolbar.
        if(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            rootView.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        }

        final FrameLayout topImageContainer = rootView.findViewById(R.id.top_image_container);
        final FrameLayout bottomImageContainer = rootView.findViewById(R.id.bottom_image_container);
        final View notBlurButton = rootView.findViewById(R.id.button_image_not_blur);
        final View retakeButton = rootView.findViewById(R.id.button_retake);
        setupImages(topImageContainer, bottomImageContainer);

        retakeButton.setOnClickListener(this::onRetakeClicked);
        // Stays -1 when there is no activity or the intent lacks the extra. Only the value 0,
        // together with isDermTech, routes the accept button to lesion selection.
        int spotTypeExtra = -1;
        if (getActivity() != null) {
            spotTypeExtra = getActivity().getIntent().getIntExtra(getString(R.string.intent_spot_type), -1);
        }
        boolean highlightRetake = false;
        if (WelleLorApplication.isDermTech() && spotTypeExtra == 0) {
            notBlurButton.setOnClickListener(this::onNotBlurLesionClicked);
            final View nextButton = rootView.findViewById(R.id.button_next);
            nextButton.setOnClickListener(this::onNextClicked);
        } else {
            notBlurButton.setOnClickListener(this::onNotBlurClicked);
        }
        // For a blurry result, non-doctors get a message for the spot type: dermoscopic for
        // microimages, overview for clinical, generic otherwise. Their button styles are also
        // swapped so retake becomes the filled button. Doctors keep the generic message and the
        // default styling.
        if (isBlurry) {
            int text = R.string.images_look_blurry;
            if (LoginActivity.getUserRole() != UserProfile.UserRole.DOCTOR) {
                if (spotType == SnapItem.ImageType.MICROIMAGE.ordinal()) {
                    text = R.string.images_look_blurry_dermoscopic;
                } else if (spotType == SnapItem.ImageType.CLINICAL.ordinal()){
                    text = R.string.images_look_blurry_overview;
                }
                highlightRetake = true;
            }
            ((TextView) rootView.findViewById(R.id.confirmation_text_view)).setText(text);
            if (highlightRetake) {
                notBlurButton.setBackgroundResource(R.drawable.button_background_border);
                retakeButton.setBackgroundResource(R.drawable.button_background);
            }
        }
        ThemeHelper.applyAppTheme(getContext(), rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Tags the screen for tracking by its current stage, told apart by the prompt text that
     * showLesionSelection sets. It is skipped when tracking is off or when the view or context is
     * gone.
     */
    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        Context context = getContext();
        if (!UxCamTracker.isTrackingDisabled(context) && this.rootView != null && context != null) {
            final TextView confirmationTextView = this.rootView.findViewById(R.id.confirmation_text_view);
            if (confirmationTextView.getText().equals(context.getString(R.string.tap_on_lesion_of_interest))) {
                UxCamTracker.tagScreen(context, "Circle Lesion", "Submit Lesion");
            } else {
                UxCamTracker.tagScreen(context, "Verify Image Quality", "Submit Lesion");
            }
        }
    }

    /**
     * onAnnotationChanged receives null when the user accepts without selecting a lesion, and the
     * overlay bitmap after Next.
     */
    interface ConfirmationListener {
        void onRetakeRequested();

        void onAnnotationChanged(Bitmap output);
    }
}
