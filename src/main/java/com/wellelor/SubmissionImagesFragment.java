/*
 * Shows one mole's spot on the body map and its images in a grid, with a continue button that
 * calls the host's SubmissionListener. newInstance stores the mole as JSON and the lastModified
 * value in the arguments; onCreate reads them back, checks whether the host's intent came from the
 * camera and loads the images. onCreateView then builds the views and an adapter over that list,
 * and refresh later reloads the mole and its images. Deleting an image is refused once its checkup
 * has a diagnosis; otherwise the delete request starts and the image leaves the grid at once.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SubmissionImagesFragment extends Fragment {

    private Mole mole;
    private ArrayList<Answer> images;
    private ImageAdapter adapter;
    private View rootView;

    private Activity activity;
    private boolean fromCamera;

    private SubmissionListener listener;
    private String lastModified;

    private void loadImages() {
        // Images from the camera come in the repository's order; otherwise the date-filtered query
        // is given lastModified.
        if (fromCamera)
            images = (ArrayList) ImageRepository.getInstance(activity).getImagesForMoleOrdered(mole);
        else
            images = (ArrayList) ImageRepository.getInstance(getContext()).getImagesForMoleFilteredByDate(mole, lastModified);
    }

    private void deleteImage(Answer spotImage) {
        // Needs a BaseActivity host for the error dialog and a non-null image; with either missing
        // the call does nothing.
        if (!(activity instanceof BaseActivity) || (spotImage == null) )
            return;
        // The image's spot id picks the checkup; with no checkup there is no diagnosis, so
        // deletion goes ahead.
        SyncedRecord record = CheckupDatabaseHandler.getInstance(activity).getCheckup(spotImage.resolveSpotId(activity));
        Diagnosis diagnosis = record != null ? DiagnosisRepository.getInstance(activity).getLastDiagnosisForCheckup(record.getSsid()) : null;
        if (diagnosis != null)
            ((BaseActivity) activity).buildErrorDialog(activity.getString(R.string.error_delete_submitted));
        else {
            // The image is dropped from the list without waiting for the request's result; images
            // and the adapter share one list, so this removal and the notify update the grid.
            HttpRequest.executeTask(activity, new DeleteHandler(activity, spotImage).new DeleteTask());
            images.remove(spotImage);
            adapter.notifyDataSetChanged();
            SpotNavigator.trackImageDeleted();
        }
    }

    private void onContinueClicked(View vw) {
        if (this.listener != null) {
            this.listener.onContinue();
        }
    }

    public static SubmissionImagesFragment newInstance(Activity context, Mole mole, String lastModified) {
        SubmissionImagesFragment fragment = new SubmissionImagesFragment();
        fragment.activity = context;
        Bundle args = new Bundle();
        args.putString("mole", new Gson().toJson(mole));
        // The last_modified string resource is the argument key, and onCreate reads the value back
        // with the same key.
        args.putString(context.getString(R.string.last_modified), lastModified);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupViews(Activity context) {
        if (context == null)
            return;
        // Display site location marker
        ImageView bodyMapView = (ImageView) rootView.findViewById(R.id.body_map_view);
        int headerSize = (int) getResources().getDimension(R.dimen.header_layout_size);
        int bitmapSize = (int) getResources().getDimension(R.dimen.bodymap_width);
        // Scales the body map to the screen width: a 1080-pixel screen and a 360-pixel map give a
        // scale of 3.0.
        float scale = 1.0f * getResources().getDisplayMetrics().widthPixels / bitmapSize;
        Bitmap markerMap = BodyMapGeometry.buildMarkerBitmap(context, mole, bitmapSize, headerSize, scale);
        bodyMapView.setImageBitmap(markerMap);
        adapter = new ImageAdapter(images);
        GridView gridView = (GridView) rootView.findViewById(R.id.images_grid);
        gridView.setAdapter(adapter);
        Button continueButton = (Button) rootView.findViewById(R.id.continue_with_submission);
        String answer = CheckupDatabaseHandler.getInstance(context).getLatestQuestionAnswer(mole.getSsid());
        boolean completedQuestionnaire = answer != null;
        Answer clinicalImage = ImageRepository.getInstance(context).getLastImageByMoleId(mole.getSsid(), SnapItem.ImageType.CLINICAL.ordinal());
        // The image counts as newly taken only if neither its caption nor its last-modified value
        // is older than the limit; clinicalImage must not be null here.
        boolean isNewlyTaken = !(ActivityNavigator.isOlderThanLimit(clinicalImage.getCaption()) || ActivityNavigator.isOlderThanLimit(clinicalImage.getLastModified()));
        boolean selectedTimeSlot = ActivityNavigator.getTimeSlotId(context) > 0;
        // The info text appears only in the DermTech build when the questionnaire has no answer
        // and the clinical image is not new; otherwise a chosen time slot turns the button text
        // into done.
        if (WelleLorApplication.isDermTech() && !completedQuestionnaire && !isNewlyTaken)
            rootView.findViewById(R.id.continue_submission_info).setVisibility(View.VISIBLE);
        else if (selectedTimeSlot)
            continueButton.setText(R.string.done);
        continueButton.setOnClickListener(vw -> onContinueClicked(vw));
    }

    protected void refresh() {
        mole = MoleRepository.getInstance(activity).findExistingMole(mole);
        loadImages();
        // loadImages builds a new list, so the adapter is pointed at it before redrawing; refresh
        // needs setupViews to have created the adapter first.
        adapter.images = images;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so the activity is in place when onCreate reads the intent; a host
        // without SubmissionListener throws here.
        if (context instanceof Activity)
            activity = (Activity) context;
        if (!(context instanceof SubmissionListener))
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        this.listener = (SubmissionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        if (getArguments() != null) {
            mole = gson.fromJson(getArguments().getString("mole"), Mole.class);
            lastModified = getArguments().getString(getString(R.string.last_modified));
            // fromCamera stays false when there is no activity or intent.
            if (activity != null && activity.getIntent() != null) {
                fromCamera = activity.getIntent().getBooleanExtra(activity.getString(R.string.intent_from_camera), false);
                AppLogger.logInfo(activity, "Showing images from camera: " + fromCamera);
            }
            loadImages();
        }
    }

    interface SubmissionListener {

        void onContinue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dermtech_submission_list, container, false);
        setupViews(getActivity());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private class ImageAdapter extends BaseAdapter {

        private ArrayList<Answer> images;

        ImageAdapter(ArrayList<Answer> images) {
            this.images = images;
        }

        private void onDeleteClicked(Answer spotImage, View vw) {
            deleteImage(spotImage);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, so rows cannot be told apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_derm_tech_images, null);
                SubmissionViewHolder holder = new SubmissionViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.image_view);
                holder.closeButton = (ImageButton) view.findViewById(R.id.close_button);
                view.setTag(holder);
            }
            SubmissionViewHolder holder = (SubmissionViewHolder) view.getTag();
            Answer spotImage = images.get(position);
            // The bitmap is loaded again on every bind, including for reused rows.
            Bitmap bmp = BitmapUtils.loadImageBitmap(activity, spotImage);
            holder.imageView.setImageBitmap(bmp);
            // DermTech builds hide the delete button; the listener is still rebound on each bind
            // so a reused row deletes the image it now shows.
            holder.closeButton.setVisibility(WelleLorApplication.isDermTech() ? View.GONE : View.VISIBLE);
            holder.closeButton.setOnClickListener(vw -> onDeleteClicked(spotImage, vw));
            return view;
        }

        private class SubmissionViewHolder {
            ImageView imageView;
            ImageButton closeButton;
        }

    }

}
