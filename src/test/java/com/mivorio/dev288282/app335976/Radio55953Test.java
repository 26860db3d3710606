/*
 * Runs the Radio55953 activity under Robolectric through the Host helper and checks its behaviour:
 * the rows at start, the playback controls and what happens at the end of a track under each
 * repeat mode, the Track info dialog with and without the stub StationServer, the mode toasts, and
 * playlist refresh in both its saved and failed outcomes. A new Host is opened before each test
 * and closed after it. Tests stop the server themselves right before the step whose offline result
 * they assert.
 */
package com.mivorio.dev288282.app335976;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivorio.dev288282.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Radio55953 screen's jobs, each run as the start command runs them. */
@RunWith(RobolectricTestRunner.class)
public class Radio55953Test {

    /**
     * Title of the live row. The expected row, dialog, share and now-playing texts are all built
     * from it.
     */
    private static final String LIVE = "Radio 55953 Live (128k)";
    private static final String JINGLE = "Station Jingle";

    /**
     * The harness of the current test, holding the activity and Application.
     */
    private Host host;

    @Before
    public void open() throws Exception {
        host = new Host().open(Radio55953.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithTheStationsTracks() {
        assertEquals("Radio 55953", host.activity.getTitle().toString());
        // Two rows, live stream then jingle, each shown as "title / description".
        assertEquals(2, host.list().getAdapter().getItemCount());
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
        assertEquals(JINGLE + " / A short station jingle", host.rowText(1));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() throws Exception {
        AudioService service = host.service(AudioService.class);
        host.tapRow(1);
        host.waitFor(3);
        assertTrue(service.isPlaying());
        // After three seconds the pattern accepts 0:02 or 0:03, one second of slack for playback
        // start.
        assertTrue(host.nowPlaying(), host.nowPlaying().matches("Station Jingle \\| 0:0[23]"));
        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        // Once paused, the play button must be visible again.
        assertEquals(android.view.View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        host.tap(R.id.stop);
        assertTrue(service.isStopped());
        // Stop returns the now-playing line to "No track | 0:00".
        assertEquals("No track | 0:00", host.nowPlaying());
    }

    @Test
    public void trackEndMovesOnOnlyWhileRepeatAllowsIt() throws Exception {
        AudioService service = host.service(AudioService.class);
        host.tapRow(1);
        // According to the assertion message, the jingle, the last row, ends within this wait and,
        // with repeat off, leaves the service stopped.
        host.waitFor(181);
        assertTrue("the last track ends with repeat off", service.isStopped());
        // Under repeat-all the end of the last track wraps to the first row, so the live stream is
        // expected to be playing afterwards.
        host.menu(R.id.repeat_mode_all);
        host.tapRow(1);
        host.waitFor(181);
        assertTrue(service.isPlaying());
        assertEquals(LIVE, service.getNowPlayingText());
    }

    @Test
    public void trackInfoShowsTheStreamServersFigures() throws Exception {
        host.contextMenu(0, "Track info");
        // The dialog's text is gathered by joining the texts of every view under its window with
        // newlines, one line per view.
        String dialog = String.join("\n", Host.texts(host.dialog().getWindow().getDecorView()));
        // The live row's dialog shows the server's show title after a blank line, then the
        // listener and bitrate figures.
        assertTrue(dialog, dialog.contains(LIVE + "\n\nMorning Show, with the news at eight"));
        assertTrue(dialog, dialog.contains("Listeners: 7 (5 unique)"));
        assertTrue(dialog, dialog.contains("Bitrate: 128 kbit/s"));
    }

    @Test
    public void trackInfoWithoutTheServerShowsTheItemsOwnText() throws Exception {
        // With the server stopped, the dialog falls back to the row's own text and has no listener
        // figures.
        StationServer.stop();
        host.contextMenu(0, "Track info");
        String dialog = String.join("\n", Host.texts(host.dialog().getWindow().getDecorView()));
        assertTrue(dialog, dialog.startsWith(LIVE + "\n"));
        assertTrue(dialog, dialog.contains("The station's live stream"));
        assertFalse(dialog, dialog.contains("Listeners"));
    }

    @Test
    public void optionsMenuSetsModesRefreshesAndTheSavedPlaylistComesBack() throws Exception {
        // Each mode item is checked straight after it is chosen, since only the latest toast can
        // be read.
        host.menu(R.id.shuffle_mode_on);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_single);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.shuffle_mode_off);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        host.menu(R.id.refresh);
        // A successful refresh leaves the status at SAVED with the first row unchanged.
        assertEquals(PlaylistStatus.SAVED, Radio55953_PlaylistManager.readStatus(host.activity));
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));

        // Without the server nothing can be expanded: the rows now come from the saved file, which
        // the screen saves again once loaded.
        StationServer.stop();
        host.reopen();
        assertEquals(PlaylistStatus.SAVED, Radio55953_PlaylistManager.readStatus(host.activity));
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
        assertEquals(JINGLE + " / A short station jingle", host.rowText(1));
    }

    @Test
    public void failedRefreshKeepsTheRows() throws Exception {
        // With the server down, refresh fails with ERROR_EXPANDING, yet the rows already shown
        // must stay in place.
        StationServer.stop();
        host.menu(R.id.refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio55953_PlaylistManager.readStatus(host.activity));
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
    }

    @Test
    public void shareCarriesTheTrackText() throws Exception {
        host.contextMenu(1, "Share");
        // A context-menu share starts an ACTION_SEND activity whose text is "Listening to", the
        // title and the URL.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station Jingle http://127.0.0.1:8765/audio/jingle.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Playing row 0 makes it current, so the options-menu share uses the live stream.
        host.tapRow(0);
        host.menu(R.id.share);
        share = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to " + LIVE + " http://127.0.0.1:8765/audio/live.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
