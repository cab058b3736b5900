package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.drmolescope.R;

import java.util.Locale;

/**
 * Hosts SettingsFragment in the content frame, under the drawer menu.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Applies the language code to the app's resources and makes it the default locale.
     */
    public static void setLocale(Context context, String code) {
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Applies the language chosen in the settings and rebuilds the screen in it.
     */
    public static void setPreferenceLocale(Activity activity, String code) {
        setLocale(activity, code);
        activity.recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        drawerToggle = MenuHandler.setupDrawer(this);
        setTitle(R.string.menu_settings);

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
