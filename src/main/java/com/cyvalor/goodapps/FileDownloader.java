/*
 * An IntentService that runs queued download intents one at a time on its worker thread, streaming
 * each URL into a file and announcing every stage by local broadcast. Cancel intents are recorded
 * at once on the main thread in the shared cancelTimes map. The worker checks that map before
 * connecting and after every read, so a download is stopped by any cancel stamped at or after its
 * own timestamp. Each result broadcast copies the request's identifying extras, so receivers can
 * match it to the request.
 */
package com.cyvalor.goodapps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL over HTTP to a file, one request at a time, reporting DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast; a CANCEL request stops a download of the same
 * URL that was queued before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Clients send this action with FROM_URI and TIMESTAMP extras to stop downloads of that URI
     * queued up to that time.
     */
    public static final String ACTION_CANCEL = "com.cyvalor.goodapps.FileDownloader.action.CANCEL";
    /**
     * Each result's action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST = "com.cyvalor.goodapps.FileDownloader.broadcast.";

    private static final String EXTRA = "com.cyvalor.goodapps.extra.";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * PROGRESS broadcasts are sent at most once per 250 ms of elapsed time.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Latest cancel time per source URI. Downloads queued at or before it are cancelled; it is
     * noted on the main thread, so it reaches the download the worker thread is running.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent takes requests in turn. Recording the cancel here lets it stop a download
        // already in progress instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            noteCancel(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the queued cancel reaches the worker, the same time is recorded again.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            noteCancel(intent);
        } else {
            download(intent);
        }
    }

    private static void noteCancel(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null) {
            // A cancel with no timestamp counts as sent now.
            cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
    }

    private static boolean isCancelled(String fromUri, long queuedAt) {
        Long cancelledAt = cancelTimes.get(fromUri);
        // A download queued at 1000 and a cancel stamped 1200 give 1200 >= 1000, so it is
        // cancelled. A later request queued at 1500 is not, and equal times count as cancelled.
        return cancelledAt != null && cancelledAt >= queuedAt;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A request with no timestamp counts as queued at 0, so any cancel ever recorded for its
        // URI cancels it.
        long queuedAt = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancelled request ends before any connection is made.
        if (isCancelled(fromUri, queuedAt)) {
            send(result(request, "CANCELLED"));
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException, so the file is deleted and ERROR
            // is sent.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // Parameters are stripped and case folded: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". Entries in the refused list must be written in that form to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            // DOWNLOADING is announced only after the status and content type have passed.
            send(result(request, "DOWNLOADING"));

            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            // Opening the stream truncates any file already at toPath.
            OutputStream out = new FileOutputStream(file);
            try {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Cancellation is checked after each read, and the chunk just read is dropped.
                    if (isCancelled(fromUri, queuedAt)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // The first chunk reports at once, because elapsedRealtime counts from boot
                    // and is far more than 250 ms past 0.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(result(request, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                // Both streams are closed on every path, including a break or a failed write.
                out.close();
                in.close();
            }
            // A break from the loop leaves a partial file, which is removed before CANCELLED is
            // sent.
            if (isCancelled(fromUri, queuedAt)) {
                file.delete();
                send(result(request, "CANCELLED"));
                return;
            }
            // The autoplay flag defaults to false, and the PendingIntent is forwarded only when
            // the request carried one.
            Intent downloaded = result(request, "DOWNLOADED")
                    .putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            if (request.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
            send(downloaded);
        } catch (IOException e) {
            // Catches every IOException, including a malformed URL. toString puts the exception
            // class before the message.
            file.delete();
            sendError(request, e.toString());
        } finally {
            // The connection is released on success, cancellation and failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    private static Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because a filter matches only when
        // it contains every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(result(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
