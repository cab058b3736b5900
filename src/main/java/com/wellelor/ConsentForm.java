/*
 * Holds one consent form parsed from a server JSON object, with read access to its dates, name,
 * flags and linked questionnaire id. fromJson maps resource-named keys onto the setters. When the
 * nested questionnaire cannot be read, it logs a failure record and returns null.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentForm {
    private String informationSheet;
    private String creationDate;
    private String createdBy;
    /**
     * -1 when the JSON has no usable id.
     */
    private int id;
    private String name;
    private String obtainedDate;
    private boolean requiredToSign;
    private boolean requiredToSignByDoctor;
    private boolean obtained;
    /**
     * -1 when the form has no questionnaire object.
     */
    private int questionnaireId;

    private String internalName;
    /**
     * -1 when the JSON has no usable type.
     */
    private int type;

    /**
     * Missing string keys become empty strings through optString, missing booleans become false,
     * and a missing id or type becomes -1. Only the nested questionnaire id is read strictly, so
     * callers must handle a null result.
     */
    static ConsentForm fromJson(Context context, JSONObject jsonConsent) {
        try {
            ConsentForm consentForm = new ConsentForm();
            consentForm.setInformationSheet(jsonConsent.optString(context.getString(R.string.information_sheet)));
            consentForm.setCreationDate(jsonConsent.optString(context.getString(R.string.creation_date)));
            consentForm.setCreatedBy(jsonConsent.optString(context.getString((R.string.created_by))));
            consentForm.setId(jsonConsent.optInt(context.getString(R.string.id), -1));
            consentForm.setName(jsonConsent.optString(context.getString(R.string.name)));
            consentForm.setObtainedDate(jsonConsent.optString(context.getString(R.string.obtained_date)));
            consentForm.setRequiredToSign(jsonConsent.optBoolean(context.getString(R.string.required_to_sign), false));
            consentForm.setRequiredToSignByDoctor(jsonConsent.optBoolean(context.getString(R.string.required_to_sign_by_doctor), false));
            consentForm.setInternalName(jsonConsent.optString(context.getString(R.string.internal_name)));
            consentForm.setType(jsonConsent.optInt(context.getString(R.string.type), -1));
            consentForm.setObtained(jsonConsent.optBoolean(context.getString(R.string.obtained), false));
            int questionnaireId = -1;
            // optJSONObject returns null both for an absent key and for a non-object value, so
            // only a real nested object is read. Inside it, getInt throws when the id is missing
            // or not numeric.
            if (jsonConsent.optJSONObject(context.getString(R.string.questionnaire)) != null) {
                questionnaireId = jsonConsent.getJSONObject(context.getString(R.string.questionnaire)).getInt(context.getString(R.string.id));
            }
            consentForm.setQuestionnaireId(questionnaireId);
            return consentForm;

        } catch (JSONException e) {
            // Passing e.getClass() makes logFailure look for stack frames of the exception class
            // itself. The whole consent JSON goes in as request data, with -1 as the id.
            AppLogger.logFailure(context, e, e.getClass(), "Caught Exception converting jsonConsent to consentForm. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, jsonConsent.toString(), "");
            return null;
        }
    }

    public String getCreationDate() {
        return creationDate;
    }

    public int getId() {
        return id;
    }

    public String getInformationSheet() {
        return informationSheet;
    }

    public String getName() {
        return name;
    }

    public String getObtainedDate() {
        return obtainedDate;
    }

    public int getQuestionnaireId() {
        return questionnaireId;
    }

    public boolean isObtained() {
        return obtained;
    }

    public boolean isRequiredToSign() {
        return requiredToSign;
    }

    public boolean isRequiredToSignByDoctor() {
        return requiredToSignByDoctor;
    }

    public void setCreatedBy(String mCreatedBy) {
        createdBy = mCreatedBy;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInformationSheet(String informationSheet) {
        this.informationSheet = informationSheet;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObtained(boolean obtained) {
        this.obtained = obtained;
    }

    public void setObtainedDate(String obtainedDate) {
        this.obtainedDate = obtainedDate;
    }

    public void setQuestionnaireId(int questionnaireId) {
        this.questionnaireId = questionnaireId;
    }

    public void setRequiredToSign(boolean requiredToSign) {
        this.requiredToSign = requiredToSign;
    }

    public void setRequiredToSignByDoctor(boolean requiredToSignByDoctor) {
        this.requiredToSignByDoctor = requiredToSignByDoctor;
    }

    public void setType(int i) {
        type = i;
    }
}
