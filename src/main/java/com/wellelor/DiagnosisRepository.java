/*
 * Keeps diagnosis records in a local SQLite table and answers the app's questions about them,
 * alongside three smaller tables for diagnosis types, requisition forms and assay results. Rows
 * are written through ContentValues keyed by column names taken from string resources, but read
 * back by column position in readDiagnosis, so the CREATE statement, saveDiagnosisRow and
 * readDiagnosis must keep the same column order. Most public methods are synchronized on the one
 * shared instance from getInstance, open a database, query it, then close it before returning, and
 * log exceptions through AppLogger instead of throwing them. getNews turns recently modified rows
 * into news items and follow-up reminders depending on the logged-in role, and cancel lets another
 * thread stop its doctor loop early.
 */
package com.wellelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton repository: the constructor is private and only getInstance calls it, so all callers
 * share one instance and therefore one lock for the synchronized methods.
 */
public class DiagnosisRepository extends DatabaseHandler {
    /**
     * The shared instance, created on the first getInstance call and not replaced afterwards.
     */
    private static DiagnosisRepository instance;
    /**
     * Stop flag for getNews. It is volatile because cancel is not synchronized and may write it
     * from another thread while getNews holds the lock and reads it between rows.
     */
    private volatile boolean cancelled;

    /**
     * Private so that instances come only from getInstance, which keeps the Context given on the
     * first call.
     */
    private DiagnosisRepository(Context context) {
        super(context);
    }

    /**
     * Builds and stores a news item for a diagnosis. The label is the given notes text, the
     * subtitle is the resolved doctor name followed by a new line and the mole's body-site label,
     * the detail is the diagnosis date, and the item is keyed by the diagnosis ssid. Returns what
     * addNews reports, and getNews uses that result to decide whether to queue a follow-up
     * reminder.
     */
    private synchronized boolean sendDiagnosisNotification(Diagnosis diagnosis, Mole mole, Checkup checkup, String notes) {
        NewsItem newsItem = new NewsItem();
        String text = "";
        // With no mole the subtitle is the doctor name alone, because text stays empty.
        if (mole != null) {
            text = "\n" + mole.buildBodySiteLabel(context);
        }
        newsItem.setLabel(notes);
        newsItem.setTitle("");
        newsItem.setSubtitle(diagnosis.resolveDoctorName(context) + text);
        newsItem.setDetail(diagnosis.getDate());

        newsItem.setItemId(diagnosis.getSsid());
        newsItem.setTypeName(NewsItem.ItemType.diagnosis.name());
        // The patient id is stored in the item's sort-order field as is; sendReferralNotification
        // does the same.
        newsItem.setSortOrder(diagnosis.getPatientId());
        NewsDatabaseHelper newsDatabaseHelper = new NewsDatabaseHelper(context);
        return newsDatabaseHelper.addNews(newsItem);
    }

    /**
     * The static lock makes the lazy creation single, so two threads calling at once get the same
     * instance. A Context passed on any later call is ignored.
     */
    public synchronized static DiagnosisRepository getInstance(Context context) {
        if (instance == null) {
            instance = new DiagnosisRepository(context);
        }
        return instance;
    }

    /**
     * Stores a news item for a referral-style event. The label is the given name text, the
     * subtitle is the given notes, and the item is keyed by the diagnosis ssid. When the
     * diagnosis's checkup is found, the thumbnail is that checkup's microimage bytes from
     * ImageRepository. Returns the result of addNews.
     */
    private synchronized boolean sendReferralNotification(Diagnosis diagnosis, String diagnosisName, String notes) {
        NewsItem newsItem = new NewsItem();
        Checkup checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(diagnosis.getCheckupId());
        // A missing checkup only leaves the thumbnail unset; the news item is still stored.
        if (checkup != null) {
            newsItem.setThumbnail(ImageRepository.getInstance(context).getImageBytes(SyncedRecord.EntityType.CHECKUP,
                    checkup.getSsid(), SnapItem.ImageType.MICROIMAGE.ordinal()));
        }
        newsItem.setLabel(diagnosisName);
        newsItem.setTitle("");
        newsItem.setSubtitle(notes);
        newsItem.setDetail(diagnosis.getDate());
        newsItem.setItemId(diagnosis.getSsid());
        newsItem.setTypeName(NewsItem.ItemType.diagnosis.name());
        newsItem.setSortOrder(diagnosis.getPatientId());
        NewsDatabaseHelper newsDatabaseHelper = new NewsDatabaseHelper(context);
        return newsDatabaseHelper.addNews(newsItem);
    }

    /**
     * Queues a reminder only for diagnoses with status 0; for any other status it returns without
     * effect. The diagnosis passed in may come from readDiagnosisSummary, which never fills the
     * interval, so the full row is reloaded by ssid before the interval is read.
     */
    private void addFollowUpReminder(Diagnosis diagnosis) {
        if (diagnosis.getStatusId() == 0) {
            Diagnosis fullDiagnosis = getDiagnosisById(diagnosis.getSsid());
            Reminder reminder = new Reminder();
            reminder.setReminderId(-1);
            reminder.setPatientId(-1);
            Checkup checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(fullDiagnosis.getCheckupId());
            if (checkup != null) {
                // The reminder is tied to the checkup's mole id. When the checkup is not found,
                // the wound id is never set.
                reminder.setWoundId(checkup.getMoleId());
            }
            reminder.setReminderType(2);
            reminder.setSent(true);
            // Maps the follow-up interval in months to the reminder's interval type
            switch (fullDiagnosis.getInterval()) {
                // Intervals other than 1, 3, 6 and 12 match no case, so setIntervalType is not
                // called and the reminder keeps the interval type that Reminder starts with.
                case 1:
                    reminder.setIntervalType(1);
                    break;
                case 3:
                    reminder.setIntervalType(2);
                    break;
                case 6:
                    reminder.setIntervalType(3);
                    break;
                case 12:
                    reminder.setIntervalType(4);
                    break;
            }
            // The diagnosis date is carried as the reminder message.
            reminder.setMessage(fullDiagnosis.getDate());
            reminder.setFireTime(-1L);
            reminder.setLastUpdated(-1L);
            // The fire date is computed last, after the type, interval and ids are set, because
            // computeNextFireDate receives the reminder itself and reads those fields.
            reminder.setFireDate(Reminder.computeNextFireDate(context, reminder, -1));
            new ReminderDatabaseHandler(context).addReminder(reminder);
        }
    }

    /**
     * Maps one full diagnosis row to a Diagnosis by position, 0 to 37, in the same order as
     * createDiagnosisTableSql. The cursor must come from SELECT * or diagnosis.* on that table,
     * with the diagnosis columns first. Adding or moving a column therefore needs the same change
     * here, in the CREATE statement and in saveDiagnosisRow.
     */
    private Diagnosis readDiagnosis(Cursor cursor) {
        Diagnosis diagnosis = new Diagnosis();
        diagnosis.setId(getIntValue(cursor, 0));
        diagnosis.setSsid(getIntValue(cursor, 1));
        diagnosis.setCheckupId(getIntValue(cursor, 2));
        diagnosis.setDoctorId(getIntValue(cursor, 3));
        diagnosis.setReferredDoctorId(getIntValue(cursor, 4));
        diagnosis.setParentDiagnosisId(getIntValue(cursor, 5));
        diagnosis.setStatusId(getIntValue(cursor, 6));
        diagnosis.setInterval(getIntValue(cursor, 7));
        // Boolean columns go through parseBoolean, which accepts both 0/1 and true/false text.
        diagnosis.setOnSite(parseBoolean(cursor.getString(8)));
        diagnosis.setDoctor(cursor.getString(9));
        diagnosis.setNotes(cursor.getString(10));
        diagnosis.setDate(cursor.getString(11));
        diagnosis.setLastModified(cursor.getString(12));
        diagnosis.setPatientId(getIntValue(cursor, 13));
        diagnosis.setUuid(cursor.getString(14));
        diagnosis.setOfficeVisit(parseBoolean(cursor.getString(15)));
        diagnosis.setDiagnosisType(getIntValue(cursor, 16));
        diagnosis.setBiopsyType(cursor.getString(17));
        // Each of the three diagnosis names gets a new NamedItem, so a read Diagnosis never holds
        // a null primary, secondary or tertiary item, even when those columns are empty.
        NamedItem primaryDiagnosisName = new NamedItem();
        primaryDiagnosisName.setName(cursor.getString(18));
        primaryDiagnosisName.setId(getIntValue(cursor, 19));
        diagnosis.setPrimaryDiagnosis(primaryDiagnosisName);
        NamedItem secondaryDiagnosisName = new NamedItem();
        secondaryDiagnosisName.setName(cursor.getString(20));
        secondaryDiagnosisName.setId(getIntValue(cursor, 21));
        diagnosis.setSecondaryDiagnosis(secondaryDiagnosisName);
        NamedItem tertiaryDiagnosisName = new NamedItem();
        tertiaryDiagnosisName.setName(cursor.getString(22));
        tertiaryDiagnosisName.setId(getIntValue(cursor, 23));
        diagnosis.setTertiaryDiagnosis(tertiaryDiagnosisName);
        diagnosis.setAccessToken(cursor.getString(24));
        diagnosis.setCustomFollowupDate(cursor.getString(25));
        diagnosis.setAmendedDiagnosisId(getIntValue(cursor, 26));
        diagnosis.setPrescriptions(getStringOrEmpty(cursor, 27));
        diagnosis.setLabReportUrl(getStringOrEmpty(cursor, 28));
        diagnosis.setCreationDate(getStringOrEmpty(cursor, 29));
        diagnosis.setConsentStatus(getIntValue(cursor, 30));
        diagnosis.setDermtechStatus(getIntValue(cursor, 31));
        diagnosis.setAccountId(getIntValue(cursor, 32));
        diagnosis.setAccountName(getStringOrEmpty(cursor, 33));
        diagnosis.setDermtechLabReportSeenByPatient(parseBoolean(cursor.getString(34)));
        diagnosis.setConsentedDatetime(cursor.getString(35));
        String timeSlots = getStringOrEmpty(cursor, 36);
        // An empty time-slots value is read as true. Anything else follows parseBoolean, so "0"
        // gives false and "1" gives true.
        if (timeSlots != null && timeSlots.equals("")) {
            diagnosis.setTimeSlots(true);
        } else {
            diagnosis.setTimeSlots(parseBoolean(timeSlots));
        }
        diagnosis.setReferredClinicId(getIntValue(cursor, 37));
        return diagnosis;
    }

    /**
     * Reads the reduced column set used by the news queries.
     */
    private Diagnosis readDiagnosisSummary(Cursor cursor) {
        // Positions 0 to 11 follow the columns array built in getNews. Interval, notes and the
        // other fields are left unset, which is why addFollowUpReminder reloads the full row.
        Diagnosis diagnosis = new Diagnosis();
        diagnosis.setSsid(getIntValue(cursor, 0));
        diagnosis.setCheckupId(getIntValue(cursor, 1));
        diagnosis.setStatusId(getIntValue(cursor, 2));
        diagnosis.setDoctor(cursor.getString(3));
        diagnosis.setDate(cursor.getString(4));
        diagnosis.setParentDiagnosisId(getIntValue(cursor, 5));

        diagnosis.setPatientId(getIntValue(cursor, 6));
        diagnosis.setDiagnosisType(getIntValue(cursor, 7));
        diagnosis.setDoctorId(getIntValue(cursor, 8));
        diagnosis.setReferredDoctorId(getIntValue(cursor, 9));
        diagnosis.setAccountId(getIntValue(cursor, 10));
        diagnosis.setAccountName(cursor.getString(11));
        return diagnosis;
    }

    /**
     * Returns the CREATE statement for the diagnosis table. The id autoincrements, and checkup_id
     * carries a foreign key to the checkup table's ssid. Because of IF NOT EXISTS, an existing
     * table keeps its old layout; this statement never adds a column to a table that is already
     * there.
     */
    public static String createDiagnosisTableSql(Context context) {
        String CREATE_DIAGNOSIS_TABLE = "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_diagnosis) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + context.getString(R.string.ssid) + " INTEGER,"
                + context.getString(R.string.checkup_id) + " INTEGER,"
                + context.getString(R.string.doctor_id) + " INTEGER,"
                + context.getString(R.string.referred_doctor_id) + " INTEGER,"
                + context.getString(R.string.parent_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.status_id) + " INTEGER,"
                + context.getString(R.string.interval) + " INTEGER,"
                + context.getString(R.string.is_on_site) + " INTEGER,"
                + context.getString(R.string.doctor) + " TEXT,"
                + context.getString(R.string.notes) + " TEXT,"
                + context.getString(R.string.date) + " TEXT,"
                + context.getString(R.string.last_modified) + " TEXT,"
                + context.getString(R.string.patient_id) + " INTEGER,"
                + context.getString(R.string.uuid) + " TEXT,"
                + context.getString(R.string.is_office_visit) + " INTEGER,"
                + context.getString(R.string.diagnosis_visit_type) + " INTEGER,"
                + context.getString(R.string.biopsy_type) + " TEXT,"
                + context.getString(R.string.primary_diagnosis_name) + " TEXT,"
                + context.getString(R.string.primary_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.secondary_diagnosis_name) + " TEXT,"
                + context.getString(R.string.secondary_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.tertiary_diagnosis_name) + " TEXT,"
                + context.getString(R.string.tertiary_diagnosis_id) + " INTEGER,"
                + context.getString(R.string.access_token) + " TEXT,"
                + context.getString(R.string.custom_followup_date) + " TEXT,"
                + context.getString(R.string.amendment_tag) + " INTEGER,"
                + context.getString(R.string.diagnosis_prescriptions) + " TEXT,"
                + context.getString(R.string.lab_report_url) + " TEXT,"
                + context.getString(R.string.creation_date) + " TEXT,"
                + context.getString(R.string.consent_status) + " INTEGER,"
                + context.getString(R.string.dermtech_status) + " INTEGER,"
                + context.getString(R.string.account_id) + " INTEGER,"
                + context.getString(R.string.account_name) + " TEXT,"
                + context.getString(R.string.dermtech_lab_report_seen_by_patient) + " INTEGER,"
                + context.getString(R.string.consented_datetime) + " TEXT,"
                + context.getString(R.string.time_slots) + " INTEGER,"
                + context.getString(R.string.referred_clinic_id) + " INTEGER,"
                + "FOREIGN KEY(" + context.getString(R.string.checkup_id) + ") REFERENCES "
                + context.getString(R.string.table_checkup) + "(" + context.getString(R.string.ssid) + ")"
                + ")";
        return CREATE_DIAGNOSIS_TABLE;
    }

    /**
     * Returns the CREATE statement for assay results. The table is keyed by the result id supplied
     * in TestResult instead of an autoincrement, which lets saveAssayResult update or insert by
     * that id. getAssayResult reads the columns back by position in this order.
     */
    public static String createAssayResultTableSql(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_assay_result) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.diagnosis_id) + " INTEGER,"
                + context.getString(R.string.result_date) + " TEXT,"
                + context.getString(R.string.gene_expression_linc518) + " INTEGER,"
                + context.getString(R.string.gene_expression_prame) + " INTEGER,"
                + context.getString(R.string.gene_expression_tert) + " INTEGER,"
                + context.getString(R.string.patient_instruction) + " TEXT,"
                + context.getString(R.string.rejection_reason_description) + " TEXT,"
                + context.getString(R.string.can_test_be_reordered) + " INTEGER,"
                + context.getString(R.string.first_valid_date_for_resample) + " TEXT,"
                + context.getString(R.string.rejection_reason_code) + " TEXT"
                +")";
    }

    /**
     * Returns the CREATE statement for diagnosis types: an id key, a name and a category, which
     * getDiagnosisTypes reads back in that order.
     */
    public static String createDiagnosisTypeTableSql(Context context) {
        String CREATE_DIAGNOSIS_TYPE_TABLE = "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_diagnosis_types) + "("
                + context.getString(R.string.diagnosis_type_id) + " INTEGER PRIMARY KEY,"
                + context.getString(R.string.diagnosis_type_name) + " INTEGER,"
                + context.getString(R.string.diagnosis_type_category) + " INTEGER"
                +")";
        return CREATE_DIAGNOSIS_TYPE_TABLE;
    }

    /**
     * Returns the CREATE statement for requisition forms, keyed by the form id. The status column
     * is declared TEXT, yet getLastDermTechStatus reads it through getIntValue and compares it as
     * a number.
     */
    public static String createRequisitionFormTableSql(Context context) {
        return "CREATE TABLE IF NOT EXISTS " + context.getString(R.string.table_requisition_form) + "("
                + context.getString(R.string.id) + " INTEGER PRIMARY KEY," +
                context.getString(R.string.diagnosis_id) + " INTEGER," +
                context.getString(R.string.status) + " TEXT," +
                context.getString(R.string.assay_result) + " INTEGER," +
                context.getString(R.string.has_reorder_appointment) + " INTEGER"
                +")";
    }

    /**
     * Turns stored boolean text into a boolean. Null gives false; "0" and "1" are first rewritten
     * to "false" and "true"; only text equal to "true", ignoring case, then yields true. For
     * example, "1" and "TRUE" give true, while "yes", "2" and "" give false.
     */
    private boolean parseBoolean(String inString) {
        boolean result = false;
        if (inString != null) {
            if (inString.equalsIgnoreCase("0")) {
                inString = "false";
            } else if (inString.equalsIgnoreCase("1")) {
                inString = "true";
            }
            if (inString.equalsIgnoreCase("true")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Lists a patient's diagnoses that have status 7 and a consent status of 0 or below, then
     * keeps only those that the Diagnosis itself reports as awaiting a result. A null patient
     * gives an empty list without any query. The order is last_modified ascending, as returned by
     * queryDiagnoses.
     */
    synchronized List<Diagnosis> getUnconsentedDiagnoses(Patient patient) {
        List<Diagnosis> unconsentedDiagnoses = new ArrayList<>();
        if (patient == null) {
            return unconsentedDiagnoses;
        }

        String whereClause = context.getString(R.string.patient_id) + " = ?"
                + " AND " + context.getString(R.string.status_id) + " = 7"
                + " AND " + context.getString(R.string.consent_status) + " <= 0";
        // The ssid is bound as text; SQLite applies the INTEGER affinity of patient_id to the
        // argument, so the match is still numeric.
        String whereArgs[] = new String[] { patient.getSsid() + "" };

        List<Diagnosis> diagnoses = queryDiagnoses(whereClause, whereArgs);
        for (Diagnosis diagnosis : diagnoses) {
            if (diagnosis.isDermtechAwaitingResult(context)) {
                unconsentedDiagnoses.add(diagnosis);
            }
        }
        return unconsentedDiagnoses;
    }

    /**
     * Returns the patient's status 7 diagnoses whose mole's newest diagnosis is also status 7, so
     * a mole that later received a different diagnosis drops out. The mole comes from
     * getAssayResult on each diagnosis. getLastDiagnosisForMole returns null for a null mole,
     * which also excludes that row.
     */
    public synchronized List<Diagnosis> getCompletedDiagnoses(Patient patient) {
        List<Diagnosis> patientDiagnoses = new ArrayList<>();
        // The status is written into the SQL text as the literal 7, while the patient ssid stays a
        // bound argument.
        String where =
                String.format("%s = ? AND %s = %s",
                        context.getString(R.string.patient_id),
                        context.getString(R.string.status_id),
                        7);
        String[] args = new String[] {String.valueOf(patient.getSsid())};

        List<Diagnosis> diagnoses = queryDiagnoses(where, args);
        for (Diagnosis diagnosis : diagnoses) {
            Diagnosis lastDiagnosis = getLastDiagnosisForMole(diagnosis.getAssayResult(context));
            if (lastDiagnosis != null && lastDiagnosis.getStatusId() == 7) {
                patientDiagnoses.add(diagnosis);
            }
        }
        return patientDiagnoses;
    }

    /**
     * Returns the ssids of the patient's recent completed diagnoses.
     */
    synchronized List<Integer> getDiagnosisIds(Patient patient) {
        // The ids keep the order of getRecentCompletedDiagnoses, which is last_modified ascending.
        List<Diagnosis> diagnoses = getRecentCompletedDiagnoses(patient);
        List<Integer> diagnosisIds = new ArrayList<>();
        for (Diagnosis diagnosis : diagnoses) {
            diagnosisIds.add(diagnosis.getSsid());
        }
        return diagnosisIds;
    }

    /**
     * Upserts one assay result keyed by its result id: it tries an UPDATE first and inserts only
     * when no row matched. Null results and ids of 0 or below are ignored, which also covers
     * saveRequisitionForm passing a form that has no result.
     */
    public synchronized void saveAssayResult(TestResult testResult) {
        if (testResult == null || testResult.getResultId() <= 0) return;
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.id), testResult.getResultId());
        values.put(context.getString(R.string.diagnosis_id), testResult.getDiagnosisId());
        values.put(context.getString(R.string.result_date), testResult.getResultDate());
        values.put(context.getString(R.string.gene_expression_linc518), testResult.getLinc518Expression());
        values.put(context.getString(R.string.gene_expression_prame), testResult.getPrameExpression());
        values.put(context.getString(R.string.gene_expression_tert), testResult.getTertExpression());
        values.put(context.getString(R.string.patient_instruction), testResult.getPatientInstruction());
        values.put(context.getString(R.string.rejection_reason_description), testResult.getRejectionReasonDescription());
        values.put(context.getString(R.string.can_test_be_reordered), testResult.getCanTestBeReordered());
        values.put(context.getString(R.string.first_valid_date_for_resample), testResult.getFirstValidDateForResample());
        values.put(context.getString(R.string.rejection_reason_code), testResult.getRejectionReasonCode());

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int rowsAffected = db.update(
                    context.getString(R.string.table_assay_result),
                    values,
                    context.getString(R.string.id) + " = ?",
                    new String[]{String.valueOf(testResult.getResultId())});
            // Zero affected rows means no row with this id exists yet, so the same values, id
            // included, are inserted as a new row.
            if (rowsAffected <= 0) {
                db.insert(context.getString(R.string.table_assay_result), null, values);
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception addAssayResult " + e.getMessage(), testResult.getDiagnosisId(), "",
                    AppLogger.ActionType.update, SyncedRecord.EntityType.DIAGNOSIS);
        }
        // The close sits after the catch, so it runs both on success and after a logged failure.
        if (db != null) {
            db.close();
        }
    }

    /**
     * Delegates to saveDiagnosisRow with isUpdate false; what that flag changes is decided by the
     * inherited saveObject.
     */
    public synchronized void saveDiagnosis(Diagnosis diagnosis) {
        saveDiagnosisRow(diagnosis, false);
    }

    /**
     * Returns the patient's diagnoses that have status 7, test status 1 and consent status 1, no
     * time slots (NULL or 0), and a consent date within the last four weeks. A null patient gives
     * an empty list without any query.
     */
    synchronized List<Diagnosis> getRecentCompletedDiagnoses(Patient patient) {
        List<Diagnosis> patientDiagnoses = new ArrayList<>();
        if (patient == null) {
            return patientDiagnoses;
        }
        String where = context.getString(R.string.patient_id) + " = ?"
                + " AND " + context.getString(R.string.status_id) + " = 7"
                + " AND " + context.getString(R.string.dermtech_status) + " = 1"
                +" AND " + context.getString(R.string.consent_status) + " = 1"
                + " AND (" + context.getString(R.string.time_slots) + " IS NULL"
                + " OR " + context.getString(R.string.time_slots) + " = 0)";
        String[] args = new String[] {String.valueOf(patient.getSsid())};

        List<Diagnosis> diagnoses = queryDiagnoses(where, args);
        Calendar calendar = Calendar.getInstance();
        // The cut-off is the current time minus four weeks. For example, a diagnosis consented 27
        // days ago passes the isOnOrAfter test and is kept, while one consented 29 days ago is
        // dropped.
        calendar.add(Calendar.WEEK_OF_YEAR, -4);
        for (Diagnosis diagnosis : diagnoses) {
            String consentedDate = diagnosis.getConsentedDatetime();
            // The cut-off text is rebuilt for each row, but from the same unchanged Calendar, so
            // every row is compared with the same instant.
            String fourWeeksAgoDate = DateFormatter.formatIsoTimestamp(calendar.getTimeInMillis());
            boolean onOrAfterFourWeeksAgo = DateFormatter.isOnOrAfter(consentedDate, fourWeeksAgoDate);
            if (onOrAfterFourWeeksAgo) {
                patientDiagnoses.add(diagnosis);
            }
        }
        return patientDiagnoses;
    }

    /**
     * Fills ContentValues with every diagnosis column except the autoincrement id and passes them
     * to the inherited saveObject with the given isUpdate flag. Column names must match
     * createDiagnosisTableSql, because readDiagnosis reads the columns back by position.
     */
    public synchronized void saveDiagnosisRow(Diagnosis diagnosis, boolean isUpdate) {
        ContentValues values = new ContentValues();

        values.put(context.getString(R.string.ssid), diagnosis.getSsid());
        values.put(context.getString(R.string.checkup_id), diagnosis.getCheckupId());
        values.put(context.getString(R.string.doctor_id), diagnosis.getDoctorId());
        values.put(context.getString(R.string.referred_doctor_id), diagnosis.getReferredDoctorId());
        // referred_clinic_id is put early here but is the last column in the table. ContentValues
        // is keyed by name, so the order of the put calls does not matter.
        values.put(context.getString(R.string.referred_clinic_id), diagnosis.getReferredClinicId());
        values.put(context.getString(R.string.parent_diagnosis_id), diagnosis.getParentDiagnosisId());
        values.put(context.getString(R.string.status_id), diagnosis.getStatusId());
        values.put(context.getString(R.string.interval), diagnosis.getInterval());
        values.put(context.getString(R.string.is_on_site), diagnosis.isOnSite());
        values.put(context.getString(R.string.doctor), diagnosis.getDoctor());
        values.put(context.getString(R.string.notes), diagnosis.getNotes());
        values.put(context.getString(R.string.date), diagnosis.getDate());
        values.put(context.getString(R.string.last_modified), diagnosis.getLastModified());
        values.put(context.getString(R.string.patient_id), diagnosis.getPatientId());
        values.put(context.getString(R.string.is_office_visit), diagnosis.isOfficeVisit());
        values.put(context.getString(R.string.diagnosis_visit_type), diagnosis.getDiagnosisType());
        values.put(context.getString(R.string.biopsy_type), diagnosis.getBiopsyType());
        values.put(context.getString(R.string.custom_followup_date), diagnosis.getCustomFollowupDate());
        values.put(context.getString(R.string.amendment_tag), diagnosis.getAmendedDiagnosisId());

        // When a primary, secondary or tertiary item is null, both its name and id columns are
        // left out of the values instead of being written as nulls.
        if (diagnosis.getPrimaryDiagnosis() != null) {
            values.put(context.getString(R.string.primary_diagnosis_name), diagnosis.getPrimaryDiagnosis().getName());
            values.put(context.getString(R.string.primary_diagnosis_id), diagnosis.getPrimaryDiagnosis().getId());
        }

        if (diagnosis.getSecondaryDiagnosis() != null) {
            values.put(context.getString(R.string.secondary_diagnosis_name), diagnosis.getSecondaryDiagnosis().getName());
            values.put(context.getString(R.string.secondary_diagnosis_id), diagnosis.getSecondaryDiagnosis().getId());
        }

        if (diagnosis.getTertiaryDiagnosis() != null) {
            values.put(context.getString(R.string.tertiary_diagnosis_name), diagnosis.getTertiaryDiagnosis().getName());
            values.put(context.getString(R.string.tertiary_diagnosis_id), diagnosis.getTertiaryDiagnosis().getId());
        }

        // The token is put only when it is non-null, non-empty and not the text "null"; in those
        // three cases the column is simply absent from the values.
        if (diagnosis.getAccessToken() != null
                && !diagnosis.getAccessToken().equals("")
                && !diagnosis.getAccessToken().equals("null")) {
            values.put(context.getString(R.string.access_token), diagnosis.getAccessToken());
        }

        values.put(context.getString(R.string.diagnosis_prescriptions), diagnosis.getPrescriptions());
        values.put(context.getString(R.string.lab_report_url), diagnosis.getLabReportUrl());
        values.put(context.getString(R.string.creation_date), diagnosis.getCreationDate());
        values.put(context.getString(R.string.consent_status), diagnosis.getConsentStatus());
        values.put(context.getString(R.string.dermtech_status), diagnosis.getDermtechStatus());
        values.put(context.getString(R.string.account_id), diagnosis.getAccountId());
        values.put(context.getString(R.string.account_name), diagnosis.getAccountName());
        values.put(context.getString(R.string.dermtech_lab_report_seen_by_patient), diagnosis.isDermtechLabReportSeenByPatient());
        values.put(context.getString(R.string.consented_datetime), diagnosis.getConsentedDatetime());
        // Booleans are put as Boolean values and stored by SQLite as 1 or 0. readDiagnosis turns
        // them back into booleans through parseBoolean.
        values.put(context.getString(R.string.time_slots), diagnosis.isTimeSlots());

        saveObject(diagnosis, values, isUpdate, context.getString(R.string.table_diagnosis));
    }

    /**
     * Reads all diagnosis types sorted by name ascending, mapping id, name and category to the
     * NamedItem id, name and index by position. On an error the list holds whatever was read
     * before the failure.
     */
    public synchronized List<NamedItem> getDiagnosisTypes() {
        List<NamedItem> diagnosisTypes = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_diagnosis_types), null, null, null, null, null,
                    context.getString(R.string.diagnosis_type_name) + " ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    NamedItem diagnosisType = new NamedItem();
                    diagnosisType.setId(getIntValue(cursor, 0));
                    diagnosisType.setName(cursor.getString(1));
                    diagnosisType.setIndex(getIntValue(cursor, 2));
                    diagnosisTypes.add(diagnosisType);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception at getDiagnosisTypeList in DiagnosisRepository: " + e.getMessage(), -1, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS);
        }
        if (db != null) {
            db.close();
        }
        return diagnosisTypes;
    }

    /**
     * Saves a diagnosis type in up to three steps. It updates by id when the id is positive; if
     * that is skipped or matches nothing, it updates by name; it inserts only when both match
     * nothing. For example, id 12 that is not stored, with a name that is already stored, updates
     * the row found by name and sets that row's id to 12.
     */
    public synchronized void saveDiagnosisType(NamedItem diagnosisType) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.diagnosis_type_id), diagnosisType.getId());
        values.put(context.getString(R.string.diagnosis_type_name), diagnosisType.getName());
        values.put(context.getString(R.string.diagnosis_type_category), diagnosisType.getIndex());
        int rowsAffected = -1;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (diagnosisType.getId() > 0) {
                rowsAffected = db.update(context.getString(R.string.table_diagnosis_types), values,
                        context.getString(R.string.diagnosis_type_id) + " = ?",
                        new String[]{String.valueOf(diagnosisType.getId())});
            }
            // Fall back to matching by name when the id did not match any row
            if (rowsAffected <= 0) {
                rowsAffected = db.update(context.getString(R.string.table_diagnosis_types), values,
                        context.getString(R.string.diagnosis_type_name) + " = ?",
                        new String[]{String.valueOf(diagnosisType.getName())});
            }
            if (rowsAffected <= 0) {
                db.insert(context.getString(R.string.table_diagnosis_types), null, values);
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception at addDiagnosisType with name " + diagnosisType.getName() + " in DiagnosisRepository: "
                    + e.getMessage(), diagnosisType.getId(), "", AppLogger.ActionType.read,
                    SyncedRecord.EntityType.DIAGNOSIS);
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Builds the display name for a diagnosis's doctor and returns either "name (clinic)", the
     * clinic alone, or the name alone. For a status 4 diagnosis created by the logged-in user, the
     * doctor, doctor id, account id and account name of its newest child diagnosis replace its own
     * values before the lookup.
     */
    public synchronized String getDoctorName(Diagnosis diagnosis) {
        String doctorName = diagnosis.getDoctor();
        int doctorId = diagnosis.getDoctorId();
        int accountId = diagnosis.getAccountId();
        String accountName = diagnosis.getAccountName();
        SQLiteDatabase db = null;
        // Only status 4 diagnoses whose doctor is the current user read child rows; for any other
        // diagnosis no database is opened here, and db stays null.
        if (diagnosis.getStatusId() == 4 && diagnosis.getDoctorId() == SessionState.getUserId(context)) {
            try {
                db = this.getReadableDatabase();
                Cursor cursor = db.query(context.getString(R.string.table_diagnosis),
                        new String[]{context.getString(R.string.doctor), context.getString(R.string.doctor_id),
                                context.getString(R.string.account_id), context.getString(R.string.account_name)},
                        context.getString(R.string.parent_diagnosis_id) + " = ?",
                        new String[]{String.valueOf(diagnosis.getSsid())}, null, null,
                        context.getString(R.string.date) + " DESC", String.valueOf(1));
                if (cursor.moveToFirst()) {
                    doctorName = cursor.getString(0);
                    doctorId = getIntValue(cursor, 1);
                    accountId = getIntValue(cursor, 2);
                    accountName = getStringOrEmpty(cursor, 3);
                }
                cursor.close();
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(),
                        "Exception while getting doctor name using diagnosis at getDoctorName in DiagnosisDatabasehandler: "
                        + e.getMessage(), diagnosis.getSsid(), diagnosis.getUuid(), AppLogger.ActionType.read,
                        SyncedRecord.EntityType.DIAGNOSIS);
            }
        }
        if (db != null) {
            db.close();
        }
        DoctorDatabase doctorDatabaseHandler = new DoctorDatabase(context);
        // The doctor is looked up by doctor id and account id first, then by doctor id alone when
        // that finds nothing.
        Doctor doctor = doctorDatabaseHandler.queryDoctor(doctorId, accountId);
        if (doctor == null) {
            doctor = doctorDatabaseHandler.getDoctor(doctorId);
        }
        // The doctor record replaces the stored name when it was modified on or after the
        // diagnosis, or when no account name is known. The clinic then comes from the doctor,
        // after applyDoctorClinic fills it. Failing that, it comes from the session user's clinic,
        // but only when that clinic's id equals the account id.
        if (doctor != null && (DateFormatter.isOnOrAfter(doctor.getLastModified(), diagnosis.getLastModified())
                || StringUtils.isBlank(accountName))) {
            doctorName = doctor.getFullName(true);
            CaseSubmission.applyDoctorClinic(context, doctor);
            if (!StringUtils.isBlank(doctor.getClinic())) {
                accountName = doctor.getClinic();
            } else {
                PrescriptionSettings account = ClinicSelectionDialog.getClinicById(context, SessionState.getUserId(context));
                if (account != null && accountId == account.getClinicId()) {
                    accountName = account.getGivenName();
                }
            }
        }
        // A name equal to the doctorName string resource, after trimming, counts as no name.
        if (doctorName != null && doctorName.trim().equals(context.getString(R.string.doctorName))) {
            doctorName = "";
        }
        // Example: doctor "D" with account "C" gives "D (C)", a blank doctor with account "C"
        // gives "C", and doctor "D" with a blank account gives "D".
        if (StringUtils.isBlank(doctorName) && !StringUtils.isBlank(accountName)) {
            return accountName;
        }
        return !StringUtils.isBlank(accountName) ? String.format("%s (%s)", doctorName, accountName) : doctorName;
    }

    /**
     * Takes the checkup's status 5 diagnosis with the newest last_modified, one row only, and
     * formats its date with formatLocalDate.
     */
    public synchronized String getLastBiopsyDate(Checkup checkup) {
        // The result is the value of DateFormatter.isoTimestamp(0), shown as a display date, when the
        // checkup has no status 5 diagnosis or that date has been superseded.
        String date = DateFormatter.isoTimestamp(0);
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_diagnosis),
                    new String[]{context.getString(R.string.date)},
                    context.getString(R.string.status_id) + " = ? AND " + context.getString(R.string.checkup_id) + " = ?",
                    new String[]{String.valueOf(5), String.valueOf(checkup.getSsid())}, null, null,
                    context.getString(R.string.last_modified) + " DESC", String.valueOf(1));
            if (cursor.moveToFirst()) {
                // The date stays text and is compared below with date > ?, a text comparison that
                // orders dates correctly only when they all share one sortable format.
                date = getStringOrEmpty(cursor, 0);
                // A later visit of type 2 on the same checkup resets the date
                if (DatabaseUtils.queryNumEntries(db, context.getString(R.string.table_diagnosis),
                        context.getString(R.string.date) + " > ? AND " + context.getString(R.string.diagnosis_visit_type)
                        + " = ? AND " + context.getString(R.string.checkup_id) + " = ?",
                        new String[]{date, String.valueOf(2), String.valueOf(checkup.getSsid())}) > 0L) {
                    date = DateFormatter.isoTimestamp(0);
                }
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception at getLastDateBiopsyDiagnosis in DiagnosisRepository: " + e.getMessage(),
                    checkup.getSsid(), checkup.getUuid(), AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) {
            db.close();
        }
        // After an error the default date for timestamp 0 is still formatted and returned.
        return DateFormatter.formatLocalDate(date);
    }

    /**
     * Returns a test status for status 7 diagnoses, and 0 for null or any other status. A stored 9
     * is reported as 7, any stored value other than 1 is returned unchanged, and only 1 leads to a
     * look at the requisition forms.
     */
    public synchronized int getLastDermTechStatus(Diagnosis diagnosis) {
        if (diagnosis != null && diagnosis.getStatusId() == 7) {
            int status = diagnosis.getDermtechStatus();
            if (status == 9) {
                return 7;
            }
            if (status != 1) {
                return status;
            }
            SQLiteDatabase db = null;
            try {
                db = this.getReadableDatabase();
                Cursor cursor = db.query(context.getString(R.string.table_requisition_form),
                        new String[]{context.getString(R.string.status)},
                        context.getString(R.string.diagnosis_id) + " = ?",
                        new String[]{String.valueOf(diagnosis.getSsid())}, null, null,
                        context.getString(R.string.id) + " DESC", String.valueOf(2));
                if (cursor.moveToFirst()) {
                    do {
                        int formStatus = getIntValue(cursor, 0);
                        if (formStatus == 9) {
                            status = formStatus;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(), "Exception getLastDermTechStatus: " + e.getMessage(),
                        diagnosis.getSsid(), diagnosis.getUuid(), AppLogger.ActionType.read,
                        SyncedRecord.EntityType.DIAGNOSIS);
            }
            if (db != null) {
                db.close();
            }
            return status;
        }
        return 0;
    }

    /**
     * Newest diagnosis of a checkup by date. Top-level status -1 rows, those with parent 0 or -1,
     * are included.
     */
    public synchronized Diagnosis getLastDiagnosisForCheckup(int checkupId) {
        return getLastDiagnosis(context.getString(R.string.checkup_id), checkupId, true);
    }

    /**
     * Returns the newest diagnosis by date where the given column equals value, skipping status -1
     * rows. With includeOpenReferrals, status -1 rows whose parent is 0 or -1 count as well. The
     * column is pasted into the SQL, so it must be a column name from the resources. Returns null
     * when nothing matches or on error.
     */
    public synchronized Diagnosis getLastDiagnosis(String column, int value, boolean includeOpenReferrals) {
        Diagnosis diagnosis = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            String where = column + " = ? AND (" + context.getString(R.string.status_id) + " != -1";
            // With the flag, the selection reads "col = ? AND (status_id != -1 OR (status_id = -1
            // AND (parent_diagnosis_id = 0 OR parent_diagnosis_id = -1)))"; without it, "col = ?
            // AND (status_id != -1)". The final ")" closes the bracket opened in where.
            String selection = (includeOpenReferrals
                    ? where + " OR (" + context.getString(R.string.status_id) + " = -1 AND ("
                    + context.getString(R.string.parent_diagnosis_id) + " = 0 OR "
                    + context.getString(R.string.parent_diagnosis_id) + " = -1))" : where) + ")";
            Cursor cursor = db.query(context.getString(R.string.table_diagnosis), null, selection,
                    new String[]{String.valueOf(value)}, null, null, context.getString(R.string.date) + " DESC",
                    String.valueOf(1));
            if (cursor.moveToFirst()) {
                diagnosis = readDiagnosis(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception while getting last diagnosis using column " + column
                    + " at getLastDiagnosis in DiagnosisRepository: " + e.getMessage(), value, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) {
            db.close();
        }
        return diagnosis;
    }

    /**
     * Returns the newest diagnosis, by diagnosis date, on any checkup of the given mole. Returns
     * null for a null mole or when none is found. The diagnosis table comes first in the join and
     * all columns are selected, so positions 0 to 37 are still the diagnosis columns that
     * readDiagnosis expects.
     */
    public synchronized Diagnosis getLastDiagnosisForMole(MoleBase mole) {
        Diagnosis diagnosis = null;
        if (mole == null) {
            return null;
        }
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_diagnosis) + " LEFT OUTER JOIN "
                    + context.getString(R.string.table_checkup) + " ON " + context.getString(R.string.table_checkup) + "."
                    + context.getString(R.string.ssid) + " = " + context.getString(R.string.table_diagnosis) + "."
                    + context.getString(R.string.checkup_id), null, context.getString(R.string.mole_id) + " = ?",
                    new String[]{String.valueOf(mole.getSsid())}, null, null,
                    context.getString(R.string.table_diagnosis) + "." + context.getString(R.string.date) + " DESC",
                    String.valueOf(1));
            if (cursor.moveToFirst()) {
                diagnosis = readDiagnosis(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "Exception while getting last diagnosis: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
        if (db != null) {
            db.close();
        }
        return diagnosis;
    }

    /**
     * Upserts a requisition form by its id in the same way as saveAssayResult, after first saving
     * its nested assay result. Null forms and ids of 0 or below are ignored.
     */
    public synchronized void saveRequisitionForm(TestOrderInfo requisitionForm) {
        if (requisitionForm == null || requisitionForm.getId() <= 0) return;
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.id), requisitionForm.getId());
        values.put(context.getString(R.string.diagnosis_id), requisitionForm.getDiagnosisType());
        values.put(context.getString(R.string.status), requisitionForm.getStatus());
        values.put(context.getString(R.string.assay_result), requisitionForm.getAssayScore());
        // The nested result is saved in its own database session before this form is written. Both
        // methods lock this instance, and Java monitors are reentrant, so the nested call does not
        // block.
        saveAssayResult(requisitionForm.getAssayResult());
        values.put(context.getString(R.string.has_reorder_appointment), requisitionForm.hasTimeslots());

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int rowsAffected = db.update(
                    context.getString(R.string.table_requisition_form),
                    values,
                    context.getString(R.string.id) + " = ?",
                    new String[]{String.valueOf(requisitionForm.getId())});
            if (rowsAffected <= 0) {
                db.insert(context.getString(R.string.table_requisition_form), null, values);
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception addRequisitionForm " + e.getMessage(), requisitionForm.getDiagnosisType(), "",
                    AppLogger.ActionType.update, SyncedRecord.EntityType.DIAGNOSIS);
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Works like getDiagnosis but orders the matches by date descending, so the newest matching
     * row is returned; null when none match.
     */
    public synchronized Diagnosis getNewestDiagnosis(String column, String value) {
        Diagnosis diagnosis = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_diagnosis), null, column + " = ?",
                    new String[]{value}, null, null, context.getString(R.string.date) + " DESC", String.valueOf(1));
            if (cursor.moveToFirst()) {
                diagnosis = readDiagnosis(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            // Failures are logged only when the column is the ssid or uuid column. For any other
            // column the error is dropped and null is returned.
            if (column.equals(context.getString(R.string.ssid))) {
                AppLogger.logWarning(context, e, getClass(),
                        "Exception at getting diagnosis using column " + column
                        + " at getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), Integer.parseInt(value), "",
                        AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
            } else if (column.equals(context.getString(R.string.uuid))) {
                AppLogger.logWarning(context, e, getClass(),
                        "Exception at getting diagnosis using column " + column
                        + " at getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), -1, value,
                        AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
            }
        }
        if (db != null) {
            db.close();
        }
        return diagnosis;
    }

    /**
     * Creates news items for diagnoses modified since the given date, depending on the logged-in role.
     * Returns whether any news is available.
     */
    public synchronized boolean getNews(String lastDate) {
        // Clears any earlier cancel before the scan starts, so a cancel made before this point has
        // no effect on this run.
        cancelled = false;
        boolean hasNews = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            // The column order here is the one readDiagnosisSummary reads by position.
            String[] columns = {context.getString(R.string.ssid), context.getString(R.string.checkup_id),
                    context.getString(R.string.status_id), context.getString(R.string.doctor),
                    context.getString(R.string.date), context.getString(R.string.parent_diagnosis_id),
                    context.getString(R.string.patient_id),
                    context.getString(R.string.diagnosis_visit_type), context.getString(R.string.doctor_id),
                    context.getString(R.string.referred_doctor_id), context.getString(R.string.account_id),
                    context.getString(R.string.account_name)};
            // Patients and doctors run different queries. For any other role no query runs and
            // false is returned.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
                String selectColumns = diagnosisTable + "." + context.getString(R.string.ssid) + ", " + diagnosisTable + "."
                        + context.getString(R.string.checkup_id) + ", " + diagnosisTable + "."
                        + context.getString(R.string.status_id) + ", " + diagnosisTable + "."
                        + context.getString(R.string.doctor) + "," + diagnosisTable + "." + context.getString(R.string.date)
                        + "," + diagnosisTable + "." + context.getString(R.string.parent_diagnosis_id) + "," + diagnosisTable
                        + "." + context.getString(R.string.patient_id) + "," + diagnosisTable + "."
                        + context.getString(R.string.diagnosis_visit_type) + "," + diagnosisTable + "."
                        + context.getString(R.string.doctor_id) + "," + diagnosisTable + "."
                        + context.getString(R.string.referred_doctor_id) + "," + moleTable + "."
                        + context.getString(R.string.body_site_main) + "," + moleTable + "."
                        + context.getString(R.string.facing);
                String selection = diagnosisTable + "." + context.getString(R.string.patient_id) + " = ? AND " + diagnosisTable + "."
                        + context.getString(R.string.checkup_id) + " = " + checkupTable + "."
                        + context.getString(R.string.ssid) + " AND " + checkupTable + "." + context.getString(R.string.mole_id)
                        + " = " + moleTable + "." + context.getString(R.string.ssid) + " AND " + diagnosisTable + "."
                        + context.getString(R.string.last_modified) + " >= ?";
                // Joins diagnosis, mole and checkup through WHERE equalities, so only diagnoses
                // whose checkup and mole rows both exist come back. The session user id is bound
                // as the patient id, and lastDate is the lower bound on last_modified, compared as
                // text.
                cursor = db.rawQuery("SELECT " + selectColumns + " FROM " + diagnosisTable + "," + moleTable + "," + checkupTable
                        + " WHERE " + selection + " ORDER BY " + diagnosisTable + "." + context.getString(R.string.date)
                        + " DESC", new String[]{String.valueOf(SessionState.getUserId(context)), lastDate});
                if (cursor.moveToFirst()) {
                    do {
                        Diagnosis diagnosis = readDiagnosisSummary(cursor);
                        Mole mole = new Mole();
                        // The mole columns follow the ten diagnosis columns, at positions 10 and
                        // 11. This Mole and Checkup exist only to shape the news text.
                        mole.setBodySiteMain(cursor.getString(10));
                        mole.setFacing(cursor.getInt(11));
                        Checkup checkup = new Checkup();
                        checkup.setSsid(diagnosis.getCheckupId());
                        int statusId = diagnosis.getStatusId();
                        // Any status other than -1 produces a diagnosis news item and marks
                        // hasNews.
                        if (statusId != -1) {
                            if (sendDiagnosisNotification(diagnosis, mole, checkup,
                                    context.getString(R.string.notification_diagnosis))) {
                                // The reminder is queued only when addNews returns true.
                                // addFollowUpReminder itself still ignores diagnoses whose status
                                // is not 0.
                                addFollowUpReminder(diagnosis);
                            }
                            hasNews = true;
                        } else if (diagnosis.getParentDiagnosisId() <= 0
                                && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                            sendDiagnosisNotification(diagnosis, mole, checkup,
                                    context.getString(R.string.notification_submission));
                            hasNews = true;
                        }
                    } while (cursor.moveToNext());
                }
            } else if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                // Matches rows the user created or was referred to, modified since lastDate,
                // newest date first.
                String selection = "(" + context.getString(R.string.doctor_id) + " = ? OR "
                        + context.getString(R.string.referred_doctor_id) + " = ?)  AND "
                        + context.getString(R.string.last_modified) + " >= ?";
                String[] args = {String.valueOf(SessionState.getUserId(context)),
                        String.valueOf(SessionState.getUserId(context)), lastDate};
                String orderBy = context.getString(R.string.date) + " DESC";
                cursor = db.query(context.getString(R.string.table_diagnosis), columns, selection, args, null, null,
                        orderBy, null);
                if (cursor.moveToFirst()) {
                    do {
                        // A cancel from another thread stops the loop between rows. News stored so
                        // far stays stored, and hasNews keeps its value.
                        if (cancelled) {
                            break;
                        }
                        Diagnosis diagnosis = readDiagnosisSummary(cursor);
                        // Status 4 diagnoses created by this user go to the else branch further
                        // down; every other row is handled here.
                        if (diagnosis.getDoctorId() != SessionState.getUserId(context) || diagnosis.getStatusId() != 4) {
                            int referredDoctorId = diagnosis.getReferredDoctorId();
                            int userId = SessionState.getUserId(context);
                            // The query only returns rows where the user is the doctor or the
                            // referred doctor, so this branch means the user is the doctor.
                            if (referredDoctorId != userId) {
                                // A top-level open row (status -1, parent 0 or less) becomes a
                                // referral news item. Its subtitle is the patient's email, or
                                // empty when the patient is not found.
                                if (diagnosis.getDoctorId() == SessionState.getUserId(context)
                                        && (diagnosis.getStatusId() == -1 && diagnosis.getParentDiagnosisId() <= 0)) {
                                    PatientDatabaseHandler patientDatabaseHandler = new PatientDatabaseHandler(context);
                                    Patient patient = patientDatabaseHandler.getPatientBySsid(diagnosis.getPatientId());
                                    // A new PatientDatabaseHandler is created for this one lookup
                                    // and closed straight after it.
                                    patientDatabaseHandler.close();
                                    String label = context.getString(R.string.notification_referred);
                                    String subtitle;
                                    if (patient != null) {
                                        subtitle = patient.getEmail();
                                    } else {
                                        subtitle = "";
                                    }
                                    sendReferralNotification(diagnosis, label, subtitle);
                                    hasNews = true;
                                } else {
                                    NewsItem newsItem = new NewsItem();
                                    newsItem.setItemId(diagnosis.getSsid());
                                    // No news is written for these rows. hasNews stays true once
                                    // it has been set; otherwise it becomes true only if a news
                                    // item with this diagnosis ssid is already stored.
                                    if (!hasNews && !new NewsDatabaseHelper(context).containsNews(newsItem)) {
                                        hasNews = false;
                                    } else {
                                        hasNews = true;
                                    }
                                }
                            } else {
                                // When the user is the referred doctor, a referral item is sent
                                // only while the diagnosis has no child with a status other than
                                // -1. Once such a child exists, the same stored-news check as
                                // above applies.
                                if (DatabaseUtils.queryNumEntries(db,
                                        context.getString(R.string.table_diagnosis),
                                        context.getString(R.string.parent_diagnosis_id)
                                        + " = ? AND " + context.getString(R.string.status_id)
                                        + " != -1", new String[]{String.valueOf(diagnosis.getSsid())}) == 0L) {
                                    sendReferralNotification(diagnosis, context.getString(R.string.notification_referred),
                                            diagnosis.resolveDoctorName(context));
                                    hasNews = true;
                                } else {
                                    NewsItem newsItem = new NewsItem();
                                    newsItem.setItemId(diagnosis.getSsid());
                                    if (!hasNews && !new NewsDatabaseHelper(context).containsNews(newsItem)) {
                                        hasNews = false;
                                    } else {
                                        hasNews = true;
                                    }
                                }
                            }
                        } else {
                            // Referral sent by this doctor: notify about each of its child diagnoses
                            Cursor childCursor = db.query(context.getString(R.string.table_diagnosis), columns,
                                    context.getString(R.string.parent_diagnosis_id) + " = ?",
                                    new String[]{String.valueOf(diagnosis.getSsid())}, null, null, null, null);
                            if (childCursor.moveToFirst()) {
                                do {
                                    Diagnosis childDiagnosis = readDiagnosisSummary(childCursor);
                                    // Each child gives a news item labelled as a diagnosis when
                                    // its status is not -1 and as a referral otherwise, with the
                                    // child's resolved doctor name as the subtitle. Children are
                                    // not filtered by lastDate.
                                    sendReferralNotification(childDiagnosis, childDiagnosis.getStatusId() != -1
                                            ? context.getString(R.string.notification_diagnosis)
                                            : context.getString(R.string.notification_referral),
                                            childDiagnosis.resolveDoctorName(context));
                                    hasNews = true;
                                } while (childCursor.moveToNext());
                            }
                            // The child cursor is closed on each pass, before the outer loop moves
                            // on.
                            childCursor.close();
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // An exception anywhere ends the whole scan. Items already stored stay, and hasNews is
            // returned as it stood.
            AppLogger.logWarning(context, e, getClass(),
                    "Exception while getting news using last_date_news " + lastDate
                    + "at getNews in DiagnosisRepository: " + e.getMessage(), -1, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
        // cursor is declared outside the try so that it can also be closed after a failure.
        if (cursor != null) {
            cursor.close();
        }
        if (db != null) {
            db.close();
        }
        return hasNews;
    }

    /**
     * Returns the mole of the patient's first status 1 diagnosis, oldest last_modified first,
     * whose mole's newest diagnosis is still status 1; null when there is none. Each candidate
     * costs one more query through getLastDiagnosisForMole.
     */
    public synchronized Mole getMoleWithOpenDiagnosis(Patient patient) {
        String where = String.format("%s = ? AND %s = %s", context.getString(R.string.patient_id),
                context.getString(R.string.status_id), 1);
        String[] args = new String[] {String.valueOf(patient.getSsid())};
        for (Diagnosis diagnosis : queryDiagnoses(where, args)) {
            Mole mole = diagnosis.getAssayResult(context);
            Diagnosis lastDiagnosis = getLastDiagnosisForMole(mole);
            if (lastDiagnosis != null && lastDiagnosis.getStatusId() == 1) {
                return mole;
            }
        }
        return null;
    }

    /**
     * True when the patient has at least one diagnosis with a status other than -1. The limit of 1
     * stops the read at the first match.
     */
    public synchronized boolean hasDiagnoses(Patient patient) {
        return queryDiagnoses(String.format("%s = ? AND %s != %s", context.getString(R.string.patient_id),
                context.getString(R.string.status_id), -1), new String[]{String.valueOf(patient.getSsid())}, 1)
                .size() > 0;
    }

    /**
     * Tells whether any of the patient's moles lacks a diagnosis. The left joins list moles that
     * have a checkup with no diagnosis, or no checkup at all, grouped by mole ssid. Each candidate
     * is then rechecked with getLastDiagnosisForMole, and the scan stops at the first mole for
     * which that returns null.
     */
    public synchronized boolean hasUndiagnosedMoles(Patient patient) {
        boolean found = false;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(moleTable + String.format(" LEFT OUTER JOIN %s on %s.%s = %s.%s", checkupTable, moleTable,
                    context.getString(R.string.ssid), checkupTable, context.getString(R.string.mole_id))
                    + String.format(" LEFT OUTER JOIN %s on %s.%s = %s.%s", diagnosisTable, checkupTable,
                    context.getString(R.string.ssid), diagnosisTable, context.getString(R.string.checkup_id)),
                    new String[]{String.format("%s.%s", moleTable, context.getString(R.string.ssid))},
                    String.format("%s.%s = ? AND %s.%s IS NULL", moleTable, context.getString(R.string.patient_id),
                            diagnosisTable, context.getString(R.string.ssid)), new String[]{String.valueOf(patient.getSsid())},
                    String.format("%s.%s", moleTable, context.getString(R.string.ssid)), null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Mole mole = new Mole();
                    mole.setSsid(getIntValue(cursor, 0));
                    // The recheck is needed because a mole with one undiagnosed checkup and one
                    // diagnosed checkup still appears in the join. For example, with checkups A
                    // (no diagnosis) and B (diagnosed), the join returns the mole, but the recheck
                    // finds B's diagnosis, so the mole does not count.
                    if (getLastDiagnosisForMole(mole) == null) {
                        found = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "Exception: " + e.getMessage(), -1, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS);
        }
        if (db != null) {
            db.close();
        }
        return found;
    }

    /**
     * A patient can be archived only when none of their diagnoses has status -1 with
     * parent_diagnosis_id 0 or more. The SQL counts such rows, and a count of 0 gives true.
     */
    public synchronized boolean canArchivePatient(Patient patient) {
        boolean canArchive = false;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db
                    .rawQuery("SELECT COUNT(*) FROM " + context.getString(R.string.table_diagnosis) + " WHERE "
                    + context.getString(R.string.patient_id) + "=? AND " + context.getString(R.string.parent_diagnosis_id)
                    + ">=? AND " + context.getString(R.string.status_id) + "=?",
                    new String[]{String.valueOf(patient.getSsid()), "0", String.valueOf(-1)});
            if (cursor.moveToFirst()) {
                // If the query fails or the count cursor is empty, canArchive stays false.
                canArchive = getIntValue(cursor, 0) == 0;
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception while checking if patient can be archived in DiagnosisRepository: " + e.getMessage(),
                    patient.getSsid(), "", AppLogger.ActionType.read, SyncedRecord.EntityType.PATIENT);
        }
        if (db != null) {
            db.close();
        }
        return canArchive;
    }

    /**
     * For status 7 diagnoses, reads has_reorder_appointment from the newest requisition form by id
     * and parses it with parseBoolean. A null diagnosis, any other status, no form, or an error
     * gives false.
     */
    public synchronized boolean hasReorderAppointment(Diagnosis diagnosis) {
        boolean hasAppointment = false;
        if (diagnosis != null && diagnosis.getStatusId() == 7) {
            SQLiteDatabase db = null;
            try {
                db = this.getReadableDatabase();
                Cursor cursor = db.query(context.getString(R.string.table_requisition_form),
                        new String[]{context.getString(R.string.has_reorder_appointment)},
                        context.getString(R.string.diagnosis_id) + " = ?",
                        new String[]{String.valueOf(diagnosis.getSsid())}, null,
                        null, context.getString(R.string.id) + " DESC", String.valueOf(1));
                if (cursor.moveToFirst()) {
                    hasAppointment = parseBoolean(cursor.getString(0));
                }
                cursor.close();
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(), "Exception hasReorderAppointment: " + e.getMessage(),
                        diagnosis.getSsid(), diagnosis.getUuid(), AppLogger.ActionType.read,
                        SyncedRecord.EntityType.DIAGNOSIS);
            }
            if (db != null) {
                db.close();
            }
            return hasAppointment;
        }
        return false;
    }

    /**
     * Sets the flag checked by the doctor loop in getNews. It is not synchronized, so it can run
     * while getNews holds the lock.
     */
    protected void cancel() {
        cancelled = true;
    }

    /**
     * Deletion is handed to the inherited deleteObject together with the diagnosis table name.
     */
    public synchronized void deleteDiagnosis(Diagnosis diagnosis) {
        deleteObject(diagnosis, context.getString(R.string.table_diagnosis));
    }

    /**
     * Decides whether a new referral may be made for the checkup's mole; a null checkup gives
     * false. With a positive referredDoctorId, it examines this doctor's status 4 diagnoses toward
     * that doctor on the same mole. Otherwise it looks for open status -1 diagnoses on the mole
     * owned by the doctor or the account.
     */
    public synchronized boolean isReferralAllowed(int doctorId, int referredDoctorId, Checkup checkup,
                                                  boolean byAccount, int accountId) {
        if (checkup == null) {
            return false;
        }
        SQLiteDatabase db = null;
        boolean allowed = true;
        String query;
        String[] args;
        // Example: doctor 3 referring to doctor 8 on mole 20 finds their status 4 diagnoses on
        // mole 20. If none exist the referral is allowed; if any of them has a child with status
        // -1 it is refused.
        if (referredDoctorId > 0) {
            query = "SELECT DISTINCT " + diagnosisTable + "." + context.getString(R.string.ssid) + " FROM " + checkupTable + "," + diagnosisTable
                    + " WHERE " + diagnosisTable + "." + context.getString(R.string.doctor_id) + " = ? AND " + diagnosisTable + "."
                    + context.getString(R.string.referred_doctor_id) + " = ? AND " + diagnosisTable + "."
                    + context.getString(R.string.status_id) + " = 4 AND " + checkupTable + "." + context.getString(R.string.mole_id)
                    + " = ? AND " + checkupTable + "." + context.getString(R.string.ssid) + " = " + diagnosisTable + "."
                    + context.getString(R.string.checkup_id);
            args = new String[]{String.valueOf(doctorId), String.valueOf(referredDoctorId),
                    String.valueOf(checkup.getMoleId())};
        } else {
            String ownerClause;
            // Ownership rules: a doctor acting by account matches account rows with no doctor
            // (doctor_id 0 or less); another role acting by account matches any row of the
            // account; without byAccount, the doctor's own rows match. In that last case doctorId
            // is copied into accountId so the same two-argument binding works.
            if (byAccount && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                ownerClause = diagnosisTable + "." + context.getString(R.string.account_id) + " = ? AND " + diagnosisTable + "."
                        + context.getString(R.string.doctor_id) + " <= 0";
            } else if (byAccount) {
                ownerClause = diagnosisTable + "." + context.getString(R.string.account_id) + " = ?";
            } else {
                ownerClause = diagnosisTable + "." + context.getString(R.string.doctor_id) + " = ?";
                accountId = doctorId;
            }
            query = "SELECT DISTINCT " + diagnosisTable + "." + context.getString(R.string.ssid) + " FROM " + checkupTable + "," + diagnosisTable
                    + " WHERE " + ownerClause + " AND " + diagnosisTable + "." + context.getString(R.string.status_id) + " = -1 AND " + checkupTable
                    + "." + context.getString(R.string.mole_id) + " = ? AND " + checkupTable + "." + context.getString(R.string.ssid)
                    + " = " + diagnosisTable + "." + context.getString(R.string.checkup_id);
            args = new String[]{String.valueOf(accountId), String.valueOf(checkup.getMoleId())};
        }
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                if (referredDoctorId > 0) {
                    allowed = true;
                    do {
                        String diagnosisSsid = cursor.getString(0);
                        if (DatabaseUtils.queryNumEntries(db, diagnosisTable,
                                context.getString(R.string.parent_diagnosis_id) + " = ? AND "
                                + context.getString(R.string.status_id) + "= -1", new String[]{diagnosisSsid}) > 0L) {
                            allowed = false;
                        }
                    } while (cursor.moveToNext());
                } else {
                    // In the ownership mode, any open row found refuses the referral.
                    allowed = false;
                }
            } else {
                allowed = true;
            }
            cursor.close();
        } catch (Exception e) {
            // If the query throws, allowed keeps its initial value of true and that is returned.
            AppLogger.logWarning(context, e, getClass(),
                    "Exception while checking referral is allowed at checkReferralAllowed in DiagnosisRepository: "
                    + e.getMessage(), checkup.getSsid(), checkup.getUuid(), AppLogger.ActionType.read,
                    SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) {
            db.close();
        }
        return allowed;
    }

    /**
     * Applies a server response. Each element of the array under the key from the object string
     * resource is parsed into a Diagnosis, then saved or deleted depending on its deleted flag.
     * The method itself is not synchronized; saveDiagnosis and deleteDiagnosis take the lock per
     * element. A null object gives false.
     */
    public boolean saveDiagnosisList(JSONObject object) {
        boolean saved = false;
        if (object != null) {
            try {
                JSONArray jsonArray = object.getJSONArray(context.getString(R.string.object));
                for (int i = 0; i < jsonArray.length(); i++) {
                    Diagnosis diagnosis = new Diagnosis();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    diagnosis.updateFromJson(context, jsonObject, this);
                    if (!diagnosis.isDeleted()) {
                        saveDiagnosis(diagnosis);
                    } else {
                        deleteDiagnosis(diagnosis);
                    }
                    // The drawer is rebuilt after every element when the context is a
                    // BaseActivity; for any other context nothing is rebuilt.
                    if (context instanceof BaseActivity) {
                        MenuHandler.rebuildDrawer((BaseActivity) context);
                    }
                }
                // true is reached only after the whole array has been read. A JSONException stops
                // at the failing element, leaves the earlier elements applied, and returns false.
                saved = true;
            } catch (JSONException e) {
                AppLogger.logFailure(context, e, getClass(),
                        "caught JSONException at setDiagnosisList in HomePageActivity: " + e.getMessage(), -1, "",
                        AppLogger.ActionType.update, SyncedRecord.EntityType.DIAGNOSIS, object.toString(), "");
            }
        }
        return saved;
    }

    /**
     * Returns the assay result with the newest result_date for a diagnosis id, read by position in
     * the createAssayResultTableSql order; null when none is found or on error. result_date is
     * text, so "newest" follows text order.
     */
    public synchronized TestResult getAssayResult(int diagnosisId) {
        TestResult testResult = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_assay_result), null,
                    context.getString(R.string.diagnosis_id) + " = ?", new String[]{String.valueOf(diagnosisId)},
                    null, null, context.getString(R.string.result_date) + " DESC", String.valueOf(1));
            if (cursor.moveToFirst()) {
                testResult = new TestResult();
                testResult.setResultId(getIntValue(cursor, 0));
                testResult.setDiagnosisId(getIntValue(cursor, 1));
                testResult.setResultDate(getStringOrEmpty(cursor, 2));
                testResult.setLinc518Expression(getIntValue(cursor, 3));
                testResult.setPrameExpression(getIntValue(cursor, 4));
                testResult.setTertExpression(getIntValue(cursor, 5));
                testResult.setPatientInstruction(getStringOrEmpty(cursor, 6));
                testResult.setRejectionReasonDescription(getStringOrEmpty(cursor, 7));
                // can_test_be_reordered is parsed like the other booleans, so 1 or true give true.
                testResult.setCanTestBeReordered(parseBoolean(cursor.getString(8)));
                testResult.setFirstValidDateForResample(getStringOrEmpty(cursor, 9));
                testResult.setRejectionReasonCode(getStringOrEmpty(cursor, 10));
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "Exception getAssayResult " + e.getMessage(), diagnosisId, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS);
        }
        if (db != null) {
            db.close();
        }
        return testResult;
    }

    /**
     * Looks up a diagnosis by ssid through getDiagnosis, returning null when no row matches.
     */
    public synchronized Diagnosis getDiagnosisById(int ssid) {
        return getDiagnosis(context.getString(R.string.ssid), String.valueOf(ssid));
    }

    /**
     * Finds the stored row for a diagnosis by ssid first, then by uuid when the ssid finds nothing
     * and a uuid is set. A null argument returns null.
     */
    public synchronized Diagnosis findDiagnosis(Diagnosis diagnosis) {
        if (diagnosis == null) {
            return diagnosis;
        }
        Diagnosis storedDiagnosis = getDiagnosis(context.getString(R.string.ssid), String.valueOf(diagnosis.getSsid()));
        return storedDiagnosis == null && diagnosis.getUuid() != null
                ? getDiagnosis(context.getString(R.string.uuid), diagnosis.getUuid()) : storedDiagnosis;
    }

    /**
     * Returns one row where the column equals value. There is no ORDER BY, so when several rows
     * match, SQLite decides which one comes back. Returns null when none match or on error. The
     * column name is pasted into the SQL.
     */
    public synchronized Diagnosis getDiagnosis(String column, String value) {
        Diagnosis diagnosis = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(context.getString(R.string.table_diagnosis), null, column + " = ?",
                    new String[]{value}, null, null, null, String.valueOf(1));
            if (cursor.moveToFirst()) {
                diagnosis = readDiagnosis(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            if (column.equals(context.getString(R.string.ssid))) {
                AppLogger.logWarning(context, e, getClass(),
                        "Exception at getting diagnosis using column " + column
                        + " at getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), Integer.parseInt(value), "",
                        AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
            } else if (column.equals(context.getString(R.string.uuid))) {
                AppLogger.logWarning(context, e, getClass(),
                        "Exception at getting diagnosis using column " + column
                        + " at getDiagnosis in DiagnosisDatabasehandler: " + e.getMessage(), -1, value,
                        AppLogger.ActionType.read, SyncedRecord.EntityType.CHECKUP);
            }
        }
        if (db != null) {
            db.close();
        }
        return diagnosis;
    }

    /**
     * Returns the checkup's own diagnoses plus status -1 diagnoses on any checkup of the same
     * mole, newest date first. For example, for checkup 5 on mole 9 it returns every row with
     * checkup_id 5 and every status -1 row on the other checkups of mole 9. DISTINCT removes rows
     * repeated by the join, and diagnosis.* keeps positions 0 to 37 for readDiagnosis.
     */
    public synchronized List<Diagnosis> getDiagnosisList(Checkup checkup) {
        List<Diagnosis> diagnoses = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT DISTINCT " + diagnosisTable + ".* FROM " + diagnosisTable + " LEFT JOIN " + checkupTable
                    + " ON " + checkupTable + "." + context.getString(R.string.ssid) + " = " + diagnosisTable + "."
                    + context.getString(R.string.checkup_id) + " WHERE " + diagnosisTable + "." + context.getString(R.string.checkup_id)
                    + " = ? OR (" + checkupTable + "." + context.getString(R.string.mole_id) + " = ? AND " + diagnosisTable + "."
                    + context.getString(R.string.status_id) + " = -1) ORDER BY " + context.getString(R.string.date) + " DESC",
                    new String[]{String.valueOf(checkup.getSsid()), String.valueOf(checkup.getMoleId())});
            if (cursor.moveToFirst()) {
                do {
                    diagnoses.add(readDiagnosis(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(),
                    "Exception while getting diagnosis list using checkup id at getDiagnosisList in DiagnosisRepository: "
                    + e.getMessage(), checkup.getSsid(), checkup.getUuid(), AppLogger.ActionType.read,
                    SyncedRecord.EntityType.CHECKUP);
        }
        if (db != null) {
            db.close();
        }
        return diagnoses;
    }

    /**
     * Unlimited form of queryDiagnoses; the limit of 0 means no LIMIT clause is added.
     */
    synchronized List<Diagnosis> queryDiagnoses(String selection, String[] selectionArgs) {
        return queryDiagnoses(selection, selectionArgs, 0);
    }

    /**
     * Runs a selection against the diagnosis table and reads every returned row with
     * readDiagnosis, ordered by last_modified ascending. selection is raw SQL whose ? placeholders
     * are filled from selectionArgs. A limit above 0 adds LIMIT; 0 or less reads all rows. Errors
     * are logged and return the rows read so far.
     */
    synchronized List<Diagnosis> queryDiagnoses(String selection, String[] selectionArgs, int limit) {
        List<Diagnosis> diagnoses = new ArrayList<>();
        String limitClause = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            String orderBy = context.getString(R.string.last_modified) + " ASC";
            if (limit > 0) {
                limitClause = String.valueOf(limit);
            }
            Cursor cursor = db.query(diagnosisTable, null, selection, selectionArgs, null, null, orderBy, limitClause);
            if (cursor.moveToFirst()) {
                do {
                    diagnoses.add(readDiagnosis(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "Exception while getting diagnosis list: " + e.getMessage(),
                    -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS);
        }
        if (db != null) {
            db.close();
        }
        return diagnoses;
    }
}
