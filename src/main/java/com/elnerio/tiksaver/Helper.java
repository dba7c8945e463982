/*
 * Keeps the app's persisted state in the private "tiksaver" SharedPreferences and starts
 * downloads. downloadTiktokPost hands a post's video URL to the system DownloadManager and stores
 * only the newest request id, which getDownloadRequestId returns (-1 before any download). The
 * history is one Gson JSON array; saveVideoInHistory reads it, appends and writes the whole array
 * back.
 */
package com.elnerio.tiksaver;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class Helper {

    private static final String DOWNLOAD_REQUEST_ID = "download_request_id";
    private static final String VIDEO_HISTORY = "video_history";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("tiksaver", Context.MODE_PRIVATE);
    }

    /**
     * Download the post's video as ID.mp4 into the app's Movies folder
     */
    public static void downloadTiktokPost(Context context, TiktokPost post) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(post.getDownloadUrl()))
                .setTitle(post.getUserName())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, post.getId() + ".mp4");
        long requestId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // Overwrites the previous id, so only the last download's completion can be matched. apply
        // writes to disk later but updates the in-memory value at once, so an immediate read sees
        // it.
        getPrefs(context).edit().putLong(DOWNLOAD_REQUEST_ID, requestId).apply();
    }

    public static long getDownloadRequestId(Context context) {
        return getPrefs(context).getLong(DOWNLOAD_REQUEST_ID, -1);
    }

    public static void saveVideoInHistory(Context context, TiktokPost post) {
        ArrayList<TiktokPost> videoHistory = getVideoHistory(context);
        videoHistory.add(post);
        // Duplicates are kept: saving the same post twice adds two entries.
        getPrefs(context).edit().putString(VIDEO_HISTORY, new Gson().toJson(videoHistory)).apply();
    }

    /**
     * The saved videos, oldest first
     */
    public static ArrayList<TiktokPost> getVideoHistory(Context context) {
        String json = getPrefs(context).getString(VIDEO_HISTORY, null);
        if (json == null) return new ArrayList<>();
        // The TypeToken lets Gson rebuild TiktokPost objects rather than maps; it sets the fields
        // by reflection, without calling either constructor.
        return new Gson().fromJson(json, new TypeToken<ArrayList<TiktokPost>>() {
        }.getType());
    }
}
