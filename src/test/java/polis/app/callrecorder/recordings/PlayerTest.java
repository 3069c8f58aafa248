/*
 * Drives the Player screen against Robolectric's ShadowMediaPlayer, which plays a fake 65-second
 * file and moves along with the test's clock. The tests cover play, pause, rewind on completion,
 * switching between earpiece and speaker, stopping on back, dragging the card to a new place that
 * is remembered in Settings, closing by a tap outside the card, and the error state for an unknown
 * file.
 */
package polis.app.callrecorder.recordings;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    Application context;
    AudioManager audio;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audio = context.getSystemService(AudioManager.class);
        // Only this URI has media info: 65000 ms long with no preparation delay. Any other URI is
        // unplayable in these tests.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("file:///call.amr")),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    private ActivityController<Player> start(String uri) {
        Intent intent = new Intent(context, Player.class)
                .putExtra("play_Uri", uri)
                .putExtra("file_Name", "Call with Alice");
        // The URI and the title reach Player through these extras, and setup brings it to the
        // resumed state.
        return Robolectric.buildActivity(Player.class, intent).setup();
    }

    private String text(Player player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playsPausesRewindsAndStopsOnBack() {
        Player player = start("file:///call.amr").get();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("Call with Alice", text(player, R.id.playerDescription));
        // 65000 ms is 65 s, shown as "01:05".
        assertEquals("01:05", text(player, R.id.playerDuration));

        // The same button pauses and resumes playback.
        View button = player.findViewById(R.id.playerPauseButton);
        button.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        button.performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        // Leaves 5 s to play. Idling 66 s is enough to reach the end, after which the player is
        // expected to stand Paused and rewound to 0.
        player.seekBar.setProgress(60000);
        shadowOf(context.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertEquals(Player.PlayerState.Paused, player.state);
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
        button.performClick();
        // 10 s is less than the 65 s length, so the player is still Playing.
        shadowOf(context.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Player.PlayerState.Playing, player.state);

        // The first press moves sound to the earpiece (communication mode with the speaker off);
        // the second press returns to normal mode with the speaker on.
        player.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        player.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        player.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        // Switched back to the earpiece first, so back must both stop playback and restore normal
        // audio mode.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player.mediaPlayer).getState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void dragSavesCardPlaceAndTapOutsideCloses() {
        ActivityController<Player> controller = start("file:///call.amr");
        View card = controller.get().findViewById(R.id.card_view_player);
        long now = SystemClock.uptimeMillis();
        // Dragging from y 100 to y 400 moves the card. The looper idle that follows lets its new
        // position reach Settings.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 400, 0));
        shadowOf(context.getMainLooper()).idle();
        float saved = Settings.getInstance().getPlayerPosition();
        assertNotEquals(0f, saved);
        controller.destroy();
        // Destroying the activity releases the player, which is the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(controller.get().mediaPlayer).getState());

        controller = start("file:///call.amr");
        Player player = controller.get();
        shadowOf(context.getMainLooper()).idle();
        // A new Player puts the card at the saved y, to within half a pixel.
        assertEquals(saved, player.findViewById(R.id.card_view_player).getY(), 0.5f);
        // A tap on the frame around the card closes the screen.
        player.findViewById(R.id.player_FrameLayout).performClick();
        assertTrue(player.isFinishing());
        controller.destroy();
    }

    @Test
    public void unplayableUriIsAnErrorThatBackStillCloses() {
        Player player = start("file:///missing.amr").get();
        // A missing file leaves the player in Error, yet back still finishes the activity.
        assertEquals(Player.PlayerState.Error, player.state);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
