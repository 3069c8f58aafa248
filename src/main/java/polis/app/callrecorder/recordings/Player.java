/*
 * Plays one recording, whose URI and title arrive as intent extras, in a draggable card with a
 * play/pause button, a seek bar and a speaker/earpiece switch. A PlayerState field drives the
 * flow. startPlayback either prepares a new MediaPlayer from Stopped or resumes from Paused, and
 * startProgressThread sets Playing and starts a background thread that refreshes the seek bar and
 * position text every half second. pausePlayback, also called on completion, moves the state to
 * Paused. Error marks a player that failed and was released; back and onDestroy then skip stopping
 * it, and onDestroy restores normal audio routing in every state.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Settings;

/**
 * Activity playing a call recording
 */
public class Player extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {

    SeekBar seekBar;
    TextView durationView;
    TextView positionView;
    ImageButton speakerButton;
    ImageView playPauseButton;
    MediaPlayer mediaPlayer;
    /**
     * A new thread is started on every start or resume; the previous one ends once it sees a state
     * other than Playing.
     */
    Thread progressThread;

    /**
     * Holds the saved card Y position at startup, then the distance between the card's top and the
     * finger during a drag.
     */
    float dragOffset;
    /**
     * True while audio goes to the loudspeaker in normal mode; false after switching to earpiece
     * routing.
     */
    boolean speakerOn = true;
    PlayerState state = PlayerState.Stopped;
    Settings settings;

    enum PlayerState {Stopped, Preparing, Playing, Paused, Error}

    /**
     * Splits the milliseconds into fields and prints hours only when they are non-zero; hours are
     * taken modulo 24. Example: 3,725,000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05", while
     * 65,000 ms gives "01:05".
     */
    private String formatDuration(long ms) {
        long hours = TimeUnit.MILLISECONDS.toHours(ms) -
                TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(ms));
        long minute = TimeUnit.MILLISECONDS.toMinutes(ms) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms));
        long second = TimeUnit.MILLISECONDS.toSeconds(ms) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms));
        if (hours == 0) {
            return String.format(Locale.getDefault(),
                    "%02d:%02d",
                    minute,
                    second);
        } else {
            return String.format(Locale.getDefault(),
                    "%02d:%02d:%02d",
                    hours,
                    minute,
                    second);
        }
    }

    // Preparing MediaPlayer
    private void startPlayback(Uri uri) {
        // Only Stopped and Paused act; a call while Playing, Preparing or Error does nothing.
        switch (state) {
            case Stopped:
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    // prepare is synchronous, so the source is opened on the UI thread before the
                    // duration is read.
                    mediaPlayer.prepare();

                    int duration = mediaPlayer.getDuration();
                    // A negative duration means the length is unknown; the player is then released
                    // and marked Error, so later taps do nothing.
                    if (duration >= 0) {
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(this);
                        // startProgressThread seeks to the seek bar's progress, which is still 0
                        // on the first start.
                        startProgressThread();
                        seekBar.setMax(duration);
                        seekBar.setOnSeekBarChangeListener(this);
                        durationView.setText(formatDuration(duration));

                    } else {
                        state = PlayerState.Error;
                        mediaPlayer.release();
                        durationView.setText("00:00");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.log("PlayerActivity", ex.toString());
                    Logger.log("PlayerActivity", ex.getMessage());
                    // Any failure during setup releases the player and leaves the state at Error.
                    state = PlayerState.Error;
                    mediaPlayer.release();
                }
                break;
            case Paused:
                mediaPlayer.start();
                // Resuming goes through startProgressThread, which seeks to the seek bar position
                // first, so a position dragged while paused takes effect here.
                startProgressThread();
                break;
        }
    }

    /**
     * Get the status bar's height
     *
     * @param context context used to read the resources
     * @return status bar's height
     */
    private static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimension is used when it exists. Otherwise the height is 24 dp on
        // Marshmallow and later or 25 dp before, scaled by density and rounded up. Example: 25 dp
        // at density 1.5 gives 37.5, returned as 38 px.
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        } else {
            int defaultHeight = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 24 : 25;
            float statusBarHeight = defaultHeight * res.getDisplayMetrics().density;
            return (int) Math.ceil(statusBarHeight);
        }
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_circle);
        state = PlayerState.Paused;
    }

    public void startProgressThread() {
        // Seeking before playback continues keeps the audio in line with the bar, because
        // onProgressChanged does not seek while paused.
        mediaPlayer.seekTo(seekBar.getProgress());
        state = PlayerState.Playing;
        playPauseButton.setImageResource(R.drawable.ic_pause_circle);

        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The state is checked only before each 500 ms sleep, so one more UI update can be
                // posted after a pause. An interrupt from onDestroy ends the loop at once.
                while (state == PlayerState.Playing) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        break;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views are touched only on the UI thread. Programmatic setProgress
                            // reports fromUser as false, so onProgressChanged does not seek in
                            // response.
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            positionView.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                        }
                    });
                }
            }
        });
        progressThread.start();
    }

    @Override
    public void onBackPressed() {
        // In Error the player was never started or was already released, so stopping it is
        // skipped; onDestroy resets the audio route.
        if (state != PlayerState.Error) {
            state = PlayerState.Stopped;
            mediaPlayer.stop();
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
        }
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion the state becomes Paused and the player and seek bar rewind to 0.
        pausePlayback();
        mediaPlayer.seekTo(0);
        seekBar.setProgress(0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so that the layout set next is inflated with
        // it.
        settings = Settings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            Logger.log("PlayerActivity", "Set dark theme");
            setTheme(R.style.PlayerDarkTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        Bundle extras = getIntent().getExtras();
        // Without extras, no views are bound and playback does not start.
        if (extras != null) {
            final Uri playUri = Uri.parse(extras.getString("play_Uri"));
            String fileName = extras.getString("file_Name");

            playPauseButton = (ImageView) findViewById(R.id.playerPauseButton);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (state == PlayerState.Playing) {
                        pausePlayback();
                    } else {
                        startPlayback(playUri);
                    }
                }
            });

            seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
            durationView = (TextView) findViewById(R.id.playerDuration);
            positionView = (TextView) findViewById(R.id.playerCurrentLoc);

            positionView.setText("00:00");

            speakerButton = (ImageButton) findViewById(R.id.playerSpeakerSwitcherButton);
            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching to the earpiece sets a communication mode (in-call mode before
                    // Lollipop) and turns the speakerphone off. Switching back restores normal
                    // mode with the speakerphone on.
                    if (speakerOn) {
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        } else {
                            am.setMode(AudioManager.MODE_IN_CALL);
                        }
                        am.setSpeakerphoneOn(false);
                        speakerButton.setImageResource(R.drawable.ic_player_switch_volume_speaker);
                        speakerOn = false;
                    } else {
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        am.setMode(AudioManager.MODE_NORMAL);
                        am.setSpeakerphoneOn(true);
                        speakerButton.setImageResource(R.drawable.ic_player_switch_volume_phone);
                        speakerOn = true;
                    }
                }
            });

            TextView textView = (TextView) findViewById(R.id.playerDescription);
            textView.setText(fileName);

            final View view = findViewById(R.id.card_view_player);

            // The saved card position is restored without animation, and dragging is enabled only
            // on Jelly Bean and later, the same check onTouch makes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dragOffset = settings.getPlayerPosition();
                view.animate()
                        .y(dragOffset)
                        .setDuration(0)
                        .start();

                view.setOnTouchListener(this);
            }

            startPlayback(playUri);

            // Tapping outside the card stops playback and closes. stop on a released player throws
            // IllegalStateException, which is ignored so that finish still runs.
            findViewById(R.id.player_FrameLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mediaPlayer.stop();
                    } catch (IllegalStateException ex) {
                    }
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // In Error the player is already released and no progress thread may exist, so both steps
        // are skipped. The interrupt wakes the polling thread from its sleep.
        if (state != PlayerState.Error) {
            state = PlayerState.Stopped;
            progressThread.interrupt();
            mediaPlayer.release();
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags made while playing seek at once; drags made while paused are applied on
        // resume by startProgressThread.
        if (fromUser) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN stores the offset so the card keeps its grip point. Example: a
                    // card at y 300 touched at raw y 450 gives -150, and a move to raw y 500
                    // places the card at 350.
                    dragOffset = view.getY() - event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    view.animate()
                            .y(event.getRawY() + dragOffset)
                            .setDuration(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    int top[] = new int[2];
                                    view.getLocationOnScreen(top);
                                    // After each move, the card's on-screen top minus the status
                                    // bar height is saved; onCreate restores this value as the
                                    // card's Y.
                                    settings.setPlayerPosition(top[1] - getStatusBarHeight(getBaseContext()));
                                }
                            })
                            .start();
                    break;

                default:
                    // Other actions, such as ACTION_UP, are not consumed.
                    return false;
            }
        }
        return true;
    }
}
