/*
 * Builds and binds one row of a checkup list: up to four images of a checkup, its date, self-exam
 * flags and latest diagnosis, and sends taps on the row to the image viewer or a diagnosis screen.
 * The constructor loads the images once, inflateHolder looks up the row's views, and createView
 * re-reads the checkup, decides whether the row is shown at all and fills those views. The main
 * image and the three indicator icons map to rotation slots starting at the checkup's first image
 * position. applyRotations and rotateImage share the rotations list and a view tag to animate
 * those angles and keep them in place. clear releases bitmaps and drops all state, so the item
 * cannot be bound or clicked afterwards.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

class CheckupListItem extends BaseListItem {

    /**
     * Tag put on an icon while its registration animation runs; rotateImage leaves such a view
     * alone unless it is called from applyRotations.
     */
    private final String rotatedTag = "rotated";

    private Checkup checkup;
    /**
     * At most four images: index 0 feeds the large check icon and indexes 1 to 3 feed the three
     * indicator icons.
     */
    private List<Answer> images;
    private int diagnosisIconRes;
    private boolean generalDermatology;
    private boolean spotTypeMole;
    /**
     * Rotation angles in degrees, indexed by image record position; the list is empty until
     * applyRotations supplies it, so rows bound before that show no rotation.
     */
    private List<Float> rotations;

    public CheckupListItem(Activity activity, Checkup checkup, boolean generalDermatology, boolean spotTypeMole) {
        this.activity = activity;
        this.checkup = checkup;
        this.generalDermatology = generalDermatology;
        this.spotTypeMole = spotTypeMole;

        // General dermatology takes the first four images of any type; otherwise only microimages
        // are loaded, still capped at four.
        if (generalDermatology)
            images = ImageRepository.getInstance(activity).getImagesForCheckupWithLimit(checkup, 4);
        else
            images = ImageRepository.getInstance(activity).getImagesForCheckupByType(checkup, SnapItem.ImageType.MICROIMAGE.ordinal(), 4);

        rotations = new ArrayList<>();
    }

    @Override
    public int getViewType(int pos) {
        return ListItemAdapter.ListItemType.CHECKUP_LIST_ITEM.ordinal();
    }

    @Override
    public View createView(LayoutInflater inflater, View view) {
        rowView = view;
        ListItemAdapter.SwipeActionViews holder = createDefaultHolder();

        Checkup localCheckup = checkup;
        // Reload the checkup from the database unless the list is currently refreshing
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        if (!swipeLayout.isRefreshing())
            localCheckup = CheckupDatabaseHandler.getInstance(activity).findCheckup(checkup);

        // Only show the entry if the checkup still exists and has images
        boolean validCheckup = false;
        CheckupDatabaseHandler checkupDatabase = CheckupDatabaseHandler.getInstance(activity);
        // A row counts only if the checkup still exists and either image check passes; otherwise
        // the else branch hides the row's views so a stale entry takes no space.
        if (localCheckup != null && (checkupDatabase.checkupHasImage(checkup.getId())
                || checkupDatabase.hasCheckupImages(checkup.getId(), true)))
            validCheckup = true;

        if (validCheckup) {
            checkup = localCheckup;
            // DermTech builds bind only the diagnosis section and return before any image, date or
            // self-exam work.
            if (WelleLorApplication.isDermTech()) {
                DiagnosisViewHelper.bindDiagnosisSection(activity, holder, checkup);
                return rowView;
            }

            holder.contentLayout.setVisibility(View.VISIBLE);

            //load the first image
            Answer img = null;
            Bitmap checkupImage = null;
            // A missing or empty byte array leaves checkupImage null, which later selects the
            // placeholder icon.
            if (images.size() > 0) {
                img = images.get(0);
                if (img.getImageData() != null && img.getImageData().length > 0)
                    checkupImage = BitmapFactory.decodeByteArray(img.getImageData(), 0, img.getImageData().length);
            }
            String date = DateFormatter.formatLocalDate(checkup);
            // Base record position for rotations: the main image uses firstImagePos and indicator
            // i uses firstImagePos + i, the same mapping applyRotations uses.
            int firstImagePos = checkupDatabase.getFirstImagePosition(checkup);
            //load thumbnail for each image indicator
            Bitmap indicatorBitmap;
            int iconSize = (int) activity.getResources().getDimension(R.dimen.abcd_icon_size);

            // i starts at 1 because images[0] is already the main image, so slot i - 1 shows
            // images[i]; with two images, slot 0 gets images[1] and slots 1 and 2 are cleared.
            for (int i = 1; i <= holder.indicatorIcons.length; i++) {
                if (images.size() > i) {
                    img = images.get(i);
                    if (img.getImageData() != null && img.getImageData().length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(img.getImageData(), 0, img.getImageData().length);
                        indicatorBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
                    } else
                        indicatorBitmap = null;

                    // Clinical images keep the frame drawable in front, put the thumbnail behind
                    // it as background and tint the frame with the app color; other types become a
                    // bordered circle with tint and background removed.
                    if (img.getType() == SnapItem.ImageType.CLINICAL) {
                        holder.indicatorIcons[i - 1].setImageResource(R.drawable.border_clinical_mole_list);
                        holder.indicatorIcons[i - 1].setBackground(new BitmapDrawable(activity.getResources(), indicatorBitmap));
                        holder.indicatorIcons[i - 1].setColorFilter(ThemeHelper.getAppColor(activity));
                    } else {
                        holder.indicatorIcons[i - 1].setImageBitmap(BitmapUtils.circleWithBorder(activity, indicatorBitmap));
                        holder.indicatorIcons[i - 1].setBackground(null);
                        holder.indicatorIcons[i - 1].setColorFilter(null);
                    }
                } else {
                    // All three properties are reset because row views are reused and would
                    // otherwise still show another checkup's image.
                    holder.indicatorIcons[i - 1].setImageBitmap(null);
                    holder.indicatorIcons[i - 1].setBackground(null);
                    holder.indicatorIcons[i - 1].setColorFilter(null);
                }
                // Example: with firstImagePos 2 the indicators take rotations[3], [4] and [5];
                // rotateImage does nothing where the list is shorter.
                rotateImage(holder.indicatorIcons[i - 1], firstImagePos + i, false);
                holder.indicatorIcons[i - 1].setVisibility(View.VISIBLE);
            }

            holder.tertiaryText.setTypeface(MolePacs.getSymbolFont(activity));
            int flagColor = R.color.grey;

            SpannableString selfExamString = new SpannableString("");
            List<SelfExamRecord> savedSelfExams = SelfExamDatabase.getInstance(activity).getSelfExamList(checkup);

            // DermTech and skin app builds leave the self-exam text empty; others show the first
            // saved record's formatting or, with no record, four flag strings coloured grey.
            if (!WelleLorApplication.isDermTechOrSkinApp()) {
                if (savedSelfExams.size() > 0)
                    selfExamString = savedSelfExams.get(0).formatForDisplay(activity);
                else {
                    String flag = activity.getResources().getString(R.string.flag);
                    selfExamString = new SpannableString(flag + flag + flag + flag);
                    selfExamString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, flagColor)), 0,
                            selfExamString.length(), 0);
                }
            }

            // checkupImage can only be non-null when images has an entry, so images.get(0) is
            // reachable here.
            if (checkupImage != null) {
                if (images.get(0).getType() == SnapItem.ImageType.CLINICAL) {
                    holder.checkIcon.setImageResource(R.drawable.border_clinical_mole_list);
                    holder.checkIcon.setBackground(new BitmapDrawable(activity.getResources(), checkupImage));
                    holder.checkIcon.setColorFilter(ThemeHelper.getAppColor(activity));
                } else {
                    holder.checkIcon.setImageBitmap(BitmapUtils.circleWithBorder(activity, checkupImage));
                    holder.checkIcon.setBackground(null);
                    holder.checkIcon.setColorFilter(null);
                }
                holder.checkIcon.setPadding(0,0,0,0);
                rotateImage(holder.checkIcon, firstImagePos, false);
            } else {
                holder.checkIcon.setImageResource(R.drawable.no_image_checkup_image);
                // Padding is set on both branches because a reused view may still carry the
                // placeholder's 40-pixel inset.
                holder.checkIcon.setPadding(40,40,40,40);
                holder.checkIcon.setBackgroundResource(R.drawable.no_image_checkup_background);
            }


            // Diagnosis
            DiagnosisRepository diagnosisDb = DiagnosisRepository.getInstance(activity);
            Diagnosis diagnosis = diagnosisDb.getLastDiagnosisForCheckup(checkup.getId());
            // diagnosisIconRes is kept in a field because onClick later decides from it whether a
            // tap on the diagnosis area opens anything.
            if (diagnosis != null) {
                diagnosisIconRes = diagnosis.getDiagnosisIconRes();
                if (WelleLorApplication.isSkinApp()) {
                    // Only the skin app tints the neutral and generic diagnosis icons with the app
                    // color; every other case clears any filter left by an earlier binding.
                    if (diagnosisIconRes == R.drawable.ic_diagnosis_neutral
                            || diagnosisIconRes == R.drawable.ic_dx)
                        holder.thumbnailView.setColorFilter(ThemeHelper.getAppColor(activity));
                    else
                        holder.thumbnailView.setColorFilter(null);
                }
                else
                    holder.thumbnailView.setColorFilter(null);
                holder.thumbnailView.setImageResource(diagnosisIconRes);
                holder.noteText.setPaintFlags(android.graphics.Paint.UNDERLINE_TEXT_FLAG);
                String displayName = diagnosis.getDisplayName(activity);
                holder.statusText.setText(displayName);
                // A real diagnosis icon (non-zero and not neutral) shows the underlined report
                // text at full opacity; the badge is visible only in DermTech or skin app builds
                // and otherwise keeps its space as INVISIBLE.
                if (diagnosisIconRes != 0 && diagnosisIconRes != R.drawable.ic_diagnosis_neutral) {
                    holder.noteText.setVisibility(View.VISIBLE);
                    holder.badgeIcon.setVisibility(WelleLorApplication.isDermTechOrSkinApp() ? View.VISIBLE : View.INVISIBLE);
                    holder.thumbnailView.setAlpha(255);
                }
                else {
                    // ImageView.setAlpha takes 0 to 255 here, so 50 is roughly a fifth of full
                    // opacity.
                    holder.noteText.setVisibility(View.GONE);
                    holder.badgeIcon.setVisibility(View.GONE);
                    holder.thumbnailView.setAlpha(50); // the diagnosis icon should be much lighter in this case
                }
            } else {
                // Without a diagnosis the icon, report text, badge and label are all cleared.
                holder.thumbnailView.setImageDrawable(null);
                holder.noteText.setVisibility(View.GONE);
                holder.badgeIcon.setVisibility(View.GONE);
                holder.statusText.setText("");
            }
            View diagnosisInfo = holder.contentLayout.findViewById(R.id.list_diagnosis);
            // Both this view and contentLayout route taps to onClick, which tells them apart by
            // view id.
            diagnosisInfo.setOnClickListener(this);

            holder.statusText.setVisibility(View.VISIBLE);
            holder.thumbnailView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.GONE);
            holder.secondaryText.setText(date);
            holder.secondaryText.setVisibility(View.VISIBLE);
            holder.tertiaryText.setText(selfExamString);
            holder.tertiaryText.setVisibility(View.VISIBLE);
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnClickListener(this);
            ThemeHelper.applyAppTheme(activity, rowView);
        } else {
            // Only three indicator slots exist, matching the array built in inflateHolder.
            holder.contentLayout.setVisibility(View.GONE);
            holder.secondaryText.setVisibility(View.GONE);
            holder.tertiaryText.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.thumbnailView.setVisibility(View.GONE);
            holder.noteText.setVisibility(View.GONE);
            holder.badgeIcon.setVisibility(View.GONE);
            holder.indicatorIcons[0].setVisibility(View.GONE);
            holder.indicatorIcons[1].setVisibility(View.GONE);
            holder.indicatorIcons[2].setVisibility(View.GONE);
        }
        return rowView;
    }

    @Override
    public void clear() {
        // Backgrounds are recycled only when images were loaded, since only then could bitmaps
        // have been set on these views.
        if (holder != null && images != null && images.size() > 0) {
            recycleBackground(holder.checkIcon);
            for (ImageView indicatorIcon : holder.indicatorIcons) {
                recycleBackground(indicatorIcon);
            }
        }
        if (rotations != null)
            rotations.clear();
        // Fields are nulled after clearing; createView, onClick, rotateImage and getImageCount all
        // dereference them, so the item cannot be reused after clear.
        rotations = null;
        if (images != null)
            images.clear();
        images = null;
        this.checkup = null;
        super.clear();
    }

    @Override
    protected ListItemAdapter.SwipeActionViews inflateHolder(int pos) {
        // The pos argument is not used; the checkup row layout is always inflated.
        holder = super.inflateHolder(R.layout.list_item_checkup);

        // The initial frame follows the first image's type: a clinical first image gets the
        // clinical border, anything else or no images gets the circle border.
        if (this.images.size() > 0 && this.images.get(0).getType() == SnapItem.ImageType.CLINICAL)
            holder.checkIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.border_clinical_mole_list));
        else
            holder.checkIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.circle_border));

        // Exactly three indicator slots; createView's loop and its hidden branch both rely on this
        // size.
        holder.indicatorIcons = new ImageView[3];
        holder.indicatorIcons[0] = (ImageView) rowView.findViewById(R.id.list_image1);
        holder.indicatorIcons[1] = (ImageView) rowView.findViewById(R.id.list_image2);
        holder.indicatorIcons[2] = (ImageView) rowView.findViewById(R.id.list_image3);
        holder.statusText = (TextView) rowView.findViewById(R.id.list_diagnosis_text);
        holder.noteText = (TextView) rowView.findViewById(R.id.list_report_text);
        holder.badgeIcon = (ImageView) rowView.findViewById(R.id.report_icon);

        return holder;
    }


    public void applyRotations(ImageRegistration registration) {
        // Angles are stored even when no views exist yet, so the next createView applies them
        // without animation.
        this.rotations = registration.getRotationDegrees();
        if (holder != null) {
            ImageView[] allIconsForRegistration = new ImageView[4];
            allIconsForRegistration[0] = holder.checkIcon;
            allIconsForRegistration[1] = holder.indicatorIcons[0];
            allIconsForRegistration[2] = holder.indicatorIcons[1];
            allIconsForRegistration[3] = holder.indicatorIcons[2];

            // Icons are handled in the same order createView maps them: main image at
            // firstImagePos, indicators at firstImagePos + 1 to + 3.
            int firstImagePos = CheckupDatabaseHandler.getInstance(activity).getFirstImagePosition(checkup);
            for (int i = 0; i < 4; i++) {
                final ImageView view = allIconsForRegistration[i];
                // The tag is set before rotating so that a rebinding during the animation skips
                // these views instead of snapping them with zero duration; the delayed task
                // removes it once the rotation duration has passed.
                view.setTag(rotatedTag);
                rotateImage(view, firstImagePos + i, true);

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setTag(null);
                    }
                }, activity.getResources().getInteger(R.integer.duration_rotation));
            }
        }
    }

    public void rotateImage(ImageView imageView, int recordPosition, boolean isRegistered) {
        boolean isRotated = imageView.getTag() != null && imageView.getTag().equals(rotatedTag);
        // Registration calls always rotate; bind calls rotate only views not currently running a
        // registration animation.
        if (isRegistered || !isRotated) {
            // With no angle for this record position, e.g. rotations of size 3 and position 3, the
            // view is left as it is.
            if (rotations.size() > recordPosition) {
                Animation rotationAnimation = new RotateAnimation(0, rotations.get(recordPosition),
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                // Registration animates over the configured duration; bind calls use zero duration
                // to jump straight to the stored angle.
                if (isRegistered)
                    rotationAnimation.setDuration(activity.getResources().getInteger(R.integer.duration_rotation));
                else
                    rotationAnimation.setDuration(0);
                // Keeps the final angle after the animation ends; without it the image would
                // spring back to 0 degrees.
                rotationAnimation.setFillAfter(true);
                imageView.startAnimation(rotationAnimation);
            }
        }
    }

    public int getImageCount() {
        return images.size();
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        // The content tap needs at least one image because the viewer is started on images[0].
        if (view != null && view.getId() == holder.contentLayout.getId() && images.size() > 0) {
            SessionState.setImage(activity, images.get(0));
            SessionState.setCheckup(activity, checkup);
            intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra("IS_GENERAL_DERMATOLOGY", generalDermatology);
            intent.putExtra("IS_SPOT_TYPE_MOLE", spotTypeMole);
            // Rotations are copied into a primitive float array for the extra, which is left out
            // when no angles are known.
            float[] rotationAngles = new float[rotations.size()];
            for (int i = 0; i < rotations.size(); i++)
                rotationAngles[i] = rotations.get(i);
            if (rotationAngles.length > 0)
                intent.putExtra("rotation", rotationAngles);
        } else if (view != null && view.getId() == R.id.list_diagnosis) {
            // Taps on the diagnosis area do nothing until createView has stored a real diagnosis
            // icon; the default 0 or the neutral icon means no action.
            if (diagnosisIconRes > 0 && diagnosisIconRes != R.drawable.ic_diagnosis_neutral) {
                if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                    SessionState.setCheckup(activity, checkup);
                    intent = new Intent(activity, DiagnosisActivity.class);
                    intent.putExtra("checkup_without_images", images.isEmpty());
                } else {
                    ImageRepository imageDb = ImageRepository.getInstance(activity);
                    // Non-doctors have every image of the checkup saved again with false before
                    // the latest diagnosis goes into the session and the previous diagnoses screen
                    // opens.
                    for (Answer image : imageDb.getAllImagesForCheckup(checkup)) {
                        imageDb.saveImage(image, false);
                    }

                    SessionState.setDiagnosis(activity, DiagnosisRepository.getInstance(activity).getLastDiagnosisForCheckup(checkup.getId()));

                    intent = new Intent(activity, PreviousDiagnosesActivity.class);
                }
            }
        }
        // Taps that match neither branch, or fail their checks, leave intent null and start
        // nothing.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
