/*
 * Lets the user pick an appointment time slot, one day at a time. When the view is created, a
 * background thread fetches this diagnosis's future slots. It can merge back-to-back slots of the
 * same doctor so that several diagnoses, or an already booked appointment, share one longer visit.
 * It then sorts by start, drops repeated start times and hands control back to the UI thread.
 * showDay filters the shared slot list to the current day and binds it to the list, and a tap
 * publishes the chosen slot with its diagnosis ids as a fragment result.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentListFragment extends QuestionnaireBaseFragment
{
    private TextView dateText;
    private ImageView prevArrow;
    private ImageView nextArrow;
    /**
     * Diagnosis ids sent with a chosen slot, filled through addSlotId so it holds only positive,
     * distinct ids; it stays null unless combineAppointments runs to its end.
     */
    private List<Integer> selectedIds;
    /**
     * Diagnoses of the booked appointment each merged slot was built from, keyed by object
     * identity, so selectSlot finds them only for the exact slot instance created in
     * combineAppointments.
     */
    private final Map<AppointmentTimeSlot, List<Integer>> scheduledIdsBySlot = new IdentityHashMap<>();

    private ListView listView;
    /**
     * All candidate slots, written by the loading thread and read on the UI thread once
     * onSlotsLoaded is posted; null means not loaded yet, which onViewCreated uses to decide
     * whether to fetch.
     */
    private List<AppointmentTimeSlot> slots;
    /**
     * Slots of the day on screen; the adapter and selectSlot both index into this list, so list
     * positions match it.
     */
    private List<AppointmentTimeSlot> filteredSlots;
    private View progressView;
    private Activity activity;
    /**
     * Day being shown: null until the first showDay, then kept and moved by each call's change.
     */
    private Calendar currentDate;
    private int diagnosisId;

    private void registerBackHandler()
    {
        // Back handling is taken over only for a new scheduling flow with no appointment state;
        // the fragment is the lifecycle owner, so the callback goes away with it.
        if (activity instanceof DermTechAppointmentActivity && ((DermTechAppointmentActivity) activity).appointmentState == null)
        {
            ((FragmentActivity) activity).getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed()
                {
                    showUnfinishedDialog();
                }
            });
        }
    }

    /**
     * Non-positive ids and repeats are ignored, so overlapping lists added one after another keep
     * the list distinct.
     */
    private void addSlotId(int id)
    {
        if (selectedIds == null)
        {
            selectedIds = new ArrayList<>();
        }
        if (id > 0 && !selectedIds.contains(id))
        {
            selectedIds.add(id);
        }
    }

    private void addSlotIds(List<Integer> ids)
    {
        for (Integer id : ids)
        {
            addSlotId(id);
        }
    }

    /**
     * Replaces slots with longer combined slots when one visit must cover more than one diagnosis
     * or can join a booked appointment. count is how many consecutive slots a visit needs: 1 for
     * this diagnosis, or the diagnoses of the appointment being edited, plus one per other
     * unscheduled diagnosis. Example: no appointment state, unscheduled ids [5, 7, 9] and
     * diagnosisId 7 leave [5, 9], so count = 3 and each run of three touching slots becomes one.
     * It returns early, leaving slots as loaded, when there is nothing to combine or no run can be
     * built.
     */
    private void combineAppointments()
    {
        if (activity == null || slots == null)
        {
            return;
        }
        int slotCountBefore = slots.size();
        // Sorting by doctor name, then start, puts each doctor's slots next to each other in time
        // order, which buildCombinations needs because it only merges list neighbours.
        Collections.sort(slots, (s1, s2) -> compareSlots(s1, s2));
        Patient patient = SessionState.getPatient(activity);
        List<Appointment> scheduledSlots = AppointmentStore.getInstance(activity).getFilteredAppointments(patient, true);
        List<Integer> unscheduledSlots = DiagnosisRepository.getInstance(activity).getDiagnosisIds(patient);
        List<Appointment> appointments = AppointmentStore.getInstance(activity).getFilteredAppointments(patient, false);
        for (Appointment a : appointments)
        {
            // Diagnoses already attached to unbooked appointments also need a slot, so they join
            // the ids still to schedule.
            unscheduledSlots.addAll(a.getDiagnoses());
        }

        Appointment appointmentState = ((DermTechAppointmentActivity)activity).appointmentState;
        int count = 1; //without an appointment state, count includes this slot only
        // A booked appointment being rescheduled must not be merged with itself, and its own
        // diagnoses set the base count instead of 1.
        if (appointmentState != null && appointmentState.getEffectiveStatus() == Appointment.STATUS_BOOKED)
        {
            scheduledSlots.remove(appointmentState); //remove current state from scheduled slots
            count = appointmentState.getDiagnoses().size();
        }
        else if (appointmentState != null)
        {
            // For an unbooked appointment its diagnoses are counted through count, so they are
            // taken out here to avoid counting them twice.
            unscheduledSlots.removeAll(appointmentState.getDiagnoses());
            count = appointmentState.getDiagnoses().size();
        }
        // The current diagnosis is already in count; remove with an Integer drops only its first
        // occurrence.
        unscheduledSlots.remove(Integer.valueOf(diagnosisId));
        count += unscheduledSlots.size();

        // With no other diagnosis and no booked appointment, the loaded slots are used unchanged.
        if (unscheduledSlots.size() == 0 && scheduledSlots.size() == 0 && count == 1)
        {
            //nothing to combine
            return;
        }

        List<AppointmentTimeSlot> combinedSlots = buildCombinations(count);
        if (count == 1)
        {
            //Note that buildCombinations return [] for count 1
            combinedSlots = slots;
        }
        else if (combinedSlots.size() == 0)
        {
            // count is above 1 but no run of touching slots was found, so slots are left as loaded
            // and selectedIds stays null.
            AppLogger.logInfo(activity, String.format("Could not combine appointments unscheduled: %s", count));
            return;
        }

        List<AppointmentTimeSlot> combinedScheduledSlots = new ArrayList<>();
        for (Appointment a : scheduledSlots)
        {
            List<Integer> scheduledDiagnosisIds = a.getDiagnoses();
            boolean hasReorder = false;
            for (Integer diagnosisId : scheduledDiagnosisIds)
            {
                // A scheduled appointment holding any diagnosis whose last status is 9 is never
                // merged with.
                if (isReorderScheduled(diagnosisId))
                {
                    hasReorder = true;
                    break;
                }
            }
            if (! hasReorder)
            {
                // Each combined slot that directly touches the appointment with the same doctor
                // gives one merged slot, and the appointment's diagnoses are kept for that slot.
                for (AppointmentTimeSlot s : combinedSlots)
                {
                    AppointmentTimeSlot slot =  mergeSlots(s, a);
                    if (slot != null)
                    {
                        combinedScheduledSlots.add(slot);
                        scheduledIdsBySlot.put(slot, scheduledDiagnosisIds);
                    }
                }
            }
            else
            {
                AppLogger.logInfo(activity, "Not combining, scheduled reorder appointment");
            }
        }

        // With no booked appointments the combined runs are offered. If booked ones exist but none
        // touched a run, it falls back to the runs; otherwise only slots joined to a booked
        // appointment are offered.
        if (scheduledSlots.size() == 0)
        {
            slots = combinedSlots;
        }
        else if (combinedScheduledSlots.size() == 0)
        {
            AppLogger.logInfo(activity, String.format("Could not combine appointments scheduled: %s", scheduledSlots.size()));
            slots = combinedSlots;
        }
        else
        {
            slots = combinedScheduledSlots;
        }

        // Ids are gathered only after a successful combination: other unscheduled diagnoses, then
        // this one, then those of the appointment being edited, each kept once.
        for (Integer id : unscheduledSlots)
        {
            addSlotId(id);
        }

        addSlotId(diagnosisId);

        if (appointmentState != null)
        {
            addSlotIds(appointmentState.getDiagnoses());
        }

        AppLogger.logInfo(activity, String.format("Combined appointment time slots: %s %s %s, all time slots: %s %s, scheduled: %s, unscheduled: %s",
                count, selectedIds.size(), slots.get(0).getTimeSlotsToMerge().size(), slotCountBefore, slots.size(), scheduledSlots.size(), unscheduledSlots.size()));
    }

    /**
     * Moves the shown day by change (0 keeps it, -1 and 1 step back or forward) and lists that
     * day's slots. It expects slots sorted by start, as loadSlots leaves them, because the first
     * and last slot set the days on which the arrows are disabled. A day without slots is skipped
     * by calling itself again in the same direction, with 0 counting as forward. This stops at a
     * day with slots or when the matching arrow is disabled.
     */
    private void showDay(int change)
    {
        if (dateText != null && activity != null && slots != null && slots.size() != 0)
        {
            // Today, taken from the current timestamp, seeds currentDate only on the first call.
            Calendar today = DateFormatter.parseIsoCalendar(DateFormatter.isoTimestamp(0));
            if (currentDate == null)
            {
                currentDate = today;
            }
            currentDate.add(Calendar.DAY_OF_MONTH, change);
            String day = DateFormatter.formatIsoTimestamp(currentDate.getTimeInMillis());
            String start = slots.get(0).getStartsAt();
            String end = slots.get(slots.size()-1).getStartsAt();

            prevArrow.setEnabled(! DateFormatter.isSameDay(day, start));
            nextArrow.setEnabled(! DateFormatter.isSameDay(day, end));

            String formatted = DateFormatter.formatLocalDateStyled(day, 0);
            dateText.setText(formatted);
            filteredSlots = new ArrayList<>();
            for (AppointmentTimeSlot slot : slots)
            {
                if (DateFormatter.isSameDay(day, slot.getStartsAt()))
                {
                    filteredSlots.add(slot);
                }
            }
            if (filteredSlots.isEmpty())
            {
                if (change >=0 && nextArrow.isEnabled())
                {
                    showDay(1);
                    return;
                }
                if (change < 0 && prevArrow.isEnabled())
                {
                    showDay(-1);
                    return;
                }
            }

            UxCamTracker.logEventWithData(activity, "view_time_slots_for_day", "day", formatted);
            // Each row shows only the slot's formatted start time instead of the adapter's default
            // text.
            ArrayAdapter<AppointmentTimeSlot> adapter = new ArrayAdapter<AppointmentTimeSlot>(activity, R.layout.list_item_appointment, filteredSlots){

                @Override
                public View getView(int index, View row, ViewGroup parent) {
                    View view = super.getView(index, row, parent);
                    TextView text = view.findViewById(R.id.text);
                    if (text != null && filteredSlots != null && index != filteredSlots.size())
                    {
                        AppointmentTimeSlot appointment = filteredSlots.get(index);
                        String formatted = DateFormatter.formatTime(appointment.getStartsAt());
                        text.setText(formatted);
                    }

                    return view;
                }
            };

            AdapterView.OnItemClickListener called_on_click = (parent, view, position, id) -> {
                onSlotClick(parent, view, position, id);
            };

            listView.setOnItemClickListener(called_on_click);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Runs on the worker thread from startLoading. It fetches the diagnosis's slots from the
     * server and keeps those with a positive id that start now or later. It combines them unless
     * this diagnosis has a reorder scheduled, then sorts by start and removes repeated start
     * times. An exception is logged and the slots gathered so far remain; the result is then
     * posted to the UI thread.
     */
    private void loadSlots()
    {
        slots = new ArrayList<>();
        boolean hasAppointments = false;
        String url = WelleLorApplication.baseUrl + String.format(activity.getString(R.string.url_appointment_time_slots), diagnosisId);
        try
        {
            JSONObject json = HttpRequest.getJson(activity, url);

            if (json != null && ! json.isNull(activity.getString(R.string.object)))
            {
                JSONArray array = json.getJSONArray(activity.getString(R.string.object));
                for (int i=0; i<array.length(); i++)
                {
                    AppointmentTimeSlot slot = new AppointmentTimeSlot();
                    slot.populateFromJson(activity, array.getJSONObject(i));
                    if (slot.getId() > 0 && DateFormatter.isOnOrAfter(slot.getStartsAt(), DateFormatter.isoTimestamp(0)))
                    {
                        // Set as soon as one slot passes the filter; it decides whether the list
                        // or the no-slot dialog is shown.
                        hasAppointments = true;
                        slots.add(slot);
                    }
                }
                if (isReorderScheduled(diagnosisId))
                {
                    AppLogger.logInfo(activity, "Not combining, new reorder appointment");
                }
                else
                {
                    combineAppointments();
                }
                //sort by start time
                Collections.sort(slots, (s1, s2) -> compareSlotsByStart(s1, s2));
                removeDuplicateSlots();
            }
        }
        catch (Exception e)
        {
            AppLogger.logException(activity, e, getClass(), "Exception:" + e.getMessage(), "", AppLogger.ActionType.update, "", "");
        }
        // Copied into a final local because the lambda cannot capture a variable reassigned in the
        // loop.
        boolean hasSlots = hasAppointments;
        activity.runOnUiThread(() ->{
            onSlotsLoaded(hasSlots);
        });
    }

    /**
     * Loads on a new thread so the network call stays off the UI thread; displaySlots hides the
     * progress again.
     */
    private void startLoading()
    {
        HttpRequest.setProgressVisible(progressView, true);
        new Thread(() -> {
            loadSlots();
        }).start();
    }

    /**
     * Example: starts [9:00, 9:00, 9:30] give two slots, keeping the first 9:00 one; the list is
     * replaced only when something was dropped.
     */
    private void removeDuplicateSlots()
    {
        //keep the first slot for each start time
        LinkedHashMap<String, AppointmentTimeSlot> tempSlots = new LinkedHashMap<>();
        for (AppointmentTimeSlot slot : slots)
        {
            if (! tempSlots.containsKey(slot.getStartsAt()))
            {
                tempSlots.put(slot.getStartsAt(), slot);
            }
        }
        if (slots.size() != tempSlots.size())
        {
            AppLogger.logInfo(activity, String.format("Filtered duplicate time slots: %s %s", slots.size(), tempSlots.size()));
            slots = new ArrayList<>(tempSlots.values());
        }
    }

    /**
     * Joins two touching slots of the same doctor into one spanning both, or returns null when
     * doctors differ or neither ends where the other starts. Example: a 10:30–11:00 and b
     * 10:00–10:30 give a 10:00–11:00 slot with b's id, with mergeWith applied to b and then to a.
     */
    private AppointmentTimeSlot mergeSlots(AppointmentTimeSlot a, AppointmentTimeSlot b)
    {
        if (!a.getDoctor().equals(b.getDoctor()))
        {
            return null;
        }
        AppointmentTimeSlot slot;
        //id and start come from the earlier slot, the doctor from the one that is not an appointment; merged in start time order
        if (a.getStartsAt().equals(b.getEndsAt()))
        {
            slot = new AppointmentTimeSlot(b.getId(), b.getStartsAt(), a.getEndsAt(), b instanceof Appointment ? a.getDoctor() : b.getDoctor());
            slot.mergeWith(b);
            slot.mergeWith(a);
        }
        else if (b.getStartsAt().equals(a.getEndsAt()))
        {
            slot = new AppointmentTimeSlot(a.getId(), a.getStartsAt(), b.getEndsAt(), a instanceof Appointment ? b.getDoctor() : a.getDoctor());
            slot.mergeWith(a);
            slot.mergeWith(b);
        }
        else
        {
            return null;
        }
        return slot;
    }

    //merge each run of count consecutive slots into one slot
    private List<AppointmentTimeSlot> buildCombinations(int count)
    {
        List<AppointmentTimeSlot> combinations = new ArrayList<>();
        if (slots == null || count == 1)
        {
            return combinations;
        }
        int i = 0;
        while (i < slots.size())
        {
            // Runs starting near the end would have fewer than count slots and end the scan; with
            // 5 slots and count 3 only starts 0, 1 and 2 are tried.
            if (i + count > slots.size())
            {
                return combinations;
            }
            List<AppointmentTimeSlot> sublist = slots.subList(i,  i+count);
            AppointmentTimeSlot slot = null;
            // Folds the run left to right: merge(s0, s1), then that result with s2, and so on. The
            // j+1 check stops after the last pair, and any gap or change of doctor makes the whole
            // run null, so it is not added.
            for (int j=0; j<count; j++)
            {
                if (j+1 > sublist.size()-1)
                {
                    break;
                }
                if (j == 0)
                {
                    slot = sublist.get(j);
                }
                slot = mergeSlots(slot, sublist.get(j+1));
                if (slot == null)
                {
                    break;
                }
            }
            if (slot != null)
            {
                combinations.add(slot);
            }
            i++;
        }
        return combinations;
    }

    /**
     * True only when the last status the repository reports for the diagnosis equals 9; without an
     * activity the repository cannot be reached and false is returned.
     */
    private boolean isReorderScheduled(int diagnosisId)
    {
        if (activity == null)
        {
            return false;
        }

        boolean isReorderScheduled = false;
        DiagnosisRepository repository = DiagnosisRepository.getInstance(activity);
        Diagnosis diagnosis = repository.getDiagnosisById(diagnosisId);
        if (repository.getLastDermTechStatus(diagnosis) == 9)
        {
            isReorderScheduled = true;
        }
        return isReorderScheduled;
    }

    /**
     * Orders by doctor full name, then start, so slots of doctors with equal names interleave by
     * time.
     */
    private static int compareSlots(AppointmentTimeSlot s1, AppointmentTimeSlot s2)
    {
        int i = s1.getDoctor().getFullName(false).compareTo(s2.getDoctor().getFullName(false));
        if (i != 0)
        {
            return i;
        }
        return DateFormatter.compareIsoDates(s1.getStartsAt(), s2.getStartsAt());
    }

    private void onSlotClick(AdapterView parent, View view, int position, long id)
    {
        selectSlot(position);
    }

    private static int compareSlotsByStart(AppointmentTimeSlot s1, AppointmentTimeSlot s2)
    {
        return DateFormatter.compareIsoDates(s1.getStartsAt(), s2.getStartsAt());
    }

    private void onSlotsLoaded(boolean hasAppointments)
    {
        displaySlots(hasAppointments);
    }

    private void onNoSlotsDismissed(DialogInterface dialog, int which)
    {
        ActivityNavigator.openDashboard(activity, false);
    }

    private void onPrevClick(View view)
    {
        showDay(-1);
    }

    private void onNextClick(View view)
    {
        showDay(1);
    }

    private void onGoHomeClick(DialogInterface dialog, int which)
    {
        ActivityNavigator.openDashboard(activity, false);
    }

    /**
     * Runs from the show listener, since by then the dialog's message view exists; a missing view
     * is ignored.
     */
    private static void centerDialogMessage(AlertDialog dlg, DialogInterface dialogInterface)
    {
        TextView message = dlg.findViewById(android.R.id.message);
        if (message != null)
        {
            message.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The id is stored under the same string-resource key that onCreate reads back; with no
     * arguments diagnosisId stays 0.
     */
    public static AppointmentListFragment newInstance(Activity activity, int diagnosisId)
    {
        AppointmentListFragment fragment = new AppointmentListFragment();
        Bundle args = new Bundle();
        args.putInt(activity.getString(R.string.diagnosis_id), diagnosisId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Marks the row and sends the slot as JSON to the parent fragment manager. For a slot joined
     * to a booked appointment, that appointment's ids come first and selectedIds are appended
     * without repeats: scheduled [3, 4] and selected [4, 7] give [3, 4, 7]. Otherwise selectedIds
     * is attached as it is, which is null when nothing was combined.
     */
    private void selectSlot(final int index)
    {
        if (listView == null || filteredSlots == null || index == filteredSlots.size())
        {
            return;
        }
        listView.setItemChecked(index, true);
        Bundle result = new Bundle();
        AppointmentTimeSlot slot = filteredSlots.get(index);
        List<Integer> ids = selectedIds;
        List<Integer> scheduledIds = scheduledIdsBySlot.get(slot);
        if (scheduledIds != null)
        {
            ids = new ArrayList<>(scheduledIds);
            for (Integer id : selectedIds)
            {
                if (!ids.contains(id))
                {
                    ids.add(id);
                }
            }
        }
        // setDiagnoses changes the slot object itself, so a later tap on the same slot overwrites
        // its list.
        slot.setDiagnoses(ids);
        result.putString("REQUEST_APPOINTMENT_SELECT", slot.toJson());
        getParentFragmentManager().setFragmentResult("REQUEST_APPOINTMENT_SELECT", result);
    }

    private void showUnfinishedDialog()
    {
        if (activity == null || !(activity instanceof BaseActivity))
        {
            return;
        }
        BaseActivity baseActivity = (BaseActivity)activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setMessage(R.string.message_not_finished_appointment)
                .setNeutralButton(R.string.complete_scheduling, null) // keep the finishing flow
                .setPositiveButton(R.string.go_to_home_screen, (dialog, which) -> onGoHomeClick(dialog, which)); // cancel finishing

        baseActivity.applyDialogTitle(builder, getString(R.string.title_not_finished_appointment));

        AlertDialog dlg = builder.create();
        dlg.setOnShowListener((d) -> centerDialogMessage(dlg, d));
        dlg.show();

        // AlertDialog creates its buttons only on show, so the widths are set after dlg.show().
        baseActivity.makeButtonFullWidth(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
        baseActivity.makeButtonFullWidth(dlg.getButton(DialogInterface.BUTTON_NEUTRAL));
    }

    /**
     * Runs on the UI thread after loading: it hides progress first, then stops if the fragment's
     * list is no longer in the activity's layout, for example after the view was torn down during
     * the load.
     */
    private void displaySlots(boolean hasAppointments)
    {
        HttpRequest.setProgressVisible(progressView, false);

        if (activity == null || listView == null || activity.findViewById(listView.getId()) == null)
        {
            return;
        }

        if (! hasAppointments)
        {
            // Without slots an error dialog is set up with clickable email addresses, and its OK
            // button returns to the dashboard.
            if (activity instanceof BaseActivity)
            {
                AlertDialog dialog = ((BaseActivity) activity).buildErrorDialog(activity.getString(R.string.error_no_available_time_slot));
                dialog.setCanceledOnTouchOutside(false);
                TextView textView = (TextView)dialog.findViewById(android.R.id.message);
                if (textView != null)
                {
                    Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
                    textView.setLinksClickable(true);
                }
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (d, i) -> onNoSlotsDismissed(d, i));
            }
            return;
        }

        // 0 keeps currentDate, so the first display starts on today or on the next day with slots.
        int todayIndex = 0;

        showDay(todayIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        if (activity == null)
        {
            return;
        }

        if (getArguments() != null)
        {
            diagnosisId = getArguments().getInt(activity.getString(R.string.diagnosis_id));
        }

        registerBackHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_appointment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        if (activity == null)
        {
            return; // UI components are null and cannot be accessed
        }

        dateText = view.findViewById(R.id.text_date);
        prevArrow = view.findViewById(R.id.arrow_left);
        nextArrow = view.findViewById(R.id.arrow_right);
        progressView =  activity.findViewById(R.id.progressBar);
        listView = (ListView) view.findViewById(R.id.list_view);

        prevArrow.setOnClickListener(v -> onPrevClick(v));
        nextArrow.setOnClickListener(v -> onNextClick(v));

        // Slots stay in the fragment instance across view recreation, so a recreated view reuses
        // them without fetching again.
        if (slots == null)
        {
            startLoading();
        }
        else
        {
            showDay(0);
        }

        // For an existing appointment with any status other than not completed, the headings
        // switch to their reschedule wording.
        Appointment appointment = ((DermTechAppointmentActivity)activity).appointmentState;
        if (appointment != null && appointment.getEffectiveStatus() != Appointment.STATUS_NOT_COMPLETED)
        {
            TextView titleRemoteCollectionTextView = view.findViewById(R.id.title_remote_collection);
            TextView todayTextView = view.findViewById(R.id.text_select_date_time);

            titleRemoteCollectionTextView.setText(R.string.title_remote_collection_reschedule);
            todayTextView.setText(R.string.select_date_time_reschedule);
        }
    }

    @Override
    protected void onDataRefresh()
    {
        super.onDataRefresh();

        UxCamTracker.tagScreen(activity, "Select Time Slot", "Schedule Collection");
    }
}
