/*
 * Loads a lab result from JSON objects built in the test, then checks its id, overall status and
 * the labels derived from gene values and the rejection code. The same TestResult is loaded twice,
 * so the second load shows whether the status is derived again from the new JSON.
 */
package com.wellelor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.drmolescope.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A lab result read from the service's JSON: detected genes, labels and the rejection text. */
@RunWith(RobolectricTestRunner.class)
public class TestResultTest {
    @Test
    public void detectedGeneMakesTheResultPositiveAndQnsRejectionIsNamed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestResult result = new TestResult();
        result.loadFromJson(context, new JSONObject()
                .put("id", 7).put("gene_expression_linc518", 2).put("gene_expression_prame", 1)
                .put("gene_expression_tert", 3).put("rejection_reason_code", "QNS"));

        assertEquals(7, result.getResultId());
        assertEquals(2, result.getOverallStatus());
        assertEquals(context.getString(R.string.text_detected), result.getPrameLabel(context));
        // Both the TERT value 3 and the rejection code QNS give the same QNS text.
        assertEquals(context.getString(R.string.text_qns), result.getTertLabel(context));
        assertEquals(context.getString(R.string.text_qns), result.getRejectionStatusText(context));

        // After a second load with only PRAME changed, the status reads 3, so each call to
        // loadFromJson derives the status again.
        result.loadFromJson(context, new JSONObject().put("gene_expression_prame", 2));
        assertEquals(3, result.getOverallStatus());
    }
}
