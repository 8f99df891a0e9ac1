/*
 * Tests the content downloader end to end under Robolectric. A MockWebServer serves the sample
 * media with HEAD and byte ranges, and the catalogue's URLs are rewritten to point at it.
 * DownloadManager queues ids, and runServices hands each started intent to DownloadService, whose
 * task works on another thread. The tests poll with await while idling the main looper, then check
 * files on disk, recorded requests and messages sent to Unity's DownloadManager object. The
 * library keeps its flags, queue and content list in statics, so setUp resets them before every
 * test and tearDown cancels any running task.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.ContentList;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Image;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content.Video;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import okio.Buffer;

/** The download jobs, as Unity and Android call them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private static final Path MEDIA = Paths.get("src/test/resources/media");
    /**
     * Written by the server's dispatcher thread and read by the test thread, hence a thread-safe
     * list.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private Activity activity;
    private DownloadManager manager;
    /**
     * When true, the dispatcher ignores Range headers and always sends the whole file with 200.
     */
    private boolean ignoreRange;

    /**
     * Serves the sample media by path, with HEAD and "Range: bytes=N-" as a real server does, or
     * with the whole file while ignoreRange is set.
     */
    private final Dispatcher files = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            requests.add(request);
            byte[] data;
            try {
                // The request path starts with "/", which is stripped so it resolves under MEDIA;
                // any missing or unreadable file becomes a 404.
                data = Files.readAllBytes(MEDIA.resolve(request.getPath().substring(1)));
            } catch (Exception e) {
                return new MockResponse().setResponseCode(404);
            }
            if (request.getMethod().equals("HEAD")) {
                // A HEAD answer carries only the length, which the task uses to learn the size of
                // a file.
                return new MockResponse().setHeader("Content-Length", data.length);
            }
            String range = ignoreRange ? null : request.getHeader("Range");
            // Strips every non-digit, so "bytes=50-" gives 50. No header gives 0, which sends the
            // whole file.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A client asking to resume at or past the end, such as a file already complete on
            // disk, gets 416.
            if (from >= data.length) {
                return new MockResponse().setResponseCode(416).setBody("Range Not Satisfiable");
            }
            // 206 with the tail from the offset when a range was honoured, 200 with the full body
            // otherwise.
            return new MockResponse().setResponseCode(range == null ? 200 : 206)
                    .setBody(new Buffer().write(data, from, data.length - from));
        }
    };

    @Before
    public void setUp() throws Exception {
        // The library keeps its state in statics, which outlive Robolectric's per-test reset.
        Field prefs = Util.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // Sets the static prefs field back to null, as at first class load, so no preferences
        // object from an earlier test is reused.
        prefs.set(null, null);
        // Clears the pause, Wi-Fi-only and waiting flags that earlier tests or network broadcasts
        // may have set.
        Util.downloadsPaused = Util.downloadOverWifiOnly = Util.waitingForConnection = false;
        NetworkListeningInterface.bConnected = false;
        DownloadTask.contentId = null;
        DownloadManager.contentList = null;
        UnityPlayer.messages.clear();
        server = new MockWebServer();
        server.setDispatcher(files);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new DownloadManager(activity);
        // Each test starts with the sample catalogue loaded into the static content list, its URLs
        // pointing at this test's server.
        manager.constructContentList(catalogue());
        manager.delete("");
    }

    @After
    public void tearDown() throws Exception {
        // Stops any task still running on its thread so it cannot write files or messages into the
        // next test.
        DownloadTask.Cancel();
        Util.downloadsPaused = false;
        server.shutdown();
    }

    private String catalogue() throws Exception {
        String json = new String(Files.readAllBytes(MEDIA.resolve("catalogue.json")), StandardCharsets.UTF_8);
        // The catalogue names a fixed local host and port; swapping in the mock server's URL
        // routes every download to the dispatcher.
        return json.replace("http://127.0.0.1:8000/", server.url("/").toString());
    }

    /** Starts DownloadService with each intent that the library started, as Android does. */
    private void runServices() {
        Intent intent;
        // Robolectric records startService calls without running them. Each recorded intent is
        // consumed here and delivered to a new DownloadService with startId 1.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Polls in real time for up to 20 s because downloads run on another thread. Each round
        // idles the main looper so callbacks posted there also run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> sent(String method) {
        List<String> payloads = new ArrayList<>();
        // Background task threads add to this list, so it is read under its own lock.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals("DownloadManager") && m[1].equals(method)) payloads.add(m[2]);
            }
        }
        return payloads;
    }

    private long requestsOf(String method) {
        return requests.stream().filter(r -> r.getMethod().equals(method)).count();
    }

    /**
     * The file named name inside the content folder for the given id.
     */
    private static File file(String id, String name) {
        return new File(Util.getPathForContent(id), name);
    }

    private static byte[] media(String name) throws Exception {
        return Files.readAllBytes(MEDIA.resolve(name));
    }

    /** Holds the first download before its transfer and returns its id once it is active. */
    private String startPaused(String... ids) throws Exception {
        // Pausing before download lets the task pick up an id and announce it without starting a
        // transfer. The first sendDownloadingId payload is then the active id.
        manager.pauseDownloads();
        for (String id : ids) manager.download(id);
        runServices();
        await(() -> !sent("sendDownloadingId").isEmpty() && DownloadTask.contentId != null);
        return sent("sendDownloadingId").get(0);
    }

    @Test
    public void catalogueIsParsedCachedAndQueueSent() throws Exception {
        ContentList list = DownloadManager.contentList;
        // Counts per kind in the sample catalogue: one video, three images, one gallery, one
        // collection and one live collection.
        assertEquals(Arrays.asList(1, 3, 1, 1, 1), Arrays.asList(list.videos.size(), list.images.size(),
                list.galleries.size(), list.collections.size(), list.live_collections.size()));
        assertEquals("v1", Util.getCachedContentList().getVideo("v1").id);
        // An empty payload means the queue was sent with nothing in it.
        assertEquals(Arrays.asList(""), sent("sendQueue"));
        // Throws NotSerializableException if any object reachable from the list is not
        // Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(list);
    }

    @Test
    public void unknownKeysAreSkippedAndAParseErrorKeepsWhatWasRead() {
        // The unknown key news is skipped and the images map becomes a list. videos holding a
        // number breaks parsing, yet the image read before it is kept.
        ContentList list = Util.jsonToContentList("{\"news\": {\"n\": {\"id\": \"n\"}}, \"images\": {\"x\": {\"id\": \"i\"}}, \"videos\": 5}");
        assertEquals("i", list.images.get(0).id);
        // An empty string must also give empty lists rather than null.
        assertTrue(list.videos.isEmpty() && Util.jsonToContentList("").images.isEmpty());
    }

    @Test
    public void lookupsGiveFirstMatchOrNull() {
        ContentList list = DownloadManager.contentList;
        assertEquals("GALLERY", list.getContent("g1").type);
        assertEquals("c1", list.getCollection("c1").id);
        assertEquals("a", list.getImage("a").id);
        assertEquals("g1", list.getGallery("g1").id);
        // "a" is looked up through getContent, which must return null for it; "i1" is not a video,
        // so getVideo gives null.
        assertNull(list.getContent("a"));
        assertNull(list.getVideo("i1"));
        assertNull(list.getCollection("x"));
    }

    @Test
    public void astcUrlsArePreferredWhenSet() {
        Image image = new Gson().fromJson("{\"thumbnail\": \"t\", \"astc_thumbnail\": \"\", \"image_url\": \"i\", \"astc_image_url\": \"ia\"}", Image.class);
        // An empty astc_thumbnail falls back to the plain thumbnail; a non-empty astc_image_url is
        // chosen over image_url.
        assertEquals("t", image.getThumbnail());
        assertEquals("ia", image.getImageUrl());
        image.astc_thumbnail = "ta";
        assertEquals("ta", image.getThumbnail());
    }

    private static String preferred(String... formatAndCodec) {
        StringBuilder json = new StringBuilder("{\"representations\": [");
        for (String r : formatAndCodec) {
            String[] p = r.split("/");
            // Each representation's download_url is its own "format/codec" string, so the returned
            // URL names the one chosen. The reference check against the last argument closes the
            // JSON array.
            json.append(String.format("{\"download_url\": \"%s\", \"audio_format\": \"%s\", \"audio_codec\": \"%s\"}", r, p[0], p[1])).append(r == formatAndCodec[formatAndCodec.length - 1] ? "]}" : ",");
        }
        return new Gson().fromJson(json.toString(), Video.class).getPreferredRepresentation().download_url;
    }

    @Test
    public void representationPrefersAmbixOpusThenAmbixThenTbeThenStereo() {
        assertEquals("ambix_4/opus", preferred("stereo/aac", "ambix_4/opus", "ambix_4/aac"));
        // An AMBIX_4/AAC entry beats TBE_8_2/OPUS, so layout counts before codec, and uppercase
        // names match as well.
        assertEquals("AMBIX_4/AAC", preferred("STEREO/AAC", "AMBIX_4/AAC", "TBE_8_2/OPUS"));
        assertEquals("TBE_8_2/AAC", preferred("STEREO/OPUS", "TBE_8_2/AAC"));
        assertEquals("STEREO/AAC", preferred("STEREO/AAC"));
    }

    @Test
    public void videoImageAndGalleryLandInTheirFolders() throws Exception {
        for (String id : new String[]{"v1", "i1", "g1"}) manager.download(id);
        runServices();
        // Four announcements: one per id and a final empty one when the queue runs dry.
        await(() -> sent("sendDownloadingId").size() == 4);
        assertArrayEquals(media("clip.mkv"), Files.readAllBytes(file("v1", "clip.mkv").toPath()));
        assertArrayEquals(media("thumb.png"), Files.readAllBytes(file("v1", "thumb.png").toPath()));
        assertTrue(new String(Files.readAllBytes(file("v1", "content.json").toPath())).contains("\"download_url\":\"clip.mkv\""));
        assertTrue(file("i1", "image.png").exists() && file("g1", "image.png").exists());
        // Gallery members land in subfolders named by member id inside the gallery's folder.
        assertArrayEquals(media("a.png"), Files.readAllBytes(file("g1", "a/a.png").toPath()));
        assertTrue(file("g1", "a/thumb.png").exists() && file("g1", "b/b.png").exists() && file("g1", "b/content.json").exists());
        assertTrue(manager.isDownloaded("v1") && manager.isDownloaded("i1") && manager.isDownloaded("g1"));
        assertTrue(sent("downloadComplete").containsAll(Arrays.asList("v1", "i1", "g1")));
        // A finished video reports 100.0 as its last progress for v1.
        assertTrue(sent("updateDownloadProgress").contains("v1;100.0"));
        assertEquals("", sent("sendDownloadingId").get(3));
    }

    @Test
    public void queuedIdWaitsWhilePausedTransferHoldsThenBothComplete() throws Exception {
        String active = startPaused("v1", "i1");
        // Which id the task takes first is not fixed, so the other is whichever was not announced.
        String waiting = active.equals("v1") ? "i1" : "v1";
        assertTrue(manager.isDownloading(active) && !manager.isQueued("x"));
        assertTrue(manager.isQueued(waiting) && !manager.isDownloading(waiting));
        assertTrue(sent("sendQueue").contains(active + ";" + waiting + ";") || sent("sendQueue").contains(waiting + ";" + active + ";"));
        // 1.5 s with no GET shows that the pause holds the transfer, not just the queue.
        Thread.sleep(1500);
        assertEquals(0, requestsOf("GET"));
        manager.resumeDownloads();
        await(() -> sent("sendDownloadingId").size() == 3);
        assertEquals(Arrays.asList(active, waiting, ""), sent("sendDownloadingId"));
        assertEquals(Arrays.asList(active, waiting), sent("downloadComplete"));
        assertFalse(manager.isQueued(active) || manager.isQueued(waiting));
    }

    @Test
    public void statusComesFromSentinelTaskAndStoredQueue() throws Exception {
        assertFalse(manager.isDownloaded("i1"));
        // A file named sentinel in the content folder is what isDownloaded reports on.
        file("i1", "sentinel").createNewFile();
        assertTrue(manager.isDownloaded("i1"));
        // Downloading it again completes at once and leaves the queue free; the empty id is the
        // last message the task sends.
        manager.download("i1");
        runServices();
        await(() -> sent("sendDownloadingId").contains(""));
        assertTrue(sent("downloadComplete").contains("i1"));
        assertFalse(manager.isDownloading("i1") || manager.isQueued("i1"));
        // isQueued reads the stored queue and isDownloading reads DownloadTask.contentId, so each
        // can be set apart from any task.
        Util.addToQueue("g1");
        assertTrue(manager.isQueued("g1") && !manager.isDownloading("g1"));
        DownloadTask.contentId = "g1";
        assertTrue(manager.isDownloading("g1"));
    }

    @Test
    public void cancelStopsTheActiveIdAndOnlyRemovesAQueuedOne() throws Exception {
        String active = startPaused("v1", "i1", "g1");
        List<String> others = new ArrayList<>(Arrays.asList("v1", "i1", "g1"));
        others.remove(active);
        // Cancelling a queued id only drops it from the queue; the active one stays active.
        manager.cancel(others.get(0));
        runServices();
        assertFalse(manager.isQueued(others.get(0)));
        assertTrue(manager.isDownloading(active));
        manager.cancel(active);
        runServices();
        manager.resumeDownloads();
        await(() -> manager.isDownloaded(others.get(1)));
        // The third id runs after the active one; the cancelled queued id is never announced.
        assertEquals(Arrays.asList(active, others.get(1)), sent("sendDownloadingId").subList(0, 2));
        assertFalse(manager.isDownloaded(active) || manager.isDownloaded(others.get(0)));
    }

    @Test
    public void partialFileResumesWithRange() throws Exception {
        byte[] image = media("image.png");
        // A partial file is resumed, a whole file on disk is refused with 416 and kept, and a
        // server that ignores Range resends it all.
        for (int[] onDiskAndIgnore : new int[][]{{50, 0}, {image.length, 0}, {50, 1}}) {
            manager.delete("i1");
            try (FileOutputStream out = new FileOutputStream(file("i1", "image.png"))) {
                out.write(image, 0, onDiskAndIgnore[0]);
            }
            ignoreRange = onDiskAndIgnore[1] == 1;
            requests.clear();
            UnityPlayer.messages.clear();
            manager.download("i1");
            runServices();
            await(() -> manager.isDownloaded("i1"));
            String range = "bytes=" + onDiskAndIgnore[0] + "-";
            assertTrue(requests.stream().anyMatch(r -> r.getPath().equals("/image.png") && range.equals(r.getHeader("Range"))));
            assertArrayEquals(image, Files.readAllBytes(file("i1", "image.png").toPath()));
            // Progress must never pass 100, even when the server resends bytes already on disk.
            assertTrue(sent("updateDownloadProgress").stream().allMatch(p -> Float.parseFloat(p.split(";")[1]) <= 100));
        }
    }

    @Test
    public void connectionFailureStartsTheTaskAnew() throws Exception {
        // Starting and stopping a server yields a local port with nothing listening on it; the
        // video URL is pointed there so its transfer fails.
        MockWebServer down = new MockWebServer();
        down.start();
        int port = down.getPort();
        down.shutdown();
        manager.constructContentList(catalogue().replace(server.url("/clip.mkv").toString(), "http://127.0.0.1:" + port + "/clip.mkv"));
        manager.download("v1");
        runServices();
        // Each new task asks for the thumbnail's size again.
        await(() -> requestsOf("HEAD") >= 2);
        down = new MockWebServer();
        down.setDispatcher(files);
        // The same port now serves files, so the retrying task can finish.
        down.start(port);
        await(() -> manager.isDownloaded("v1"));
        down.shutdown();
        assertArrayEquals(media("clip.mkv"), Files.readAllBytes(file("v1", "clip.mkv").toPath()));
    }

    @Test
    public void failedSizeRequestEndsTheTask() throws Exception {
        server.shutdown();
        manager.download("i1");
        runServices();
        // content.json is written before the first size request, so its presence shows the task
        // has run. The sleep gives a failing task time to finish.
        await(() -> file("i1", "content.json").exists());
        Thread.sleep(500);
        assertFalse(manager.isDownloaded("i1") || file("i1", "thumb.png").exists());
        assertTrue(sent("downloadComplete").isEmpty());
    }

    @Test
    public void deleteRemovesTheContentFolder() throws Exception {
        new File(Util.getPathForContent("g1/a")).mkdirs();
        file("g1", "sentinel").createNewFile();
        manager.delete("g1");
        // The parent of v1's folder is the content root; g1's folder must be gone from it along
        // with its member subfolder.
        assertFalse(new File(file("v1", "..").getCanonicalFile(), "g1").exists());
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info stands for no connection. The broadcast and looper idle let the
        // library's receiver handle the change at once.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiOnlySettingIsKeptInPrefs() throws Exception {
        manager.setDownloadOverWifiOnly(true);
        assertTrue(Util.getDownloadOverWifiOnly());
        // setUp nulls the prefs field and clears the flags, so true here must come from stored
        // preferences read back, and the static flag must be loaded from them.
        setUp();
        assertTrue(Util.getDownloadOverWifiOnly() && Util.downloadOverWifiOnly);
    }

    @Test
    public void networkLossPausesAndReturnResumes() {
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertFalse(Util.downloadsPaused);
        assertTrue(NetworkListeningInterface.hasInternet(activity) && !NetworkListeningInterface.isWifiConnected(activity));
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertTrue(Util.downloadsPaused && !NetworkListeningInterface.getInstance().manualNetworkCheck());
        network(ConnectivityManager.TYPE_WIFI, true);
        assertFalse(Util.downloadsPaused);
        assertTrue(NetworkListeningInterface.isWifiConnected(activity));
        // Payloads read as wifi;connected for each change: mobile up, then nothing, then Wi-Fi.
        assertEquals(Arrays.asList("false;true", "false;false", "true;true"), sent("onNetworkStateChanged"));
    }

    @Test
    public void wifiOnlyModePausesOnMobileData() {
        manager.setDownloadOverWifiOnly(true);
        network(ConnectivityManager.TYPE_MOBILE, true);
        // With Wi-Fi-only set, a mobile connection pauses downloads and Wi-Fi lifts the pause.
        assertTrue(Util.downloadsPaused);
        network(ConnectivityManager.TYPE_WIFI, true);
        assertFalse(Util.downloadsPaused);
        assertEquals(Arrays.asList("false;true", "true;true"), sent("onNetworkStateChanged"));
    }

    @Test
    public void userPauseIsNotLiftedByTheNetwork() {
        network(ConnectivityManager.TYPE_WIFI, true);
        manager.pauseDownloads();
        network(ConnectivityManager.TYPE_MOBILE, true);
        // A pause the user set must hold when the network changes.
        assertTrue(Util.downloadsPaused);
    }

    @Test
    public void destroyWithAQueueSetsARestartThatResumesIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Robolectric.buildService(DownloadService.class).create().destroy();
        // An empty queue leaves no alarm when the service is destroyed.
        assertNull(alarms.getNextScheduledAlarm());
        Util.addToQueue("i1");
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        service.destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's pending intent restarts the service with no action set, and that intent
        // alone must resume the queued i1.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertNull(restart.getAction());
        Robolectric.buildService(DownloadService.class, restart).create().startCommand(0, 1);
        await(() -> manager.isDownloaded("i1"));
    }

    @Test
    public void pathsOutsideTheContentFolderAreRefused() throws Exception {
        try {
            // An id that climbs out of the content folder is rejected.
            Util.getPathForContent("../escape");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Adds an image whose id leaves the content folder and renames gallery member a to a path
        // that does the same. The good member b must still download, while neither bad path is
        // written nor reported complete.
        String json = catalogue().replace("\"g1\": {\"type\": \"GALLERY\", \"order\": \"3\", \"id\": \"g1\"}",
                "\"g1\": {\"type\": \"GALLERY\", \"order\": \"3\", \"id\": \"g1\"}, \"bad\": {\"type\": \"IMAGE\", \"id\": \"../../bad\"}")
                .replace("[\"a\", \"b\"]", "[\"../../a\", \"b\"]");
        manager.constructContentList(json);
        manager.download("bad");
        manager.download("g1");
        runServices();
        await(() -> manager.isDownloaded("g1"));
        assertTrue(file("g1", "b/b.png").exists());
        assertFalse(file("g1", "a").exists() || file("g1", "../../a").exists());
        assertFalse(sent("downloadComplete").contains("bad"));
    }
}
