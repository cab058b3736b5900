package com.wellelor;

import android.content.Context;

/**
 * Signs the user out of both social logins: Google first, then a full Facebook logout, the same
 * pair the logout paths call one after another.
 */
public class SocialLoginHelper {

    public static void signOut(Context context) {
        GoogleLoginFragment.signOutGoogle(context);
        FacebookLoginFragment.logoutFacebook(context, true);
    }
}
