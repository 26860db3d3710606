/*
 * Robolectric tests that open the Audio60035 screen through Host and drive it with taps, menus and
 * context menus. They then check the list rows, the now-playing text, AudioService's state,
 * toasts, the share intent, the system sound settings and the playlist status.
 */
package com.mivorio.dev288282.app335976;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;

import com.mivorio.dev288282.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Audio60035 screen's jobs, each run as the start command runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio60035Test {

    /**
     * The row titles as the list shows them. A row reads as title / description, and the
     * now-playing text as title | time.
     */
    private static final String LIVE = "Audio 60035 Live (128k)";
    private static final String JINGLE = "Station Jingle";

    private Host host;

    /**
     * Each test opens a new screen here and closes it after the test.
     */
    @Before
    public void open() throws Exception {
        host = new Host().open(Audio60035.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithTheStationsTracks() {
        assertEquals("Audio 60035", host.activity.getTitle().toString());
        assertEquals(2, host.list().getAdapter().getItemCount());
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
        assertEquals(JINGLE + " / A short station jingle", host.rowText(1));
    }

    @Test
    public void tappedRowPlaysAndTheControlsAndMenuStopFollow() throws Exception {
        AudioService service = host.service(AudioService.class);
        host.tapRow(1);
        host.waitFor(3);
        assertTrue(service.isPlaying());
        // The pattern accepts 0:02 or 0:03, so the check does not depend on exactly when the clock
        // ticks after the wait.
        assertTrue(host.nowPlaying(), host.nowPlaying().matches("Station Jingle \\| 0:0[23]"));
        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        host.menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the track name and resets the time.
        assertEquals("No track | 0:00", host.nowPlaying());
    }

    @Test
    public void nextAndPrevMoveThroughTheListAndTheSeekBarSeeks() throws Exception {
        AudioService service = host.service(AudioService.class);
        host.tapRow(0);
        host.tap(R.id.next);
        // Moving to another track resets the time to 0:00.
        assertEquals(JINGLE + " | 0:00", host.nowPlaying());
        host.tap(R.id.prev);
        assertEquals(LIVE + " | 0:00", host.nowPlaying());
        host.tapRow(1);
        // Seeking to 90 seconds sets the position to 90000 ms, which TimeFormatter shows as 1:30.
        host.seek(90);
        assertEquals(90000, service.getPosition());
        assertEquals(JINGLE + " | 1:30", host.nowPlaying());
    }

    @Test
    public void trackInfoShowsTheStreamServersFiguresAndAFilesOwnText() throws Exception {
        host.contextMenu(1, "Track info");
        // A file track's dialog shows its title, a Description heading, the description and the OK
        // button.
        assertEquals(JINGLE + "\nDescription\nA short station jingle\nOK", host.dialogText());
        host.reopen();
        host.contextMenu(0, "Track info");
        String dialog = host.dialogText();
        // The live track shows the status page's song title with its comma intact, and the
        // listener line combines the current and unique counts.
        assertTrue(dialog, dialog.contains(LIVE + "\n\nMorning Show, with the news at eight"));
        assertTrue(dialog, dialog.contains("Listeners: 7 (5 unique)"));
    }

    @Test
    public void modesFollowTheMenuAndTheIndicatorsRefreshAndTheSavedPlaylistComesBack() throws Exception {
        AudioService service = host.service(AudioService.class);
        host.tapRow(1);
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.tap(R.id.indicator_shuffle);
        // Tapping the indicator turns shuffle back off and announces it in a toast.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        host.menu(R.id.refresh);
        // Refresh ends with the playlist saved.
        assertEquals(PlaylistStatus.SAVED, Audio60035_PlaylistManager.getStatus(host.activity));
        // With the server stopped, the rows shown after reopening have to come from the saved
        // playlist.
        StationServer.stop();
        host.reopen();
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
        assertEquals(JINGLE + " / A short station jingle", host.rowText(1));
    }

    @Test
    public void shareCarriesTheTrackText() throws Exception {
        host.contextMenu(1, "Share");
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to" followed by the title and the track's address.
        assertEquals("Listening to Station Jingle http://127.0.0.1:8765/audio/jingle.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFileBecomesTheSoundThePromptAllowsButNotWhenDeniedNorALiveStream() throws Exception {
        host.contextMenu(1, "Set as ringtone");
        // Denying the permission prompt leaves the ringtone unset.
        host.answerPermissions(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        host.contextMenu(1, "Set as notification sound");
        host.answerPermissions(true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // A live stream is refused with a toast, and the alarm sound stays unset.
        host.contextMenu(0, "Set as alarm sound");
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
