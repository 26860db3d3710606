/*
 * Drives the audio cache service under Robolectric by sending the DOWNLOAD intent for one track
 * file, then checking the cached file and the service's foreground state. Each test opens a fresh
 * host on Radio55953 and closes it afterwards; download() starts the service, settles the host,
 * then returns the running service for inspection.
 */
package com.mivorio.dev288282.app335976;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The audio cache's downloads, asked for with the DOWNLOAD intent that the station screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private Host host;
    private String jingle;

    @Before
    public void open() throws Exception {
        host = new Host().open(Radio55953.class);
        // Index 1 takes the second track file, so the array needs at least two entries or setup
        // throws.
        jingle = host.app.getResources().getStringArray(R.array.Radio55953_track_files)[1];
    }

    @After
    public void close() {
        host.close();
    }

    private AudioCacheService download(boolean overwrite) throws InterruptedException {
        host.app.startService(new Intent("com.mivorio.dev288282.app335976.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class)
                .putExtra("com.mivorio.dev288282.app335976.extra.FROM_URI", jingle)
                .putExtra("com.mivorio.dev288282.app335976.extra.OVERWRITE", overwrite));
        host.settle();
        return host.service(AudioCacheService.class);
    }

    @Test
    public void aFileAskedForAgainOnceCachedLeavesNoDownloadNotification() throws Exception {
        AudioCacheService cache = download(false);
        assertTrue(new File(cache.getPath(jingle)).length() > 0);
        // True here means the service left the foreground once this download finished.
        assertTrue(shadowOf(cache).isForegroundStopped());
        download(false);
        assertTrue("no download runs, so none shows", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anOverwritingDownloadReplacesTheCachedFile() throws Exception {
        File file = new File(download(false).getPath(jingle));
        byte[] served = Files.readAllBytes(file.toPath());
        // Replacing the cached bytes with nine bytes of text leaves a file unlike the served one,
        // so matching bytes afterwards show the overwrite rewrote it.
        Files.write(file.toPath(), "cut short".getBytes("UTF-8"));
        download(true);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }
}
