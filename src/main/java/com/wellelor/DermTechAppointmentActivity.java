/*
 * Hosts the appointment screens in one fragment container and routes between them. onCreate picks
 * the first screen: appointment JSON from the "REQUEST_APPOINTMENT_CONFIRM" or
 * "REQUEST_APPOINTMENT_RESCHEDULE" extra goes to loadAppointment, with the reschedule extra taking
 * precedence. Without either, AppointmentListFragment opens for the diagnosis id. Fragment results
 * under the same three keys come back to onFragmentResult, which opens the selected-slot screen,
 * loads a confirmed appointment or reopens the list. loadAppointment parses the JSON into
 * appointmentState and picks a fragment or PatientDashboardActivity by the effective status.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;

public class DermTechAppointmentActivity extends BaseActivity
{
	/**
	 * Comes from the intent, with -1 when absent; loadAppointment fills it from the parsed
	 * appointment's diagnosis when it is zero or less.
	 */
	private int diagnosisId;
	protected Appointment appointmentState;

	private void onFragmentResult(String requestKey, Bundle args)
	{
		switch (requestKey) {
			case "REQUEST_APPOINTMENT_SELECT":
				// The selected slot is stored in the bundle under the same string as the request
				// key.
				String selectedSlot = args.getString("REQUEST_APPOINTMENT_SELECT");
				Fragment selectedFragment = SelectedAppointmentFragment.newInstance(
						this, diagnosisId, selectedSlot);
				showFragment(selectedFragment, true);
				break;
			case "REQUEST_APPOINTMENT_CONFIRM":
				String confirmedSlot = args.getString(requestKey);
				// A confirmed slot is loaded with back stack on and reschedule off, so it goes
				// through the status routing below.
				loadAppointment(confirmedSlot, true, false);
				break;
			case "REQUEST_APPOINTMENT_RESCHEDULE":
				Fragment rescheduleFragment = AppointmentListFragment.newInstance(
						this, diagnosisId);
				showFragment(rescheduleFragment, true);
				break;
		}
	}

	private void showFragment(Fragment fragment, boolean backstack)
	{
		// The list and selected-slot fragments get the melanoma test title; any other fragment
		// gets the scheduled appointments title.
		if (fragment instanceof AppointmentListFragment || fragment
				instanceof SelectedAppointmentFragment) {
			setToolbarTitle(R.string.title_melanoma_test);
		} else {
			setToolbarTitle(R.string.title_scheduled_appointments);
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		if (backstack) {
			transaction.addToBackStack(fragment.getTag());
		}
		transaction.commit();
	}

	private void loadAppointment(String appointmentState, boolean backstack, boolean reschedule)
	{
		// The field is replaced on every call; the parameter of the same name holds the JSON text.
		this.appointmentState = new Appointment();
		this.appointmentState.parseJson(this, appointmentState);
		if (diagnosisId <= 0 && this.appointmentState.getDiagnosis() != null) {
			diagnosisId = this.appointmentState.getDiagnosis().getSsid();
		}
		// Rescheduling always shows the list without a back-stack entry, whatever the status is.
		if (reschedule) {
			Fragment appointmentList = AppointmentListFragment.newInstance(
					this, diagnosisId);
			showFragment(appointmentList, false);
			return;
		}
		int serverStatus = this.appointmentState.getEffectiveStatus();
		// Status -2 or 6 shows the list and 3 shows the missed-appointment screen, both honouring
		// backstack; any other status opens PatientDashboardActivity with fragment extra 4 and the
		// raw JSON.
		if (serverStatus == -2 || serverStatus == 6) {
			Fragment appointmentList = AppointmentListFragment.newInstance(
					this, diagnosisId);
			showFragment(appointmentList, backstack);
		} else if (serverStatus == 3) {
			Fragment missedFragment = MissedAppointmentFragment.newInstance(appointmentState);
			showFragment(missedFragment, backstack);
		} else {
			Intent intent = new Intent(this, PatientDashboardActivity.class);
			intent.putExtra("fragment_extra", 4);
			intent.putExtra(getString(R.string.diagnosis_id), diagnosisId);
			intent.putExtra(getString(R.string.appointment), appointmentState);
			startActivity(intent);
		}
	}

	@Override
	public void onSyncComplete()
	{
		// Shows the record images for diagnosisId inside layout_submission_image.
		View container = findViewById(R.id.layout_submission_image);
		ActivityNavigator.showRecordImages(this, diagnosisId, container);
	}

	public void setToolbarTitle(int titleId)
	{
		View toolbar = findViewById(R.id.toolbar);
		// If either the toolbar or its title view is missing, the title stays unchanged.
		if (toolbar == null) {
			return;
		}

		TextView textTitle = toolbar.findViewById(R.id.title);
		if (textTitle == null) {
			return;
		}

		textTitle.setText(titleId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment);
		setTitle("");

		Intent intent = getIntent();
		String appointmentState = intent.getStringExtra("REQUEST_APPOINTMENT_CONFIRM");
		String reschedule = intent.getStringExtra("REQUEST_APPOINTMENT_RESCHEDULE");
		if (reschedule != null) {
			appointmentState = reschedule;
		}
		// The diagnosis id is -1 if absent. With neither extra, the list is built from it.
		diagnosisId = intent.getIntExtra(getString(R.string.diagnosis_id), -1);
		if (appointmentState == null) {
			Fragment appointmentList = AppointmentListFragment.newInstance(this, diagnosisId);
			showFragment(appointmentList, false);
		} else {
			loadAppointment(appointmentState, false, reschedule != null);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The three keys share onFragmentResult, which switches on the key; results with any other
		// key are never delivered here.
		fragmentManager.setFragmentResultListener("REQUEST_APPOINTMENT_SELECT", this, this::onFragmentResult);

		fragmentManager.setFragmentResultListener("REQUEST_APPOINTMENT_CONFIRM", this, this::onFragmentResult);

		fragmentManager.setFragmentResultListener("REQUEST_APPOINTMENT_RESCHEDULE", this, this::onFragmentResult);
	}
}
