/*
 * fetch derives the status page URL from a stream URL and reads up to about 8 KB of that page. It
 * then passes the text to parse, which splits the body into seven fields for a TrackInfo2. Network
 * and HTTP failures surface as IOException, while a page of the wrong shape yields null. fetch
 * blocks on the network, so Android requires it to run off the main thread.
 */
package com.cyvalor.goodapps;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, the server's /7.html, into a TrackInfo2.
 */
final class TrackInfoFetcher {
    /** The server answered with a page that is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The status page could not be read. */
    static final int ERROR_UNREADABLE = -3;

    /**
     * The lazy .*? stops at the first closing body tag, and DOTALL lets the body span several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives a stream lookup's result on the main thread.
     */
    interface AudioCallback {
        void onTrackInfo(TrackInfo2 trackInfo);

        /** The lookup of the stream at uri failed with ERROR_NOT_STATUS_PAGE or ERROR_UNREADABLE. */
        void onError(String uri, int error);
    }

    /**
     * The status of the stream at streamUri, or null when its server's page is not a status page.
     */
    static TrackInfo2 fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Allows 15 s to connect and 15 s for each read, so a silent server ends in a
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends its pages to browsers only; any other client gets the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Every non-200 answer, including a redirect that is not followed, is a failure rather
            // than a page that is not a status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            // The page is a line of text; reading stops well past it should the server send more.
            StringBuilder text = new StringBuilder();
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The cap is checked before each read, so up to 9215 characters can be kept.
                while (text.length() < 8192 && (count = in.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return parse(text.toString());
        } finally {
            // Runs on every path, after the status check or the parse.
            connection.disconnect();
        }
    }

    /**
     * Parses a status page, whose body reads "current listeners,status,peak,max,unique,bitrate,song
     * title" (the title may hold commas); null when the page is not one.
     */
    private static TrackInfo2 parse(String page) {
        Matcher body = BODY.matcher(page);
        // Without a body tag, the whole text is split. The limit of 7 keeps everything after the
        // sixth comma in the title: "5,1,9,100,7,128,Song, Live" gives the title "Song, Live".
        String[] values = (body.find() ? body.group(1) : page).split(",", 7);
        // Fewer than six commas means the text is not a status page.
        if (values.length < 7) {
            return null;
        }
        try {
            // Html.fromHtml decodes entities and drops tags in the title, so "&amp;" becomes "&".
            return new TrackInfo2(number(values[0]), number(values[1]), number(values[2]),
                    number(values[3]), number(values[4]), number(values[5]),
                    Html.fromHtml(values[6]).toString().trim());
        } catch (NumberFormatException e) {
            // An empty or non-numeric field also marks the page as not a status page.
            return null;
        }
    }

    private static int number(String value) {
        // Surrounding whitespace is allowed, but "128kbps" throws NumberFormatException.
        return Integer.parseInt(value.trim());
    }
}
