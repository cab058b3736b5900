/*
 * Hosts the e-prescription form as a fragment and styles paired yes/no toggle buttons for drug
 * allergies and current medication. A back press goes to the fragment first and falls through to
 * the activity only when the fragment does not handle it.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

public class EPrescriptionActivity extends BaseActivity {

    ToggleButton yesDrugAllergiesButton;
    ToggleButton noDrugAllergiesButton;
    ToggleButton yesCurrentMedicationButton;
    ToggleButton noCurrentMedicationButton;

    @Override
    protected void updateToggleState(ToggleButton selected, ToggleButton unselected) {
        super.updateToggleState(selected, unselected);
    }

    @Override
    public void onBackPressed() {
        // the fragment may consume the back press itself
        final Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.ePrescription_text));
        // The fragment is found by the tag it was added with in onCreate. If it is missing or of
        // another type, the back press counts as not handled.
        final boolean handled = f instanceof EPrescriptionFragment && ((EPrescriptionFragment) f).handleBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_prescription);
        setTitle("");
        // The fragment is added under the tag that onBackPressed uses to find it.
        getSupportFragmentManager().beginTransaction().add(R.id.prescriptionContent, new EPrescriptionFragment(), getString(R.string.ePrescription_text)).commit();
        yesDrugAllergiesButton=findViewById(R.id.yesDrugAllergiesButton);
        noDrugAllergiesButton=findViewById(R.id.noDrugAllergiesButton);
        yesCurrentMedicationButton=findViewById(R.id.yesCurrentMedicationButton);
        noCurrentMedicationButton=findViewById(R.id.noCurrentMedicationButton);
    }


    public void toggle(View view) {
        // Each question has a yes and a no button. The clicked button is passed as selected and
        // its partner as unselected, so each pair acts as a single choice. Clicks from any other
        // view are ignored.
        if(view.getId()==R.id.yesDrugAllergiesButton || view.getId()==R.id.noDrugAllergiesButton){
            if(view.getId()==R.id.yesDrugAllergiesButton){
                updateToggleState(findViewById(R.id.yesDrugAllergiesButton),findViewById(R.id.noDrugAllergiesButton));
            }
            else{
                updateToggleState(findViewById(R.id.noDrugAllergiesButton),findViewById(R.id.yesDrugAllergiesButton));

            }
        }
        else if(view.getId()==R.id.yesCurrentMedicationButton|| view.getId()==R.id.noCurrentMedicationButton){
            if(view.getId()==R.id.yesCurrentMedicationButton){
                updateToggleState(findViewById(R.id.yesCurrentMedicationButton),findViewById(R.id.noCurrentMedicationButton));

            }
            else{
                updateToggleState(findViewById(R.id.noCurrentMedicationButton),findViewById(R.id.yesCurrentMedicationButton));

            }
        }
    }
}
