/*
 * Shows the DermTech landing screen with sign-in, register and guest buttons. When the host is a
 * LoginActivity, sign-in and register switch that activity's fragment and store -1 as the current
 * user in the app's shared preferences. Register first signs out of the server, Google and
 * Facebook. The guest button's view is set to GONE, but its handler resets the guest records in
 * the sync and patient stores, stores a random password encrypted under the placeholder UUID, and
 * opens BodyMapActivity to add a submission.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import java.security.SecureRandom;

public class DermtechLandingFragment extends Fragment {

    /**
     * Builds a 20-character string with SecureRandom: for each position it picks one of three
     * groups with equal chance, then one character from that group. The letter pool has 52
     * characters, digits 10 and specials 8, so one given letter has a 1/3 × 1/52 chance at each
     * position and one given special has 1/3 × 1/8.
     */
    private String generateSecurePassword() {
        String lowercaseLetters = "abcdefghijklmnopqrstuvwxyz";
        String uppercaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String letters = uppercaseLetters + lowercaseLetters;
        String specialChars = "!@#$%&*?";
        String digits = "1234567890";

        int length = 20;
        SecureRandom random = new SecureRandom();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            // nextInt(3) only yields 0 to 2, so the default branch is never reached and each pass
            // appends exactly one character.
            int category = random.nextInt(3);  // 0->letter, 1->digit, 2->special

            switch (category) {
                case 0:
                    sb.append(letters.charAt(random.nextInt(letters.length())));
                    break;
                case 1:
                    sb.append(digits.charAt(random.nextInt(digits.length())));
                    break;
                case 2:
                    sb.append(specialChars.charAt(random.nextInt(specialChars.length())));
                    break;
                default:
                    break;
            }
        }

        return sb.toString();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dermtech_landing, container, false);
        final Activity activity = getActivity();
        // The preferences file name comes from a string resource, and all three click handlers
        // below share this one SharedPreferences object.
        final SharedPreferences sp = activity.getSharedPreferences(activity.getString(R.string.shared_preferences),
                Context.MODE_PRIVATE);
        // setFragment exists only on LoginActivity, so in any other host the sign-in and register
        // buttons get no listener.
        if (activity instanceof LoginActivity) {
            final LoginActivity la = (LoginActivity) activity;
            v.findViewById(R.id.dermtech_login).setOnClickListener(
                    v1 -> {
                        la.setFragment(la.loginFragment);
                        // commit() writes synchronously, so -1 (no current user) is stored before
                        // the handler returns.
                        sp.edit()
                                .putInt(activity.getString(R.string.key_current_user), -1)
                                .commit();
                    }
            );
            v.findViewById(R.id.dermtech_register).setOnClickListener(
                    v1 -> {
                        // Clears any earlier server, Google and Facebook sign-in before the
                        // register screen is shown.
                        HttpRequest.logout(activity);
                        LoginGoogleFragment.logout(activity);
                        LoginFacebookFragment.logout(activity, true);
                        la.setFragment(la.dermtechRegisterFragment);
                        sp.edit()
                                .putInt(activity.getString(R.string.key_current_user), -1)
                                .commit();
                    }
            );
        }
        // The guest view is hidden here, so its listener below runs only if something makes the
        // view visible again.
        v.findViewById(R.id.dermtech_guest).setVisibility(View.GONE);
        v.findViewById(R.id.dermtech_guest).setOnClickListener(
                v1 -> {
                    PageChangeClickListener.Current.setGuest(activity);
                    // The key is set to null and then changed to the placeholder UUID before guest
                    // records are reset. The guest password is later encrypted with that same
                    // placeholder.
                    UserDatabaseUtil.setEncryptionKey(activity, null);
                    UserDatabaseUtil.changeEncryptionKey(activity, SyncEntity.getUuidPlaceholder());
                    PageChangeClickListener.Current.setPatient(activity, null);
                    SyncDatabaseHandler.getInstance(activity).resetGuest(activity);
                    PatientDatabaseHandler pdbh = new PatientDatabaseHandler(activity);
                    pdbh.resetGuest();
                    String guestPassword = generateSecurePassword();
                    // createHash receives the plain password. The encrypted form is what goes into
                    // preferences under key_encryption, and apply() writes it asynchronously.
                    UserDatabaseUtil.PasswordHash.createHash(getActivity(), guestPassword);
                    final String hashedGuestPassword = UserDatabaseUtil.encrypt(guestPassword,
                            SyncEntity.getUuidPlaceholder());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(getString(R.string.key_encryption), hashedGuestPassword).apply();
                    MixpanelUtil.continueAsGuest();
                    // The extras put BodyMapActivity in ADD mode for a DermTech submission and
                    // carry DERM_TECH_REQUEST as "requestCode". Because startActivity is used, no
                    // result comes back to this fragment.
                    Intent intent = new Intent(getActivity(), BodyMapActivity.class);
                    intent.putExtra("task", BodyMapActivity.ADD);
                    intent.putExtra("dermtech submission", true);
                    intent.putExtra("requestCode", BodyMapActivity.DERM_TECH_REQUEST);
                    startActivity(intent);
                }
        );
        return v;
    }
}
