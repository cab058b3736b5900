/*
 * Builds one list row for a single mole and routes taps on it. createView reloads the mole and
 * walks its checkups to count images and pick a diagnosis icon and text. It then fills the row
 * holder with a circular thumbnail, an image-count badge, a footer and the update date, and sets
 * edit-mode and click behaviour by user role and app flavour. onClick either reveals swipe buttons
 * or, when the static canOpenResults allows and edit mode is off, stores the mole in SessionState
 * and opens the camera flow, a results screen or the spot profile. clear frees the thumbnail
 * background before the base class clears.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

/**
 * View for a Mole in a ListView
 *
 */
class MoleListItem extends BaseListItem
{
    /**
     * Static, so one setCanOpenResults call governs every mole row at once. While it is false,
     * taps on row content open nothing.
     */
    private static boolean canOpenResults;
    private Mole mole;
    /**
     * Set by createView: true when a diagnosis icon or non-empty diagnosis text was found, whether
     * or not the mole has checkups.
     */
    private boolean hasCheckups;

    /**
     * Constructor
     * @param activity Context of the Activity
     * @param mole     the mole to be displayed
     */
    public MoleListItem(Activity activity, Mole mole)
    {
        this.activity = activity;
        this.mole = mole;
    }
    
    /**
     * Non-patients always get the "not submitted" footer. Patients get it only when a session
     * patient exists and its last date differs from DateFormatter.isoTimestamp(1).
     */
    private boolean shouldShowNotSubmitted()
    {
        if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT)
            return true;
        Patient patient = SessionState.getPatient(activity);
        return patient != null
                && !patient.getLastDate().equals(DateFormatter.isoTimestamp(1));
    }
    
    public static void setCanOpenResults(boolean value)
    {
        canOpenResults = value;
    }
    
    /**
     * Every mole row reports the same view type, whatever its position.
     */
    @Override
    public int getViewType(int position)
    {
        return ListItemAdapter.ListItemType.WOUND_LIST_ITEM.ordinal();
    }
    
    @Override
    public View createView(LayoutInflater inflater, View rowView)
    {
        // reload the mole from the database unless a refresh is running
        Mole mole = this.mole;
        // The cast requires the hosting activity's layout to hold swipeRefreshLayout as a
        // SwipeRefreshLayout.
        if (!((SwipeRefreshLayout)activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing())
        {
            mole = MoleRepository.getInstance(activity).getMoleBySsid(this.mole.getSsid());
        }
        // A failed lookup keeps the mole already held, so the row still shows the last known data.
        if( mole != null) this.mole = mole;

        this.rowView = rowView;
        ListItemAdapter.SwipeActionViews hldr = createDefaultHolder();

        // Full opacity unless the chosen diagnosis icon is ic_todo. In that case patients see it
        // at 50 of 255 and doctors not at all.
        int alphaLevel = 255;
        CheckupDatabaseHandler checkupDatabaseHandler = CheckupDatabaseHandler.getInstance(activity);
        DiagnosisRepository diagnosisDatabaseHandler = DiagnosisRepository.getInstance(activity);
        // show diagnosis of the first checkup with a clinical image as icon and text
        Checkup lastCheckup = null;
        // The mole-level icon and text are the defaults. They stay when no checkup has a clinical
        // image or that checkup has no diagnosis.
        int diagnosisImageRes = this.mole.getDiagnosisIcon(activity);
        String diagnosisString = this.mole.getDiagnosisText(activity);

        int numImages = 0;
        for (Checkup checkup : checkupDatabaseHandler.getCheckupsForMole(this.mole))
        {
            // Other mole types count a checkup only when it has a micro image or a clinical image.
            // For example, three checkups holding a micro image, a clinical image and nothing give
            // a count of 2.
            boolean hasClinicalImage = checkupDatabaseHandler.hasCheckupImages(checkup.getSsid(), true);
            // mole types 1 and 2 count every checkup
            if (this.mole.getMoleType() == 2
                || this.mole.getMoleType() == 1
                || checkupDatabaseHandler.checkupHasMicroImage(checkup.getSsid(), SnapItem.ImageType.MICROIMAGE.ordinal()))
            {
                ++numImages;
            }
            else if (hasClinicalImage)
                ++numImages;
            // Only the first checkup in the returned order that has a clinical image sets the
            // diagnosis. Later checkups are still counted but skip the lines below.
            if (!hasClinicalImage || lastCheckup != null)
                continue;
            lastCheckup = checkup;
            Diagnosis diagnosis = diagnosisDatabaseHandler.getDiagnosis(activity.getString(R.string.checkup_id), String.valueOf(checkup.getSsid()));
            if (diagnosis != null)
            {
                diagnosisString = diagnosis.getDisplayName(activity);
                diagnosisImageRes = diagnosis.getIconRes(activity);
            }
            // Doctors take the diagnosis text from the checkup but keep the mole's own icon.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)
                diagnosisImageRes = this.mole.getDiagnosisIcon(activity);
            if (diagnosisImageRes == R.drawable.ic_todo)
            {
                if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT)
                    alphaLevel = 50;
                else if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)
                    alphaLevel = 0;
            }
        }

        Bitmap img = null;
        // The dimension is truncated to whole pixels and used as both width and height of the
        // marker.
        int thumbSize = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
        // Only DermTech tries the stored clinical image. Other flavours, and DermTech without an
        // image, get the body-map marker.
        if (WelleLorApplication.isDermTech())
            img = ImageRepository.getInstance(activity).getImageBitmap(SyncedRecord.EntityType.MOLE, this.mole.getSsid(), SnapItem.ImageType.CLINICAL.ordinal());
        if (img == null)
            img = BodyMapGeometry.buildMarkerBitmap(activity, this.mole, thumbSize, thumbSize, 1.f);
        hldr.checkIcon.setImageBitmap(BitmapUtils.circleWithBorder(activity, img));
        hldr.secondaryText.setVisibility(View.VISIBLE);
        hldr.secondaryText.setText(this.mole.getSpotLabel(activity));

        // icon showing the number of images
        final String text = String.valueOf(numImages);
        // A badge drawn in code. Alpha and color filter calls are ignored and it reports itself
        // opaque.
        Drawable countIcon = new Drawable()
        {
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() {return PixelFormat.OPAQUE;}

            @Override public void draw(Canvas canvas)
            {
                if (activity == null)
                    return;
                // draw grey circle
                Paint paint = new Paint();
                paint.setColor(ContextCompat.getColor(activity, R.color.grey));
                // Centre and radius both come from the small icon size rather than the canvas
                // size, so the circle fills a square of that size from the top-left corner.
                canvas.drawCircle(activity.getResources().getDimension(R.dimen.icon_size_small) / 2.f, activity.getResources().getDimension(R.dimen.icon_size_small) / 2.f, activity.getResources().getDimension(R.dimen.icon_size_small) / 2.f, paint);

                // draw number of images
                paint = new Paint();
                paint.setColor(ContextCompat.getColor(activity, R.color.textHintColor));
                paint.setTextSize(activity.getResources().getDimension(R.dimen.size_text_small));
                paint.setTextAlign(Paint.Align.CENTER);
                float xPos = canvas.getWidth() / 2.f;
                // center text horizontally and vertically
                float yPos = canvas.getHeight() / 2.f - (paint.descent() + paint.ascent()) / 2.f;
                canvas.drawText(text, xPos, yPos, paint);
            }
        };
        
        // The alpha chosen in the checkup loop applies to the diagnosis icon view.
        hldr.thumbnailView.setAlpha(alphaLevel);
        // True whenever any diagnosis icon or text exists, including the mole's defaults set
        // before the loop.
        hasCheckups = (diagnosisImageRes > 0 || (diagnosisString != null && !diagnosisString.isEmpty()));

        if (hasCheckups)
        {
            if (diagnosisImageRes > 0)
                hldr.thumbnailView.setImageResource(diagnosisImageRes);
            else
                hldr.thumbnailView.setImageDrawable(null);
            
            if(WelleLorApplication.isDermTechOrSkinApp())
            {
                hldr.thumbnailView.setVisibility(diagnosisImageRes > 0 ? View.VISIBLE : View.GONE);
                // SkinApp: color the diagnosis icon
                if (WelleLorApplication.isSkinApp()
                        && (diagnosisImageRes == R.drawable.ic_todo || diagnosisImageRes == R.drawable.ic_dx))
                {
                    // Only ic_todo and ic_dx take the app color. The else branch clears the filter
                    // so other icons keep their own colors, even if the passed-in row view still
                    // had a filter set.
                    hldr.thumbnailView.setColorFilter(ThemeHelper.getAppColor(activity));
                }
                else
                    hldr.thumbnailView.setColorFilter(null);
                
                hldr.footerText.setText(diagnosisString);
                hldr.footerText.setTextColor(activity.getResources().getColor(R.color.darkgrey));
            }
        }
        else
        {
            hldr.thumbnailView.setImageDrawable(null);
            if(WelleLorApplication.isDermTechOrSkinApp())
            {
                hldr.thumbnailView.setVisibility(View.GONE);
                // Without a diagnosis, the footer shows the not-submitted text when
                // shouldShowNotSubmitted allows it and is empty otherwise. It is colored red
                // either way.
                if( shouldShowNotSubmitted() )
                    hldr.footerText.setText(activity.getString(R.string.not_submitted_yet));
                else
                    hldr.footerText.setText(null);
                
                hldr.footerText.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
            }
        }
        hldr.overlayIcon.setImageDrawable(countIcon);

        String updated = DateFormatter.formatLocalDate(this.mole.getLatestModified(activity));
        hldr.tertiaryText.setText(String.format(activity.getString(R.string.updated), updated));

        // In edit mode the small icon shows only for rows without a diagnosis, and the overlay
        // gets the delete handler.
        if (ListItemAdapter.editMode)
        {
            if (! hasCheckups)
                hldr.iconView.setVisibility(View.VISIBLE);
            else
                hldr.iconView.setVisibility(View.GONE);

            // Doctors may always delete; other users only moles they may edit.
            boolean deleteFlagged = LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR || this.mole.canEdit();
            DeleteHandler dh = new DeleteHandler(activity, this.mole, deleteFlagged);
            hldr.iconView.setOnClickListener(this);
            hldr.overlayView.setOnClickListener(dh);
        }
        else
        {
            hldr.iconView.setVisibility(View.GONE);
            hldr.overlayView.setVisibility(View.GONE);
        }

        // DermTech rows without any diagnosis are greyed out and ignore taps. All other rows take
        // taps through onClick.
        if (WelleLorApplication.isDermTech() && !hasCheckups)
        {
            hldr.contentLayout.setEnabled(false);
            hldr.contentLayout.setOnClickListener(null);
            hldr.contentLayout.setBackgroundColor(activity.getResources().getColor(R.color.background));
        }
        else
        {
            hldr.contentLayout.setEnabled(true);
            hldr.contentLayout.setOnClickListener(this);
            hldr.contentLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        
        ThemeHelper.applyAppTheme(activity, this.rowView);
        return this.rowView;
    }

    @Override
    public void clear()
    {
        // Frees the circular thumbnail's background before the base class clears the rest. Without
        // a holder there is nothing to free.
        if (holder != null)
        {
            recycleBackground(holder.checkIcon);
        }
        super.clear();
    }
    
    /**
     * @return the mole shown in this item
     */
    public Mole getMole()
    {
        return mole;
    }
    
    @Override
    public void onClick(View v)
    {
        // The small icon only reveals the swipe buttons, and does so even when opening results is
        // disabled or edit mode is on.
        if( v.getId() == R.id.list_smallIcon )
        {
            ListItemAdapter.SwipeActionViews.showSwipeButtons(v, SyncedRecord.EntityType.MOLE);
            return;
        }
        if( !canOpenResults || ListItemAdapter.editMode ) return;
        // dermtech: status of the mole's last diagnosis
        Diagnosis lastDiagnosis = DiagnosisRepository.getInstance(activity).getLastDiagnosisForMole(mole);
        int dermTechStatus = DiagnosisRepository.getInstance(activity).getLastDermTechStatus(lastDiagnosis);
        // The mole is stored in SessionState before branching, so it is set whichever path runs,
        // including the QuickSnap one.
        SessionState.setMole(activity, mole);
        
        //QuickSnap: show camera instead of spot profile
        if( QuickSnapOverlay.isActive() )
        {
            QuickSnapOverlay.buildSlideAnimation(activity, holder.contentLayout);
            HttpRequest.executeTask(activity, new ImageProcessingTask(activity));
            return;
        }
        // Statuses 9 and 10 open the lab-rejected results screen for the last diagnosis. This
        // check comes before the result-available text test.
        if( dermTechStatus == 9 || dermTechStatus == 10)
        {
            Intent viewTestResults = new Intent(activity, DermTechViewTestResultsLabRejectedActivity.class);
            viewTestResults.putExtra(activity.getString(R.string.diagnosis_id), lastDiagnosis.getSsid());
            activity.startActivity(viewTestResults);
        }
        else if (mole.getDiagnosisText(activity).equals(activity.getString(R.string.dermtech_result_available)))
        {
            // A mole whose diagnosis text equals the result-available string opens the results
            // screen, keyed by mole id.
            Intent viewTestResults = new Intent(activity, DermTechViewTestResultsActivity.class);
            viewTestResults.putExtra(activity.getString(R.string.mole_id), mole.getSsid());
            activity.startActivity(viewTestResults);
        }
        else
        {
            // Otherwise the spot profile class chosen by WoundActivity opens, and the view is
            // tracked with the mole type.
            Intent i = new Intent(activity, WoundActivity.getSpotProfileActivityClass());
            activity.startActivity(i);
            SpotNavigator.trackSpotViewed(mole.getMoleType());
        }
    }
}
