/*
 * Downloads every file of one content item on a background thread into that item's folder,
 * resuming partial files with HTTP range requests. It looks the item up in the shared content list
 * and writes a local content.json whose URLs are rewritten to bare file names. It then sums the
 * expected sizes for progress and streams each URL to disk, reporting percent progress to the
 * service. It shares the static contentId and Util.downloadsPaused with other code: clearing
 * contentId through Cancel ends the copy loop, and the paused flag makes it sleep with growing
 * back-off. On success it writes a sentinel file and reports completion, and some connection
 * errors start a fresh task for the same id.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Content;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.ContentList;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Gallery;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Image;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Representation;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Video;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The parameters are the DownloadService and the content id, in that order, and the task returns
 * nothing.
 */
public class DownloadTask extends AsyncTask<Object, Void, Void>
{
    private static String TAG = "DownloadTask";
    /**
     * Id of the item being downloaded. It is volatile so that a Cancel from another thread is seen
     * by the copy and pause loops, which stop when it turns null.
     */
    public static volatile String contentId = null;
    /**
     * The task whose doInBackground started last, which is what Cancel acts on. It is set only
     * when doInBackground starts.
     */
    public static DownloadTask instance = null;
    private static Gson gson = new Gson();
    /**
     * Current back-off delay in milliseconds. Zero means no wait is running, and it is reset to
     * zero as soon as downloads are not paused.
     */
    private int sleepTime = 0;

    /**
     * Returns the next pause delay: 1000 ms first, then doubling while it is below 30000. The
     * sequence is 1000, 2000, 4000, 8000, 16000, 32000, and then it stays at 32000.
     */
    private int getSleepTime()
    {
        if (sleepTime == 0)
        {
            sleepTime = 1000;
        }
        else if (sleepTime < 30000)
        {
            sleepTime = sleepTime * 2;
        }
        return sleepTime;
    }

    /**
     * True only when path, after resolving '..' and links, lies strictly below base; base itself
     * does not count, and any I/O error gives false. Example: base /c/42 and path /c/42/../43/x
     * resolve to /c/43/x, which fails the prefix test.
     */
    private static boolean isInside(String base, String path)
    {
        try
        {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Cancels the task recorded in instance, interrupting its thread, and clears contentId, which
     * the copy loop and the pause loops check.
     */
    public static void Cancel()
    {
        if (instance != null)
        {
            instance.cancel(true);
        }
        contentId = null;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    // actual download code
    @Override
    protected Void doInBackground(Object... params)
    {
        // Recorded before any work so that Cancel can reach this task.
        instance = this;

        DownloadService service = (DownloadService) params[0];

        // Falls back to the content list cached in preferences when none is held in memory.
        ContentList contentList = DownloadManager.contentList;
        if (contentList == null)
        {
            contentList = Util.getCachedContentList();
        }

        String id = (String) params[1];
        // An id not in the list ends the task without reporting completion.
        Content content = contentList.getContent(id);

        if (content == null)
        {
            return null;
        }

        try
        {
            // Called only to validate the id. It throws for an id that resolves outside the
            // content folder and creates the folder otherwise, so the later path calls for
            // contentId do not throw.
            Util.getPathForContent(content.id);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "invalid content id", e);
            return null;
        }

        contentId = content.id;

        // The sentinel marks a finished download, so there is nothing left to fetch, and it is
        // reported complete so that the queue moves on.
        if (Util.hasSentinel(contentId))
        {
            service.onDownloadTaskComplete(contentId);
            return null;
        }

        // URLs to fetch, in order. For each item the thumbnail comes before the main file.
        ArrayList<String> urls = new ArrayList<>();
        // Maps gallery image URLs to the image id whose subfolder they are saved in. It stays
        // empty for videos and single images.
        HashMap<String, String> galleryImageIds = new HashMap<>();

        long totalSize = 0;

        switch (content.type)
        {
            case "VIDEO":
                Video v = contentList.getVideo(content.id);
                // The video's size comes from the representation's size string rather than a HEAD
                // request, and a non-numeric size throws NumberFormatException.
                Representation rep = v.getPreferredRepresentation();
                urls.add(v.getThumbnail());
                urls.add(rep.download_url);

                totalSize += Long.parseLong(rep.size);

                // The clone points at file names instead of URLs, so the stored content.json
                // refers to files in the same folder while the in-memory list keeps its URLs.
                Video localVideo = Util.clone(v, Video.class);
                localVideo.thumbnail = Util.getFileNameFromUrl(v.getThumbnail());
                localVideo.astc_thumbnail = localVideo.thumbnail;
                // Every representation is rewritten, though only the preferred one is downloaded.
                for (Representation representation : localVideo.representations)
                {
                    representation.download_url = Util.getFileNameFromUrl(representation.download_url);
                }

                Util.writeJson(Util.getPathForContent(contentId) + "/content.json", gson.toJson(localVideo));
                break;

            case "IMAGE":
                Image i = contentList.getImage(content.id);
                urls.add(i.getThumbnail());

                String localThumb = Util.getFileNameFromUrl(i.getThumbnail());
                String localUrl = Util.getFileNameFromUrl(i.getImageUrl());

                // When the thumbnail and the image share a file name, only one is fetched, since
                // both would be saved to the same path.
                if (!localUrl.equals(localThumb))
                {
                    urls.add(i.getImageUrl());
                }

                Image localImage = Util.clone(i, Image.class);

                localImage.thumbnail = localThumb;
                localImage.astc_thumbnail = localThumb;
                localImage.image_url = localUrl;
                localImage.astc_image_url = localUrl;

                Util.writeJson(Util.getPathForContent(contentId) + "/content.json", gson.toJson(localImage));
                break;

            case "GALLERY":
                Gallery g = contentList.getGallery(content.id);

                urls.add(g.getThumbnail());

                for (String imageId : g.images)
                {
                    Image gi = contentList.getImage(imageId);

                    String galleryPath = Util.getPathForContent(contentId);
                    // Both ids are checked: the listed id names the download subfolder and gi.id
                    // names the content.json folder. An image whose id escapes the gallery folder
                    // is skipped entirely.
                    if (!isInside(galleryPath, galleryPath + "/" + imageId) || !isInside(galleryPath, galleryPath + "/" + gi.id))
                    {
                        Log.e(TAG, "invalid gallery image id: " + imageId);
                        continue;
                    }

                    urls.add(gi.getThumbnail());

                    String localGalleryThumb = Util.getFileNameFromUrl(gi.getThumbnail());
                    String localGalleryUrl = Util.getFileNameFromUrl(gi.getImageUrl());

                    if (!localGalleryUrl.equals(localGalleryThumb))
                    {
                        urls.add(gi.getImageUrl());
                    }

                    // Keyed by full URL so that the download loop can route each file to this
                    // image's subfolder.
                    galleryImageIds.put(gi.getThumbnail(), imageId);

                    // Compares full URLs, unlike the file-name check above. If the two URLs differ
                    // but share a file name, only the thumbnail URL is fetched, yet both are
                    // mapped to the same subfolder.
                    if (!gi.getImageUrl().equals(gi.getThumbnail()))
                    {
                        galleryImageIds.put(gi.getImageUrl(), imageId);
                    }

                    Image localGalleryImage = Util.clone(gi, Image.class);

                    // can probably change getThumbnail to member access bc we're doing everything local
                    localGalleryImage.thumbnail = Util.getFileNameFromUrl(localGalleryImage.getThumbnail());
                    localGalleryImage.astc_thumbnail = localGalleryImage.thumbnail;
                    localGalleryImage.image_url = Util.getFileNameFromUrl(localGalleryImage.getImageUrl());
                    localGalleryImage.astc_image_url = localGalleryImage.image_url;

                    Util.writeJson(Util.getPathForContent(contentId) + "/" + gi.id + "/content.json", gson.toJson(localGalleryImage));
                }

                Gallery localGallery = Util.clone(g, Gallery.class);
                localGallery.thumbnail = Util.getFileNameFromUrl(localGallery.getThumbnail());
                localGallery.astc_thumbnail = localGallery.thumbnail;

                Util.writeJson(Util.getPathForContent(contentId) + "/content.json", gson.toJson(localGallery));

                break;

            default:
                break;
        }

        for (String url : urls)
        {
            // no need to get the full video file size, just get the thumb and add the DL URL size
            if (url.toLowerCase().endsWith("mp4") || url.toLowerCase().endsWith("mkv"))
            {
                continue;
            }

            try
            {
                URL u = new URL(url);

                // A size of -2 means the HEAD request failed, which ends the task without
                // reporting completion. A size of -1 (no length given) is added as is.
                long size = Util.getFileSize(u);

                if (size == -2)
                {
                    return null;
                }

                totalSize += size;
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        // Bytes counted so far across all files, including bytes already on disk from earlier
        // runs.
        long totalDownloaded = 0;

        nextUrl:
        for (String url : urls)
        {
            // Files are saved under their decoded last path segment in the content folder, or in
            // the image's subfolder for gallery images.
            String destination = Util.getPathForContent(contentId) + "/" + Util.getFileNameFromUrl(url);

            if (!galleryImageIds.isEmpty() && galleryImageIds.containsKey(url))
            {
                destination = Util.getPathForContent(contentId) + "/" + galleryImageIds.get(url) + "/" + Util.getFileNameFromUrl(url);
            }

            // Rejects a name that leaves the content folder. For example, a URL ending in '/..'
            // gives a destination that resolves to the parent folder.
            if (!isInside(Util.getPathForContent(contentId), destination))
            {
                Log.e(TAG, "invalid file name for url: " + url);
                continue;
            }

            try
            {
                File destFile = new File(destination);

                // Once this block has run the file exists, so the check below is true and the
                // request carries a Range header, which is bytes=0- for a new file.
                if (!destFile.exists())
                {
                    destFile.getParentFile().mkdirs();
                    destFile.createNewFile();
                }

                long downloaded = 0;

                Request.Builder builder = new Request.Builder().url(url);
                if (destFile.exists())
                {
                    downloaded = destFile.length();
                    totalDownloaded += downloaded;
                    // Resumes from the current length: a 1000-byte partial file asks for
                    // bytes=1000-.
                    builder.addHeader("Range", "bytes=" + downloaded + "-");
                }

                OkHttpClient client = new OkHttpClient();
                Call call = client.newCall(builder.build());

                // Waits before sending the request while downloads are paused, backing off up to
                // 32 seconds between checks. A cancel during the wait reports completion and ends
                // the task.
                while (Util.downloadsPaused)
                {
                    if (contentId == null)
                    {
                        service.onDownloadTaskComplete(contentId);
                        return null;
                    }

                    Thread.sleep(getSleepTime());
                }
                // Resets the back-off so that the next pause starts again at one second.
                sleepTime = 0;

                Response response = call.execute();

                // 416: the bytes on disk already make the whole file.
                if (response.code() == 416)
                {
                    response.close();
                    continue nextUrl;
                }
                // A 200 is the whole file, not the range asked for, so it replaces the bytes on disk.
                if (response.code() == 200)
                {
                    // Takes back the credit given for the bytes already on disk: with 1000 bytes
                    // on disk, totalDownloaded drops by 1000 and the file is truncated, not
                    // appended to.
                    totalDownloaded -= downloaded;
                    downloaded = 0;
                }

                InputStream is = response.body().byteStream();
                // Appends only when resuming from a partial response; otherwise the file is
                // written from the start.
                BufferedOutputStream fos = new BufferedOutputStream
                (
                        downloaded > 0 ?
                        new FileOutputStream(destination, true) :
                        new FileOutputStream(destination)
                );
                byte data[] = new byte[4096];
                int count;
                // Copies 4096-byte chunks until the stream ends or Cancel clears contentId. While
                // paused it sleeps instead of reading and keeps the response open.
                while (contentId != null)
                {
                    if (Util.downloadsPaused)
                    {
                        if (contentId == null)
                        {
                            service.onDownloadTaskComplete(contentId);
                            return null;
                        }

                        Thread.sleep(getSleepTime());
                        continue;
                    }
                    sleepTime = 0;

                    count = is.read(data);
                    // End of stream: this file is complete, so the loop moves on to the next URL.
                    if (count == -1)
                    {
                        fos.close();
                        continue nextUrl;
                    }
                    fos.write(data, 0, count);
                    downloaded += count;
                    totalDownloaded += count;

                    float percentDownloaded = 100f * totalDownloaded / totalSize;

                    service.updateDownloadProgress(contentId, percentDownloaded);
                }

                // download was cancelled
                fos.close();
                response.close();
                // contentId is null at this point, and no sentinel is written, so a later run
                // resumes the partial file.
                service.onDownloadTaskComplete(contentId);
                return null;
            }
            catch (Exception e)
            {
                Log.e(TAG, "grr, error", e);

                // Only these connection failures retry, by launching a new task for the same id at
                // once with no back-off. Other errors end the task without reporting completion.
                if (e instanceof SSLException || e instanceof UnknownHostException || e instanceof ConnectException)
                {
                    // start this task anew
                    new DownloadTask().execute(service, id);
                }
                return null;
            }
        }

        // Reached only after every URL has been handled. The sentinel makes a later run report
        // completion at once without fetching anything.
        Util.createSentinel(contentId);
        service.onDownloadTaskComplete(contentId);

        return null;
    }

}
