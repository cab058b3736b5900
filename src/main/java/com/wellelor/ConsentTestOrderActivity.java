/*
 * Walks a patient through consent for test orders one diagnosis at a time. onCreate reads the
 * session patient, and loadItems builds the list of unconsented diagnoses followed by recent
 * completed ones and wires the previous and next buttons. findFirstPending then picks the first
 * item awaiting a result, and showCurrentItem displays its spot label and images together with an
 * insurance fragment. When the consent fragment reports a choice, checkExistingOrders queries the
 * repository again and either moves to the next pending item or leaves for an appointment screen
 * or the dashboard.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

import java.util.List;

public class ConsentTestOrderActivity extends BaseActivity implements ConsentTestOrderFragment.ConsentListener {

    private Patient patient;
    private List<Diagnosis> orderItems;
    private Diagnosis currentItem;
    /**
     * An index of -1 means no item is selected, and showCurrentItem shows nothing while it holds
     * that value.
     */
    private int index = -1;
    /**
     * Fixed when the list is loaded and used for the position counter.
     */
    private int total;
    private TextView infoText;
    private TextView numberText;

    private View previousButton;
    private View nextButton;

    private void onPreviousClicked(View v){
        moveBy(-1);
    }
    private void onNextClicked(View v){
        moveBy(1);
    }

    /**
     * Queries the repository again for unconsented diagnoses. orderItems itself is not reloaded,
     * so the search for a pending item still runs over the originally loaded list.
     */
    private void checkExistingOrders(){
        // check for order
        DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(this);
        List<Diagnosis> orders = diagnosisRepository.getUnconsentedDiagnoses(patient);

        boolean hasDiagnosis = orders != null && orders.size() > 0;
        if (hasDiagnosis)
            findFirstPending(false);
        else
            openAppointmentOrFinish();
    }
    /**
     * Checks the stored record of each loaded item. The first one with consent status 1 opens the
     * appointment screen for the current item and finishes this activity; if none has that status,
     * the user goes to the dashboard.
     */
    private void openAppointmentOrFinish(){
        DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(this);
        boolean hasOrder = false;
        for (int i=0; i<orderItems.size(); i++) {
            Diagnosis item = orderItems.get(i);
            item = diagnosisRepository.findDiagnosis(item);
            if (item != null && item.getConsentStatus() == 1) {
                hasOrder = true;
                break;
            }
        }
        if (hasOrder){
            Intent appt = new Intent(this, DermTechAppointmentActivity.class);
            appt.putExtra(getString(R.string.diagnosis_id), currentItem.getSsid());
            startActivity(appt);
            finish();
            return;
        }

        ActivityNavigator.openDashboard(this, false);
    }

    private void showCurrentItem(boolean doneLoading){
        if (index < 0 || index >= orderItems.size())
            // nothing to show
            return;

        // For example, with three items, index 0 disables previous and index 2 disables next.
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < orderItems.size() - 1);

        currentItem = orderItems.get(index);

        // confirm it exists
        currentItem = DiagnosisRepository.getInstance(this).findDiagnosis(currentItem);
        if (currentItem == null || infoText == null || numberText == null)
            return;

        // get mole info
        Checkup checkup = CheckupDatabaseHandler.getInstance(this).getCheckup(currentItem.getCheckupId());
        MoleBase mole = checkup != null ? MoleRepository.getInstance(this).getMoleBySsid(checkup.getMoleId()) : null;
        if (mole == null)
            return;

        // For example, index 1 with a total of 3 shows "2/3".
        numberText.setText(String.format("%s/%s", index + 1, total));
        infoText.setText(mole.getSpotLabel(this));

        onSyncComplete();

        // The insurance fragment is attached only when doneLoading is true; a refresh after
        // consent passes false.
        if (doneLoading){
            InsuranceFragment frag = InsuranceFragment.newInstance(currentItem.getSsid());
            showFragment(frag, R.id.fragment_container);
        }
    }

    private void loadItems(){
        DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(this);

        orderItems = diagnosisRepository.getUnconsentedDiagnoses(patient);
        List<Diagnosis> recentTests = diagnosisRepository.getRecentCompletedDiagnoses(patient);
        // Unconsented items come first, so findFirstPending reaches them before the completed
        // tests.
        orderItems.addAll(recentTests);
        total = orderItems.size();

        previousButton.setOnClickListener(v -> onPreviousClicked(v));
        nextButton.setOnClickListener(v -> onNextClicked(v));

    }

    /**
     * The buttons are disabled at both ends, and showCurrentItem ignores an index that falls
     * outside the list.
     */
    private void moveBy(int steps){
        index += steps;
        showCurrentItem(true);
    }

    @Override
    protected void onSyncComplete(){
        Diagnosis dx = currentItem;
        if (dx == null)
            return;

        ActivityNavigator.showRecordImages(this, dx.getSsid(), findViewById(R.id.layout_submission_image));
    }

    @Override
    public void onConsentChosen(int status) {
        // A status of -1 is ignored; any other status triggers the re-check on the UI thread.
        if (status != -1){
            runOnUiThread(() -> checkExistingOrders());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null){
            toolbar.setTitle("");
        }

        patient = SessionState.getPatient(this);
        if (patient == null){
            finish();
            return;
        }

        infoText = (TextView)findViewById(R.id.text_mole_information);
        numberText = (TextView)findViewById(R.id.text_consent_number);
        previousButton = findViewById(R.id.button_previous);
        nextButton = findViewById(R.id.button_next);

        loadItems();

        findFirstPending(true);
    }

    public Diagnosis getCurrentItem() {
        return currentItem;
    }

    /**
     * Takes the first item whose stored record is awaiting a result. If none qualifies, index
     * keeps its value, and when it is -1 nothing is shown.
     */
    protected void findFirstPending(boolean doneLoading){
        DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(this);
        for (int i=0; i<orderItems.size(); i++) {
            Diagnosis item = orderItems.get(i);
            item = diagnosisRepository.findDiagnosis(item);
            if (!item.isDermtechAwaitingResult(this))
                continue;
            index = i;
            break;
        }
        showCurrentItem(doneLoading);
    }

    /**
     * For example, one item hides the counter and both buttons. Two items with allowBack false
     * show the counter but keep the buttons invisible.
     */
    protected void updateNavVisibility(boolean allowBack){
        if (orderItems == null)
            return;
        boolean hasMultiple = (orderItems.size() > 1);
        int infoLabelVisibility = hasMultiple ? View.VISIBLE : View.INVISIBLE;
        int navVisibility = hasMultiple && allowBack ? View.VISIBLE : View.INVISIBLE;
        if (numberText == null || previousButton == null || nextButton == null)
            return;


        numberText.setVisibility(infoLabelVisibility);
        previousButton.setVisibility(navVisibility);
        nextButton.setVisibility(navVisibility);
    }

}
