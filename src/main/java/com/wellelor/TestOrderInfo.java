/*
 * Holds one test order read from JSON. populate fills the id, diagnosis type, status, nested assay
 * result and whether any requisition timeslots exist, using keys taken from string resources. A
 * null context or metadata leaves all fields unchanged.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestOrderInfo {
    private int id;
    private int diagnosisType;
    private String status;
    private TestResult assayResult;
    private boolean timeslotsAvailable;

    public void populate(Context context, JSONObject metadata) {
        if (context == null || metadata == null)
            return;

        id = metadata.optInt(context.getString(R.string.id));
        diagnosisType = metadata.optInt(context.getString(R.string.diagnosis_type));
        status = metadata.optString(context.getString(R.string.status));

        assayResult = new TestResult();
        assayResult.loadFromJson(context, metadata.optJSONObject(context.getString(R.string.assay_result)));
        // The assay result gets the order's diagnosis type as its diagnosis id.
        assayResult.setDiagnosisId(diagnosisType);

        JSONArray requisitionTimeslots = metadata.optJSONArray(context.getString(R.string.requisition_timeslots));
        timeslotsAvailable = requisitionTimeslots != null && requisitionTimeslots.length() > 0;
    }

    public TestResult getAssayResult() {
        return assayResult;
    }

    public int getAssayScore() {
        // The score is the assay result's id, or 0 before populate has run.
        return assayResult != null ? assayResult.getResultId() : 0;
    }

    public int getDiagnosisType() {
        return diagnosisType;
    }

    public boolean hasTimeslots() {
        return timeslotsAvailable;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
