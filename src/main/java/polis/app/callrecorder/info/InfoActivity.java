/*
 * Shows the app's about screen: onCreate applies the stored theme, installs a toolbar whose
 * navigation arrow acts as Back, and places InfoFragment into the content container. The fragment
 * inflates the info preference screen and writes the installed package's version name into the
 * summary of the "about" entry.
 */
package polis.app.callrecorder.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Settings;

/**
 * Activity to show about information
 */
public class InfoActivity extends AppCompatActivity {

    /**
     * Loading preferences and build UI
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings is initialised and the dark theme chosen before super.onCreate and
        // setContentView, so that the views inflated afterwards use that theme.
        Settings settings = Settings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            Logger.log("InforActivity: ", "Set dark theme");
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);


        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.info));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The framework fragment manager is used here because InfoFragment extends the framework
        // PreferenceFragment rather than a support fragment.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, new InfoFragment())
                .commit();

    }

    public static class InfoFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.info_preferances);

            PackageManager manager = getActivity().getPackageManager();
            // Flags 0 asks only for basic package data, which includes versionName. If the lookup
            // fails, the stack trace is printed and the "about" summary keeps whatever the XML
            // gave it.
            try {
                PackageInfo info = manager.getPackageInfo(
                        getActivity().getApplicationContext().getPackageName(), 0);
                Preference p = getPreferenceScreen().findPreference("about");
                p.setSummary(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
