/*
 * Shows the user's notification feed in a RecyclerView, with an optional type filter. onCreate
 * reads the stored news into allNotifications and starts a background pass, which rebuilds
 * visibleNotifications on the UI thread and then loads diagnosis or checkup details item by item,
 * refreshing each row as it goes. onCreateView starts a server fetch on a background thread, for
 * patients by handing fetchNotifications as a callback to a WoundListTask. When the fetch reports
 * anything new, the list is reloaded from the store and processed again. isFetching and
 * isProcessing together drive the swipe-refresh spinner, and the inner adapter binds rows and
 * routes taps to the matching screen.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationFragment extends QuestionnaireBaseFragment {
    /**
     * Shared manager obtained in onCreate. It syncs diagnoses, processes news, reports DermTech
     * status and is cancelled on pause and before a diagnosis is opened.
     */
    private BackgroundNotificationManager dataManager;

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    /**
     * Every stored item, read in loadNotifications. It stays null until that read, which setFilter
     * checks before doing anything.
     */
    private List<NewsItem> allNotifications;
    /**
     * The subset the adapter binds. After setFilter it holds at least one entry, because a
     * placeholder item is added when nothing matches.
     */
    private List<NewsItem> visibleNotifications;
    private Activity activity;
    private NewsDatabaseHelper notificationStore;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null shows every item. In DermTech or skin builds, onCreate sets it to diagnosis when no
     * filter was set before.
     */
    private NewsItem.ItemType filter;
    /**
     * True from fetchNotifications until fetchNewsFromServer finishes. A patient's diagnosis tap
     * also sets it while a sync task runs.
     */
    private boolean isFetching;
    /**
     * True while processNotifications walks the items, so applyAdapterChange keeps the spinner
     * shown.
     */
    private boolean isProcessing;
    /**
     * Set by a swipe. It forces the reminder download even when the stored last date is not yet
     * past, and is cleared after every fetch.
     */
    private boolean refreshRequested;

    /**
     * Rebuilds visibleNotifications from allNotifications for the given type, or from all items
     * when the type is null, then adds the placeholder if the result is empty.
     * processNotifications calls it on the UI thread.
     */
    public void setFilter(NewsItem.ItemType type) {
        if (allNotifications == null)
            return;

        filter = type;
        visibleNotifications.clear();

        if (filter == null) {
            visibleNotifications.addAll(allNotifications);
            postAdapterReset();
        } else {
            postAdapterReset();

            for (NewsItem item : allNotifications) {
                // With the dermtech_consent filter, diagnosis items whose diagnosis is awaiting a
                // DermTech result are included too. No item is added twice, because its type name
                // can equal only one of the two names checked.
                if (filter == NewsItem.ItemType.dermtech_consent && NewsItem.ItemType.diagnosis.name().equals(item.getTypeName())) {
                    Diagnosis diagnosis = item.loadDiagnosis(activity);
                    if (diagnosis != null && diagnosis.isDermtechAwaitingResult(activity)) {
                        visibleNotifications.add(item);
                    }
                }

                if (filter.name().equals(item.getTypeName())) {
                    visibleNotifications.add(item);
                }
            }
        }

        addPlaceholderIfEmpty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the store, the manager, the visible list and the adapter before any view exists,
        // so the first load can already fill them.
        super.onCreate(savedInstanceState);
        activity = getActivity();
        notificationStore = new NewsDatabaseHelper(activity);
        dataManager = BackgroundNotificationManager.getInstance(activity);
        visibleNotifications = new ArrayList<>();

        if (WelleLorApplication.isDermTechOrSkinApp() && filter == null) {
            filter = NewsItem.ItemType.diagnosis;
        }

        adapter = new NotificationAdapter();
        loadNotifications();
    }

    public void loadNotifications() {
        // Skips the load when the activity is gone or finishing, or when onCreate has not yet
        // created the store.
        if (activity != null && notificationStore != null && !activity.isFinishing()) {
            AppLogger.logInfo(activity, "refreshNotifications");
            HttpRequest.setProgressVisible(swipeRefreshLayout, true);
            // The database read runs on the calling thread. Only the per-item detail loading moves
            // to the background.
            allNotifications = notificationStore.getNewsList();
            ThemeHelper.runInBackground(activity, this::processNotifications);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view_notifications);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // Posts the scroll to the current thread's looper, so it runs after the view and adapter
        // set up here have been attached.
        scrollToTopLater();
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);

        // Patients first run a WoundListTask, which receives fetchNotifications as its callback.
        // Other roles fetch at once. refreshRequested is passed as its value at this moment.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            HttpRequest.executeTask(activity, new WoundListTask(activity, swipeRefreshLayout, refreshRequested, this::fetchNotifications));
        } else {
            fetchNotifications();
        }

        return rootView;
    }

    public void showHelp() {
        // The prompt is centred horizontally and offset vertically by the thumbnail size.
        if (visibleNotifications.size() > 0)
            GuideActivity.showPrompt(activity, getString(R.string.help_news), getResources().getDisplayMetrics().widthPixels / 2.0F,
                    getResources().getDimension(R.dimen.thumbnail_size), GuideActivity.GuideDirection.center);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the manager's background processing while the fragment is not in the foreground.
        dataManager.cancelProcessing();
    }

    /**
     * Runs on a background thread. It has the visible list rebuilt on the UI thread with the current filter, then
     * loads diagnosis and checkup details item by item so that rows can show them.
     */
    private void processNotifications() {
        // The filter is applied first, so the per-item refreshes below find their rows by index in
        // the rebuilt visible list.
        activity.runOnUiThread(() -> setFilter(filter));
        isProcessing = true;

        try {
            for (NewsItem item : allNotifications) {
                // Stops the pass once the activity has gone away, because the steps below need it
                // for database work and UI posts.
                if (activity == null || activity.isFinishing())
                    return;

                if (item.getTypeName() == null)
                    continue;

                // Loading the details stores them on the item, which the adapter later reads
                // through getDiagnosis, getCheckup and getDiagnosisDetails.
                if (item.getTypeName().equals(NewsItem.ItemType.diagnosis.name()))
                    item.loadDiagnosis(activity);
                else if (item.getTypeName().equals(NewsItem.ItemType.checkup.name()))
                    item.loadCheckup(activity);

                activity.runOnUiThread(() -> {
                    // indexOf returns -1 for items that the filter excluded, so only rows that are
                    // shown get a change notification.
                    int index = visibleNotifications.indexOf(item);
                    if (index >= 0)
                        applyAdapterChange(index);
                });
            }
        } catch (Exception e) {
            // Any failure ends the pass. It is logged and the whole adapter is refreshed so the
            // rows show whatever was loaded.
            AppLogger.logWarning(activity, e, getClass(), "Exception " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            postAdapterReset();
        }

        isProcessing = false;
        // Processing is over, so the spinner now follows only isFetching.
        activity.runOnUiThread(NotificationFragment.this::updateRefreshIndicator);
    }

    private void fetchNotifications() {
        isFetching = true;
        // The spinner is shown at once. Here swipeRefreshLayout is already set, unlike the first
        // load from onCreate.
        HttpRequest.setProgressVisible(swipeRefreshLayout, true);
        ThemeHelper.runInBackground(activity, this::fetchNewsFromServer);
    }

    private void fetchNewsFromServer() {
        String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_news);
        // The request asks only for news after the stored last date and is scoped to the current
        // user.
        url += "?last_date=" + DateFormatter.getStoredDate(activity, R.string.key_last_date_news);
        url += "&user_id=" + SessionState.getUserId(activity);

        boolean newDiagnoses = false;

        // Doctors also fetch diagnosis news for the selected clinic. The response is synced
        // through the manager, and newDiagnoses is true when its array under the R.string.object
        // key has at least one entry. A null response counts as nothing new.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            String diagnosisUrl = WelleLorApplication.baseUrl + activity.getString(R.string.url_news_diagnosis);
            diagnosisUrl += "?last_date=" + DateFormatter.getStoredDate(activity, R.string.key_last_date_news);
            diagnosisUrl += "&user_id=" + SessionState.getUserId(activity);
            diagnosisUrl += "&account_id=" + ClinicSelectionDialog.getSelectedClinicId(activity, SessionState.getUserId(activity));

            JSONObject diagnosisJson = HttpRequest.getJson(activity, diagnosisUrl);
            dataManager.syncDiagnosisList(diagnosisJson);

            JSONArray diagnosisResults = diagnosisJson != null ? diagnosisJson.optJSONArray(activity.getString(R.string.object)) : null;
            newDiagnoses = diagnosisResults != null && diagnosisResults.length() > 0;
        }

        // The timestamp is taken before reminders and news are processed and is passed to
        // processNews.
        String currentTime = DateFormatter.isoTimestamp(1);
        boolean newReminders = false;

        // Reminders are downloaded only when the stored last date lies before now or the user
        // swiped. A non-empty parse result counts as new.
        if (DateFormatter.isBeforeNow(DateFormatter.getStoredDate(activity, R.string.key_last_date_news)) || refreshRequested)
            newReminders = ReminderHelper.parseReminders(activity, HttpRequest.getJson(activity, url), notificationStore).size() > 0;

        refreshRequested = false;
        // Reminder items are rebuilt from the store on every fetch, even when nothing was
        // downloaded.
        ReminderHelper.buildReminderItems(activity, notificationStore);
        boolean newNotifications = dataManager.processNews(currentTime);
        // The new last date is stored only after everything is processed, so the next request
        // starts from this fetch.
        DateFormatter.storeCurrentDate(activity, R.string.key_last_date_news);
        isFetching = false;

        // reload the list only when something new arrived
        if (newDiagnoses || newReminders || newNotifications) {
            // Re-reads the store and starts a new processing pass, which refreshes the rows and
            // the spinner.
            activity.runOnUiThread(this::loadNotifications);
        } else {
            // Nothing new arrived, so the existing list stays. Only the spinner is updated, from
            // whether a processing pass is still running.
            activity.runOnUiThread(this::updateProcessingIndicator);
        }
    }

    private void updateRefreshIndicator() {
        HttpRequest.setProgressVisible(swipeRefreshLayout, isFetching);
    }

    private void updateProcessingIndicator() {
        HttpRequest.setProgressVisible(swipeRefreshLayout, isProcessing);
    }

    private void applyAdapterChange(int position) {
        // The spinner stays visible while either a fetch or a processing pass is still running.
        HttpRequest.setProgressVisible(swipeRefreshLayout, isFetching || isProcessing);

        try {
            if (adapter == null) {
                return;
            }

            // A negative position means refresh every row. postAdapterReset uses -1 for this. Any
            // other position refreshes one row.
            if (position >= 0) {
                adapter.notifyItemChanged(position);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppLogger.logWarning(activity, e, getClass(), "Exception " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    private void onSwipeRefresh() {
        // Forces the reminder download in the next fetch.
        refreshRequested = true;
        fetchNotifications();
    }

    private void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void postAdapterReset() {
        postAdapterChange(-1);
    }

    private void postAdapterChange(int position) {
        // runOnUiThread runs the change at once when already on the UI thread, and queues it
        // otherwise.
        activity.runOnUiThread(() -> applyAdapterChange(position));
    }

    private void scrollToTopLater() {
        new Handler().post(NotificationFragment.this::scrollToTop);
    }

    private void addPlaceholderIfEmpty() {
        // The placeholder is a bare item whose label is the placeholder_feed text.
        // onBindViewHolder recognises it by that label.
        if (visibleNotifications.size() == 0) {
            NewsItem item = new NewsItem();
            item.setLabel(activity.getString(R.string.placeholder_feed));
            visibleNotifications.add(item);
        }
    }

    /**
     * Binds visibleNotifications. It reads the list and the fragment's activity directly, so both
     * must be set before it is used.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Looks up every subview once per holder, so binding does not search the layout again.
            View itemView = getLayoutInflater().inflate(R.layout.list_item_dermtech_notification, parent, false);

            View clickableLayout = itemView.findViewById(R.id.layout_clickable);
            TextView dateTextView = itemView.findViewById(R.id.text_view_date);
            TextView titleTextView = itemView.findViewById(R.id.text_view_title);
            TextView resultsTextView = itemView.findViewById(R.id.text_view_results);
            TextView locationTextView = itemView.findViewById(R.id.text_view_location);
            ImageView imageView = itemView.findViewById(R.id.image_view);
            ImageView iconView = itemView.findViewById(R.id.icon_view);
            ImageView smallIconView = itemView.findViewById(R.id.small_icon_view);
            TextView dateHeaderTextView = itemView.findViewById(R.id.text_view_date_header);
            View placeholderView = itemView.findViewById(R.id.layout_placeholder);

            return new NotificationViewHolder(itemView, clickableLayout, dateTextView, titleTextView, resultsTextView, locationTextView,
                    imageView, iconView, smallIconView, dateHeaderTextView, placeholderView);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            NewsItem item = visibleNotifications.get(position);
            // The listener is set before the placeholder check, so the placeholder row is bound
            // with one too.
            holder.clickableLayout.setOnClickListener(view -> onItemClick(item, view));

            // The placeholder row shows its own layout and skips all other binding.
            if (item.getLabel().equals(activity.getString(R.string.placeholder_feed))) {
                // handle placeholder object
                holder.placeholderView.setVisibility(View.VISIBLE);
                return;
            } else {
                holder.placeholderView.setVisibility(View.GONE);
            }

            if (WelleLorApplication.isDermTechOrSkinApp())
                holder.dateHeaderTextView.setVisibility(View.VISIBLE);

            // Made visible again because a reused holder may have been hidden for an amended
            // diagnosis in bindTitleAndResults.
            holder.clickableLayout.setVisibility(View.VISIBLE);
            bindDateHeader(holder, item, position);

            // Only diagnosis items pass their diagnosis, which enables the amended-row and
            // DermTech title handling.
            if (item.getTypeName().equals(NewsItem.ItemType.diagnosis.name()))
                bindTitleAndResults(holder, item, item.getDiagnosis());
            else
                bindTitleAndResults(holder, item, null);

            MoleBase mole = item.getDiagnosisDetails();

            // The spot line, with list order and body site, is shown only for DermTech or skin
            // diagnosis rows that have mole details.
            if (WelleLorApplication.isDermTechOrSkinApp() && item.getTypeName().equals(NewsItem.ItemType.diagnosis.name()) && mole != null) {
                holder.locationTextView.setText(String.format(activity.getString(R.string.spot_header), mole.getListOrder(),
                        mole.buildBodySiteLabel(activity)));
            }

            Drawable icon = createIconDrawable(activity, item);

            if (icon != null) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageDrawable(icon);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }

            // Outside DermTech or skin builds a small type icon is set. getIconResId returns -1
            // for unknown types, and then the image is left unchanged.
            if (!WelleLorApplication.isDermTechOrSkinApp() && getIconResId(item) > 0)
                holder.smallIconView.setImageResource(getIconResId(item));

            // Hidden first, so a reused holder keeps no old image. bindThumbnail shows it again
            // when a bitmap is built.
            holder.imageView.setVisibility(View.GONE);
            bindThumbnail(holder, item, mole);
        }

        @Override
        public int getItemCount() {
            return visibleNotifications.size();
        }

        private Bitmap createThumbnail(Activity activity, NewsItem item, MoleBase mole) {
            Bitmap bitmap = null;

            // DermTech or skin diagnosis rows draw a body-map marker into a square of
            // thumbnail_size. Other rows decode the stored thumbnail bytes after trying to fill in
            // missing ones. A built bitmap is made round with a border, and null means no image.
            if (WelleLorApplication.isDermTechOrSkinApp() && item.getTypeName().equals(NewsItem.ItemType.diagnosis.name())) {
                int width = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
                bitmap = BodyMapGeometry.buildMarkerBitmap(activity, mole, width, width, 1.0F);
            } else {
                fetchMissingImages(activity, item);
                byte[] thumbnailBytes = item.getThumbnail();

                if (thumbnailBytes != null && thumbnailBytes.length > 0)
                    bitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            }

            return bitmap != null ? BitmapUtils.circleWithBorder(activity, bitmap) : bitmap;
        }

        private int getIconResId(NewsItem item) {
            if (item.getTypeName().equals(NewsItem.ItemType.news.name()))
                return R.drawable.ic_cellphone;
            else if (item.getTypeName().equals(NewsItem.ItemType.diagnosis.name()))
                return R.drawable.notif_dx_icon;
            else if (item.getTypeName().equals(NewsItem.ItemType.checkup.name()))
                return R.drawable.ic_camera_edit;
            else if (item.getTypeName().equals(NewsItem.ItemType.reminder.name()))
                return R.drawable.ic_reminders;

            return -1;
        }

        private void onItemClick(NewsItem item, View view) {
            openNotification(NotificationFragment.this.activity, item);
        }

        private void bindTitleAndResults(NotificationViewHolder holder, NewsItem item, Diagnosis diagnosis) {
            holder.titleTextView.setText(item.getLabel());
            // Restores the title colour and typeface captured when the holder was created, undoing
            // changes from an earlier bind of a reused holder.
            holder.titleTextView.setTextColor(holder.defaultTitleColors);
            holder.titleTextView.setTypeface(holder.defaultTitleTypeface);
            // Only the first line of the subtitle is shown. For example, "Result ready\nSee
            // details" shows "Result ready".
            holder.resultsTextView.setText(item.getSubtitle().split("\n")[0]);

            if (diagnosis == null)
                return;

            // A non-zero amended diagnosis id hides the whole row, both the clickable layout and
            // the date header.
            if (diagnosis.getAmendedDiagnosisId() != 0) {
                holder.dateHeaderTextView.setVisibility(View.GONE);
                holder.clickableLayout.setVisibility(View.GONE);

                return;
            }

            if (WelleLorApplication.isDermTechOrSkinApp() && item.getTypeName().equals(NewsItem.ItemType.diagnosis.name())) {
                if (diagnosis.isDermtechAwaitingResult(activity)) {
                    holder.titleTextView.setText(activity.getString(R.string.tap_to_review_and_respond));
                    holder.titleTextView.setTextColor(getResources().getColor(R.color.red_alert));
                } else {
                    holder.titleTextView.setTextColor(Color.BLACK);
                }

                String header = diagnosis.getDisplayName(activity);

                // Status 7 combined with consent status 2, or DermTech status 4 or 5, swaps the
                // header for the diagnosis_dermtech text. For example, status 7 with consent 2
                // gives that text whatever the display name is.
                if (diagnosis.getStatusId() == 7 &&
                        (diagnosis.getConsentStatus() == 2 || diagnosis.getDermtechStatus() == 4 || diagnosis.getDermtechStatus() == 5)) {
                    header = activity.getString(R.string.diagnosis_dermtech);
                }

                int dermtechStatus = dataManager.getDermTechStatus(diagnosis);
                // A manager status of 9 or 10, or a header equal to the result-available text,
                // marks the result as available. The title then becomes the melanoma test text in
                // the medium typeface.
                boolean resultAvailable = dermtechStatus == 10 || dermtechStatus == 9 ||
                        header.equals(activity.getString(R.string.dermtech_result_available));

                if (resultAvailable) {
                    holder.titleTextView.setText(R.string.notification_title_dermtech_melanoma_test);
                    holder.titleTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                } else {
                    holder.titleTextView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                }

                holder.resultsTextView.setText(header);
            }
        }

        private void bindDateHeader(NotificationViewHolder holder, NewsItem item, int position) {
            String date = DateFormatter.formatLocalDate(item);

            // DermTech or skin builds group rows by day. A header appears on row 0 and on every
            // row whose date differs from the row above. For example, dates A, A, B give headers
            // on rows 0 and 2. Other builds put the date in each row's own date text.
            if (WelleLorApplication.isDermTechOrSkinApp()) {
                if (position != 0) {
                    String previousDate = DateFormatter.formatLocalDate(visibleNotifications.get(position - 1));

                    if (previousDate.equals(date)) {
                        holder.dateHeaderTextView.setVisibility(View.GONE);
                    } else {
                        holder.dateHeaderTextView.setVisibility(View.VISIBLE);
                        holder.dateHeaderTextView.setText(date);
                    }
                } else {
                    holder.dateHeaderTextView.setVisibility(View.VISIBLE);
                    holder.dateHeaderTextView.setText(date);
                }
            } else {
                holder.dateTextView.setText(date);
            }
        }

        private void bindThumbnail(NotificationViewHolder holder, NewsItem item, MoleBase mole) {
            // The image is shown only when a thumbnail bitmap can be built for the item.
            if (createThumbnail(NotificationFragment.this.activity, item, mole) != null) {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageBitmap(createThumbnail(NotificationFragment.this.activity, item, mole));
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
        }

        public void openNotification(Activity activity, NewsItem item) {
            String url = item.getTitle();
            Intent intent = null;

            // Items with neither a title nor a type name do nothing when tapped.
            if (url == null && item.getTypeName() == null)
                return;

            // A title containing "http" is treated as a link. A subtitle containing "video" opens
            // the in-app video screen with the url extra, and any other link opens in the default
            // viewer.
            if (url != null && url.contains("http")) {
                if (item.getSubtitle().contains("video")) {
                    intent = new Intent(activity, HomePageVideoActivity.class);
                    intent.putExtra("url_video", url);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getTitle()));
                }
            } else if (item.getTypeName().equals(NewsItem.ItemType.diagnosis.name())) {
                openDiagnosis(activity, item);
            } else if (item.getTypeName().equals(NewsItem.ItemType.checkup.name())) {
                Checkup checkup = item.getCheckup();

                if (checkup != null) {
                    // For checkups, doctors have the selected patient cleared, and the mole is
                    // cleared before the checkup is set. The spot profile screen then opens for
                    // that checkup only.
                    if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)
                        SessionState.setPatient(activity, null);

                    SessionState.setMole(activity, null);
                    SessionState.setCheckup(activity, checkup);
                    intent = new Intent(activity, WoundActivity.getSpotProfileActivityClass());
                }
            } else if (item.getTypeName().equals(NewsItem.ItemType.reminder.name())) {
                openReminder(activity, item);
            }

            if (intent != null)
                activity.startActivity(intent);
        }

        private void openDiagnosis(Activity activity, NewsItem item) {
            // Background processing is cancelled first, and the diagnosis is then loaded from the
            // item.
            dataManager.cancelProcessing();
            Diagnosis diagnosis = item.loadDiagnosis(activity);
            Checkup checkup = item.getCheckup();

            if (diagnosis != null) {
                Intent intent;

                // Branch order matters. A doctor's referral goes to DiagnosisActivity, the skin
                // app goes to the spot profile report, then an awaiting result goes to the consent
                // order screen. A DermTech available result shares the lab report, and anything
                // else opens previous diagnoses. The two branches that return skip the session and
                // patient handling below.
                if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR && item.getLabel().equals(activity.getString(R.string.notification_referred))) {
                    SessionState.setPatient(activity, null);
                    intent = new Intent(activity, DiagnosisActivity.class);
                } else if (WelleLorApplication.isSkinApp()) {
                    intent = new Intent(activity, WoundActivity.getSpotProfileActivityClass());
                    intent.putExtra("VIEW_REPORT_EXTRA", true);
                } else if (diagnosis.isDermtechAwaitingResult(activity)) {
                    startActivity(new Intent(activity, ConsentTestOrderActivity.class));
                    return;
                } else if (WelleLorApplication.isDermTech() && diagnosis.getDisplayStatus(activity).equals(activity.getString(R.string.dermtech_result_available))) {
                    new ShareFileTask(activity, diagnosis, diagnosis.getLabReportUrl(), true).execute();
                    MarketingEvents.reportTestResultView(activity, checkup, diagnosis, MarketingEvents.NOTIFICATIONS);
                    UxCamTracker.tagScreen(activity, "View DT Test Result", "Notifications");
                    return;
                } else {
                    intent = new Intent(activity, PreviousDiagnosesActivity.class);
                    intent.putExtra(getString(R.string.from_activity), NotificationFragment.class.getSimpleName());
                    MarketingEvents.reportTestResultView(activity, checkup, diagnosis, MarketingEvents.NOTIFICATIONS);
                }

                // Session state is set before launch so the target screen finds this checkup and
                // diagnosis with no mole selected.
                SessionState.setMole(activity, null);
                SessionState.setCheckup(activity, checkup);
                SessionState.setDiagnosis(activity, diagnosis);
                PatientDatabaseHandler lookup = new PatientDatabaseHandler(activity);
                Patient patient = lookup.getPatientBySsid(diagnosis.getPatientId());

                // When the patient is not stored locally, the intent is handed to SyncPatientTask
                // together with the open lookup.
                if (patient == null) {
                    isFetching = true;
                    HttpRequest.executeTask(activity, new SyncPatientTask(activity, intent, diagnosis.getPatientId(), swipeRefreshLayout, lookup));
                } else if (checkup != null && item.getDiagnosisDetails() != null) {
                    lookup.close();
                    activity.startActivity(intent);
                } else {
                    isFetching = true;
                    // Otherwise the patient's last date is cleared and saved before a
                    // WoundListTask runs with the intent and the lookup.
                    patient.setLastDate(null);
                    lookup.updatePatient(patient);
                    HttpRequest.executeTask(activity, new WoundListTask(activity, intent, swipeRefreshLayout, lookup, patient));
                }
            }
        }

        private void openReminder(Activity activity, NewsItem item) {
            try {
                // The title holds the reminder id as text, for example "12" for reminder 12. A
                // non-numeric title is logged and the tap does nothing.
                int reminderId = Integer.parseInt(item.getTitle());
                ReminderDatabaseHandler reminderStore = new ReminderDatabaseHandler(activity);
                Reminder reminder = reminderStore.getReminderById(reminderId);

                if (reminder != null) {
                    // Type 0 reminders open the wound list, as tab 1 when hosted by the patient
                    // dashboard. Other types open the spot profile for the mole of the reminder's
                    // wound.
                    if (reminder.getReminderType() == 0) {
                        if (activity instanceof PatientDashboardActivity)
                            ((PatientDashboardActivity) activity).selectTab(1);
                        else
                            activity.startActivity(new Intent(activity, WoundListActivity.class));
                    } else {
                        Mole mole = MoleRepository.getInstance(activity).getMoleBySsid(reminder.getWoundId());
                        SessionState.setMole(activity, mole);
                        Intent intent = new Intent(activity, WoundActivity.getSpotProfileActivityClass());
                        activity.startActivity(intent);
                    }
                }
            } catch (NumberFormatException e) {
                AppLogger.logWarning(activity, e, getClass(), "caught NumberFormatException while getting reminder id from news action (" + item.getTitle()
                        + ") in onClick for reminder in HomePageListItem. Exception is: " + e.getMessage(), item.getItemId(), "",
                        AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }

        private void fetchMissingImages(Activity activity, NewsItem item) {
            // Only runs when the thumbnail is empty. Diagnosis items count only once their
            // diagnosis is loaded, and news or reminder items never load images.
            if (item.getThumbnail() == null || item.getThumbnail().length == 0) {
                Checkup checkup = null;

                if (item.getTypeName().equals(NewsItem.ItemType.diagnosis.name())) {
                    if (item.getDiagnosis() != null)
                        checkup = item.getCheckup();
                } else if (item.getTypeName().equals(NewsItem.ItemType.checkup.name())) {
                    checkup = item.getCheckup();
                }

                if (checkup != null) {
                    ImageRepository imageStore = ImageRepository.getInstance(activity);
                    SyncedRecord.EntityType entityType = SyncedRecord.EntityType.CHECKUP;
                    // Tries the checkup's clinical image, then its micro image. Last it tries the
                    // clinical image of the checkup that queryLastCheckup returns for the same
                    // mole and date.
                    item.setThumbnail(imageStore.getImageBytes(entityType, checkup.getCheckupId(), SnapItem.ImageType.CLINICAL.ordinal()));

                    if (item.getThumbnail() == null)
                        item.setThumbnail(ImageRepository.getInstance(activity).getImageBytes(entityType, checkup.getCheckupId(), SnapItem.ImageType.MICROIMAGE.ordinal()));

                    if (item.getThumbnail() == null) {
                        CheckupDatabaseHandler checkupDb = CheckupDatabaseHandler.getInstance(activity);
                        SyncedRecord holdoverCheckup = checkupDb.queryLastCheckup(checkup.getMoleId(), SnapItem.ImageType.CLINICAL.ordinal(), checkup.getDate());

                        if (holdoverCheckup != null)
                            item.setThumbnail(ImageRepository.getInstance(activity).getImageBytes(entityType, holdoverCheckup.getSsid(), SnapItem.ImageType.CLINICAL.ordinal()));
                    }

                    // Writes the item back to the news store whether or not an image was found.
                    new NewsDatabaseHelper(activity).editNews(item);
                }
            }
        }

        /**
         * Caches the row's views and the title's original colours and typeface when the holder is
         * created, so each bind can reset them.
         */
        private class NotificationViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public View clickableLayout;
            public TextView dateTextView;
            public TextView titleTextView;
            public TextView resultsTextView;
            public TextView locationTextView;
            public ImageView imageView;
            public ImageView iconView;
            public ImageView smallIconView;
            public TextView dateHeaderTextView;
            public View placeholderView;
            public ColorStateList defaultTitleColors;
            public Typeface defaultTitleTypeface;

            public NotificationViewHolder(View rootView, View clickableLayout, TextView dateTextView, TextView titleTextView, TextView resultsTextView,
                                          TextView locationTextView, ImageView imageView, ImageView iconView, ImageView smallIconView, TextView dateHeaderTextView,
                                          View placeholderView) {
                super(rootView);
                this.rootView = rootView;
                this.clickableLayout = clickableLayout;
                this.dateTextView = dateTextView;
                this.titleTextView = titleTextView;
                this.resultsTextView = resultsTextView;
                this.locationTextView = locationTextView;
                this.imageView = imageView;
                this.iconView = iconView;
                this.smallIconView = smallIconView;
                this.dateHeaderTextView = dateHeaderTextView;
                this.placeholderView = placeholderView;
                this.defaultTitleColors = titleTextView.getTextColors();
                this.defaultTitleTypeface = titleTextView.getTypeface();
            }
        }

        private Drawable createIconDrawable(Activity activity, NewsItem item) {
            int resource = -1;
            Diagnosis diagnosis;

            // Diagnosis rows use the diagnosis's own icon, and doctors get the referral icon when
            // no diagnosis is loaded. Checkups and reminders use fixed icons, and any other type
            // gets no icon, so null is returned.
            if (item.getTypeName().equals(NewsItem.ItemType.diagnosis.name())) {
                diagnosis = item.getDiagnosis();

                if (diagnosis != null)
                    resource = diagnosis.getIconRes(activity);
                else if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)
                    resource = R.drawable.ic_diagnosis_referral;
            } else if (item.getTypeName().equals(NewsItem.ItemType.checkup.name())) {
                resource = R.drawable.ic_checkup;
            } else if (item.getTypeName().equals(NewsItem.ItemType.reminder.name())) {
                resource = R.drawable.notif_reminder_icon;
            }

            Drawable icon = null;

            if (resource > 0) {
                icon = androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), resource, null);

                if (icon != null) {
                    // mutate gives this row its own drawable state, so the bounds and colour
                    // filter set here do not change other users of the same resource.
                    icon = icon.mutate();
                    icon.setBounds(0, 0, (int) activity.getResources().getDimension(R.dimen.icon_size), (int) activity.getResources().getDimension(R.dimen.icon_size));

                    // The skin app tints two icons with the app colour. Every other icon has its
                    // filter cleared, so no earlier tint stays on it.
                    if (WelleLorApplication.isSkinApp() && (resource == R.drawable.ic_camera_edit || resource == R.drawable.ic_dx))
                        icon.setColorFilter(ThemeHelper.getAppColor(activity), PorterDuff.Mode.SRC_ATOP);
                    else
                        icon.setColorFilter(null);
                }
            }

            return icon;
        }
    }
}
