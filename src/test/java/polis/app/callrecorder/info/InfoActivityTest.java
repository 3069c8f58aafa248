/*
 * Uses Robolectric to check InfoActivity: the toolbar title is "Info", the about preference shows
 * version "1.0", the toolbar's up button closes the screen, and the dark theme is chosen when
 * dark_theme is set.
 */
package polis.app.callrecorder.info;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsTitleAndVersionAndUpCloses() {
        // setup drives the activity through create, start and resume, so the toolbar and the
        // preference fragment exist by the time of the lookups below.
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Info", toolbar.getTitle().toString());
        assertEquals(R.style.AppTheme, activity.getThemeResId());

        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main);
        assertEquals("1.0", fragment.findPreference("about").getSummary());

        // The navigation button is an ImageButton child of the toolbar, so clicking each such
        // child presses up without needing the button's id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takesDarkTheme() {
        // commit writes synchronously, so the activity built on the next line reads dark_theme as
        // true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("dark_theme", true).commit();
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(R.style.AppThemeDark, activity.getThemeResId());
    }
}
