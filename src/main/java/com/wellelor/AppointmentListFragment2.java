/*
 * Lists the signed-in patient's appointments and opens one on tap. onViewCreated sets up the list
 * view and an adapter over an empty list and creates a sync task. The onSyncFinished callback
 * reloads appointments from AppointmentStore and refills the adapter, inserting a placeholder with
 * id -1 when there are none. bindRow draws each row and swaps placeholder rows for the empty view.
 * A tap on a real row opens it through PatientDashboardActivity, first showing the
 * cancelled-appointment alert when the status calls for it. The callbacks check the fields set in
 * onViewCreated for null before use.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class AppointmentListFragment2 extends QuestionnaireBaseFragment implements AppointmentSyncTask.SyncListener {
    /**
     * Indexed by adapter position in bindRow and handleRowClick, so it must hold the same items in
     * the same order as the adapter; onSyncFinished keeps this by filling the adapter from it.
     */
    private List<Appointment> appointments;

    private ArrayAdapter<Appointment> adapter;

    private Activity activity;

    private ListView listView;

    private View emptyView;

    private ProgressBar progressBar;

    public static AppointmentListFragment2 newInstance() {
        return new AppointmentListFragment2();
    }

    private void openAppointment(Appointment appointment) {
        if (activity instanceof PatientDashboardActivity) {
            // A missing diagnosis sends -1 as the lesion id.
            int lesionId = appointment.getDiagnosis() != null ? appointment.getDiagnosis().getSsid() : -1;

            ((PatientDashboardActivity) activity).handleAppointmentRequest(appointment.toJson(), lesionId);
        }
    }

    private void handleRowClick(int position) {
        if (listView == null || appointments == null) return;

        // The row is checked before the placeholder test below, so tapping the placeholder still
        // marks it checked.
        listView.setItemChecked(position, true);

        Appointment appointment = appointments.get(position);

        // Placeholder rows (id -1 from onSyncFinished) and any other non-positive ids do nothing.
        if (appointment.getId() <= 0) return;

        if (appointment.getEffectiveStatus() == Appointment.STATUS_CANCELLED) {
            // The alert's action still opens the appointment, so a cancelled one is reached only
            // through the alert.
            appointment.showCancelledAlert(activity, v -> onActionClicked(appointment, v));
        } else {
            openAppointment(appointment);
        }
    }

    private void onActionClicked(Appointment appointment, View view) {
        openAppointment(appointment);
    }

    private View bindRow(View view, int position) {
        // Positions past the list, or a missing empty view, return the adapter's view untouched.
        if(appointments != null && appointments.size() > position && emptyView != null) {
            Appointment appointment = appointments.get(position);

            // The placeholder row is hidden and the layout's empty view shown; binding any real
            // row hides the empty view again.
            if (appointment.getId() <= 0) {
                view.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return view;
            } else {
                view.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            TextView listName = (TextView) view.findViewById(R.id.list_name);
            TextView listDate = (TextView) view.findViewById(R.id.list_date);
            TextView listTime = (TextView) view.findViewById(R.id.list_time);
            ImageView thumbnail = (ImageView) view.findViewById(R.id.list_thumbnail);

            Diagnosis diagnosis = appointment.getDiagnosis();

            // A missing link anywhere in diagnosis, record, checkup or mole leaves the name blank.
            // The mole is looked up by the checkup's mole id.
            Diagnosis storedDiagnosis = diagnosis != null ? DiagnosisRepository.getInstance(activity).getDiagnosisById(diagnosis.getSsid()) : null;
            Checkup checkup = storedDiagnosis != null ? CheckupDatabaseHandler.getInstance(activity).getCheckup(storedDiagnosis.getCheckupId()) : null;
            MoleBase mole = checkup != null ? MoleRepository.getInstance(activity).getMoleBySsid(checkup.getMoleId()) : null;

            String dateString;
            String timeString;
            int color;

            if (mole != null) {
                // The spot_header format receives the mole's list order and its body-site label.
                listName.setText(String.format(activity.getString(R.string.spot_header), mole.getListOrder(), mole.buildBodySiteLabel(activity)));
                int size = activity.getResources().getDimensionPixelOffset(R.dimen.thumbnail_size);

                Bitmap bitmap = BodyMapGeometry.buildMarkerBitmap(activity, mole, size, size, 1.0f);

                thumbnail.setBackground(new BitmapDrawable(getResources(), bitmap));
            } else {
                listName.setText("");
                thumbnail.setBackground(null);
            }

            String typeface = "sans-serif";

            // Statuses 3, -2 and 6 show red medium text asking to reschedule (6 with no date), 5
            // shows the date with a completed label, and every other status shows the start date
            // and time in the normal colour.
            switch(appointment.getEffectiveStatus()) {
                case 3:
                    dateString = activity.getString(R.string.status_appointment_missed);
                    timeString = activity.getString(R.string.please_reschedule);

                    typeface = "sans-serif-medium";

                    color = R.color.red_alert;
                    break;
                case 5:
                    dateString = DateFormatter.formatLocalDate(appointment.getStartsAt());
                    timeString = getString(R.string.completed);
                    color = R.color.text_color;
                    break;
                case -2:
                    dateString = activity.getString(R.string.status_appointment_cancelled);
                    timeString = activity.getString(R.string.please_reschedule);

                    typeface = "sans-serif-medium";

                    color = R.color.red_alert;
                    break;
                case 6:
                    dateString = "";
                    timeString = activity.getString(R.string.please_reschedule);

                    typeface = "sans-serif-medium";

                    color = R.color.red_alert;
                    break;
                default:
                    dateString = DateFormatter.formatLocalDate(appointment.getStartsAt());
                    timeString = DateFormatter.formatTime(appointment.getStartsAt());
                    color = R.color.text_color;
                    break;
            }

            // Until here color holds a resource id; this turns it into the colour value the text
            // views need.
            color = activity.getResources().getColor(color);

            listDate.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
            listDate.setTextColor(color);
            listDate.setText(dateString);

            listTime.setTextColor(color);
            listTime.setText(timeString);
        }

        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment_list_scheduled, container, false);
    }

    private void onRowClick(AdapterView parentListView, View view, int position, long id) {
        handleRowClick(position);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start creates a sync task with this fragment as listener, so a return to the screen
        // can refresh the list through onSyncFinished.
        new AppointmentSyncTask(activity, this, progressBar);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        final AppointmentListFragment2 fragment = this;

        activity = getActivity();

        if (activity == null) {
            return;
        }

        // The progress bar is looked up in the activity layout, not the fragment's, and is null if
        // that layout lacks it.
        progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);

        // This list object backs the adapter; onSyncFinished later points the field at a new list
        // and refills the adapter with its items.
        appointments = new ArrayList<>();

        emptyView = view.findViewById(R.id.empty);

        listView = (ListView) view.findViewById(R.id.list_view);

        listView.setOnItemClickListener((parentView, v, position, id) -> fragment.onRowClick(parentView, v, position, id));

        // With list_name as the text view id, super.getView writes each item's toString into
        // list_name; bindRow then overwrites it for real rows.
        adapter = new ArrayAdapter<Appointment>(activity, R.layout.list_item_appointment_scheduled, R.id.list_name, appointments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return bindRow(super.getView(position, convertView, parent), position);
            }
        };

        listView.setAdapter(adapter);

        AppointmentSyncTask task = new AppointmentSyncTask(activity, this, progressBar);
    }

    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();

        UxCamTracker.tagScreen(activity, "View Appointments", "Appointments");
    }

    @Override
    public void onSyncFinished(boolean refresh) {
        // Callbacks arriving before onViewCreated has set these up are dropped.
        if (activity == null || adapter == null) return;

        appointments = AppointmentStore.getInstance(activity).getPatientAppointments(SessionState.getUserId(activity));

        // An empty result gets one placeholder with id -1 so the list has a row that bindRow turns
        // into the empty view.
        if (appointments.isEmpty()) {
            Appointment dummy = new Appointment();

            dummy.setId(-1);

            appointments.add(dummy);
        }

        HttpRequest.setProgressVisible(progressBar, false);

        adapter.clear();
        adapter.addAll(appointments);

        // When refresh is false a connection error is shown on BaseActivity hosts, while the list
        // above still shows whatever the store holds.
        if (!refresh && activity instanceof BaseActivity) {
            ((BaseActivity) activity).buildErrorDialog(activity.getString(R.string.error_connection));
        }
    }
}
