/*
 * Robolectric tests that drive the Radio91889 screen through a Host fixture. They check its rows,
 * its playback controls, its menu toasts, its saved playlist and its share intents, and its
 * track-info dialogs, including the artist, album and year read from a file's tags. open() gives
 * each test a fresh Host and close() releases it. Each test acts on the host and then reads back
 * screen text or AudioService state.
 */
package com.mivorio.dev288282.app335976;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.mivorio.dev288282.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Radio91889 screen's jobs, each run as the start command runs them. */
@RunWith(RobolectricTestRunner.class)
public class Radio91889Test {

    /**
     * Title of row 0, reused by the row text, the info dialog and the shared text.
     */
    private static final String LIVE = "Radio 91889 Live (128k)";
    private static final String JINGLE = "Station Jingle";

    /**
     * Replaced before every test by open() and closed after it, so no test sees another's screen
     * or service.
     */
    private Host host;

    @Before
    public void open() throws Exception {
        host = new Host().open(Radio91889.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensWithTheStationsTracks() {
        assertEquals("Radio 91889", host.activity.getTitle().toString());
        // Rows are title, " / ", description; row 0 is the live stream and row 1 the jingle.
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
        // Either "Station Jingle | 0:02" or "Station Jingle | 0:03" is accepted after the wait.
        assertTrue(host.nowPlaying(), host.nowPlaying().matches("Station Jingle \\| 0:0[23]"));
        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        // Pause has to bring the play button back, because the next step taps it.
        assertEquals(android.view.View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        host.tap(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track | 0:00", host.nowPlaying());
    }

    @Test
    public void trackInfoShowsTheStreamServersFigures() throws Exception {
        host.contextMenu(0, "Track info");
        String dialog = host.dialogText();
        assertTrue(dialog, dialog.contains(LIVE + "\n\nMorning Show, with the news at eight"));
        assertTrue(dialog, dialog.contains("Listeners: 7 (5 unique)"));
        assertTrue(dialog, dialog.contains("Bitrate: 128 kbit/s"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTitleAndDescription() throws Exception {
        host.contextMenu(1, "Track info");
        String dialog = host.dialogText();
        assertTrue(dialog, dialog.startsWith(JINGLE + "\n"));
        assertTrue(dialog, dialog.contains("A short station jingle"));
    }

    @Test
    public void trackInfoOfAFileShowsTheArtistAlbumAndYearOfItsTags() throws Exception {
        // The tags that the stand-in server's jingle.wav carries; Robolectric's retriever reads no
        // file, so it is told them.
        String jingle = "http://127.0.0.1:8765/audio/jingle.wav";
        // All four tags are keyed by the address that row 1 plays, and they are added before Track
        // info is chosen.
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_TITLE, JINGLE);
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Sounds");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        host.contextMenu(1, "Track info");
        String dialog = host.dialogText();
        assertTrue(dialog, dialog.startsWith(JINGLE + "\n"));
        // Each tag shows as its label on one line and its value on the next, in the order artist,
        // album, year.
        assertTrue(dialog, dialog.contains("Artist\nMivorio Radio\nAlbum\nStation Sounds\nYear\n2020"));
        assertTrue(dialog, dialog.contains("A short station jingle"));
    }

    @Test
    public void optionsMenuSetsModesRefreshesAndTheSavedPlaylistComesBack() throws Exception {
        host.menu(R.id.shuffle_mode_on);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.repeat_mode_all);
        // Each toast is checked right after its own menu item, because only the latest one can be
        // read.
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        host.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio91889_PlaylistManager.readStatus(host.activity));
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));

        // Without the server nothing can be expanded: the rows come from the saved file.
        StationServer.stop();
        host.reopen();
        assertEquals(LIVE + " / The station's live stream", host.rowText(0));
        assertEquals(JINGLE + " / A short station jingle", host.rowText(1));
    }

    @Test
    public void shareCarriesTheTrackText() throws Exception {
        host.contextMenu(1, "Share");
        // Each read removes the intent it returns, so the later read sees the options-menu share.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station Jingle http://127.0.0.1:8765/audio/jingle.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 0 becomes current, so the options-menu share carries the live stream.
        host.tapRow(0);
        host.menu(R.id.share);
        share = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to " + LIVE + " http://127.0.0.1:8765/audio/live.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
