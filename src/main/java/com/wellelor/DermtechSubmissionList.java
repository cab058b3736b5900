/*
 * Shows a preview of a DermTech submission: a body-map thumbnail for the wound, a grid of the
 * wound's image thumbnails, and a continue button that calls back into the host. The wound and the
 * image list travel through fragment arguments as Gson JSON and are decoded in onCreate, before
 * onCreateView builds the view. The host must implement DermTechSubmissionListListener, which
 * onAttach checks. Removing an image deletes it on the server, and removing the last one disables
 * continue and opens the camera to capture a single image for the same wound.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DermtechSubmissionList extends Fragment {
    private static final String ARG_MOLE = "mole";
    private static final String ARG_IMAGES = "images";

    /**
     * Decoded from the arguments. The adapter edits the images list in place, so removals in the
     * grid change this field too.
     */
    private Wound mole;
    private ArrayList<Image> images;
    private Activity context;
    private DermTechSubmissionListListener mListener;
    private View layout;

    /**
     * The system rebuilds fragments through this no-argument constructor, which is why mole and
     * images must come from the arguments.
     */
    public DermtechSubmissionList() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param context Activity that shows this list.
     * @param mole  Wound whose images are previewed for confirmation.
     * @param images Images of the wound to list.
     * @return A new instance of this fragment.
     */
    public static DermtechSubmissionList newInstance(Activity context, Wound mole, ArrayList<Image> images) {
        DermtechSubmissionList fragment = new DermtechSubmissionList();
        // context lives only in a field, not in the arguments. A copy of this fragment that the
        // system rebuilds from its arguments has context null, so the capture screen is started
        // from getActivity(); mole and images survive as JSON.
        fragment.context = context;
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_MOLE, gson.toJson(mole));
        args.putString(ARG_IMAGES, gson.toJson(images));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        // Without arguments both fields stay null. newInstance always sets both.
        if (getArguments() != null) {
            mole = gson.fromJson(getArguments().getString(ARG_MOLE), Wound.class);
            // The TypeToken keeps the generic element type, so Gson builds Image objects instead
            // of generic maps.
            Type type = new TypeToken<ArrayList<Image>>() {}.getType();
            images = gson.fromJson(getArguments().getString(ARG_IMAGES), type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_dermtech_submission_list, container, false);
        // setupView reads the layout field, so layout must be assigned before this call.
        setupView(getActivity());
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked at attach time, so a host without the callback fails at once instead
        // of on the first click.
        if (context instanceof DermTechSubmissionListListener) {
            mListener = (DermTechSubmissionListListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. The null check in the continue handler then ignores clicks that
        // arrive afterwards.
        mListener = null;
    }

    private void setupView(Activity context) {
        ImageView preview = layout.findViewById(R.id.body_map_view);
        int viewHeight = (int) getResources().getDimension(R.dimen.header_layout_size);
        int viewWidth = (int) getResources().getDimension(R.dimen.bodymap_width);
        // xScale is screen width divided by the body-map width dimension. For example, a 1080 px
        // screen and a 360 px dimension give 3.0, which is passed to build the thumbnail.
        final float xScale= getResources().getDisplayMetrics().widthPixels * 1.0f / viewWidth;
        Bitmap bodyMapScaled = BodyMapUtils.getBodymapThumbnail(context, mole, viewWidth, viewHeight, xScale);
        preview.setImageBitmap(bodyMapScaled);

        // The adapter receives the fragment's own images list, not a copy.
        ImageAdapter adapter = new ImageAdapter(images);
        ((GridView) layout.findViewById(R.id.images_grid)).setAdapter(adapter);

        layout.findViewById(R.id.continue_with_submission).setOnClickListener(view -> {
            if (mListener != null) {
                mListener.continueWithSubmission();
            }
        });
    }

    interface DermTechSubmissionListListener {
        /**
         * Continues with the submission.
         */
        void continueWithSubmission();
    }

    /**
     * Binds each Image to a row showing its decoded thumbnail and a close button. The close button
     * removes that image from the grid and from the server.
     */
    private class ImageAdapter extends BaseAdapter {
        private ArrayList<Image> imageList;

        ImageAdapter(ArrayList<Image> imageList) {
            this.imageList = imageList;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View mainView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when no recycled view is offered. The holder is stored as the
            // tag so later binds skip findViewById.
            if (mainView == null) {
                mainView = getLayoutInflater().inflate(R.layout.list_item_derm_tech_images, null);
                holder = new ViewHolder();
                holder.imageView = mainView.findViewById(R.id.image_view);
                holder.closeButton = mainView.findViewById(R.id.close_button);
                mainView.setTag(holder);
            }

            holder = (ViewHolder) mainView.getTag();
            final Image image = imageList.get(position);
            byte[] thumbnail = image.getThumbnail();
            // The thumbnail bytes are decoded on every bind. If the bytes cannot be decoded,
            // decodeByteArray returns null and the image view is left empty.
            Bitmap imageThumbnail = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            holder.imageView.setImageBitmap(imageThumbnail);

            // The listener is reset on every bind because rows are recycled. This way it always
            // removes the image now shown at this position.
            holder.closeButton.setOnClickListener(view -> {
                // The image is removed from the local list first, then the server delete is
                // started, then notifyDataSetChanged redraws the grid from the shorter list.
                imageList.remove(image);
                HttpRequest.connectServer(getActivity(),
                        new DeleteListener(getActivity(), image, true).new DeleteTask());
                notifyDataSetChanged();
                // Once the last image is gone, continue is disabled and the camera opens with the
                // wound's ssid and uuid, asking for a single DermTech image.
                if(imageList.isEmpty()) {
                    layout.findViewById(R.id.continue_with_submission).setEnabled(false);
                    Intent captureIntent = new Intent(getActivity(), CameraXActivity.class);
                    captureIntent.putExtra(getString(R.string.mole_id), mole.getSsid());
                    captureIntent.putExtra(getString(R.string.mole_uuid), mole.getUuid());
                    captureIntent.putExtra(getString(R.string.type), CameraXActivity.TASK.DERMTECH_SINGLE_IMAGE);
                    DermtechSubmissionList.this.startActivity(captureIntent);
                }
            });
            return mainView;
        }

        private class ViewHolder {
            ImageView imageView;
            ImageButton closeButton;
        }

    }
}
