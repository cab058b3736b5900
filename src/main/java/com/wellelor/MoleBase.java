package com.wellelor;

import android.content.Context;
import android.graphics.Color;

import com.drmolescope.R;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Records of this class represent a mole on a patient's body map.
 */
public class MoleBase extends SyncedRecord {

    // 3D body: mole coordinates
    private float x3d;
    private float y3d;
    private float z3d;

    // 3D body: x, y and z vector components
    private float xn;
    private float yn;
    private float zn;

    // 2D body: mole coordinates on the body map
    private float x;    // horizontal
    private float y;    // vertical

    // 2D body: 0 => front, 1 => back
    private int facing;

    // Detailed body site, including side and facing
    private String bodySite;

    // Primary body part
    private String bodySiteMain;

    // 0 => left side, 1 => right side
    private int sideIndex;

    private int moleType;

    // Marker color string
    private String color;

    // Label for the marker color
    private String colorLabel;

    // Diagnosis status: the icon name the server sends and the database keeps for the spot
    private String diagnosis = "";

    private int spotIndex;

    private int patientId;

    private boolean flagged;

    private String customName;

    private boolean customColor;

    // Selected skin condition, or null when the 'Other' option was selected
    private String skinCondition;

    // Free text entered when the 'Other' option was selected for skin condition
    private String skinConditionOther;

    private String creationDate;

    // Tag to help identify this spot
    private String tag;

    private int listOrder;

    // Whether the user may edit this spot
    private boolean canEdit = true;

    // Date of the last action taken on the spot
    private String lastActionOn;

    /**
     * Convert left/right side designator between machine and human readable formats.
     *
     * @param context  Provides context for locating persistent resources
     * @param side     Side designator to translate
     *
     * @return         Translated side designator
     */
    private String translateSide(Context context, String side) {
        String[] humanReadableSides = context.getResources()
                .getStringArray(R.array.mole_body_site_sides_array);
        int sideIndex = Arrays.asList(context.getResources()
                .getStringArray(R.array.mole_body_site_sides_array_values)).indexOf(side);

        // The two resource arrays must be parallel, because a value's index selects its
        // human-readable text. On no match this returns the primary body site, not the side passed
        // in.
        return (sideIndex >= 0 && sideIndex < humanReadableSides.length) ?
                humanReadableSides[sideIndex] : getBodySiteMain();
    }

    public MoleBase() {
        super();
    }

    public String getColorLabel() {
        return this.colorLabel;
    }

    /**
     * Set z coordinate of 3D mole location
     *
     * @param z   z coordinate value to set
     */
    public void setZ3d(float z) {
        z3d = z;
    }

    /**
     * Get creation date
     *
     * @return   Creation date
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * Set z component of 3D vector
     *
     * @param z   z component value to set
     */
    public void setZn(float z) {
        zn = z;
    }

    /**
     * Get icon representing diagnosis status
     *
     * @param context   Provides resource strings
     *
     * @return          Resource ID referencing appropriate icon
     */
    public int getDiagnosisIcon(Context context) {
        // -1 means no icon matched, so callers must check for it before using the result as a
        // resource id. Null or empty diagnoses always return -1.
        int statusIconRes = -1;

        if (diagnosis != null && !diagnosis.isEmpty()) {
            // In the skin app every non-empty diagnosis starts with the generic ic_dx icon.
            if (WelleLorApplication.isSkinApp()) {
                statusIconRes = R.drawable.ic_dx;
            } else {
                if (diagnosis.equals(context.getString(R.string.ic_referral))) {
                    statusIconRes = R.drawable.ic_diagnosis_referral;
                } else if (diagnosis.equals(context.getString(R.string.ic_normal))) {
                    statusIconRes = R.drawable.ic_diagnosis_normal;
                } else if (diagnosis.equals(context.getString(R.string.ic_implicit_other))) {
                    statusIconRes = R.drawable.ic_diagnosis_implicit_other;
                } else if (diagnosis.equals(context.getString(R.string.ic_explicit_other))) {
                    statusIconRes = R.drawable.ic_diagnosis_explicit_other;
                } else if (diagnosis.equals(context.getString(R.string.ic_diagnosis_is_pathology))) {
                    statusIconRes = R.drawable.ic_diagnosis_pathology_action;
                } else if (diagnosis.equals(context.getString(R.string.ic_physical_exam))) {
                    statusIconRes = R.drawable.ic_diagnosis_physical_exam;
                } else if (diagnosis.equals(context.getString(R.string.ic_retake))) {
                    statusIconRes = R.drawable.ic_diagnosis_low_image_quality;
                } else if (diagnosis.equals(context.getString(R.string.ic_biopsied))
                        || diagnosis.equals(context.getString(R.string.ic_biopsied_pathology))) {
                    statusIconRes = R.drawable.ic_diagnosis_biopsy_excision;
                } else if (diagnosis.equals(context.getString(R.string.diagnosis_followUp))) {
                    statusIconRes = R.drawable.ic_diagnosis_followup;
                } else if (diagnosis.equals(context.getString(R.string.ic_dermtech_assay_result))) {
                    statusIconRes = R.drawable.ic_diagnosis_dermtech;
                }
            }

            // Patients return here, so they never see procedure icons. For every other role, a
            // procedure match below replaces any icon chosen above, in the skin app too.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                return statusIconRes;
            }

            if (diagnosis.equals(context.getString(R.string.ic_procedure))) {
                statusIconRes = R.drawable.ic_procedure;
            } else if (diagnosis.equals(context.getString(R.string.ic_cryotherapy))) {
                statusIconRes = R.drawable.ic_procedure_cryotherapy;
            } else if (diagnosis.equals(context.getString(R.string.ic_curettage_biopsy))) {
                statusIconRes = R.drawable.ic_procedure_curettage_biopsy;
            } else if (diagnosis.equals(context.getString(R.string.ic_excision))) {
                statusIconRes = R.drawable.ic_procedure_excision;
            } else if (diagnosis.equals(context.getString(R.string.ic_photodynamic_therapy))) {
                statusIconRes = R.drawable.ic_procedure_photodynamic_therapy;
            } else if (diagnosis.equals(context.getString(R.string.ic_punch_biopsy))) {
                statusIconRes = R.drawable.ic_procedure_punch_biopsy;
            } else if (diagnosis.equals(context.getString(R.string.ic_shave_saucerization_biopsy))) {
                statusIconRes = R.drawable.ic_procedure_shave_saucerization_biopsy;
            } else if (diagnosis.equals(context.getString(R.string.ic_sutures))) {
                statusIconRes = R.drawable.ic_procedure_sutures;
            } else if (diagnosis.equals(context.getString(R.string.ic_tropical_therapy))) {
                statusIconRes = R.drawable.ic_procedure_tropical_therapy;
            } else if (diagnosis.equals(context.getString(R.string.ic_wound_check))) {
                statusIconRes = R.drawable.ic_procedure_wound_check;
            }
        }

        return statusIconRes;
    }

    public String toJson(Context context, int uuidRequirement) {
        JSONObject json = new JSONObject();

        try {
            // The S0 branch changes this record: it sends ssid -1, assigns a newly generated uuid
            // and stamps a new creation date before serializing. Every S0 call therefore replaces
            // the uuid and creation date again.
            if (uuidRequirement == BodyMapActivity.S0) {
                json.accumulate(context.getString(R.string.ssid), -1);
                setUuid(generateUuid());
                setCreationDate(DateFormatter.isoTimestamp(0));
                json.accumulate(context.getString(R.string.creation_date), getCreationDate());
            } else {
                json.accumulate(context.getString(R.string.ssid), ssid);
            }

            // Tag is omitted only when null. An empty or blank tag is still sent.
            if (getTag() != null) {
                json.accumulate(context.getString(R.string.tag), tag);
            }

            json.accumulate(context.getString(R.string.user_id), SessionState.getUserId(context));
            json.accumulate(context.getString(R.string.account_id), resolveAccountId(context));
            json.accumulate(context.getString(R.string.patient_id), patientId);
            json.accumulate(context.getString(R.string.x), x);
            json.accumulate(context.getString(R.string.y), y);
            json.accumulate(context.getString(R.string.facing), facing);
            json.accumulate(context.getString(R.string.body_site), bodySite);
            json.accumulate(context.getString(R.string.body_site_main), bodySiteMain);
            json.accumulate(context.getString(R.string.x3d), x3d);
            json.accumulate(context.getString(R.string.y3d), y3d);
            json.accumulate(context.getString(R.string.z3d), z3d);
            json.accumulate(context.getString(R.string.xn), xn);
            json.accumulate(context.getString(R.string.yn), yn);
            json.accumulate(context.getString(R.string.zn), zn);
            json.accumulate(context.getString(R.string.mole_type), moleType);
            json.accumulate(context.getString(R.string.last_modified), getLastModified());
            json.accumulate(context.getString(R.string.uuid), getUuid());
            json.accumulate(context.getString(R.string.color_label), getColorLabel());

            json.accumulate(context.getString(R.string.is_custom_color), isCustomColor());
            json.accumulate(context.getString(R.string.color), getColor());

            // Blank skin condition values are omitted instead of being sent empty.
            if (!StringUtils.isBlank(skinCondition)) {
                json.accumulate(context.getString(R.string.mole_skin_condition), skinCondition);
            }

            if (!StringUtils.isBlank(skinConditionOther)) {
                json.accumulate(context.getString(R.string.mole_skin_condition_other), skinConditionOther);
            }

            addSourceTo(context, json);
            return json.toString();
        } catch (Throwable e) {
            // Any failure while building the JSON, including a checked JSONException, reaches the
            // caller as the original exception without toJson declaring it.
            throw sneakyThrow(e);
        }
    }

    /**
     * Get text describing current diagnosis status
     *
     * @param context   Needed to get resource strings
     *
     * @return          Diagnosis text
     */
    String getDiagnosisText(Context context) {
        // Ids 0 to 7 and -2 match the ones setDiagnosisFromIndex reads, so text and index stay in
        // step. An unmatched diagnosis keeps -2. Both biopsied strings give 5, but 5 maps back
        // only to ic_biopsied_pathology.
        int diagId = -2;

        if (diagnosis.equals(context.getString(R.string.diagnosis_followUp))) {
            diagId = 0;
        } else if (diagnosis.equals(context.getString(R.string.ic_retake))) {
            diagId = 1;
        } else if (diagnosis.equals(context.getString(R.string.ic_physical_exam))) {
            diagId = 2;
        } else if (diagnosis.equals(context.getString(R.string.ic_normal))) {
            diagId = 3;
        } else if (diagnosis.equals(context.getString(R.string.ic_referral))) {
            diagId = 4;
        } else if (diagnosis.equals(context.getString(R.string.ic_biopsied))
                || diagnosis.equals(context.getString(R.string.ic_biopsied_pathology))) {
            diagId = 5;
        } else if (diagnosis.equals(context.getString(R.string.ic_explicit_other))) {
            diagId = 6;
        } else if (diagnosis.equals(context.getString(R.string.ic_dermtech))) {
            diagId = 7;
        } else if (diagnosis.equals(context.getString(R.string.ic_dermtech_assay_result))) {
            // The assay result has no id in the table and returns its own label directly.
            return context.getString(R.string.dermtech_result_available);
        }

        return Diagnosis.getStatusLabelForId(context, diagId);
    }

    /**
     * @return   2D body position: 0 => front, 1 => back
     */
    public int getFacing() {
        return facing;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public int getSpotIndex() {
        return spotIndex;
    }

    /*
     * Most recent modification timestamp among this mole, its custom name, its last checkup,
     * its last images and its last diagnosis.
     */
    public String getLatestModified(Context context) {
        // The result is the latest of lastModified, a non-blank customName
        // and the records below, compared with DateFormatter.isOnOrAfter.
        // Ties go to the later candidate.
        String latestModified = getLastModified();

        if (!StringUtils.isBlank(customName)
                && DateFormatter.isOnOrAfter(customName, latestModified)) {
            latestModified = customName;
        }

        // Without a context only lastModified and customName are considered.
        if (context == null) {
            return latestModified;
        }

        Checkup lastCheckup = CheckupDatabaseHandler.getInstance(context).getLastCheckup(ssid);

        // With no checkup, images and diagnosis are never consulted.
        if (lastCheckup == null) {
            return latestModified;
        }

        Answer lastRegularImage = ImageRepository.getInstance(context)
                .getLastImageByMoleId(ssid, SnapItem.ImageType.CLINICAL.ordinal());

        Answer lastMicroImage = ImageRepository.getInstance(context)
                .getLastImageByMoleId(ssid, SnapItem.ImageType.MICROIMAGE.ordinal());
        
        Diagnosis lastDiagnosis = DiagnosisRepository.getInstance(context).getLastDiagnosisForMole(this);

        for (SyncedRecord rec : new SyncedRecord[] {lastCheckup, lastRegularImage, lastMicroImage,
                lastDiagnosis}) {
            if (rec != null && DateFormatter.isOnOrAfter(rec.getLastModified(), latestModified)) {
                latestModified = rec.getLastModified();
            }
        }

        return latestModified;
    }

    public String getCustomName() {
        return customName;
    }

    public int getPatientId() {
        return patientId;
    }

    public String getSkinCondition() {
        return skinCondition;
    }

    public String getSkinConditionOther() {
        return skinConditionOther;
    }

    public int getListOrder() {
        return listOrder;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Get list item header text for this mole
     *
     * @param context   Resources for label strings
     *
     * @return          List item header text
     */
    public String getSpotLabel(Context context) {
        // A null context yields an empty label rather than an exception.
        if (context == null) {
            return "";
        }

        String displayId;

        // buildBodySiteLabel has side effects on bodySite, bodySiteMain and sideIndex, so getting
        // this header also rewrites those fields.
        if (WelleLorApplication.isDermTechOrSkinApp()) {
            String spotString = context.getString(R.string.spot_header);
            String bodySiteDescription = this.buildBodySiteLabel(context);
            return String.format(spotString, listOrder, bodySiteDescription);
        } else {
            if (ThemeHelper.isDermdxFdaStudy(context) && context instanceof DermEngineSpotListActivity) {
                Patient patient = ((DermEngineSpotListActivity) context).getSpot();
                int subjectId = 0;

                // subjectId stays 0 when there is no patient or the id is not positive.
                if (patient != null && patient.getSubjectId() > 0) {
                    subjectId = patient.getSubjectId();
                }

                // Example: subject 12 and ssid 345 give "12-345". With tag "A" the result is "A -
                // 12-345". An ssid of 0 or less gives just "12".
                if (ssid > 0) {
                    displayId = String.format("%s-%s", subjectId, ssid);
                } else {
                    displayId = String.valueOf(subjectId);
                }

                if (!StringUtils.isBlank(getTag())) {
                    displayId = String.format("%s - %s",
                            getTag(), displayId);
                }
            } else {
                displayId = getTag() == null ? "" : getTag();
            }
        }

        String suffix = "";

            // A listOrder of 0 or less leaves the suffix empty whatever the id is.
            if (listOrder > 0) {
                suffix = String.format(context.getString(R.string.spot_list_order),
                        listOrder, displayId);
            }

            // With a blank id, every hyphen in the formatted suffix is removed, including ones
            // from the format string itself.
            if (StringUtils.isBlank(displayId)) {
                suffix = suffix.replace("-", "");
            }

        return suffix;
    }

    /**
     * Retrieve user-assigned type
     *
     * @return   User-assigned type
     */
    public int getMoleType() {
        return moleType;
    }

    /**
     * Get x coordinate in 2D body map from top, left pixel
     *
     * @return x coordinate in 2D body map
     */
    public float getX() {
        return x;
    }

    /**
     * Get x coordinate of 3D mole location
     *
     * @return x coordinate value
     */
    public float getX3d() {
        return x3d;
    }

    /**
     * @return x component of 3D vector
     */
    public float getXn() {
        return xn;
    }

    /**
     * Get y coordinate in 2D body map from top, left pixel
     *
     * @return y coordinate in 2D body map
     */
    public float getY() {
        return y;
    }

    /**
     * Get y coordinate of 3D mole location
     *
     * @return y coordinate value
     */
    public float getY3d() {
        return y3d;
    }

    /**
     * Get y component of 3D vector
     *
     * @return y component value
     */
    public float getYn() {
        return yn;
    }

    /**
     * Get z coordinate of 3D mole location
     *
     * @return z coordinate value
     */
    public float getZ3d() {
        return z3d;
    }

    /**
     * Get z component of 3D vector
     *
     * @return z component value
     */
    public float getZn() {
        return zn;
    }

    /**
     * Report whether user has specified a skin condition
     *
     * @return   True is user specified a skin condition
     */
    public boolean hasSkinCondition() {
        // Either field being non-blank counts, which matches the two shapes
        // setSkinConditionFromOption produces.
        return !StringUtils.isBlank(skinCondition) || !StringUtils.isBlank(skinConditionOther);
    }

    /**
     * Report whether mole is flagged
     *
     * @return   True if mole is flagged
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Find out if a custom color is used
     *
     * @return   True if a custom color is used
     */
    public boolean isCustomColor() {
        return customColor;
    }

    /**
     * Set anatomical location of mole on body
     *
     * @param site  Anatomical location selected by user
     */
    public void setBodySite(String site) {
        bodySite = site;
    }

    /**
     * Set primary anatomical location of mole on body
     *
     * @param mainSite  Anatomical part selected by user
     */
    public void setBodySiteMain(String mainSite) {
        bodySiteMain = mainSite;
    }

    /**
     * Set flagged status
     *
     * @param flagged   True to indicate mole is flagged
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Set user-assigned mole color
     *
     * @param color   User-assigned color
     */
    public void setColor(String color) {
        this.color = color;
    }

    public void setColorLabel(String colorLabel) {
        this.colorLabel = colorLabel;
    }

    /**
     * Set creation date
     *
     * @param date   Date when mole first captured
     */
    public void setCreationDate(String date) {
        creationDate = date;
    }

    /**
     * Set cleaned-up body position
     *
     * @param position   0 => front, 1 => back
     */
    public void setFacing(int position) {
        facing = position;
    }

    /**
     * Set diagnosis status
     *
     * @param title   Diagnosis type
     */
    public void setDiagnosis(String title) {
        diagnosis = title;
    }

    /**
     * Set diagnosis status from its index
     *
     * @param context      Resources for mapping index location to title string
     * @param diagnosisId   Diagnosis type
     */
    void setDiagnosisFromIndex(Context context, int diagnosisId) {
        // Ids not listed here leave the current diagnosis unchanged. -2 restores
        // ic_implicit_other, the same fallback id getDiagnosisText uses.
        if (diagnosisId == 0) {
            diagnosis = context.getString(R.string.diagnosis_followUp);
        } else if (diagnosisId == 1) {
            diagnosis = context.getString(R.string.ic_retake);
        } else if (diagnosisId == 2) {
            diagnosis = context.getString(R.string.ic_physical_exam);
        } else if (diagnosisId == 3) {
            diagnosis = context.getString(R.string.ic_normal);
        } else if (diagnosisId == 4) {
            diagnosis = context.getString(R.string.ic_referral);
        } else if (diagnosisId == 5) {
            diagnosis = context.getString(R.string.ic_biopsied_pathology);
        } else if (diagnosisId == 6) {
            diagnosis = context.getString(R.string.ic_explicit_other);
        } else if (diagnosisId == 7) {
            diagnosis = context.getString(R.string.ic_dermtech);
        } else if (diagnosisId == -2) {
            diagnosis = context.getString(R.string.ic_implicit_other);
        }
    }

    public void setSpotIndex(int spotIndex) {
        this.spotIndex = spotIndex;
    }

    /**
     * Set flag indicating whether a custom mole color is used
     *
     * @param customColor   True if a custom color is used
     */
    public void setCustomColor(boolean customColor) {
        this.customColor = customColor;
    }

    /**
     * Set custom name
     *
     * @param name   Custom name
     */
    public void setCustomName(String name) {
        customName = name;
    }

    /**
     * Set ID of patient associated with this mole
     *
     * @param id   ID of patient associated with this mole
     */
    public void setPatientId(int id) {
        patientId = id;
    }

    /**
     * @param context      Resources for finding the 'Other' option string
     * @param state        Skin condition; if it refers to radio option Other, then stores the
     *                     optOtherValue
     * @param optOtherValue   User specified Other condition free text, if any
     */
    public void setSkinConditionFromOption(Context context, String state, String optOtherValue) {
        // Exactly one of the two fields is set and the other is cleared, so "Other" never leaves a
        // stale condition behind. state must not be null.
        if (state.equals(context.getString(R.string.field_option_other))) {
            skinCondition = null;
            skinConditionOther = optOtherValue;
        } else {
            skinCondition = state;
            skinConditionOther = null;
        }
    }

    public void setSkinCondition(String condition) {
        skinCondition = condition;
    }

    public void setSkinConditionOther(String condition) {
        skinConditionOther = condition;
    }

    public void setListOrder(int listOrder) {
        this.listOrder = listOrder;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Retrieve user-selected anatomical location
     *
     * @return   Anatomical location
     */
    public String getBodySite() {
        return bodySite;
    }

    /**
     * Set user-assigned type
     *
     * @param variant   User-assigned type
     */
    public void setMoleType(int variant) {
        moleType = variant;
    }

    /**
     * Clean and unify body part location specification
     *
     * @param context   Provides resources for body site strings
     *
     * @return          The resolved body site
     */
    public String buildBodySiteLabel(Context context) {
        // This method has side effects: a null bodySiteMain becomes "", and bodySite and sideIndex
        // are always overwritten. Labels built from the list header rely on these stored values.
        String thisFriendlyName = bodySiteMain == null ? "" : bodySiteMain;
        String bodySiteAlias = "";
        bodySiteMain = bodySiteMain == null ? "" : bodySiteMain;
        // Half the body map width is the vertical midline used to tell left from right. Example: a
        // width of 1000 gives an offset of 500.
        int bodymapHorizOffset = context.getResources().getInteger(
                R.integer.bodymap_width_actual) / 2;
        thisFriendlyName = localizeBodySite(context);
        bodySite = bodySiteMain;

        String[] smallParts = {
            context.getString(R.string.foot),
            context.getString(R.string.leg),
            context.getString(R.string.thigh),
            context.getString(R.string.hand),
            context.getString(R.string.forearm),
            context.getString(R.string.arm),
            context.getString(R.string.shoulder),
            context.getString(R.string.finger),
            context.getString(R.string.toe),
            context.getString(R.string.ear)
        };

        String[] bilateralParts = {
            context.getString(R.string.eyelid),
            context.getString(R.string.buttock)
        };

        String[] midlineParts = {
            context.getString(R.string.neck),
            context.getString(R.string.scalp)
        };

        String sideAlias = "";

        // Patients get plain front/back wording. Other roles get anatomical terms, with palmar for
        // the front of hand/finger and plantar for the back of foot/toe. Facing values other than
        // 0 or 1 leave both aliases empty.
        if (facing == 0) {
            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                bodySiteAlias = context.getString(R.string.body_site_front);
            } else if (bodySiteMain.equals(context.getString(R.string.hand))
                    || bodySiteMain.equals(context.getString(R.string.finger))) {
                bodySiteAlias = context.getString(R.string.body_site_palmar);
            } else {
                bodySiteAlias = context.getString(R.string.body_site_anterior);
            }

            sideAlias = context.getString(R.string.body_site_front);
        } else if (facing == 1) {
            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                bodySiteAlias = context.getString(R.string.body_site_back);
            } else if (bodySiteMain.equals(context.getString(R.string.foot))
                    || bodySiteMain.equals(context.getString(R.string.toe))) {
                bodySiteAlias = context.getString(R.string.body_site_plantar);
            } else {
                bodySiteAlias = context.getString(R.string.body_site_posterior);
            }

            sideAlias = context.getString(R.string.body_site_back);
        }

        // Either facing right or left side toward camera in canonical anatomical position.

        if (facing == 0 && x < bodymapHorizOffset) {
            sideIndex = 1;    // Facing right side toward camera
        } else if (facing == 0 && x >= bodymapHorizOffset) {
            sideIndex = 0;
        } else if (facing == 1 && x < bodymapHorizOffset) {
            sideIndex = 0;
        } else {
            sideIndex = 1;
        }

        // The left/right strings serve as format patterns that take the body part, as in the
        // String.format calls below.
        String formattedSide = sideIndex == 0 ? context.getString(R.string.left) :
                context.getString(R.string.right);

        // Check midline parts first; if true, no translation needed.
        // Example: Scalp - front
        for (String midlinePart: midlineParts) {
            if (bodySiteMain.equals(midlinePart)) {
                bodySite = bodySiteMain + " - " + sideAlias;
                // The stored bodySite uses the plain front/back alias, while the returned label
                // uses the role-dependent alias.
                return localizeBodySite(context) + " - " + bodySiteAlias;
            }
        }

        // If true, needs translation.
        // Example: Buttock Right
        for (String bilateralPart: bilateralParts) {
            if (bodySiteMain.equals(bilateralPart)) {
                bodySite = String.format(formattedSide, bodySiteMain);
                // Bilateral parts carry a side but no facing suffix. translateSide gets the full
                // formatted site, not just a side value.
                return translateSide(context, bodySite);
            }
        }

        // If true, needs translation.
        // Example: Leg Right - front
        for (String smallPart: smallParts) {
            if (bodySiteMain.equals(smallPart)) {
                bodySite = String.format(formattedSide, bodySiteMain);
                // The returned label uses the role-dependent alias, while the stored bodySite gets
                // the front/back alias appended.
                String aliasFormat = translateSide(context, bodySite) + " - " + bodySiteAlias;
                bodySite += " - " + sideAlias;
                return aliasFormat;
            }
        }

        bodySite = bodySiteMain;    // Default to generic selection
        return thisFriendlyName;
    }

    /**
     * Set x coordinate of mole location on body map
     *
     * @param x   x pixel coordinate of mole location on body map
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * Retrieve user-selected primary anatomical location
     *
     * @return   Anatomical location
     */
    public String getBodySiteMain() {
        // The literal string "null" counts as missing too. The inferred value is written back to
        // bodySiteMain, so a getter call changes state. A null bodySite leaves the field as it
        // was, which may be null or empty.
        if (bodySiteMain == null || bodySiteMain.isEmpty() || bodySiteMain.equals("null")) {
            // Try to infer value of primary body site from the detailed body site.
            if (bodySite != null) {
                if (bodySite.contains("Left")) {
                    // The offsets 4 and 5 skip the lengths of "Left" and "Right". Example: "Left
                    // Leg - front" gives " Leg - front", which becomes "Leg" after the hyphen cut
                    // and trim.
                    bodySiteMain = bodySite.substring(bodySite.indexOf("Left") + 4);
                } else if (bodySite.contains("Right")) {
                    bodySiteMain = bodySite.substring(bodySite.indexOf("Right") + 5);
                } else {
                    bodySiteMain = bodySite;
                }

                // Only text before the first hyphen is kept.
                if (bodySiteMain.contains("-")) {
                    bodySiteMain = bodySiteMain.substring(0, bodySiteMain.indexOf("-"));
                }

                bodySiteMain = bodySiteMain.trim();
            }
        }

        return bodySiteMain;
    }

    /**
     * Set x coordinate of 3D mole location
     *
     * @param x   x coordinate value to set
     */
    public void setX3d(float x) {
        this.x3d = x;
    }

    /**
     * Get a localized, human-readable version of the primary body site
     *
     * @param context   Resources to query for label text
     *
     * @return          Localized body site string
     */
    public String localizeBodySite(Context context) {
        String[] humanReadableAreas = context.getResources()
                .getStringArray(R.array.mole_body_site_array);
        // The value and label arrays must stay parallel. Unknown sites come back untranslated.
        int areaIndex = Arrays.asList(context.getResources()
                .getStringArray(R.array.mole_body_site_array_values)).indexOf(getBodySiteMain());

        return (areaIndex >= 0 && areaIndex < humanReadableAreas.length) ?
                humanReadableAreas[areaIndex] : getBodySiteMain();
    }

    /**
     * Set x component of 3D vector
     *
     * @param x   x component value to set
     */
    public void setXn(float x) {
        this.xn = x;
    }

    /**
     * Retrieve user-specified mole color string
     *
     * @return   User-assigned color
     */
    public String getColor() {
        return color;
    }

    /**
     * Set y coordinate of mole location on body map
     *
     * @param y   y pixel coordinate of mole location on body map
     */
    public void setY(float y) {
        this.y = y;
    }

    /**
     * Retrieve user-specified mole color as RGBA list
     *
     * @return   User-assigned color as an RGBA float list
     */
    public float[] getColorRgb() {
        // Default RGBA color
        float[] color = {0.8f, 0.68235296f, 0.19215687f, 0.1f};
        int intColor = getColorInt(0);

        // Patients, blank or unparsable colors, a parsed value of 0, and "#00C853" all keep the
        // default. Because a non-zero intColor means the parse succeeded, color is non-null here.
        // Alpha stays 0.1 even for a custom color. Example: a red channel of 204 becomes 204 / 255
        // = 0.8.
        if (intColor != 0 && !this.color.equals("#00C853")) {
            try {
                color[0] = Color.red(intColor) / 255f;
                color[1] = Color.green(intColor) / 255f;
                color[2] = Color.blue(intColor) / 255f;
            } catch (Exception e) {}
        }

        return color;
    }

    /**
     * Set y coordinate of 3D mole location
     *
     * @param y   y coordinate value to set
     */
    public void setY3d(float y) {
        this.y3d = y;
    }

    /**
     * Get user-specified mole color
     *
     * @param defaultVal    Default color
     *
     * @return              User-specified mole color
     */
    public int getColorInt(int defaultVal) {
        // Patients always get defaultVal. Color.parseColor throws on unrecognized strings, and
        // that exception is swallowed so the default is used.
        if (UserProfile.UserRole.PATIENT != LoginActivity.getUserRole()
                && !StringUtils.isBlank(color)) {
            try {
                return Color.parseColor(color);
            } catch (Exception e) {}
        }

        return defaultVal;
    }

    /**
     * Set y component of 3D vector
     *
     * @param y   y component value to set
     */
    public void setYn(float y) {
        this.yn = y;
    }

    /**
     * The spot's id is its ssid.
     */
    public int getId() {
        return getSsid();
    }

    public void setId(int id) {
        setSsid(id);
    }

    public String getIcon() {
        return diagnosis;
    }

    public void setIcon(String icon) {
        diagnosis = icon;
    }

    public boolean canEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public String getLastActionOn() {
        return lastActionOn;
    }

    public void setLastActionOn(String date) {
        this.lastActionOn = date;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
