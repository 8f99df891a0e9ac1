/*
 * Static helpers for a downloader driven from a Unity scene. init registers a network listener
 * that flips the shared pause flags and forwards connectivity to Unity's DownloadManager object,
 * then opens the preferences store that every persistence method here reads, so init must run
 * first. Preferences hold the cached content-list JSON (parsed by jsonToContentList with Gson),
 * the wifi-only setting and the download queue as a string set; each queue change is pushed to
 * Unity as a semicolon-joined string. Content lives in per-id folders under external storage
 * resolved by getPathForContent, where a sentinel file can be created and tested.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Collection;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.ContentList;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Gallery;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Image;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.LiveCollection;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Util
{
    private static String TAG = "UTIL";
    private static String PREFS_FILE = "CONTRAST_VR_PREFS";
    private static String DOWNLOAD_QUEUE_KEY = "DOWNLOAD_QUEUE";
    private static String CONTENT_LIST_KEY = "CONTENT_LIST";
    private static String DOWNLOAD_OVER_WIFI_ONLY_KEY = "DOWNLOAD_OVER_WIFI_ONLY";

    /**
     * Stays null until init runs; init also uses it as its run-once guard.
     */
    private static SharedPreferences prefs = null;

    private static Gson gson = new Gson();

    /**
     * Shared with the download code; the network listener sets it when connectivity is lost and
     * clears it only for a pause it caused itself.
     */
    public static boolean downloadsPaused = false;
    public static boolean downloadOverWifiOnly = false;
    /**
     * Marks that the current pause came from the network listener, so regaining a connection lifts
     * only that pause and not one set elsewhere.
     */
    public static boolean waitingForConnection = false;


    public static void init(final Context context)
    {
        // Runs once: later calls find prefs set and add no second listener.
        if (prefs == null)
        {
            NetworkListeningInterface.create(context);
            NetworkListeningInterface.getInstance().addListener(new NetworkListeningInterface.Listener() {
                @Override
                public void onNetworkStateChanged(boolean wifiOK, boolean dataOK)
                {
                    // In wifi-only mode, losing wifi pauses even when mobile data is up, e.g.
                    // wifiOK=false and dataOK=true leads to downloadsPaused=true; otherwise a
                    // pause needs both links down.
                    if (downloadOverWifiOnly)
                    {
                        // disconnect
                        if (!wifiOK)
                        {
                            if (!waitingForConnection)
                            {
                                waitingForConnection = true;
                                downloadsPaused = true;
                            }
                        }
                        else
                        {
                            if (waitingForConnection)
                            {
                                waitingForConnection = false;
                                downloadsPaused = false;
                            }
                        }
                    }
                    else if (!wifiOK && !dataOK)
                    {
                        // disconnect
                        if (!waitingForConnection)
                        {
                            waitingForConnection = true;
                            downloadsPaused = true;
                        }
                    }
                    else
                    {
                        // we're either connected to wifi or data
                        // if we were waiting -> restart
                        if (waitingForConnection)
                        {
                            waitingForConnection = false;
                            downloadsPaused = false;
                        }
                    }

                    Log.d(TAG, "onNetworkStateChanged: qqq " + wifiOK + " " + dataOK + " " + downloadOverWifiOnly + " " + waitingForConnection + " " + downloadsPaused );

                    // Unity receives the raw link state as "true;false" style text, whatever the
                    // pause decision was.
                    UnityPlayer.UnitySendMessage("DownloadManager", "onNetworkStateChanged", wifiOK + ";" + dataOK );
                }
            });

            NetworkListeningInterface.getInstance().start();

            // prefs is assigned before getDownloadOverWifiOnly is called because that getter reads
            // from it.
            prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            downloadOverWifiOnly = getDownloadOverWifiOnly();
        }
    }

    /**
     * Expects a top-level object keyed by category, each value an object whose values are single
     * items; the inner keys are ignored and unknown categories are skipped. A JSON error stops
     * parsing and returns whatever was added so far, so the result is never null.
     */
    public static ContentList jsonToContentList(String json)
    {
        ContentList contentList = new ContentList();

        try
        {
            JSONObject jobj = new JSONObject(json);

            Iterator<String> itr = jobj.keys();
            while (itr.hasNext())
            {
                String key = itr.next();

                String value = jobj.getString(key);

                // Each category value is read back as text and parsed again as its own object.
                JSONObject list = new JSONObject(value);
                Iterator<String> listItr = list.keys();
                while(listItr.hasNext())
                {
                    String itemKey = listItr.next();
                    String itemValue = list.getString(itemKey);

                    switch (key)
                    {
                        case "videos":
                            Video v = gson.fromJson(itemValue, Video.class);
                            contentList.videos.add(v);
                            break;
                        case "images":
                            Image i = gson.fromJson(itemValue, Image.class);
                            contentList.images.add(i);
                            break;
                        case "collections":
                            Collection c = gson.fromJson(itemValue, Collection.class);
                            contentList.collections.add(c);
                            break;
                        case "galleries":
                            Gallery g = gson.fromJson(itemValue, Gallery.class);
                            contentList.galleries.add(g);
                            break;
                        case "live_collections":
                            LiveCollection lc = gson.fromJson(itemValue, LiveCollection.class);
                            contentList.live_collections.add(lc);
                            break;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return contentList;
    }


    public static void cacheContentList (String json)
    {
        // Stores the raw JSON text; it is only parsed again when read through
        // getCachedContentList.
        prefs.edit().putString(CONTENT_LIST_KEY, json).apply();
    }

    public static ContentList getCachedContentList()
    {
        String json = prefs.getString(CONTENT_LIST_KEY, "");

        return Util.jsonToContentList(json);
    }

    public static void setDownloadOverWifiOnly(boolean b)
    {
        downloadOverWifiOnly = b;
        // The in-memory flag changes at once so the network listener sees it, while apply writes
        // it to disk asynchronously.
        prefs.edit().putBoolean(DOWNLOAD_OVER_WIFI_ONLY_KEY, b).apply();
    }

    public static boolean getDownloadOverWifiOnly()
    {
        return prefs.getBoolean(DOWNLOAD_OVER_WIFI_ONLY_KEY, false);
    }

    public static boolean hasSentinel(String contentId)
    {
        // getPathForContent creates the content folder as a side effect, so even this check leaves
        // an empty folder behind.
        File sentinel = new File(Util.getPathForContent(contentId) + "/sentinel");
        return sentinel.exists();
    }

    public static void createSentinel(String contentId)
    {
        try
        {
            new File(Util.getPathForContent(contentId) + "/sentinel").createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // super hacky deep clone of gson objects
    public static <T> T clone(T orig, Class<T> className)
    {
        // The copy goes through a JSON round trip, so it carries only the fields Gson serializes.
        return gson.fromJson(gson.toJson(orig), className);
    }

    public static long getFileSize(URL url)
    {
        try
        {
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            // A HEAD request fetches only the headers, so the size comes from Content-Length
            // without downloading the body.
            urlc.setRequestMethod("HEAD");
            urlc.connect();
            return urlc.getContentLength();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // The -2 return marks a failed connection, kept apart from the -1 that getContentLength
        // itself returns.
        return -2; // can be -1 for error length
    }

    public static String getPathForContent(String contentId)
    {
        // content is stored under the app's Android/data folder on external storage
        File root = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.shakingearthdigital.contrastvr.oculus/content");
        // The content id is joined as a path segment, so separators or ".." in it could point
        // elsewhere; the check below catches that, e.g. "../x" resolves beside the content folder
        // and throws.
        File file = new File (root.getPath() + "/" + contentId);
        if (!isWithin(root, file))
        {
            throw new IllegalArgumentException("Content id resolves outside the content folder: " + contentId);
        }
        if (!file.exists())
        {
            // Every caller, readers included, gets the folder created if it was missing.
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the test.
     */
    private static boolean isWithin(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that a sibling such as ".../content2" does not pass as
            // being inside ".../content".
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A path that cannot be resolved counts as outside, which makes getPathForContent
            // throw.
            return false;
        }
    }

    public static String getFileNameFromUrl(String url)
    {
        String[] chunks = url.split("/");
        String filename = null;
        try
        {
            // Percent escapes are decoded, e.g. "clip%20one.mp4" becomes "clip one.mp4".
            filename = URLDecoder.decode(chunks[chunks.length - 1], "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return filename;
    }

    public static void writeJson(String destination, String json)
    {
        File f = new File(destination);
        if (!f.exists())
        {
            f.getParentFile().mkdirs();
            try
            {
                f.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Opening the stream truncates the file, so older and longer content is fully replaced;
        // getBytes uses the platform default charset.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(json.getBytes());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static ArrayDeque<String> getQueue()
    {
        // Returns null only when init has not run; otherwise at least an empty deque.
        ArrayDeque<String> localQueue = null;
        if (prefs != null)
        {
            Set<String> downloadQueue = prefs.getStringSet(DOWNLOAD_QUEUE_KEY, null);
            localQueue = new ArrayDeque<>();
            if (downloadQueue != null)
            {
                for (String s : downloadQueue)
                {
                    // A string set keeps no order, so the deque's order is the reverse of the
                    // set's iteration order rather than the order items were added.
                    localQueue.addFirst(s);
                }
            }
        }
        return localQueue;
    }

    public static void setQueue(ArrayDeque<String> queue)
    {
        // Storing as a set drops duplicate ids and loses the deque's order.
        Set<String> storedQueue = new HashSet<>();
        for (String q : queue)
        {
            if (!storedQueue.contains(q))
            {
                storedQueue.add(q);
            }
        }
        prefs.edit().putStringSet(DOWNLOAD_QUEUE_KEY, storedQueue).apply();
    }

    public static void removeFromQueue(String contentId)
    {
        ArrayDeque<String> queue = Util.getQueue();

        String toRemove = null;
        for (String id : queue)
        {
            if (id.equals(contentId))
            {
                toRemove = id;
                break;
            }
        }
        if (toRemove != null)
        {
            // Only the first match is removed, which is enough because the stored set cannot hold
            // duplicates.
            queue.remove(toRemove);
        }

        Util.setQueue(queue);

        // Unity is told even when the id was not queued.
        updateUnityQueue();
    }

    public static void addToQueue(String contentId)
    {
        ArrayDeque<String> queue = Util.getQueue();
        // Unity is notified only when the queue actually changed.
        if (!queue.contains(contentId))
        {
            queue.addLast(contentId);
            Util.setQueue(queue);

            updateUnityQueue();
        }
    }

    public static void updateUnityQueue()
    {
        // Each id is followed by a semicolon, e.g. ids "a" and "b" become "a;b;".
        String queueString = "";
        for(String id : Util.getQueue())
        {
            queueString += id + ";";
        }
        UnityPlayer.UnitySendMessage("DownloadManager", "sendQueue", queueString);
    }

    public static String getNextDownload()
    {
        ArrayDeque<String> queue = getQueue();
        if (queue == null || queue.size() == 0)
        {
            return null;
        }
        else
        {
            // Peeks without removing, so the id stays queued until removeFromQueue drops it.
            return queue.peekFirst();
        }
    }
}
