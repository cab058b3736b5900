/*
 * Tracks the current user, patient, mole, checkup, image and diagnosis in static fields, and
 * mirrors each one's ssid in shared preferences so a selection can be rebuilt when the cache is
 * empty. Each getter takes its key from the cached object first, then from a related object, then
 * from preferences, and reloads the record from its database or repository. The getters chain: a
 * checkup can come from the current image or diagnosis, a mole from the checkup, and a patient
 * from the mole. Setters update the cache and persist the ssid, and clearing a level cascades down
 * from patient to mole to checkup to image and diagnosis.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drmolescope.R;

public class SessionState {

    private static Patient patient = null;
    private static UserProfile user = null;
    private static Mole mole= null;
    private static Checkup checkup = null;
    private static Answer image = null;
    private static Diagnosis diagnosis = null;

    /**
     * Key precedence is the cached checkup's ssid, then the current image's spot id, then the
     * current diagnosis's checkup id, then the stored preference with -1 as default. An image
     * whose spot id is 0 or -1 gets its checkup id from updateCheckupIdForClinicalImage instead.
     */
    public static synchronized Checkup getCheckup(Context context) {
        int checkupKey = 0;
        if (checkup != null) {
            checkupKey = checkup.getSsid();
        } else if (getImage(context) != null) {
            checkupKey = image.getSpotId();
            if (checkupKey == 0 || checkupKey == -1) {
                checkupKey = ImageRepository.getInstance(context).updateCheckupIdForClinicalImage(image);
            }
        } else if (checkup == null && getDiagnosis(context) != null) {
            checkupKey = diagnosis.getCheckupId();
        } else {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            checkupKey = preferences.getInt(context.getString(R.string.key_current_checkup), -1);
        }
        // Only a key of 0 skips the reload, so a -1 from an absent preference is still looked up,
        // and the cache takes whatever the handler returns.
        if (checkupKey != 0) {
            checkup = CheckupDatabaseHandler.getInstance(context).getCheckup(checkupKey);
        }

        return checkup;
    }

    public static synchronized Diagnosis getDiagnosis(Context context) {
        int diagnosisKey = 0;
        if (diagnosis != null) {
            diagnosisKey = diagnosis.getSsid();
        } else {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            diagnosisKey = preferences.getInt(context.getString(R.string.key_current_diagnosis), -1);
        }
        // As in getCheckup, any nonzero key, -1 included, replaces the cached diagnosis with the
        // repository's answer.
        if (diagnosisKey != 0) {
            diagnosis = DiagnosisRepository.getInstance(context).getDiagnosisById(diagnosisKey);
        }

        return diagnosis;
    }

    public static synchronized Answer getImage(Context context) {
        int imageKey = 0;
        if (image != null) {
            imageKey = image.getSsid();
        } else {
            SharedPreferences p = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            imageKey = p.getInt(context.getString(R.string.key_current_image), -1);
        }
        // Unlike the other getters, this one also excludes -1, so an absent preference leaves the
        // cached image untouched, or null when nothing was set.
        if (imageKey != 0 && imageKey != -1) {
            image = ImageRepository.getInstance(context).getImageById(imageKey);
        }

        return image;
    }

    public static synchronized Patient getPatient(Context context) {
        // Without a context no database can be opened, so the cached patient is returned as is.
        if (context == null) {
            return patient;
        }

        // A handler is opened for this one load and closed right after; loadPatient also accepts a
        // handler opened by its caller.
        PatientDatabaseHandler db = new PatientDatabaseHandler(context);
        loadPatient(context, db);
        db.close();
        return patient;
    }

    public static synchronized Patient loadPatient(Context context,
                                      PatientDatabaseHandler db ) {
        // When the logged-in user is a patient, that user is the patient. The mole and preferences
        // are skipped, the user is refreshed only by its ssid, and the user object is kept if the
        // lookup finds nothing.
        if (user != null && user.getRole() == UserProfile.UserRole.PATIENT) {
            patient = (Patient) user;
            int patientKey = patient.getSsid();
            if (patientKey != 0) {
                Patient p = db.getPatientBySsid(patientKey);
                if (p != null) {
                    patient = p;
                }
            }
            return patient;
        }

        // Key precedence is the cached patient's ssid, then the current mole's patient id, then
        // the stored preference with -1 as default.
        int patientKey = 0;
        if (patient != null) {
            patientKey = patient.getSsid();
        } else if (getMole(context) != null) {
            patientKey = mole.getPatientId();
        } else {
            SharedPreferences p = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            patientKey = p.getInt(context.getString(R.string.key_current_patient), -1);
        }
        if (patientKey != 0) {
            Patient p = db.getPatientBySsid(patientKey);
            // A failed lookup keeps the previous patient instead of clearing it, unlike getCheckup
            // and getDiagnosis.
            if (p != null) {
                patient = p;
            }
        } else {
            AppLogger.logInfo(context, "Patient ssid is 0");
        }
        if (patient == null ) {
            AppLogger.logInfo(context, "Could not get patient");
        }

        return patient;
    }

    /**
     * The user is reloaded only when the id is positive and an encryption key is available, and
     * the login role chooses between the patient and doctor stores.
     */
    public static synchronized UserProfile getUser(Context context) {
        int userKey = getUserId(context);
        UserProfile oldValue = user;
        if (userKey > 0 &&
                StringUtils.getEncryptionKey(context) != null) {
            switch (LoginActivity.getUserRole()) {
                case PATIENT:
                    PatientDatabaseHandler db = new PatientDatabaseHandler(context);
                    user = db.getPatientBySsid(userKey);
                    db.close();
                    break;
                case DOCTOR:
                    user = new DoctorDatabase(context).getDoctor(userKey);
                    break;
            }
            // A failed reload falls back to the user cached before this call. A logout is logged
            // and started only if that user is also null and the session is not a guest one.
            if (user == null) {
                user = oldValue;
            }

            if (user==null && !SessionState.isGuest(context)) {
                AppLogger.logSuccess(context, context.getString(R.string.logout), AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, userKey, "");
                if (context instanceof Activity) {
                    HttpRequest.logout(context);
                } else {
                    // Outside an activity the login screen is started directly, and Android
                    // requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                    // non-activity context.
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } else if (userKey < 0 && !SessionState.isGuest(context)) {
            AppLogger.logSuccess(context, context.getString(R.string.logout), AppLogger.ActionType.login, SyncedRecord.EntityType.OTHER, userKey, "");
            if (context instanceof Activity) {
                HttpRequest.logout(context);
            }
        } else if (SessionState.isGuest(context)){
            // A guest gets a new, empty Patient on each call instead of a stored record.
            user = new Patient();
        }
        if (user == null) {
            AppLogger.logInfo(context, "getUser returned null");
        }

        return user;
    }

    /**
     * With no cached user, the stored id is read, or -1 when absent. With a cached user, guest
     * mode reports the guest key and otherwise the user's ssid is returned.
     */
    public static synchronized int getUserId(Context context) {
        int value = -1;
        if (user == null) {
            SharedPreferences p = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            value = p.getInt(context.getString(R.string.key_current_user), -1);
        } else if (isGuest(context)) {
            value = context.getResources().getInteger(R.integer.guest_key);
        } else {
            value = user.getSsid();
        }

        return value;
    }

    public static synchronized Mole getMole(Context context) {
        int moleKey = 0;
        if (mole != null) {
            moleKey = mole.getSsid();
        } else if (getCheckup(context) != null) {
            // The checkup's mole id is used as the mole key.
            moleKey = checkup.getMoleId();
        } else {
            SharedPreferences p = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            moleKey = p.getInt(context.getString(R.string.key_current_mole), -1);
        }

        // A key of 0 skips the reload, and a failed lookup keeps the previous mole.
        if (moleKey != 0) {
            Mole m = MoleRepository.getInstance(context).getMoleBySsid(moleKey);
            if (m != null) {
                mole = m;
            }
        }


        return mole;
    }

    /**
     * Reads preferences directly rather than the cache, so it reflects setGuestUser at once;
     * unlike most methods here it is not synchronized.
     */
    public static boolean isGuest(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        return preferences.getInt(context.getString(R.string.key_current_user), -1) == context.getResources().getInteger(R.integer.guest_key);
    }

    public static synchronized void setCheckup(Context context, Checkup newCheckup) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        checkup = newCheckup;
        // Clearing the checkup also clears the image and diagnosis, and a checkup whose ssid is 0
        // is kept in memory only.
        if (newCheckup == null) {
            setImage(context, null);
            setDiagnosis(context, null);
        } else if (newCheckup.getSsid() != 0) {
            preferences.edit().putInt(context.getString(R.string.key_current_checkup), newCheckup.getSsid()).commit();
        }
    }

    public static synchronized void setDiagnosis(Context context, Diagnosis d) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        diagnosis = d;
        // Null removes the stored key, so a later getDiagnosis with an empty cache reads the -1
        // default.
        if (d == null) {
            preferences.edit().remove(context.getString(R.string.key_current_diagnosis)).commit();
        } else if (d.getSsid() != 0) {
            preferences.edit().putInt(context.getString(R.string.key_current_diagnosis), d.getSsid()).commit();
        }
    }

    public static void setGuestUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        // Stores the guest key as the current user id, which isGuest and getUserId compare
        // against; the cached user is left unchanged.
        int key = context.getResources().getInteger(R.integer.guest_key);
        preferences.edit().putInt(context.getString(R.string.key_current_user), key).commit();
    }

    public static synchronized void setImage(Context context, Answer newImage) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        image = newImage;
        // Null removes the stored key, which getImage then treats as no image because it excludes
        // -1.
        if (newImage == null) {
            preferences.edit().remove(context.getString(R.string.key_current_image)).commit();
        } else if (newImage.getSsid() != 0) {
            preferences.edit().putInt(context.getString(R.string.key_current_image), newImage.getSsid()).commit();
        }
    }

    public static synchronized void setPatient(Context context, Patient p) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        patient = p;
        // Clearing the patient clears the mole, which in turn clears the checkup, image and
        // diagnosis.
        if (p == null) {
            AppLogger.logInfo(context, "Setting patient to null");
            setMole(context, null);
        } else if (p.getSsid() != 0) {
            preferences.edit().putInt(context.getString(R.string.key_current_patient), p.getSsid()).commit();
        } else {
            AppLogger.logInfo(context, "Patient ssid is 0");
        }
    }

    public static synchronized void setUser(Context context, UserProfile u) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        user = u;
        if (u == null){
            AppLogger.logInfo(context, "setting user to null");
            preferences.edit().remove(context.getString(R.string.key_current_user)).commit();
        } else if (u.getSsid() != 0) {
            // The ssid and the email are written in two separate commits, with the email stored
            // under the username key.
            preferences.edit().putInt(context.getString(R.string.key_current_user), u.getSsid()).commit();
            preferences.edit().putString(context.getString(R.string.username), u.getEmailAddress()).commit();
        } else {
            AppLogger.logInfo(context, "user ssid is 0, and user is not null");
        }
    }

    public static synchronized void setMole(Context context, Mole m) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        mole = m;
        // Clearing the mole clears the checkup and, with it, the image and diagnosis.
        if (m == null) {
            setCheckup(context, null);
        } else if (m.getSsid() != 0) {
            preferences.edit().putInt(context.getString(R.string.key_current_mole), m.getSsid()).commit();
        }
    }
}
