/*
 * Queues downloads and runs at most one at a time. DOWNLOAD and CANCEL intents edit a queue kept
 * by Util, and the static DownloadTask.contentId gates starting a task. The current id, progress
 * and completion go to the Unity object "DownloadManager". super.onStartCommand hands each intent
 * to the IntentService worker, whose onHandleIntent is empty, so the service can stop soon after.
 * onDestroy then sets an alarm that restarts it with a no-action intent while the queue still has
 * items, and the download resumes from the queue head.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;

import org.jetbrains.annotations.Nullable;

public class DownloadService extends IntentService {
    private static String TAG = "DownloadService";
    /**
     * Instance copy of the active id, set when a task starts and cleared on completion or cancel;
     * starting is gated by the static DownloadTask.contentId instead.
     */
    public String downloadingId = null;

    public static final String ACTION_DOWNLOAD_CONTENT = "DOWNLOAD";
    private static final String EXTRA_CONTENT_ID = "CONTENT_ID";
    private static final String EXTRA_COLLECTION = "COLLECTION";
    private static final String ACTION_CANCEL_DOWNLOAD = "CANCEL";

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.init(getApplicationContext());
        ArrayDeque<String> queue = Util.getQueue();
        if(queue != null && queue.size() != 0){
            // Restart the service to continue the remaining queue
            Intent i = new Intent(getApplicationContext(), DownloadService.class);
            // The intent has no action, so onStartCommand routes it to resumeDownloads.
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, i, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Fires one second after now and wakes the device if needed.
            alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L, pendingIntent);
        }
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) { }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A null intent or one with no action means a restart, so the queue resumes; unknown
        // actions are ignored.
        if(intent != null && intent.getAction() != null){
            if(intent.getAction().equals(ACTION_DOWNLOAD_CONTENT)){
                startDownload(intent);
            }else if(intent.getAction().equals(ACTION_CANCEL_DOWNLOAD)) {
                cancelDownload(intent);
            }
        }else{
            resumeDownloads();
        }
        super.onStartCommand(intent, flags, startId);
        // The system won't recreate the service after a kill, so any restart depends on the alarm
        // set in onDestroy.
        return START_NOT_STICKY;
    }

    private void resumeDownloads(){
        String id = Util.getNextDownload();
        if (id != null) {
            downloadingId = id;
            downloadContent(id);
        }
    }

    private void startDownload(Intent intent){
        if (intent != null) {
            String contentId = intent.getStringExtra(EXTRA_CONTENT_ID);
            if (intent.getAction() != null){
                Util.addToQueue(contentId);
            }
            // The queue head is tried, not necessarily the id just added; if a task is already
            // running nothing new starts.
            downloadContent(Util.getNextDownload());
        }
    }

    /**
     * An empty id tells Unity that nothing is downloading. While a task runs, this call only
     * refreshes the queue sent to Unity.
     */
    private void downloadContent(String contentId){
        Util.updateUnityQueue();
        if (contentId == null){
            UnityPlayer.UnitySendMessage("DownloadManager","sendDownloadingId", "");
        }else if (DownloadTask.contentId == null){
            downloadingId = contentId;
            UnityPlayer.UnitySendMessage("DownloadManager","sendDownloadingId", contentId);
            // The service and the id are handed to the task.
            new DownloadTask().execute(this, contentId);
        }
    }

    public void onDownloadTaskComplete(String contentId){
        UnityPlayer.UnitySendMessage("DownloadManager","downloadComplete", "" + contentId);
        // Cleared before the next start so the null check in downloadContent lets the next id
        // through.
        DownloadTask.contentId = null;
        removeFromQueueAndStartNextDownload(contentId);
    }

    private void cancelDownload(Intent intent){
        if (intent != null) {
            String contentId = intent.getStringExtra(EXTRA_CONTENT_ID);
            // Only the active download needs Cancel and a move to the next id; a merely queued id
            // is just dropped.
            if (DownloadTask.contentId != null && DownloadTask.contentId.equals(contentId)){
                DownloadTask.Cancel();
                removeFromQueueAndStartNextDownload(contentId);
            }else{
                Util.removeFromQueue(contentId);
            }
        }
    }

    public void updateDownloadProgress(String contentId, float progress){
        // Message is "id;progress", e.g. "abc;0.5".
        UnityPlayer.UnitySendMessage("DownloadManager","updateDownloadProgress", contentId + ";" + progress);
    }

    private void removeFromQueueAndStartNextDownload(String contentId){
        // The id is removed before the next head is read, so the same content is not started
        // again.
        Util.removeFromQueue(contentId);
        downloadingId = null;
        downloadContent(Util.getNextDownload());
    }

    /**
     * startService delivers the intent to onStartCommand, which queues the id.
     */
    public static void downloadContentService(Context context, String id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_CONTENT);
        intent.putExtra(EXTRA_CONTENT_ID, id);
        context.startService(intent);
    }

    public static void cancelDownloadService(Context context, String contentId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CANCEL_DOWNLOAD);
        intent.putExtra(EXTRA_CONTENT_ID, contentId);
        context.startService(intent);
    }
}
