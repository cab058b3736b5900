/*
 * Turns the inherited patient form into an account-update form whose address is picked rather than
 * typed. Tapping the address field first gets a location from LocationActivity under request code
 * 906, unless policy coordinates are already known. It then shows AddressAutoCompleteFragment,
 * seeded with the current street text and those coordinates, full screen. The fragment's result
 * under "REQUEST_ADDRESS_SELECT" fills street, city, state and postal code. City, state, country
 * and postal code stay disabled, so they change only through that picker.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drmolescope.R;

public class DermTechAccountPatientInformationActivity extends PatientInformationActivity
{
	private void onAddressFieldClicked(View view)
	{
		// A nonzero longitude or latitude counts as a known location; only 0.0 for both sends the
		// user through LocationActivity first.
		if (policyLongitude != 0.0 || policyLatitude != 0.0) {
			showAddressFragment();
			return;
		}

		Intent intent = new Intent(this, LocationActivity.class);
		int result = 906;
		boolean needPermission = true;
		boolean temporaryAccess = false;
		ActivityNavigator.requestLocationThenStart(this, intent, result, needPermission, temporaryAccess);
	}

	private void onAddressSelected(String requestKey, Bundle result)
	{
		addressEdit.setText(result.getString(getString(R.string.address)));
		// The secondary address line is cleared, since the picked address replaces the whole
		// address.
		secondaryAddressEdit.setText("");
		cityEdit.setText(result.getString(getString(R.string.city)));
		postalCodeEdit.setText(result.getString(getString(R.string.postal_code)));
		String addressState = result.getString(getString(R.string.province));
		// The returned province is matched against the UnitedStates array to select the spinner
		// entry.
		int rootArrayId = R.array.UnitedStates;
		selectSpinnerItem(provinceSpinner, provinceAdapter, addressState, rootArrayId);

		hideKeyboardAndTrimFields();
		View addressFragmentLayout = findViewById(R.id.fragment_view_fullscreen);
		addressFragmentLayout.setVisibility(View.GONE);
	}

	private void showAddressFragment()
	{
		String streetText = addressEdit.getText().toString();
		showFragmentWithBackStack(AddressAutoCompleteFragment.newInstance(
				streetText, false, policyLongitude, policyLatitude),
				R.id.fragment_view_fullscreen, true);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void initViews()
	{
		super.initViews();

		// Making the field unfocusable means a tap runs the click listener and opens the picker
		// instead of the keyboard.
		addressEdit.setFocusable(false);
		addressEdit.setFocusableInTouchMode(false);
		addressEdit.setOnClickListener(this::onAddressFieldClicked);

		cityEdit.setEnabled(false);
		provinceSpinner.setEnabled(false);
		countryView.setEnabled(false);
		postalCodeEdit.setEnabled(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 906) {
			// Without result data, the coordinates keep their previous values, but the address
			// fragment still opens.
			if (data != null) {
				String longitudeExtra = getString(R.string.policy_longitude);
				policyLongitude = data.getDoubleExtra(longitudeExtra, 0);
				String latitudeExtra = getString(R.string.policy_latitude);
				policyLatitude = data.getDoubleExtra(latitudeExtra, 0);
			}
			showAddressFragment();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so the form mode takes effect only from this point on.
		formMode = UserInformationActivity.FormMode.updateAccount;

		getSupportFragmentManager().setFragmentResultListener("REQUEST_ADDRESS_SELECT", this, this::onAddressSelected);
	}
}
