/*
 * Inflates the shared activity_general layout and titles its toolbar with the app name; creating
 * it does nothing else.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import polis.app.callrecorder.R;

/**
 * The app's start screen, which a tap on a notification opens
 */
public class PasscodeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.toolbar, or the cast and setTitle on the next line fail.
        setContentView(R.layout.activity_general);
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(R.string.app_name);
    }
}
