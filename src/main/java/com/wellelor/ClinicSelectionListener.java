/*
 * Callbacks the clinic selection dialog's host must implement, which is checked when the fragment
 * attaches.
 */
package com.wellelor;

interface ClinicSelectionListener
{
	void checkSelectedClinic(int currentClinicId);
	void finalizeClinicSelection();
	void cancelClinicSelection();
	void closeClinicSelection();
	void showClinicSpinner(boolean show, Clinic newClinic);
}
