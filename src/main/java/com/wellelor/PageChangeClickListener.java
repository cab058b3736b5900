/*
 * Keeps the app's current selection (user, patient, wound, checkup, diagnosis, image and page) in
 * static fields of the nested Current class. The ids are mirrored into the app's private
 * SharedPreferences so they can be recovered when the fields are empty. Each getter resolves an id
 * from the cached object, then from an entity further down the chain, then from preferences. The
 * chain runs patient from wound, wound from checkup, and checkup from image or diagnosis. The
 * getter then reloads the object from its database handler. Setters cache the object and commit
 * its id. Passing null cascades downward: patient clears wound, wound clears checkup, and checkup
 * clears image and diagnosis.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.drmolescope.R;

public class PageChangeClickListener {

    /**
     * All accessors except setGuest and isGuest are static synchronized, so they share one lock on
     * the Current class.
     */
    public static class Current {
        private static User user;
        private static Wound wound;
        private static Patient patient;
        private static Checkup checkup;
        private static Diagnosis diagnosis;
        private static Image image;
        /**
         * The page number lives only in memory. It starts at 0 and is never written to
         * preferences.
         */
        private static int page;

        /**
         * With a cached user, a guest session reports R.integer.guest_key rather than the user's
         * ssid. Without one, the stored key_current_user is returned, or -1 when nothing is
         * stored.
         */
        public static synchronized int getUserId(Context context) {
            if (user != null) {
                if (isGuest(context)) return context.getResources().getInteger(R.integer.guest_key);
                return user.getSsid();
            }

            // try to get userId from saved variables if user is null
            return context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE)
                    .getInt(context.getString(R.string.key_current_user), -1);
        }

        /**
         * The user is reloaded on every call: from PatientDatabaseHandler or DoctorDatabaseHandler
         * according to LoginActivity.getRole(), but only when the id is positive and an encryption
         * key exists. Any other role leaves the cached user as it was.
         */
        public static synchronized User getUser(Context context) {
            final int userId = getUserId(context);
            // An id of exactly 0 matches neither this branch nor the negative one, so only the
            // guest branch can still apply.
            if (userId > 0 && UserDatabaseUtil.getEncryptionKey(context) != null) {
                switch (LoginActivity.getRole()) {
                    case PATIENT:
                        user = new PatientDatabaseHandler(context).getPatient(userId);
                        break;
                    case DOCTOR:
                        user = new DoctorDatabaseHandler(context).getDoctor(userId);
                        break;
                }

                // The logout path depends on the context: an Activity goes through
                // HttpRequest.logout, while any other context opens LoginActivity as a new task.
                if (user == null && !isGuest(context)) { // if this is null, user must have been logged out
                    ParseUtils.log(context, context.getString(R.string.logout), ParseUtils.ActionType.login, SyncEntity.Type.OTHER, userId, "");
                    if (context instanceof Activity) {
                        HttpRequest.logout(context);
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // this is required when calling startActivity from non-Activity context
                        context.startActivity(intent);
                    }
                }
            } else if (userId < 0 && !isGuest(context)) {
                // Unlike the branch above, a non-Activity context only logs this case and is not
                // sent to LoginActivity.
                ParseUtils.log(context, context.getString(R.string.logout), ParseUtils.ActionType.login, SyncEntity.Type.OTHER, userId, "");
                if (context instanceof Activity) {
                    HttpRequest.logout(context); // log out
                }
            } else if (isGuest(context)) {
                user = new Patient();
            }

            // The null is logged, not thrown, so callers must check the result.
            if (user == null) {
                ParseUtils.log(context, "getUser returned null");
            }

            return user;
        }

        /**
         * Commits run synchronously. A user whose ssid is 0 is cached in memory but leaves the
         * stored id and username untouched.
         */
        public static synchronized void setUser(Context context, User user) {

            SharedPreferences sp = context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE);
            Current.user = user;

            if (user == null) {
                ParseUtils.log(context, "setting user to null");
                // Once the key is removed, getUserId falls back to -1 and isGuest compares -1
                // against the guest key.
                sp.edit().remove(context.getString(R.string.key_current_user)).commit();
            } else if (user.getSsid() != 0) {
                sp.edit().putInt(context.getString(R.string.key_current_user), user.getSsid()).commit();
                sp.edit().putString(context.getString(R.string.username), user.getEmail()).commit();
            } else {
                ParseUtils.log(context, "user ssid is 0, and user is not null");
            }
        }

        /**
         * Opens its own handler and closes it after the lookup. It returns the cached field, which
         * keeps its previous value when the lookup finds nothing.
         */
        public static synchronized Patient getPatient(Context context) {
            PatientDatabaseHandler db = new PatientDatabaseHandler(context);
            getPatient(context, db);
            db.close();
            return Current.patient;
        }

        /**
         * When the cached user is a patient, that same object becomes the current patient without
         * any database lookup.
         */
        public static synchronized Patient getPatient(Context context, PatientDatabaseHandler db) {
            if (user != null && user.getRole() == User.Role.PATIENT) {
                patient = (Patient) user;
                return patient;
            }

            int patientId;
            if (Current.patient != null) {
                // The fallbacks run in order: the cached patient's ssid, then the patient_id of
                // the current wound, then the stored key, or -1 when nothing is stored. Calling
                // getWound can in turn resolve and cache checkup, image and diagnosis.
                patientId = Current.patient.getSsid();
            } else if (getWound(context) != null) {
                // get patientId from mole
                patientId = wound.getPatient_id();
            } else {
                // get patientId from shared preferences
                patientId = context
                        .getSharedPreferences(context.getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE)
                        .getInt(context.getString(R.string.key_current_patient), -1);
            }
            // Only 0 is skipped, so a -1 from an empty preference is still passed to
            // db.getPatient.
            if (patientId != 0) {
                // Cache current patient
                Patient patient = db.getPatient(patientId);
                if (patient != null) {
                    Current.patient = patient;
                }
            } else {
                ParseUtils.log(context, "Patient ssid is 0");
            }

            if (Current.patient == null) {
                ParseUtils.log(context, "Could not get patient");
            }
            return Current.patient;
        }

        /**
         * Passing null does not remove key_current_patient; it cascades to setWound(null) instead.
         * A later getPatient can therefore still resolve a patient from stored ids.
         */
        public static synchronized void setPatient(Context context, Patient patient) {
            SharedPreferences sp = context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE);
            Current.patient = patient;


            if (patient == null) {
                ParseUtils.log(context, "Setting patient to null");
                Current.setWound(context, null);
            } else if (patient.getSsid() != 0) {
                sp.edit().putInt(context.getString(R.string.key_current_patient), patient.getSsid()).commit();
            } else {
                ParseUtils.log(context, "Patient ssid is 0");
            }
        }

        /**
         * The id comes from the cached wound, then the current checkup's mole id, then the stored
         * key (-1 if none). A failed lookup keeps the previously cached wound.
         */
        public static synchronized Wound getWound(Context context) {
            // get mole id
            int woundId;
            if (wound != null) {
                woundId = wound.getSsid();
            } else if (getCheckup(context) != null) {
                // try to get mole id from checkup id
                woundId = checkup.getMole_id();
            } else {
                // get mole id from shared preferences
                woundId = context
                        .getSharedPreferences(context.getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE)
                        .getInt(context.getString(R.string.key_current_mole), -1);
            }
            if (woundId != 0) {
                Wound temp = WoundDatabaseHandler.getInstance(context).getMole(woundId);
                if (temp != null) {
                    wound = temp;
                }
            }
            return wound;
        }

        /**
         * Passing null keeps key_current_mole in preferences and clears the checkup, which in turn
         * clears the image and the diagnosis.
         */
        public static synchronized void setWound(Context context, Wound wound) {
            SharedPreferences sp = context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE);
            Current.wound = wound;

            if (wound == null) {
                Current.setCheckup(context, null);
            } else if (wound.getSsid() != 0) {
                sp.edit().putInt(context.getString(R.string.key_current_mole), wound.getSsid()).commit();
            }
        }

        /**
         * The id comes from the cached checkup, then the current image, then the current
         * diagnosis, then preferences. An image whose checkup id is 0 or -1 is resolved again
         * through ImageDatabaseHandler.getCheckup_id.
         */
        public static synchronized Checkup getCheckup(Context context) {
            // get checkup id
            int checkupId;
            if (checkup != null) {
                checkupId = checkup.getSsid();
            } else if (getImage(context) != null) {
                // get checkup id from image
                checkupId = image.getCheckup_id();
                if (checkupId == 0 || checkupId == -1) {
                    checkupId = ImageDatabaseHandler.getInstance(context).getCheckup_id(image);
                }
            } else if (checkup == null && getDiagnosis(context) != null) {
                // get checkup id from diagnosis
                checkupId = diagnosis.getCheckup_id();
            } else {
                // get checkup id from shared preferences
                checkupId = context
                        .getSharedPreferences(context.getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE)
                        .getInt(context.getString(R.string.key_current_checkup), -1);
            }
            // Unlike getWound and getPatient, the handler's result replaces the cached checkup
            // directly, with no null check.
            if (checkupId != 0) checkup = CheckupDatabaseHandler.getInstance(context)
                    .getCheckup(checkupId);
            return checkup;
        }

        /**
         * Passing null keeps the stored checkup id but removes the image and diagnosis keys
         * through their setters.
         */
        public static synchronized void setCheckup(Context context, Checkup checkup) {
            SharedPreferences sp = context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE);
            Current.checkup = checkup;

            if (checkup == null) {
                Current.setImage(context, null);
                setDiagnosis(context, null);
            } else if (checkup.getSsid() != 0) {
                sp.edit().putInt(context.getString(R.string.key_current_checkup), checkup.getSsid()).commit();
            }
        }

        /**
         * Both 0 and -1 skip the lookup. With no cached image and no stored key, the method
         * therefore returns null.
         */
        public static synchronized Image getImage(Context context) {
            // get image id
            int imageId;
            if (image != null) {
                imageId = image.getSsid();
            } else {
                // get image id from shared preferences
                imageId = context
                        .getSharedPreferences(context.getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE)
                        .getInt(context.getString(R.string.key_current_image), -1);
            }
            if (imageId != 0 && imageId != -1) image = ImageDatabaseHandler.getInstance(context)
                    .getImage(imageId);
            return image;
        }

        /**
         * Removing the key on null means getImage returns null afterwards, because the -1 default
         * skips the lookup.
         */
        public static synchronized void setImage(Context context, Image image) {
            SharedPreferences sp = context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE);
            Current.image = image;

            // save image in shared preferences
            if (image == null) {
                sp.edit().remove(context.getString(R.string.key_current_image)).commit();
            } else if (image.getSsid() != 0) {
                sp.edit().putInt(context.getString(R.string.key_current_image), image.getSsid()).commit();
            }
        }

        /**
         * Only 0 skips the lookup, so a missing key (-1) is still passed to getDiagnosis.
         */
        public static synchronized Diagnosis getDiagnosis(Context context) {
            // get diagnosis id
            int diagnosisId;
            if (diagnosis != null) {
                diagnosisId = diagnosis.getSsid();
            } else {
                // get diagnosis id from shared preferences
                diagnosisId = context
                        .getSharedPreferences(context.getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE)
                        .getInt(context.getString(R.string.key_current_diagnosis), -1);
            }
            if (diagnosisId != 0) diagnosis = DiagnosisDatabaseHandler.getInstance(context)
                    .getDiagnosis(diagnosisId);
            return diagnosis;
        }

        public static synchronized void setDiagnosis(Context context, Diagnosis diagnosis) {
            SharedPreferences sp = context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE);
            Current.diagnosis = diagnosis;

            // save diagnosis in shared preferences
            if (diagnosis == null) {
                sp.edit().remove(context.getString(R.string.key_current_diagnosis)).commit();
            } else if (diagnosis.getSsid() != 0) {
                sp.edit().putInt(context.getString(R.string.key_current_diagnosis),
                        diagnosis.getSsid()).commit();
            }
        }

        public static synchronized int getPage() {
            return Current.page;
        }

        public synchronized static void setPage(int page) {
            Current.page = page;
        }

        /**
         * Marks guest mode by storing the guest key as the current user id. The cached user is
         * left untouched.
         */
        public static void setGuest(Context context) {
            context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE)
                    .edit().putInt(context.getString(R.string.key_current_user),
                    context.getResources().getInteger(R.integer.guest_key))
                    .commit();
        }

        /**
         * Compares only the stored id with R.integer.guest_key; the cached user is not consulted.
         */
        public static boolean isGuest(Context context) {
            return (context
                    .getSharedPreferences(context.getString(R.string.shared_preferences),
                            Context.MODE_PRIVATE)
                    .getInt(context.getString(R.string.key_current_user), -1) == context
                    .getResources().getInteger(R.integer.guest_key));
        }
    }
}
