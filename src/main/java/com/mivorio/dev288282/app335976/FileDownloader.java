package com.mivorio.dev288282.app335976;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

	/**
	 * Broadcast Action: Download progress report of status.
	 */
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev288282.app335976.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast Action: Downloading has started.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev288282.app335976.FileDownloader.broadcast.DOWNLOADING";

    /**
	 * Broadcast Action: Downloading has complete successfully.  An abort is NOT considered successful.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev288282.app335976.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast Action: Downloading has been cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev288282.app335976.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast Action: Downloading NOT successful.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app335976.FileDownloader.broadcast.ERROR";

	/**
	 * Service Action: Cancel download.
     * <p/>
     * Optionally takes the {@link #EXTRA_FROM_URI} and {@link #EXTRA_TIMESTAMP}
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev288282.app335976.FileDownloader.action.CANCEL";

	/**
	 * Used for {@code BROADCAST_PROGRESS}
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev288282.app335976.extra.PROGRESS_BYTES";

    /**
     * Used for download requests, {@code ACTION_CANCEL}, {@code BROADCAST_PROGRESS}, {@code BROADCAST_DOWNLOADING}, {@code BROADCAST_DOWNLOADED}, {@code BROADCAST_CANCELLED}, and {@code BROADCAST_ERROR}
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev288282.app335976.extra.FROM_URI";

    /**
     * Used for download requests, {@code BROADCAST_DOWNLOADING}, and {@code BROADCAST_DOWNLOADED}
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev288282.app335976.extra.TO_PATH";

    /**
     * Used for {@code BROADCAST_ERROR}
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev288282.app335976.extra.ERROR_MESSAGE";

	/**
	 * Used for {@code BROADCAST_PROGRESS}
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev288282.app335976.extra.TOTAL_BYTES";

    /**
     * Used for download requests and {@code ACTION_CANCEL}
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev288282.app335976.extra.TIMESTAMP";

    /**
     * Used for download requests
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev288282.app335976.extra.ACCEPT_HEADER";

    /**
     * Used for download requests
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev288282.app335976.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Used for download requests
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev288282.app335976.extra.OVERWRITE";

    /**
     * These are written on the main thread by onStartCommand and onDestroy and read on the worker
     * thread by onHandleIntent, so writes must be visible across threads.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

    /**
     * Downloads the given URL to the requested path (a file, or a directory to put the file in).
     * Returns the downloaded file, or null if the download failed.
     */
    private File downloadFile(String urlString, String requestedPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file;

        // If we don't have the basic parameters we need, don't do anything
        if (urlString == null || requestedPath == null) return null;

        File requestedFile = new File(requestedPath);
        if (requestedFile.isDirectory()) {
            // Content-Disposition and MIME type are null here, so the name comes from the URL
            // alone.
            String filename = URLUtil.guessFileName(urlString, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(requestedFile, filename);
        }
        else {
            file = requestedFile;
        }

        // If file exists and we aren't supposed to overwrite, return now
        if (!overwrite && file.exists()) return file;

        // Acquire a Wifi lock
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock on every exit path.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException x) {
                    x.printStackTrace();
                }
            }

            String fromUrl = urlString;
            String toPath = file.getAbsolutePath();

            // Broadcast that we're starting the actual download now
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first, so the FROM_URI and TO_PATH put afterwards win.
            // TO_PATH becomes the resolved file, not a requested directory.
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUrl);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The task is kept in a field so a cancel or onDestroy on another thread can flag the
            // download that is running. It gets a copy of the request intent.
            task = new DownloadTask(fromUrl, new Intent(intent));
            DownloadTask listener = task;
            if (fromUrl == null) throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = DownloadUtils.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                DownloadUtils.download(connection, file, listener);
            }
            return file;
        } catch (IOException x) {
            x.printStackTrace();
            broadcastError(urlString, x.getMessage(), intent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

	/**
	 * Reports the progress of a download and tells whether it was cancelled.
	 */
	final class DownloadTask implements DownloadUtils.DownloadListener {
		private String fromUri;
		boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

		DownloadTask(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
            this.originalIntent = originalIntent;
		}

		// 5% of the total size, but at least 2 MB
		@Override
		public final int getBufferSize() {
			// With 100,000,000 total bytes this gives 5,000,000. With 10,000,000 bytes, 5% is
			// 500,000, so 2,097,152 is used. Before setTotalBytes is called, totalBytes is 0 and
			// the result is 2,097,152.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long currentBytes) {
			// Once cancelled is set, no more progress broadcasts are sent and true is returned on
			// every call.
			if (!cancelled)
			{
                FileDownloader.this.broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	FileDownloader.DownloadTask task;

    private void broadcastCancelled(String original_uri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, original_uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String original_uri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_FROM_URI, original_uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Sends a progress report broadcast.
	 */
	void broadcastProgress(String original_uri, long bytesRead, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, original_uri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This flags the running download so it stops and onHandleIntent reports a cancellation.
        cancelled = true;
        if (task != null) task.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, and a cancel accepts 0 regardless of the cancel's own
        // timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source or destination, nothing is downloaded and only an error is broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // If we were cancelled, report that instead
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // If we completed successfully, broadcast it
		if (toFile != null) {
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel can act while onHandleIntent is still busy on
        // the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String original_uri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancel_timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel is valid if:
                // 1. cancel_timestamp == 0 OR timestamp == 0, OR
                // 2. cancel_timestamp >= timestamp

                boolean is_valid = (cancel_timestamp == 0 || timestamp == 0 || cancel_timestamp >= timestamp);
                // An empty URI neither matches nor counts as a general cancel, so it has no
                // effect.
                boolean uris_match = (original_uri != null) && original_uri.length() > 0 && original_uri.equals(fromUri);

                // If the cancel intent doesn't have a uri, assume that they want to cancel us in general
                if (original_uri == null || (uris_match && is_valid)) {
                    cancelled = true;
                    if (task != null) task.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String original_uri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, original_uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

}
