/*
 * Drives the Radio218187 screen through a Host under Robolectric: the two station rows, the
 * playback controls tied to AudioService, the track-info dialog, options-menu modes and refresh,
 * and sharing. Besides the common checks it confirms that a refresh during playback keeps the
 * playing track current. open() and close() give every test its own Host, so no state leaks
 * between tests; steps after StationServer.stop() run without the server.
 */
package com.mivorio.dev288282.app335976;

import static org.junit.Assert.assertEquals;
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

/** The Radio218187 screen's jobs, each run as the start command runs them. */
@RunWith(RobolectricTestRunner.class)
public class Radio218187Test {

    /**
     * Carries this station's number, so the expected first row is specific to this screen.
     */
    private static final String LIVE = "Radio 218187 Live (128k)";
    private static final String JINGLE = "Station Jingle";

    private Host host;

    @Before
    public void open() throws Exception {
        host = new Host().open(Radio218187.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithTheStationsTracks() {
        assertEquals("Radio 218187", host.activity.getTitle().toString());
        assertEquals(2, host.list().getAdapter().getItemCount());
        // A row is title, " / ", description, checked for both rows in order.
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
        assertEquals(JINGLE + " / A short station jingle", host.rowText(1));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() throws Exception {
        // Taken before the tap so one instance is followed through every control.
        AudioService service = host.service(AudioService.class);
        host.tapRow(1);
        host.waitFor(3);
        assertTrue(service.isPlaying());
        // After waitFor(3) the elapsed time may be 0:02 or 0:03, hence the class [23].
        assertTrue(host.nowPlaying(), host.nowPlaying().matches("Station Jingle \\| 0:0[23]"));
        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        // When paused the play control must be visible.
        assertEquals(android.view.View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        host.tap(R.id.stop);
        assertTrue(service.isStopped());
        // Stop clears the track, giving "No track" at 0:00.
        assertEquals("No track | 0:00", host.nowPlaying());
    }

    @Test
    public void trackInfoShowsTheStreamServersFiguresAndTheFilesOwnText() throws Exception {
        host.contextMenu(0, "Track info");
        String dialog = host.dialogText();
        // The live row's dialog carries title, a blank line, program text, listeners and bitrate.
        assertTrue(dialog, dialog.contains(LIVE + "\n\nMorning Show, with the news at eight"));
        assertTrue(dialog, dialog.contains("Listeners: 7 (5 unique)"));
        assertTrue(dialog, dialog.contains("Bitrate: 128 kbit/s"));
        // The jingle's dialog is opened on a reopened screen, apart from the first dialog.
        host.reopen();
        host.contextMenu(1, "Track info");
        dialog = host.dialogText();
        assertTrue(dialog, dialog.startsWith(JINGLE + "\n"));
        assertTrue(dialog, dialog.contains("A short station jingle"));
    }

    @Test
    public void optionsMenuSetsModesRefreshesAndTheSavedPlaylistComesBack() throws Exception {
        host.menu(R.id.shuffle_mode_on);
        // Only the latest toast is read, so each check sits right after its menu call.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_single);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.shuffle_mode_off);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        host.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio218187_PlaylistManager.readStatus(host.activity));
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));

        // Without the server nothing can be expanded: the rows now come from the saved file.
        StationServer.stop();
        host.reopen();
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
        assertEquals(JINGLE + " / A short station jingle", host.rowText(1));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        AudioService service = host.service(AudioService.class);
        host.tapRow(1);
        // Refresh right after the tap, with no wait, checks that reloading the list does not lose
        // playback.
        host.menu(R.id.refresh);
        assertTrue(service.isPlaying());
        // The jingle must stay the current item at index 1 and its row stay activated, so the
        // refreshed list still points at what is playing.
        assertEquals(JINGLE, service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(host.row(1).isActivated());
    }

    @Test
    public void failedRefreshKeepsTheRows() throws Exception {
        StationServer.stop();
        host.menu(R.id.refresh);
        // A refresh without the server yields ERROR_EXPANDING and leaves row 0 unchanged.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio218187_PlaylistManager.readStatus(host.activity));
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
    }

    @Test
    public void shareCarriesTheTrackText() throws Exception {
        host.contextMenu(1, "Share");
        // The share intent's text is "Listening to ", the title, a space and the track's URL.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station Jingle http://127.0.0.1:8765/audio/jingle.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping row 0 makes it current, so the options-menu share names the live stream.
        host.tapRow(0);
        host.menu(R.id.share);
        share = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to " + LIVE + " http://127.0.0.1:8765/audio/live.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
