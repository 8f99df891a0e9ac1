/*
 * Bridge from the Unity side to downloads. It keeps no queue of its own: queue, pause flag and
 * on-disk state live in static Util members, and the active id in the static
 * DownloadTask.contentId. Downloads start and stop through intents to DownloadService.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.ContentList;

import java.io.File;
import java.util.ArrayDeque;

public class DownloadManager {
    private static String TAG = "DownloadManager";
    private Context context;
    Gson gson = new Gson();
    /**
     * Static, so each instance sees the list from the latest constructContentList call.
     */
    public static ContentList contentList;
    public DownloadService mDownloadService;

    public DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Util.init runs first because the Util calls after it need the context; the parsed list is
     * stored and the raw JSON cached.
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

    /**
     * Only a static flag is flipped here; no running task is touched directly.
     */
    public void pauseDownloads() {
        Util.downloadsPaused = true;
    }

    public void resumeDownloads() {
        Util.downloadsPaused = false;
    }

    /**
     * Downloaded means Util finds a sentinel for the id, not just that files exist.
     */
    public boolean isDownloaded(String contentId) {
        return Util.hasSentinel(contentId);
    }

    /**
     * True only for the single task now running.
     */
    public boolean isDownloading(String contentId) {
        return DownloadTask.contentId != null && DownloadTask.contentId.equals(contentId);
    }

    /**
     * A null queue counts as not queued.
     */
    public boolean isQueued(String contentId) {
        ArrayDeque<String> queue = Util.getQueue();
        return queue != null && queue.contains(contentId);
    }

    /**
     * Asynchronous: the service queues the id and starts it only when no task is running.
     */
    public void download(String contentId) {
        DownloadService.downloadContentService(context, contentId);
    }

    /**
     * Removes the files Util maps to the id; neither the queue nor the active task is changed
     * here.
     */
    public void delete(String storyId) {
        File storyDirectory = new File(Util.getPathForContent(storyId));
        deleteRecursive(storyDirectory);
    }

    /**
     * Children go first because File.delete removes only empty directories; each delete's result
     * is ignored.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public void cancel(String contentId) {
        DownloadService.cancelDownloadService(context, contentId);
    }
}
