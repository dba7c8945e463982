/*
 * Runs on the IntentService worker thread. It downloads the page at the "link" extra, collects
 * every og:name meta tag into a map with HTML entities decoded, and builds a TiktokPost from it.
 * The result, or null after any exception, goes out as the "data" extra of a local "POST_DATA"
 * broadcast. RUNNING is true only while an intent is being handled.
 */
package com.elnerio.tiksaver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the page of a video link and reads its post from the Open Graph meta tags
 */
public class FetchDownloadUrlService extends IntentService {

    /**
     * Cleared before the broadcast is sent, so a POST_DATA receiver already reads false.
     */
    public static boolean RUNNING = false;

    /**
     * Matches only when property comes before content and both use double quotes. Group 1 is the
     * og name, e.g. "video", and group 2 is the raw content; tags written another way are not
     * found.
     */
    private static final Pattern OG_TAG = Pattern.compile("<meta\\s+property=\"og:(\\w+)\"\\s+content=\"([^\"]*)\"");

    public FetchDownloadUrlService() {
        super("FetchDownloadUrlService");
    }

    public static void startFetchDownloadUrlService(Context context, String link) {
        context.startService(new Intent(context, FetchDownloadUrlService.class).putExtra("link", link));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RUNNING = true;
        TiktokPost post = null;
        try {
            // A bad or null link, or an HTTP error status, makes getInputStream or new URL throw,
            // so post stays null.
            post = fetchPost(intent.getStringExtra("link"));
        } catch (Exception ignored) {
            //The reply stays null, so MainActivity enables the input again
        }
        RUNNING = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("POST_DATA").putExtra("data", post));
    }

    private TiktokPost fetchPost(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        String page;
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty body gives no token, hence the "" fallback.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            page = scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
        HashMap<String, String> og = new HashMap<>();
        Matcher matcher = OG_TAG.matcher(page);
        while (matcher.find()) og.put(matcher.group(1), Html.fromHtml(matcher.group(2)).toString());
        String originalUrl = og.containsKey("url") ? og.get("url") : link;
        // title becomes userName, description caption, image thumbnail and video downloadUrl; a
        // missing tag leaves that field null.
        return new TiktokPost(Uri.parse(originalUrl).getLastPathSegment(), og.get("title"), og.get("description"), og.get("image"), og.get("video"), originalUrl);
    }
}
