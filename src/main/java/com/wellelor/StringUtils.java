/*
 * Builds and reads local user records, turns them into JSON or ContentValues, and manages the
 * password-derived key held in static state. Profile fields go out through the put* helpers and
 * come back through readRecordFromCursor, whose column order matches getCreateTableSql. The nested
 * PasswordHasher turns a password plus a salt kept in shared preferences into an
 * "iterations:salt:hash" string, cached in encryptionKey. getEncryptionKey, resetUserSession and
 * handleDatabaseException read, replace or clear that key. Profile images are loaded and cached on
 * plain worker threads and handed back to the UI thread, and checkProfileComplete turns missing
 * profile fields into a dialog that opens the screen where they can be filled in.
 */
package com.wellelor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Utility functions for the user database: encryption keys, profile data and record serialization.
 */

public class StringUtils
{
    /**
     * Full "1000:<salt hex>:<hash hex>" string from PasswordHasher, shared by every caller. It is
     * null until a password is applied, and again after updateEncryptionKey(context, null).
     */
    private static String encryptionKey;
    /**
     * Set when getEncryptionKey starts a background sync. While it is non-null, later calls start
     * no other task; updateEncryptionKey with a password resets it.
     */
    private static GroupSyncTask syncTask;
    /**
     * Time in milliseconds of the last sync broadcast from saveProfileImage. It starts at 0, so
     * the first save always passes the 3000 ms check.
     */
    private static long lastImageSyncTime;

    /**
     * A null password only drops the cached key. A real password derives the key from the stored
     * salt, so the same password gives the same key each time, and clears syncTask so a later
     * missing key can start a fresh sync.
     */
    public static void updateEncryptionKey(Context context, String password)
    {
        if (password == null) {
            encryptionKey = null;
        } else {
            encryptionKey = PasswordHasher.setEncryptionKey(context, password);
            syncTask = null;
        }
    }

    /**
     * Matches the dialog click-listener signature so it can be used as a lambda target; the dialog
     * and button index are not used.
     */
    private static void startActivityFromDialog(Context context, Intent intent, DialogInterface dialog, int which) {
        context.startActivity(intent);
    }

    /**
     * Only the skin-app flavor adds anything. Each key goes through JSONObject.accumulate, which
     * turns an existing key into an array instead of overwriting it, so calling this twice on one
     * object doubles the entries. A null list falls back to the string already stored on the
     * patient instead of an array.
     */
    public static void putAllergiesAndMedications(Context context, JSONObject userObj, Patient patient, List<FormValue> allergies, List<CurrentMedication> medications) throws JSONException {
        if (WelleLorApplication.isSkinApp()) {
            if (allergies != null) {
                JSONArray allergyArray = new JSONArray();
                for (int i = 0; i < allergies.size(); i++) {
                    JSONObject allergyObject = new JSONObject();
                    // The four keys take FormValue getters whose names do not match the keys; this
                    // mapping has to stay in step with whatever reads these objects.
                    allergyObject.put(context.getString(R.string.name_eprescription), allergies.get(i).getValue());
                    allergyObject.put(context.getString(R.string.code_drug_allergy_name), allergies.get(i).getLabel());
                    allergyObject.put(context.getString(R.string.code_type_drug_allergy_name), allergies.get(i).getCount());
                    allergyObject.put(context.getString(R.string.rxcui), allergies.get(i).getCodeNumber());
                    allergyArray.put(allergyObject);
                }
                userObj.accumulate(context.getString(R.string.allergies), allergyArray);
            } else {
                userObj.accumulate(context.getString(R.string.allergies), patient.getDrugAllergyItemsString());
            }

            if (medications != null) {
                JSONArray medicationArray = new JSONArray();
                for (int i = 0; i < medications.size(); i++) {
                    JSONObject medicationObject = new JSONObject();
                    // Medications reuse the label, note, count and total getters of
                    // CurrentMedication for the drug name and id fields.
                    medicationObject.put(context.getString(R.string.name_eprescription), medications.get(i).getLabel());
                    medicationObject.put(context.getString(R.string.lexiGenDrugId), medications.get(i).getNote());
                    medicationObject.put(context.getString(R.string.lextDrugSynId), medications.get(i).getCountText());
                    medicationObject.put(context.getString(R.string.rxcui), medications.get(i).getTotalText());
                    medicationArray.put(medicationObject);
                }
                userObj.accumulate(context.getString(R.string.medications), medicationArray);
            } else {
                userObj.accumulate(context.getString(R.string.medications), patient.getCurrentMedicationString());
            }
        }
    }

    /**
     * Values are accumulated as they are, including nulls; there is no blank check here, unlike
     * putDemographics.
     */
    public static void putAddressInfo(Context context, JSONObject userObj, UserProfile user) throws JSONException {
        userObj.accumulate(context.getString(R.string.address), user.getAddress());
        userObj.accumulate(context.getString(R.string.secondary_address), user.getSecondaryAddress());
        userObj.accumulate(context.getString(R.string.province), user.getProvince());
        userObj.accumulate(context.getString(R.string.city), user.getCity());
        userObj.accumulate(context.getString(R.string.postal_code), user.getPostalCode());
        userObj.accumulate(context.getString(R.string.personal_phone), user.getPersonalPhone());
        userObj.accumulate(context.getString(R.string.serial_number), user.getSerialNumber());
    }

    /**
     * A blank date of birth is sent as "" rather than omitted. isBlank also counts "null" and "-1"
     * as blank.
     */
    public static void putDemographics(Context context, JSONObject userObj, Patient patient) throws JSONException {
        userObj.accumulate(context.getString(R.string.dob), !StringUtils.isBlank(patient.getDob()) ? patient.getDob() : "");
        // The health number is compared with the literal text "null" as well as a real null; both
        // become "". For example, "null" gives "" and "123" gives "123".
        userObj.accumulate(context.getString(R.string.health_no), patient.getHealthNo() != null && !patient.getHealthNo().equals("null") ? patient.getHealthNo() : "");
        userObj.accumulate(context.getString(R.string.ethnicity), patient.getEthnicity());
        // The free-text ethnicity field is sent only when the ethnicity code is 8.
        if (patient.getEthnicity() == 8) {
            userObj.accumulate(context.getString(R.string.ethnicity_other), patient.getEthnicityOther());
        }
        userObj.accumulate(context.getString(R.string.skin_type), patient.getSkinType());
        userObj.accumulate(context.getString(R.string.cancer_history), patient.getCancerHistory());
        userObj.accumulate(context.getString(R.string.family_cancer_history), patient.getFamilyCancerHistory());
        userObj.accumulate(context.getString(R.string.non_melanoma_cancer_history), patient.getNonMelanomaCancerHistory());
        // Optional fields are left out entirely when blank, rather than sent empty.
        if (!StringUtils.isBlank(patient.getCommunicationPreference())) {
            userObj.accumulate(context.getString(R.string.communication_preference), patient.getCommunicationPreference());
        }
        // The group is null-checked first because getBenefitId is called on it.
        if (patient.getGroup() != null && !StringUtils.isBlank(patient.getGroup().getBenefitId())) {
            userObj.accumulate(context.getString(R.string.group_benefit_id), patient.getGroup().getBenefitId());
        }
    }

    public static void putPersonalInfo(Context context, JSONObject userObj, UserProfile user) throws JSONException {
        userObj.accumulate(context.getString(R.string.first_name), user.getFirstName());
        userObj.accumulate(context.getString(R.string.last_name), user.getLastName());
        userObj.accumulate(context.getString(R.string.last_modified), user.getLastModified());
        userObj.accumulate(context.getString(R.string.gender), user.getGender());
        userObj.accumulate(context.getString(R.string.work_phone), user.getWorkPhone());
        userObj.accumulate(context.getString(R.string.mobile_phone), user.getMobilePhone());
        if (user.getEmailAddress() != null && user.getEmailAddress().contains("@")) {
            userObj.accumulate(context.getString(R.string.email), user.getEmailAddress().toLowerCase());
        } else if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            userObj.accumulate(context.getString(R.string.email), user.getEmailAddress());
        }
    }

    /**
     * Convenience form that sets the bitmap as the image content, not as a circular background.
     */
    public static void loadProfileImage(Activity activity, UserProfile user, View rootView) {
        loadProfileImageAsync(activity, user, rootView, false);
    }

    /**
     * Returns quietly when an argument is missing, the user has no profile image, or the layout
     * has no profile_image view. The progress bar may be absent; it is passed along as found.
     */
    public static void loadProfileImageAsync(Activity activity, UserProfile user, View rootView, boolean useBackground) {
        if (activity == null || user == null || rootView == null) {
            return;
        }

        if (!user.hasProfileImage()) {
            return;
        }

        // Setup the user profile picture.
        final ImageView profileImage = rootView.findViewById(R.id.profile_image);
        final ProgressBar imageProgressBar = rootView.findViewById(R.id.progressBar);

        // Grab the image in a background thread.
        if (profileImage == null) return;
        // Decoding or loading the bitmap runs on a new plain thread. loadThumbnailInBackground
        // posts the result back with runOnUiThread, because views must be changed on the UI
        // thread.
        Thread thread = new Thread(() -> loadThumbnailInBackground(imageProgressBar, activity, user, useBackground, profileImage));
        thread.start();
    }

    /**
     * Starts a new thread for each call with no queueing, so two calls for the same user can run
     * at the same time.
     */
    protected static void saveProfileImageAsync(final Context context, final SQLiteOpenHelper database, final UserProfile user, boolean doUpload) {
        Thread taskThread = new Thread(() -> saveProfileImage(context, user, database, doUpload));
        taskThread.start();
    }

    /**
     * Returns null in three cases: no profile picture URL, a thumbnail already cached on the user,
     * or a bitmap that cannot be loaded. So only a newly generated thumbnail leads to a database
     * write in saveProfileImage.
     */
    public static byte[] generateProfileThumbnail(Context context, UserProfile user) {
        if (StringUtils.isBlank(user.getProfilePictureUrl())) {
            return null;
        }

        if (user.getProfilePicture() == null || user.getProfilePicture().length == 0) {
            // The header dimension is in pixels as a float. It is used for both the load request
            // and the square thumbnail size, truncated to int.
            float thumbnailSize = context.getResources().getDimension(R.dimen.header_image_size);
            Bitmap bitmap = HttpRequest.loadProfileBitmap(context, user, thumbnailSize);

            if (bitmap == null) {
                return null;
            }

            int size = (int)thumbnailSize;
            // extractThumbnail scales and centre-crops to a size by size square, so a non-square
            // photo loses its edges.
            Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap, size, size);

            // Get the bytes for the writing the bitmap out to the database.
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // JPEG at quality 75 keeps the stored blob small. The thumbnail is recycled only after
            // compress has copied its pixels into the stream.
            thumbImage.compress(Bitmap.CompressFormat.JPEG, 75, blob);
            thumbImage.recycle();
            byte[] bytes = blob.toByteArray();
            // Caches the bytes on the user, so the next call sees a non-empty picture and returns
            // null.
            user.setProfilePicture(bytes);
            return bytes;
        }
        return null;
    }

    /**
     * Reads the 21 base columns by position, so the cursor must list them in the order that
     * getCreateTableSql declares them. It returns the next unread index (21) so a caller can keep
     * reading further columns from the same row.
     */
    public static int readRecordFromCursor(UserProfile user, Cursor cur) {
        int column = 0;
        // Numeric columns are read as strings and parsed with parseIntOrDefault, so a null or
        // non-numeric value becomes -1 instead of throwing.
        user.setId(StringUtils.parseIntOrDefault(cur.getString(column++)));
        user.setSsid(StringUtils.parseIntOrDefault(cur.getString(column++)));
        user.setLastModified(cur.getString(column++));
        // is_deleted is stored as the text "true" or "false" by putRecordValues; any other text
        // reads as false, and a null value throws.
        user.setDeleted(cur.getString(column++).equals("true"));
        user.setUsername(cur.getString(column++));
        user.setEmail(cur.getString(column++));
        user.setFirstName(cur.getString(column++));
        user.setLastName(cur.getString(column++));
        user.setGender(StringUtils.parseIntOrDefault(cur.getString(column++)));
        user.setDob(cur.getString(column++));
        user.setAddress(cur.getString(column++));
        user.setCountry(cur.getString(column++));
        user.setProvince(cur.getString(column++));
        user.setCity(cur.getString(column++));
        user.setPostalCode(cur.getString(column++));
        user.setPersonalPhone(cur.getString(column++));
        user.setWorkPhone(cur.getString(column++));
        user.setActivationState(StringUtils.parseIntOrDefault(cur.getString(column++)));
        user.setSerialNumber(cur.getString(column++));
        // A null or unreadable blob becomes an empty array, which the rest of the code treats as
        // "no cached thumbnail".
        user.setProfilePicture(StringUtils.getBlobOrEmpty(cur, column++));
        user.setProfilePictureUrl(cur.getString(column++));
        return column;
    }

    /**
     * Writes every column except the autoincrement id.
     */
    public static void putRecordValues(Context context, ContentValues values, UserProfile user) {
        values.put(context.getString(R.string.ssid), user.getSsid());
        values.put(context.getString(R.string.last_modified), user.getLastModified());
        // Booleans are stored as their String.valueOf text, which readRecordFromCursor compares
        // against "true".
        values.put(context.getString(R.string.is_deleted), String.valueOf(user.isDeleted()));
        values.put(context.getString(R.string.username), user.getUsername());
        values.put(context.getString(R.string.email), user.getEmailAddress());
        values.put(context.getString(R.string.first_name), user.getFirstName());
        values.put(context.getString(R.string.last_name), user.getLastName());
        values.put(context.getString(R.string.gender), user.getGender());
        values.put(context.getString(R.string.dob), user.getDob());
        values.put(context.getString(R.string.address), user.getAddress());
        values.put(context.getString(R.string.country), user.getCountry());
        values.put(context.getString(R.string.province), user.getProvince());
        values.put(context.getString(R.string.city), user.getCity());
        values.put(context.getString(R.string.postal_code), user.getPostalCode());
        values.put(context.getString(R.string.personal_phone), user.getPersonalPhone());
        values.put(context.getString(R.string.work_phone), user.getWorkPhone());
        values.put(context.getString(R.string.mobile_phone), user.getMobilePhone());
        values.put(context.getString(R.string.is_activated), user.getActivationState());
        values.put(context.getString(R.string.serial_number), user.getSerialNumber());
        // An empty thumbnail is left out rather than written, so an update does not replace a
        // stored blob with nothing.
        if(user.getProfilePicture() != null && user.getProfilePicture().length > 0) {
            values.put(context.getString(R.string.profile_picture), user.getProfilePicture());
        }
        values.put(context.getString(R.string.profile_picture_url), user.getProfilePictureUrl());
    }

    /**
     * Derives keys and password hashes with PBKDF2 and does AES encryption keyed from a password.
     * Every hash string it produces has the form "iterations:salt hex:hash hex".
     */
    public static class PasswordHasher
    {
        /**
         * The salt in shared preferences decides which path runs. Without one, a new random salt
         * is made and saved. With one, it is reused so the same password yields the same key
         * string. It returns null if the context is null or the algorithm is unavailable, after
         * logging the error.
         */
        public static String setEncryptionKey(Context context, String password) {
            if (context == null) {
                return null;
            }

            SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String salt = sharedPrefs.getString(context.getString(R.string.key_salt), null);
            String encryptionKey = null;
            try {
                if (salt == null) {
                    // Hash the password with a new random salt.
                    encryptionKey = PasswordHasher.createHash(password.toCharArray());
                    // Index 1 of "1000:salt:hash" is the salt hex (48 characters for 24 bytes).
                    // Index 2, the derived hash, is not stored here.
                    String saveSalt = encryptionKey.split(":")[1];
                    // Save the salt so the same key can be derived later.
                    sharedPrefs.edit().putString(context.getString(R.string.key_salt), saveSalt).apply();
                } else {
                    encryptionKey = PasswordHasher.hashWithSalt(password.toCharArray(), PasswordHasher.hexToBytes(salt));
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                AppLogger.logWarning(context, e, StringUtils.class, "caught NoSuchAlgorithmException | InvalidKeySpecException at setEncryptionKey in StringUtils. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
            }
            return encryptionKey;
        }

        /**
         * Stores a full hash string under the password key, with its own random salt each call,
         * separate from the encryption-key salt. commit writes synchronously, so the hash is on
         * disk before this returns. If hashing fails, null is written.
         */
        public static void storePassword(Context context, String password) {
            String encryptionKey = null;
            try {
                encryptionKey = PasswordHasher.createHash(password.toCharArray());
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                // The hash stays null if it cannot be computed.
            }

            // Store the password hash in shared preferences.
            if (context != null) {
                SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                sharedPrefs.edit().putString(context.getString(R.string.key_password), encryptionKey).commit();
            }
        }

        /**
         * Expects correctHash in the three-part format that createHash writes; a malformed string
         * throws from the split indexing or the parsing.
         */
        public static boolean verifyPassword(String candidatePassword, String correctHash) throws NoSuchAlgorithmException, InvalidKeySpecException {
            return verifyHashString(candidatePassword.toCharArray(), correctHash);
        }

        // 1000 iterations
        public static String createHash(char[] candidatePassword) throws NoSuchAlgorithmException, InvalidKeySpecException
        {
            // Draws 24 random salt bytes, so every call gives a different string even for the same
            // password.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[24];
            random.nextBytes(salt);
            return PasswordHasher.hashWithSalt(candidatePassword, salt);
        }

        public static String hashWithSalt(char[] candidatePassword, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
            // 24 bytes of output means a 192-bit key request; the resulting hash hex is 48
            // characters.
            byte[] hash = pbkdf2(candidatePassword, salt, 1000, 24);
            // For example, a 24-byte salt and a 24-byte hash give "1000:" followed by 48 hex
            // digits, a colon, and 48 more.
            return 1000 + ":" + toHex(salt) + ":" +  toHex(hash);
        }

        /**
         * Verifies a password given a string hash of the correct password
         *
         * @param candidatePassword the password to check
         * @param correctHash       a password hash which can be obtained from PasswordHasher.createHash
         * @return true if correct, false if not
         */
        public static boolean verifyHashString(char[] candidatePassword, String correctHash) throws NoSuchAlgorithmException, InvalidKeySpecException {

            // Decode the hash into its parameters
            String[] params = correctHash.split(":");
            // Iterations, salt and length are taken from the stored string rather than constants,
            // so hashes made with other parameters still verify.
            int iterations = Integer.parseInt(params[0]);
            byte[] salt = PasswordHasher.hexToBytes(params[1]);
            byte[] hash = PasswordHasher.hexToBytes(params[2]);

            // Compute the hash of the provided password, using the same salt, iteration count, and hash length
            byte[] testHash = pbkdf2(candidatePassword, salt, iterations, hash.length);

            // Compare the hashes in constant time. The password is correct if both hashes match.
            return PasswordHasher.constantTimeEquals(hash, testHash);
        }

        /**
         * Returns "" for null or empty input and for any exception, so a wrong password on decrypt
         * cannot be told apart from empty data. Because the salt array is fixed, one password
         * always derives the same 24-byte AES key, which decrypt needs in order to rebuild the key
         * used to encrypt.
         */
        private static String aesCrypt(String password, String input, int opMode) {
            if (input == null || input.length() <= 0) {
                return "";
            }

            // Derive the key
            try {
                final Cipher cipher = Cipher.getInstance("AES");
                String hashValue = PasswordHasher.hashWithSalt(password.toCharArray(), new byte[24]);
                // Only the third field, the raw PBKDF2 output, becomes key material; 24 bytes
                // selects AES-192.
                byte hashedPassString[] = PasswordHasher.hexToBytes(hashValue.split(":")[2]);
                SecretKeySpec secretKey = new SecretKeySpec(hashedPassString, "AES");

                // Initialize the cipher
                cipher.init(opMode, secretKey);

                if (opMode == Cipher.ENCRYPT_MODE) {
                    // Encryption reads the platform default charset and returns hex, and
                    // decryption parses hex and rebuilds text with the default charset. The two
                    // directions must therefore run with the same default charset.
                    byte[] inputBytes = input.getBytes();
                    byte[] outputBytes = cipher.doFinal(inputBytes);
                    return PasswordHasher.toHex(outputBytes);
                } else {
                    byte[] hexBytes = PasswordHasher.hexToBytes(input);
                    byte[] stringBytes = cipher.doFinal(hexBytes);
                    return new String(stringBytes);
                }
            } catch (Exception loginError) {
                return "";
            }
        }

        // Array equality test that takes constant time
        private static boolean constantTimeEquals(byte[] a, byte[] b) {
            // Starts from the XOR of the two lengths, so arrays of different length never compare
            // equal. It also ORs the XOR of each shared byte position without stopping early. For
            // example, {1,2} against {1,3} gives diff 1 and returns false.
            int diff = a.length ^ b.length;
            for (int i = 0; i < a.length && i < b.length; i++)
                diff |= a[i] ^ b[i];
            return diff == 0;
        }

        private static byte[] hexToBytes(String hex) {
            // Reads two hex characters per byte; an odd trailing character is ignored. For
            // example, "0a1f" becomes {0x0a, 0x1f}.
            byte[] binary = new byte[hex.length() / 2];
            for (int i = 0; i < binary.length; i++) {
                binary[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
            }
            return binary;
        }

        private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException
        {
            // PBEKeySpec takes the key length in bits, so the byte count is multiplied by 8.
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return skf.generateSecret(spec).getEncoded();
        }

        // Convert bytes to hex string
        private static String toHex(byte[] array) {
            // Signum 1 makes the bytes read as an unsigned number. toString(16) then drops leading
            // zeros, which the padding below restores.
            BigInteger bi = new BigInteger(1, array);
            String hex = bi.toString(16);
            int paddingLength = (array.length * 2) - hex.length();
            if(paddingLength > 0) {
                // Formats the number 0 padded to paddingLength digits, which gives that many '0'
                // characters. For example, bytes {0x0a, 0xbc} give "abc", padding 1, and the
                // result "0abc".
                return String.format("%0"  +paddingLength + "d", 0) + hex;
            } else {
                return hex;
            }
        }
    }

    /**
     * Result is a hex string, or "" for empty input or any failure.
     */
    protected static String encryptString(String password, String plainString) {
        return PasswordHasher.aesCrypt(password, plainString, Cipher.ENCRYPT_MODE);
    }

    /**
     * Expects the hex output of encryptString made with the same password; otherwise it returns
     * "".
     */
    protected static String decryptString(String password, String encryptedString) {
        return PasswordHasher.aesCrypt(password, encryptedString, Cipher.DECRYPT_MODE);
    }

    /**
     * Removing the stored salt first forces setEncryptionKey to create a new random salt, so the
     * new password gets a new key string. With no key loaded, nothing old can be read, so local
     * data is wiped before the new key is set. With a key loaded, images are read before the key
     * changes and re-saved afterwards.
     */
    public static void resetUserSession(Context context, String password) {
        if (context == null) {
            return;
        }
        // Set the salt to null.
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        sharedPrefs.edit().remove(context.getString(R.string.key_salt)).commit();
        ImageRepository imageRepository = ImageRepository.getInstance(context);

        // No encryption key is active yet
        if (encryptionKey == null) {
            // Clear the existing databases and images.
            PatientDatabaseHandler.clearDatabase(context);
            DoctorDatabase.deleteDoctorDatabase(context);
            ImageRepository.resetImages(context);
            updateEncryptionKey(context, password);
        } else {
            // Get all the images in the database while the old encryption key is still active
            List<SnapItem> imageRecords = imageRepository.getAllImagesForRecrypt(password);
            // Set the encryption key to the new password before the databases are recrypted
            encryptionKey = PasswordHasher.setEncryptionKey(context, password);
            // Save the records again in the background with the new key.
            (new SaveRecordsTask(imageRepository, imageRecords)).execute();
        }
    }

    /**
     * Runs recryptImages off the UI thread on an AsyncTask; it keeps the ImageRepository and the
     * record list captured before the key changed.
     */
    private static class SaveRecordsTask extends AsyncTask<Void, Void, Void> {
        private ImageRepository database;
        private List<SnapItem> records;

        public SaveRecordsTask(ImageRepository database, List<SnapItem> records) {
            this.database = database;
            this.records = records;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            database.recryptImages(records);
            return null;
        }
    }

    /**
     * Every exception is logged. Cleanup happens only when the failing database belongs to the
     * current role (doctor database for a doctor, patient database for a patient) and the message
     * contains the encryption-error text. For example, an encryption error from the doctor
     * database while a patient is logged in is only logged.
     */
    public static void handleDatabaseException(Context context, Exception e, SQLiteOpenHelper database) {
        // Log every exception; only encryption errors on the current user's database force a logout.
        String message = e.getMessage();
        AppLogger.logWarning(context, e, StringUtils.class, "caught SQLiteException while getting database: " + message, -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);

        boolean forceLogout = ((database instanceof DoctorDatabase) && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR ||
                               (database instanceof PatientDatabaseHandler) && LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT);

        if (forceLogout && e.getMessage() != null && e.getMessage().contains(context.getString(R.string.error_database_encryption))) {
            // The key is cleared first, then both databases are removed and the session id
            // dropped, before the logout request.
            updateEncryptionKey(context, null);
            DoctorDatabase.deleteDoctorDatabase(context);
            PatientDatabaseHandler.clearDatabase(context);
            SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            sharedPrefs.edit().remove(context.getString(R.string.key_sessionid)).apply();
            HttpRequest.logout(context);
        }
    }

    /**
     * Same check with no mole, so the extra mole-related fields are never required.
     */
    public static boolean isProfileComplete(Context context, Patient userProfile)
    {
        return checkProfileComplete(context, userProfile, null);
    }

    /**
     * Returns true only when no required field is blank and no e-prescription data is missing;
     * otherwise it logs the result and may show a dialog. The profile is first replaced by the
     * stored patient record, so fields not yet saved do not count.
     */
    public static boolean checkProfileComplete(Context context, Patient userProfile, MoleBase mole)
    {
        if (context == null || userProfile == null) {
            return false;
        }

        userProfile = new PatientDatabaseHandler(context).findExistingPatient(userProfile);
        List<String> missingEntries = new ArrayList<>();
        Intent nextActivityIntent = null;

        // LinkedHashMap keeps insertion order, so the message lists fields in this order. Putting
        // the same key again replaces its value but keeps its first position.
        LinkedHashMap<Integer, String> toCheck = new LinkedHashMap<>();
        // These values are always required, for any app.
        toCheck.put(R.string.form_first_name, userProfile.getFirstName());
        toCheck.put(R.string.form_last_name, userProfile.getLastName());
        toCheck.put(R.string.form_dob, userProfile.getDob());
        // Numeric fields are checked as text, and isBlank treats "-1" as blank. So a gender of -1
        // counts as missing, while 0 counts as present.
        toCheck.put(R.string.form_gender, String.valueOf(userProfile.getGender()));
        toCheck.put(R.string.form_address, userProfile.getAddress());
        toCheck.put(R.string.form_city, userProfile.getCity());
        toCheck.put(R.string.form_province, userProfile.getProvince());
        toCheck.put(R.string.form_postal_code, userProfile.getPostalCode());
        toCheck.put(R.string.form_email, userProfile.getEmailAddress());
        if (WelleLorApplication.isDermTechOrSkinApp()) {
            toCheck.put(R.string.mobilePhone, userProfile.getMobilePhone());
        }

        // May be null. The skin-type and ethnicity requirements below are then skipped, and
        // hasMissingErxInfo falls back to its own defaults.
        PrescriptionSettings settings = (new PrescriptionSettings()).loadFirst(context);

        // Skin app requirements come from the prescription settings; 3 means the information is required.
        if (WelleLorApplication.isSkinApp() && settings != null) {
            // Ethnicity is only required if the prescription settings say so.
            if (settings.loadEthnicity(context) == 3) {
                toCheck.put(R.string.form_ethnicity, String.valueOf(userProfile.getEthnicity()));
            }
            // Skin type is only required if the prescription settings say so.
            if (settings.loadSkinType(context) == 3) {
                toCheck.put(R.string.form_skin_type, String.valueOf(userProfile.getSkinType()));
            }
        }

        // Additional details required if this is for a new mole in the WelleLor app.
        if (WelleLorApplication.isWellelor() && mole != null && mole.getMoleType() == 0) {
            // These keys may already be present from the prescription-settings block; the put just
            // replaces the value.
            toCheck.put(R.string.form_ethnicity, String.valueOf(userProfile.getEthnicity()));
            toCheck.put(R.string.form_skin_type, String.valueOf(userProfile.getSkinType()));
            toCheck.put(R.string.form_cancer_history, String.valueOf(userProfile.getCancerHistory()));
            toCheck.put(R.string.form_family_cancer_history, String.valueOf(userProfile.getFamilyCancerHistory()));
        }

        //Cycle through the toCheck entries, and ensure they're not blank (i.e. user's profile is complete)
        for (Map.Entry<Integer, String> entry : toCheck.entrySet())
        {
            if (StringUtils.isBlank(entry.getValue()))
            {
                // Field labels come from string resources and are lowercased to fit inside the
                // sentence.
                missingEntries.add(context.getString(entry.getKey()).toLowerCase());
            }
        }

        String errorMessage = null;
        nextActivityIntent = null;
        if (missingEntries.size() > 0)
        {
            // With missing fields a, b and c the text becomes "a, b" plus " and " plus "c". With a
            // single field it is just that field.
            errorMessage = "";
            // This format should result in: "first name, last name, date of birth and gender have ..." for messages describing multiple missing fields.
            if (missingEntries.size() > 1)
            {
                // Join all entries into a comma separated list, except the last one.
                errorMessage = TextUtils.join(", ", missingEntries.subList(0, missingEntries.size() - 1));
                // Add an 'and' if there are at least two items.
                errorMessage = errorMessage.concat(" ").concat(context.getString(R.string.and)).concat(" ");
            }
            // Add the last entry.
            errorMessage = errorMessage.concat(missingEntries.get(missingEntries.size() - 1));

            nextActivityIntent = new Intent(context, PatientInformationActivity.class);
            nextActivityIntent.putExtra(context.getString(R.string.intent_profile_incomplete_for_submission), true);
        } else if (hasMissingErxInfo(context, userProfile, settings)) {
            missingEntries.add(context.getString(R.string.erx_information));
            errorMessage = context.getString(R.string.erx_information);
            nextActivityIntent = new Intent(context, EPrescriptionActivity.class);
            nextActivityIntent.putExtra(context.getString(R.string.overview_update), true);
        }

        // Show a dialog if the user's profile is incomplete
        if (errorMessage != null) {
            // The plural resource is picked by the entry count, with the joined field list as its
            // argument.
            errorMessage = context.getResources().getQuantityString(R.plurals.message_missing_information, missingEntries.size(), errorMessage);
            AppLogger.logResult(context, errorMessage, AppLogger.ActionType.create, SyncedRecord.EntityType.PATIENT, userProfile.getSsid(), userProfile.getUuid(), "failure", AppLogger.Severity.warning);

            if(WelleLorApplication.isWellelor()) {
                // In this flavor the detailed list is shown only in the log; the dialog gets a
                // generic incomplete-profile message.
                errorMessage = context.getResources().getString(R.string.error_incomplete_profile);

                if(mole != null) {
                    //Go to needed screen by 'mole type'
                    if(mole.getMoleType() == 0) { //New Mole
                        nextActivityIntent.putExtra("mole_type_mole", (mole.getMoleType() == 0));
                    }
                }
            }

            // Safe to dereference: both branches that set errorMessage also created the intent.
            nextActivityIntent.putExtra(context.getString(R.string.intent_parent_class_patient), true);

            // Other flavors get only the log entry and the false result, with no dialog.
            if (WelleLorApplication.isWellelor() || WelleLorApplication.isSkinApp()) {
                showIncompleteProfileDialog(context, errorMessage, nextActivityIntent);
            }
        }

        return missingEntries.size() == 0;
    }

    /**
     * Only the skin-app flavor can report missing e-prescription data. Each blank item counts only
     * if its setting is 3. With no settings, blank allergies or medications always count, and a
     * blank pharmacy counts only for a country equal to the United States string, ignoring case.
     */
    private static boolean hasMissingErxInfo(Context context, Patient userProfile, PrescriptionSettings settings) {
        if (!WelleLorApplication.isSkinApp() || context == null || userProfile == null) {
            return false;
        }

        boolean allergiesMissing = StringUtils.isBlank(userProfile.getDrugAllergyItemsString());
        boolean medicationsMissing = StringUtils.isBlank(userProfile.getCurrentMedicationString());
        boolean missingPharmacy = StringUtils.isBlank(userProfile.getPharmacyString());

        // 3 means the information is required.
        if (settings != null) {
            allergiesMissing = allergiesMissing && settings.loadAllergies(context) == 3;
            medicationsMissing = medicationsMissing && settings.loadMedications(context) == 3;
            missingPharmacy = missingPharmacy && settings.loadPharmacy(context, userProfile.getCountry()) == 3;
        } else {
            missingPharmacy = missingPharmacy && userProfile.getCountry().equalsIgnoreCase(context.getString(R.string.united_states));
        }

        return allergiesMissing || medicationsMissing || missingPharmacy;
    }

    /**
     * Needs a BaseActivity to build the dialog; any other context shows nothing. The positive
     * button label is changed to "next" after the dialog is built, and the click opens the given
     * intent.
     */
    private static void showIncompleteProfileDialog(Context context, String message, Intent intent)
    {
        if (!(context instanceof BaseActivity)) {
            return;
        }

        int title = WelleLorApplication.isSkinApp() ? R.string.title_missing_information : R.string.error_incomplete_profile_title;
        BaseActivity activity = (BaseActivity) context;

        activity.buildClickDialog(message, context.getString(title),
                (dialogInterface, which) -> startActivityFromDialog(context, intent, dialogInterface, which))
                .getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.next);
    }

    /**
     * Table and column names come from string resources and are formatted straight into the
     * statement. Any failure is logged and swallowed, such as the column already existing, so
     * callers cannot tell whether the column was added.
     */
    public static void addColumn(Context context, SQLiteDatabase database, int tableName, int columnName, String dataType) {
        try {
            String sqlCommand = String.format("ALTER TABLE %s ADD COLUMN %s %s;", context.getString(tableName), context.getString(columnName), dataType);
            AppLogger.logInfo(context, String.format("SQL: %s", sqlCommand));
            database.execSQL(sqlCommand);
        } catch (Exception e) {
            AppLogger.logException(context, e, context.getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.none, "", "");
        }
    }

    /**
     * Returns only the comma-separated column definitions, with no CREATE TABLE prefix or
     * parentheses and a trailing comma. Its order is the positional order readRecordFromCursor
     * relies on, so the two must change together.
     */
    public static String getCreateTableSql(Context context) {
        String createTableSql = context.getString(R.string.id) + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                context.getString(R.string.ssid) + " INTEGER," +
                context.getString(R.string.last_modified) + " TEXT," +
                context.getString(R.string.is_deleted) + " TEXT," +
                context.getString(R.string.username) + " TEXT," +
                context.getString(R.string.email) + " TEXT," +
                context.getString(R.string.first_name) + " TEXT," +
                context.getString(R.string.last_name) + " TEXT," +
                context.getString(R.string.gender) + " INTEGER," +
                context.getString(R.string.dob) + " TEXT," +
                context.getString(R.string.address) + " TEXT," +
                context.getString(R.string.country) + " TEXT," +
                context.getString(R.string.province) + " TEXT," +
                context.getString(R.string.city) + " TEXT," +
                context.getString(R.string.postal_code) + " TEXT," +
                context.getString(R.string.personal_phone) + " TEXT," +
                context.getString(R.string.work_phone) + " TEXT," +
                context.getString(R.string.is_activated) + " INTEGER," +
                context.getString(R.string.serial_number) + " TEXT," +
                context.getString(R.string.profile_picture) + " BLOB," +
                context.getString(R.string.profile_picture_url) + " TEXT"
                + ",";
        return createTableSql;
    }

    /**
     * Returns the cached key, which may be null. When it is null, the context is an eligible
     * activity or the sync service, and a username is stored, it also starts a group sync on a
     * plain thread; that call still returns null. Login, guest registration, and the
     * social-account form without a valid session are excluded.
     */
    public static String getEncryptionKey(Context context)
    {
        // This will be null on application start.
        if (encryptionKey == null && context != null) {
            // Without a key, start a sync task for the stored username in the background.
            if (!(context instanceof LoginActivity) && !(context instanceof Activity && ((Activity) context).getIntent().getBooleanExtra("guest_register_extra", false)) &&
                    ((context instanceof Activity) || context instanceof SyncPushService) &&
                    (!(context instanceof PatientInformationActivity)
                            || ((PatientInformationActivity) context).formMode != UserInformationActivity.FormMode.socialAccount
                            || HttpRequest.hasValidSession())) {
                // Read the stored username from the shared preferences.
                SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                String username = sharedPrefs.getString(context.getString(R.string.username), null);
                if (syncTask == null && username != null) {
                    // Assigned before the thread starts, so the null check above stops further
                    // calls from starting another sync until updateEncryptionKey resets the field.
                    syncTask = new GroupSyncTask(context, username, true);
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            syncTask.doInBackground();
                        }
                    })).start();
                }
            }
        }
        return encryptionKey;
    }

    /**
     * Takes field 2 of the key string, the PBKDF2 output, giving 24 bytes from 48 hex characters.
     * It assumes a key is present; the split is called on whatever getEncryptionKey returns.
     */
    public static byte[] getEncryptionKeyBytes(Context context) {
        String key = getEncryptionKey(context);
        String[] keyParts = key.split(":");
        return PasswordHasher.hexToBytes(keyParts[2]);
    }

    /**
     * Returns -1 for null or non-numeric text, since Integer.parseInt throws NumberFormatException
     * for both. For example, "42" gives 42, "abc" gives -1, and null gives -1.
     */
    public static int parseIntOrDefault(String text) {
        int result = -1;
        try {
            result = Integer.parseInt(text);
        } catch (NumberFormatException e) {

        }
        return result;
    }

    /**
     * A null column, or any error while reading it, gives an empty array, never null.
     */
    public static byte[] getBlobOrEmpty(Cursor cur, int column) {
        try {
            if (!cur.isNull(column)) {
                return cur.getBlob(column);
            }
        } catch (Throwable e) {
        }
        return new byte[0];
    }

    /**
     * Same as getBlobOrEmpty but for text: a null or unreadable column gives "".
     */
    public static String getStringOrEmpty(Cursor cur, int column) {
        try {
            if (!cur.isNull(column)) {
                return cur.getString(column);
            }
        } catch (Throwable e) {
        }
        return "";
    }

    public static boolean isBlank(String string)
    {
        return isBlankOrEmptyList(string, false);
    }

    /**
     * Treats as blank: null, whitespace only, the literal "null", and "-1", plus "[]" when
     * isJsonArray is set. For example, "  " and "-1" are blank, and "0" is not.
     */
    public static boolean isBlankOrEmptyList(String string, boolean isJsonArray)
    {
        if (string == null || string.trim().isEmpty() || string.equals("null") || string.equals("-1")) {
            return true;
        }
        if (isJsonArray) {
            if(string.equals("[]")){
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the end and returns the first index whose object lacks a true is_deleted.
     * optBoolean makes a missing flag count as active, and entries that are not objects are
     * skipped. It returns -1 for an empty array or when all items are deleted.
     */
    public static int findLastActiveIndex(JSONArray jsonItems) {
        //Get the index of the last item in the dataset that is not marked as deleted
        int lastActiveIndex = -1;
        for (int i = jsonItems.length() - 1; i >= 0; i--) {
            try {
                if (!jsonItems.getJSONObject(i).optBoolean("is_deleted")) {
                    lastActiveIndex = i;
                    break;
                }
            } catch(JSONException ignored) {
            }
        }

        return lastActiveIndex;
    }

    /**
     * Compares the current user id with the serialized doctor fields when the role is doctor, and
     * with the patient fields otherwise. optInt reads a missing or non-numeric key as 0.
     */
    public static boolean isOwnedByCurrentUser(Context context, JSONObject jsonObj) {
        if (context == null || jsonObj == null) {
            return false;
        }
        int userId = SessionState.getUserId(context);
        if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            int doctorSsId = jsonObj.optInt(context.getString(R.string.doctor_ssid));
            int doctorId = jsonObj.optInt(context.getString(R.string.doctor_id));
            // Return true if the serialized doctor id or ssid matches the current user id.
            return doctorSsId == userId || doctorId == userId;
        } else {
            int patientSsId = jsonObj.optInt(context.getString(R.string.patient_ssid));
            int patientId = jsonObj.optInt(context.getString(R.string.patient_id));
            // Return true if the serialized patient id or ssid matches the current user id.
            return patientSsId == userId || patientId == userId;
        }
    }

    /**
     * Runs on the UI thread. It hides the progress bar, then either sets a circle-cropped copy as
     * the view background or sets the bitmap as the image itself.
     */
    private static void applyThumbnail(ProgressBar progressBar, boolean useBackground, Bitmap bitmap, ImageView profileImage, Activity activity)
    {
        HttpRequest.setProgressVisible(progressBar, false);
        if (useBackground) {
            Bitmap background = BitmapUtils.cropToCircle(bitmap);
            profileImage.setBackground(new BitmapDrawable(activity.getResources(), background));
        } else {
            profileImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs on a worker thread. A cached thumbnail is decoded locally; otherwise the bitmap is
     * loaded through HttpRequest at the records thumbnail size, which is a different dimension
     * from generateProfileThumbnail.
     */
    private static void loadThumbnailInBackground(ProgressBar progressBar, Activity activity, UserProfile user, boolean useBackground, ImageView profileImage) {
        HttpRequest.setProgressVisible(progressBar, true);
        float thumbnailSize = activity.getResources().getDimension(R.dimen.records_thumbnail_size);
        Bitmap bitmap;
        // Check if the thumbnail image has been set already.
        byte[] raw = user.getProfilePicture();
        if (raw != null && raw.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
        } else {
            bitmap = HttpRequest.loadProfileBitmap(activity, user, thumbnailSize);
        }
        activity.runOnUiThread(() -> applyThumbnail(progressBar, useBackground, bitmap, profileImage, activity));
    }

    /**
     * Does work only when generateProfileThumbnail produced new bytes. They go to whichever of the
     * two database types was passed; any other helper gets no database write, though the broadcast
     * check still runs.
     */
    private static void saveProfileImage(Context context, UserProfile user, SQLiteOpenHelper database, boolean doUpload) {
        // Cache the profile bitmap locally.
        byte[] raw = generateProfileThumbnail(context, user);

        if (raw != null && raw.length > 0) {
            if (database instanceof PatientDatabaseHandler) {
                ((PatientDatabaseHandler) database).updateProfilePicture(user, raw);
            } else if (database instanceof DoctorDatabase) {
                ((DoctorDatabase) database).updateProfileThumbnail(user, raw);
            }

            // Broadcast that the local version is out of date with the server.
            long now = System.currentTimeMillis();
            // doUpload always broadcasts; otherwise broadcasts are spaced at least 3000 ms apart.
            // For example, two saves 1 s apart without doUpload send one broadcast, and the second
            // does not update the timestamp.
            if (doUpload || Math.abs(now - lastImageSyncTime) > (long) 3000) {
                lastImageSyncTime = now;
                context.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
            }
        }
    }
}
