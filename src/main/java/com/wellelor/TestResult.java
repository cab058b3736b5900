/*
 * Holds one lab test result: ids, a date, three gene expression status codes, patient instructions
 * and rejection details. loadFromJson fills the fields from a JSON object whose keys are resource
 * strings. The label getters turn each status code into display text through textForStatus, and
 * getOverallStatus folds the three codes into one number. The setters let callers build or change
 * a result without JSON.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

import org.json.JSONObject;

public class TestResult {
    private int resultId;
    private int diagnosisId;
    private String resultDate;
    /**
     * Status codes as read by textForStatus: 1, 2 or 3. A key missing from the JSON leaves 0 here
     * because optInt defaults to 0.
     */
    private int linc518Expression;
    private int prameExpression;
    private int tertExpression;
    private String patientInstruction;
    private String rejectionReasonCode;
    private String rejectionReasonDescription;
    private boolean canTestBeReordered;
    private String firstValidDateForResample;

    public TestResult() {

    }

    // 1 = detected, 2 = not detected, 3 = QNS.
    private String textForStatus(Context context, int status) {
        // Any code outside 1 to 3, including the 0 left by a missing JSON key, gives an empty
        // label.
        switch (status) {
            case 1:
                return context.getString(R.string.text_detected);
            case 2:
                return context.getString(R.string.text_not_detected);
            case 3:
                return context.getString(R.string.text_qns);
            default:
                return "";
        }
    }

    public void loadFromJson(Context context, JSONObject result) {
        // Returns without touching any field when either argument is null, so values set earlier
        // stay as they were.
        if (context == null || result == null) {
            return;
        }

        // The opt getters never throw on a missing key: optInt gives 0, optString an empty string
        // and optBoolean false, so absent keys produce these defaults rather than null.
        this.resultId = result.optInt(context.getString(R.string.id));
        this.diagnosisId = result.optInt(context.getString(R.string.diagnosis_id));
        this.resultDate = result.optString(context.getString(R.string.result_date));

        this.linc518Expression = result.optInt(context.getString(R.string.gene_expression_linc518));
        this.prameExpression = result.optInt(context.getString(R.string.gene_expression_prame));
        this.tertExpression = result.optInt(context.getString(R.string.gene_expression_tert));

        this.patientInstruction = result.optString(context.getString(R.string.patient_instruction));
        this.rejectionReasonDescription = result.optString(context.getString(R.string.rejection_reason_description));

        this.canTestBeReordered = result.optBoolean(context.getString(R.string.can_test_be_reordered));
        this.firstValidDateForResample = result.optString(context.getString(R.string.first_valid_date_for_resample));

        // getRejectionStatusText compares this code with "qns", ignoring case.
        this.rejectionReasonCode = result.optString(context.getString(R.string.rejection_reason_code));
    }

    public boolean getCanTestBeReordered() {
        return this.canTestBeReordered;
    }

    public int getDiagnosisId() {
        return this.diagnosisId;
    }

    public String getFirstValidDateForResample() {
        return this.firstValidDateForResample;
    }

    public int getLinc518Expression() {
        return this.linc518Expression;
    }

    /**
     * A code of 2 here gives the not-detected text, and 0 gives an empty string.
     */
    public String getLinc518Label(Context context) {
        return textForStatus(context, this.linc518Expression);
    }

    public int getPrameExpression() {
        return this.prameExpression;
    }

    public String getPrameLabel(Context context) {
        return textForStatus(context, this.prameExpression);
    }

    public int getTertExpression() {
        return this.tertExpression;
    }

    public String getTertLabel(Context context) {
        return textForStatus(context, this.tertExpression);
    }

    public int getResultId() {
        return this.resultId;
    }

    public String getPatientInstruction() {
        return this.patientInstruction;
    }

    public String getRejectionReasonCode() {
        return this.rejectionReasonCode;
    }

    public String getRejectionStatusText(Context context) {
        // With no context the result is empty. A code of "qns" in any case, such as "QNS", gives
        // the QNS text. Every other code, including null or empty, gives the
        // rejected-not-processed text.
        if (context == null) {
            return "";
        } else if (this.rejectionReasonCode != null && this.rejectionReasonCode.equalsIgnoreCase("qns")) {
            return context.getString(R.string.text_qns);
        } else {
            return context.getString(R.string.status_lab_rejected_not_processed);
        }
    }

    public String getRejectionReasonDescription() {
        return this.rejectionReasonDescription;
    }

    // Returns 2 if any gene expression was detected, otherwise 3.
    public int getOverallStatus() {
        // A code of 1 in any one of the three fields is enough: codes 2, 1, 3 give 2, while 2, 2,
        // 3 or all 0 give 3.
        if (linc518Expression == 1
                || prameExpression == 1
                || tertExpression == 1) {
            return 2;
        }

        return 3;
    }

    public String getResultDate() {
        return this.resultDate;
    }

    public void setCanTestBeReordered(boolean can_test_be_reordered) {
        this.canTestBeReordered = can_test_be_reordered;
    }

    public void setDiagnosisId(int diagnosis_id) {
        this.diagnosisId = diagnosis_id;
    }

    public void setFirstValidDateForResample(String first_valid_date_for_resample) {
        this.firstValidDateForResample = first_valid_date_for_resample;
    }

    public void setLinc518Expression(int linc_518_expression) {
        this.linc518Expression = linc_518_expression;
    }

    public void setPrameExpression(int prame_expression) {
        this.prameExpression = prame_expression;
    }

    public void setTertExpression(int tert_expression) {
        this.tertExpression = tert_expression;
    }

    public void setResultId(int result_id) {
        this.resultId = result_id;
    }

    public void setPatientInstruction(String patient_instruction) {
        this.patientInstruction = patient_instruction;
    }

    public void setRejectionReasonCode(String rejection_reason_code) {
        this.rejectionReasonCode = rejection_reason_code;
    }

    public void setRejectionReasonDescription(String rejection_reason_description) {
        this.rejectionReasonDescription = rejection_reason_description;
    }

    public void setResultDate(String result_date) {
        this.resultDate = result_date;
    }
}
