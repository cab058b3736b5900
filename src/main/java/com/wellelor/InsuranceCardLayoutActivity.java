/*
 * Shows the patient's insurance card layouts and lets the user capture the primary card. Two card
 * views are built, but only index 0 is made visible, given a tap handler and filled with document
 * images. onCreate must set up the views before fillForm, which returns early when cardViews is
 * null.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.View;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Arrays;

public class InsuranceCardLayoutActivity extends PatientInformationActivity {

    /**
     * cardIndex picks the card to capture; the tapped view itself is not used.
     */
    private void onCardTapped(final int cardIndex, View view) {
        final View card = cardViews.get(cardIndex);
        startCardCapture(card);
    }

    @Override
    protected void setupCardViews() {
        cardViews = new ArrayList<View>(Arrays.asList(
                findViewById(R.id.insurance_card_layout),
                findViewById(R.id.secondary_card_layout)));
        setCardVisible(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_card_layout);

        setupCardViews();

        patientStore = new PatientDatabaseHandler(this);
        patient = SessionState.loadPatient(this, patientStore);

        formMode = UserInformationActivity.FormMode.updateAccount;
        fillForm(patient);

        ThemeHelper.setupToolbar(this);
    }

    @Override
    public void fillForm(UserProfile genericProfile) {
        if (cardViews == null)
            return;

        // Listeners are attached before the null-profile check, so the card can be tapped even
        // when no patient is loaded.
        for (int i : new int[]{0}) {
            View card = cardViews.get(i);
            card.findViewById(R.id.action_text_layout).setOnClickListener(view ->
                    onCardTapped(i, view));
        }
        if (genericProfile == null)
            return;
        Patient patient = (Patient) genericProfile;
        final ArrayList<ImagePair> docs = patient.getDocuments();

        for (int i : new int[]{0}) {
            View card = cardViews.get(i);
            // Document i is paired with card i, so the patient's documents must hold at least one
            // entry.
            renderCardImages(card, docs.get(i));
        }


    }
}
