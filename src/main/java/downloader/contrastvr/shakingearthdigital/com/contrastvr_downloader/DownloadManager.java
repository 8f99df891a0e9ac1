package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.ContentList;

import java.io.File;
import java.util.ArrayDeque;

/**
 * Unity-facing wrapper. Download state lives in static fields of Util and DownloadTask, so every
 * instance sees the same queue and active download.
 */
public class DownloadManager {
    private static String TAG = "DownloadManager";
    private Context context;
    Gson gson = new Gson();
    public static ContentList contentList;
    public DownloadService mDownloadService;

    public DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Util.init must precede the other Util calls. The raw JSON is cached as well as parsed.
     */
    public void constructContentList(String json) {
        Util.init(context);
        Util.updateUnityQueue();
        Log.d(TAG, "constructContentList: qqq content list JAVA " + json);
        contentList = Util.jsonToContentList(json);
        Util.cacheContentList(json);
    }

    public void setDownloadOverWifiOnly(boolean value) {
        Util.init(context);
        Util.setDownloadOverWifiOnly(value);
    }

    public void pauseDownloads() {
        // Only sets a flag; nothing is stopped here.
        Util.downloadsPaused = true;
    }

    public void resumeDownloads() {
        Util.downloadsPaused = false;
    }

    public boolean isDownloaded(String path) {
        return Util.hasSentinel(path);
    }

    public boolean isDownloading(String path) {
        // Only one download is active at a time, identified by DownloadTask.contentId.
        return DownloadTask.contentId != null && DownloadTask.contentId.equals(path);
    }

    public boolean isQueued(String path) {
        ArrayDeque<String> queue = Util.getQueue();
        // A null queue counts as not queued.
        return queue != null && queue.contains(path);
    }

    public void download(String path) {
        DownloadService.downloadContentService(context, path);
    }

    public void delete(String storyId) {
        File storyDirectory = new File(Util.getPathForContent(storyId));
        deleteRecursive(storyDirectory);
    }

    /**
     * Children are removed first because a directory can only be deleted once it is empty.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public void cancel(String path) {
        DownloadService.cancelDownloadService(context, path);
    }
}
