package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.drmolescope.R;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to interact with the server and set up and return the BodyImageListView adapter
 * at the FullBodyImagingActivity
 *
 */
class FullBodyImagingTask extends AsyncTask<Void, Void, Boolean> {

    private Patient patient;
    private View progressBar;
    private boolean update;
    private List<BodyPartMole> listLesions;
    private BodyPartDatabaseHandler fullBodyDB;
    private Context context;
    private ListViewAdapter adapter;
    private boolean is_total_body_2;

    /**
     * Constructor without progress bar; forces an update when created from SyncPushService.
     * @param context activity class which created this.
     * @param patient current patient for which full body images are sought
     */
    public FullBodyImagingTask(Context context, Patient patient){
        this.context = context;
        this.patient = patient;
        // A SyncPushService context always forces the fetch, whatever the last date.
        if(context instanceof SyncPushService)
            update = true;
    }

    /**
     * Constructor for syncing body part images per patient with server at SyncPushService
     * or the fullBodyImaging activity when adding a location
     * If update == true called from syncPushService else updates list at activity.
     * @param view progress bar view while syncing.
     * @param patient current patient for which body part images over time are to be synced.
     * @param update indicates whether called from sync push service or from the fullBodyImagingActivity
     */
    public FullBodyImagingTask(Context context, View view, Patient patient, ListViewAdapter adapter, boolean update){
        this.context = context;
        this.patient = patient;
        this.adapter = adapter;
        this.update = update;
        progressBar = view;
    }

    /**
     * Constructor that also starts the lesion syncing once the images have been fetched.
     * @param context activity class which created this.
     * @param patient current patient for which full body images are sought
     */
    public FullBodyImagingTask (Activity context, Patient patient, List<BodyPartMole> listLesions, View view){
        this.context = context;
        this.patient = patient;
        this.listLesions = listLesions;
        this.progressBar = view;
    }

    @Override
    protected void onPreExecute() {
        fullBodyDB = BodyPartDatabaseHandler.getInstance(context);
        if (progressBar != null && (DateUtil.updateAuto(patient.getLast_date_fbi()) || update)) {
            HttpRequest.showProgress(progressBar, true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A null patient ends the task with false before any DB handler is opened here.
        if(patient == null){
            return false;
        }
        PatientDatabaseHandler patientsDB = new PatientDatabaseHandler (context);
        // The date is taken before any request, so the stored last date is never later than the
        // start of this fetch.
        String date = DateUtil.getDate(0);
        JSONObject obj;

        // This preference selects both the v2 image endpoint and the template mapping in
        // setImageList.
        is_total_body_2 = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).getBoolean(context.getString(R.string.total_body_2),false);

        //Check if server contains new entries for given
        //patient. Otherwise no entries have been added
        boolean newImages = false;
        boolean newMoles= false;
        boolean pass = false;
        // The fetch runs only when an automatic update is due or an update was forced. This is the
        // same condition that shows the progress bar.
        if (patient != null && (DateUtil.updateAuto(patient.getLast_date_fbi()) || update)) {
            String getImages;
            if(is_total_body_2){
                getImages = WelleLorApplication.BASE_URL + context.getString(R.string.url_body_part_image_v2);
            } else {
                getImages = WelleLorApplication.BASE_URL + context.getString(R.string.url_body_part_image_v1);
            }
            getImages += "?last_date=" + patient.getLast_date_fbi();
            getImages += "&patient_id=" + patient.getSsid();
            getImages += "&user_id=" + PageChangeClickListener.Current.getUserId(context);
            if(LoginActivity.getRole() != User.Role.PATIENT){
                getImages += "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));
            }
            getImages += "&include_unassigned=1";
            obj = HttpRequest.get(context, getImages);
            if(obj != null)
                newImages = setImageList(obj);

            String getUrl = WelleLorApplication.BASE_URL +
                    context.getString(R.string.url_body_part_mole);
            getUrl += "?last_date=" + patient.getLast_date_fbi();
            getUrl += "&patient_id=" + patient.getSsid();
            getUrl += "&user_id=" + PageChangeClickListener.Current.getUserId(context);
            if(LoginActivity.getRole() != User.Role.PATIENT) {
                getUrl += "&account_id=" + ClinicSelectionFragment.getCurrentClinicId(context, PageChangeClickListener.Current.getUserId(context));
            }
            // moles are only fetched when the images were set successfully
            if(newImages) {
                obj = HttpRequest.get(context, getUrl);
                if(obj != null)
                    newMoles = setMoleList(obj);
            }
            // The last date advances only when both images and moles succeed, so a failed run
            // repeats with the same last_date on the next sync.
            if(newImages && newMoles)
                pass = true;


            //update last date_fbi in DB if images and moles were fetched successfully.
            if (pass) {
                // update within the activity if
                // FullBodyImagingActivity and no images are present for the new patient
                if (patient.getLast_date_fbi().equals(DateUtil.getDate(1)) && context instanceof FullBodyImagingActivity) {
                    // The adapter is set only by the constructor that takes it, so the other
                    // constructors never reach addImage.
                    if ( adapter!= null && adapter.getCount() == 0) {
                        ((FullBodyImagingActivity) context).addImage();
                    }
                }

                // This runs after the check above because that check compares against the previous
                // last date.
                patient.setLast_date_fbi(date);
                patientsDB.editPatient(patient);
            }
        }

        patientsDB.close();
        return pass;
    }

    @Override
    protected void onPostExecute(final Boolean ans){
        if (progressBar != null)
            HttpRequest.showProgress(progressBar, false);
        // Content is refreshed only after a fully successful sync.
        if (ans && context instanceof BaseActivity)
            ((BaseActivity) context).updateContent();
        // Lesion syncing is chained even when this sync failed or was skipped.
        if (listLesions != null)
            HttpRequest.connectServer(context, new TotalBodyGetLesionsTask(context, listLesions, progressBar));
    }

    /**
     * Fills the body part image list attached to the current patient.
     * Input contains all the relevant information unlike the object of the list view. Updates the adapter.
     * @param obj JSONObject containing the images with additional data.
     * @return true if filling the list went correctly.
     */
    private boolean setImageList(JSONObject obj){
        if (obj != null){
            try {
                TbpTemplateDatabaseHandler tempDB = new TbpTemplateDatabaseHandler(context);
                String string = tempDB.getTbpTemplate(PageChangeClickListener.Current.getUser(context).getSsid());
                tempDB.close();
                TbpTemplate tbpTemplate = new Gson().fromJson(string, TbpTemplate.class);
                if(is_total_body_2  && (tbpTemplate == null)){
                    HttpRequest.connectServer(context, new GetTbpTemplatesTask(context, null, PageChangeClickListener.Current.getUserId(context)));
                    ParseUtils.log(context, "Got empty template string from tbpTemplateDB. string: " + string, ParseUtils.ActionType.read, SyncEntity.Type.DOCTOR, PageChangeClickListener.Current.getUser(context).getSsid(), "", "failure", ParseUtils.Level.error);
                }
                JSONArray result = obj.getJSONArray(context.getString(R.string.object));
                // Only the entry at this index is passed true to setThumbnail.
                int last_thumb_set = fullBodyDB.getLastThumbnailUpdate(result);
                int checkDeleteCounter = 0;
                for(int i = 0; i < result.length(); i ++){
                    // The image is final because the UI runnables below capture it, and each
                    // posted runnable keeps its own entry.
                    final BodyPartImage img = new BodyPartImage();
                    JSONObject ob = result.getJSONObject(i);
                    // sets the common parameters in the db entry with server results
                    fullBodyDB.setSyncEntity(ob, img);
                    if (!img.getIs_deleted()) {
                        img.setDate(ob.optString(context.getString(R.string.date)));
                        img.setPatient_id(ob.optInt(context.getString(R.string.patient_id)));
                        // A missing key gives -1 here, unlike patient_id, which defaults to 0.
                        img.setBody_site(ob.optInt(context.getString(R.string.body_site),-1));
                        img.setFacing(ob.optInt(context.getString(R.string.facing),-1));
                        img.setBody_side(ob.optInt(context.getString(R.string.body_side),-1));
                        img.setImage_type(GalleryImage.Type.BODY_PART_IMAGE);
                        img.setSpecs(ob.optString(context.getString(R.string.specs)));
                        if (ob.has(context.getString(R.string.image))) {
                            img.setImage(ob.getString(context.getString(R.string.image)));
                            img.setFullsize(null);
                            fullBodyDB.setThumbnail(img, i == last_thumb_set);
                        }
                        // In total body 2 mode, facing, side and site from the template group
                        // replace the values read from the separate fields above.
                        if(is_total_body_2 && ob.has(context.getString(R.string.bodyPartGroup)) && !ob.isNull(context.getString(R.string.bodyPartGroup))){
                            int [] facing_side_site = TbpActivity.groupToFacingSideSite(tbpTemplate.findTemplateGroup(ob.getInt(context.getString(R.string.bodyPartGroup))).getBody_parts());
                            img.setFacing(facing_side_site[0]);
                            img.setBody_side(facing_side_site[1]);
                            img.setBody_site(facing_side_site[2]);
                        }
                        // add the entry to the DB, if the added entry was not already present
                        if(fullBodyDB.addImage(img)){
                            if(context instanceof FullBodyImagingActivity) {
                                ((FullBodyImagingActivity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(((FullBodyImagingActivity) context).checkLocation(img.getGroup_id(), img.getBody_site(), img.getFacing(), img.getBody_side())) {
                                            adapter.add(new BodyImageListItem(((FullBodyImagingActivity) context), img));
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else {
                        fullBodyDB.removeImage(img);
                        // Any number of deletions leads to a single broadcast after the loop.
                        checkDeleteCounter++;
                        if(context instanceof FullBodyImagingActivity) {
                            ((FullBodyImagingActivity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (((FullBodyImagingActivity) context).checkLocation(img.getGroup_id(), img.getBody_site(), img.getFacing(), img.getBody_side())) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                }
                //Update BodyPartImageListView when an image is deleted.
                if(checkDeleteCounter > 0){
                    context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
                }
                return true;
            } catch (JSONException | NumberFormatException | NullPointerException e) {
                ParseUtils.log(context, e, getClass(), "NumberFormatException or JSONException or Nullpointer exception while setting image list for a patient at setImageList in FullBodyImagingTask: "+e.getMessage(), patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.none, SyncEntity.Type.PATIENT, obj.toString(),"");
            }
        }
        return false;
    }

    /**
     * Adds the found moles to the database.
     * @param obj JSONObject containing the mole list
     * @return true if moles have been added successfully
     */
    private boolean setMoleList(JSONObject obj){
        boolean ans = false;
        if (obj != null){
            try {
                JSONArray result = obj.getJSONArray(context.getString(R.string.object));
                for(int i = 0; i < result.length(); i ++){
                    BodyPartMole mole = new BodyPartMole();
                    JSONObject ob = result.getJSONObject(i);
                    fullBodyDB.setSyncEntity(ob, mole);
                    if (!mole.getIs_deleted()) {
                        mole.setDate(ob.optString(context.getString(R.string.date)));
                        // optInt gives 0 when the key is missing.
                        mole.setImage_id(ob.optInt(context.getString(R.string.bodypart_image_id)));
                        mole.setMole_id(ob.optInt(context.getString(R.string.mole_id)));
                        // optDouble yields NaN for a missing key, and the cast keeps it as a float
                        // NaN.
                        mole.setX((float) ob.optDouble(context.getString(R.string.x)));
                        mole.setY((float) ob.optDouble(context.getString(R.string.y)));
                        fullBodyDB.addMole(mole);
                    }
                    else {
                        fullBodyDB.removeMole(mole);
                    }
                }
                ans = true;
            } catch (JSONException | NumberFormatException e) {
                ParseUtils.log(context, e, getClass(), "NumberFormatException or JSONException while setting mole list for a patient at setMoleList in FullBodyImagingTask: "+e.getMessage(), patient.getSsid(), patient.getUuid(), ParseUtils.ActionType.none, SyncEntity.Type.PATIENT, obj.toString(),"");
            }
        }
        return ans;
    }
}
