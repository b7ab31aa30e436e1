package com.torlelor.WoodpeckerBirdSounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream server's status page, "7.html" beside the stream URI, whose body holds
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 * The status is reported to the listener on the main thread. A failed fetch reports onError with
 * the stream URI and one of the ERROR_ codes, then TrackResult.empty() so the info dialog still
 * opens.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackResult> {
    /** The page is not a status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server did not answer, or the connection failed. */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered with an HTTP error instead of a page. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MS = 10000;

    private final Downloader.DownloadListener listener;
    private String streamUri;
    private int errorCode;

    public ShoutcastInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stream servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            finally {
                reader.close();
            }
            TrackResult result = parse(page.toString());
            if (result == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return result;
        }
        catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            listener.onError(streamUri, errorCode);
            result = TrackResult.empty();
        }
        listener.onTrackResult(result);
    }

    /**
     * The status in a status page, or null when the page is not one.
     */
    static TrackResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        // The song title is last and may itself hold commas
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        return new TrackResult(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
            fields[6].trim());
    }
}
