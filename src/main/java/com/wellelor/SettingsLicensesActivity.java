/*
 * Shows the full text of each license file in an asset folder, one list row per file. onCreate
 * lists the folder named by a string resource, reads each file into a single string and binds
 * those strings to the ListView in the order the listing returned.
 */
package com.wellelor;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.drmolescope.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SettingsLicensesActivity extends BaseActivity {

    /**
     * Closes the screen; the view argument is ignored.
     */
    public void cancel(View unused) {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_licenses);
        setTitle(R.string.preference_summary_licenses);
        String location = getString(R.string.preference_licenses_file_path);

        List<String> licenses = new ArrayList<>();
        // Starts empty, so if the listing fails the loop reads nothing and the screen shows an
        // empty list.
        String[] licenseFiles = new String[0];

        AssetManager assetManager = getAssets();
        try {
            licenseFiles = assetManager.list(location);
        } catch (IOException fileException) {
            AppLogger.logWarning(this, fileException, getClass(),
                    "caught IOException in SettingsLicensesActivity while getting files from path: " + location
                            + ". Exception is: " + fileException.getMessage(), -1, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }

        for (String licenseFile : licenseFiles) {
            try {
                // The asset path joins folder and file with "/"; folder "x" and file "y.txt" give
                // "x/y.txt".
                InputStream is = assetManager.open(location + "/" + licenseFile);
                // Reads with the platform default charset. Each line gets its "\n" back, so the
                // row keeps the file's line breaks and ends with one.
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder contentBuilder = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    contentBuilder.append(line);
                    contentBuilder.append("\n");
                }
                // A string is added only after its whole file is read, so a file that fails
                // partway is left out while the other files still load.
                licenses.add(contentBuilder.toString());
                is.close();
            } catch (Exception commonExceptions) {
                AppLogger.logWarning(this, commonExceptions, getClass(),
                        "caught IllegalStateException | IOException in SettingsLicensesActivity. Exception is: "
                                + commonExceptions.getMessage(), -1, "",
                        AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
            }
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.list_item_licenses, licenses);
        ListView licensesList = findViewById(R.id.listView);
        licensesList.setAdapter(adapter);
    }
}
