/*
 * Runs the player and the downloader the way the app's scripts drive them, controlled by system
 * properties. run downloads when content is set and plays when media is set; if both are set, it
 * downloads first. download parses the catalogue, queues each id, then loops: it starts
 * DownloadService for each pending intent, idles the looper, and polls until every id is
 * downloaded or the time limit passes. play walks NativePlayer through its calls and prints
 * position reports.
 */
package com.lorletix.Integration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.cybera.exoexample.NativePlayer;

import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.DownloadManager;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.DownloadService;
import downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, as the app's C# scripts do: see README. Not a test; it runs only when named.
 * -Dcontent=catalogue.json -Ddownload=id,id downloads; -Dmedia=file-or-DASH-URL [-Dchannels=]
 * [-Dcodec=] plays.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (System.getProperty("content") != null) {
            download(activity);
        }
        if (System.getProperty("media") != null) {
            play(activity, System.getProperty("media"));
        }
    }

    private void download(Activity activity) throws Exception {
        DownloadManager manager = new DownloadManager(activity);
        manager.constructContentList(new String(Files.readAllBytes(Paths.get(System.getProperty("content"))), StandardCharsets.UTF_8));
        // With no download property, the split yields one empty id, which is still passed to
        // download once.
        String[] ids = System.getProperty("download", "").split(",");
        for (String id : ids) {
            manager.download(id);
        }
        // Wall-clock deadline taken from the seconds property, 60 seconds by default.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        boolean done = false;
        while (!done && System.currentTimeMillis() < end) {
            // Android starts the service with each intent that download() started.
            Intent intent;
            // Pops started intents one at a time until none is left, so intents queued by earlier
            // service runs are also handled.
            while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            }
            // Idling runs main-thread posts in virtual time, while the sleep gives background
            // transfers real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // The loop ends early only when every id reports downloaded.
            done = true;
            for (String id : ids) {
                done &= manager.isDownloaded(id);
            }
        }
        for (String id : ids) {
            System.out.println(id + (manager.isDownloaded(id) ? " downloaded:" : " not downloaded:"));
            // The folder tree is printed whether or not the download finished.
            list(new File(Util.getPathForContent(id)), "  ");
        }
    }

    /**
     * Recurses into directories, adding two spaces of indent per level; files are shown with their
     * size in bytes.
     */
    private void list(File dir, String indent) {
        for (File f : dir.listFiles()) {
            System.out.println(indent + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
            if (f.isDirectory()) {
                list(f, indent + "  ");
            }
        }
    }

    private void play(Activity activity, String media) {
        NativePlayer player = new NativePlayer(activity);
        // Defaults to stereo layout and aac codec.
        player.init(System.getProperty("channels", "stereo"), System.getProperty("codec", "aac"));
        Surface surface = new Surface(new SurfaceTexture(0));
        player.setSurface(surface);
        player.setDataSource(media);
        player.play();
        // One second of virtual playback passes before the first report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        report(player);
        player.setViewerAngles(90f, 10f, 0f);
        // Seeks to half the duration; the second report follows at once, with no looper time
        // passing.
        player.seekTo(player.getDuration() / 2);
        report(player);
        player.pause();
        player.release();
        surface.release();
        // Runs any tasks that pause and release posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report(NativePlayer player) {
        System.out.println("duration " + player.getDuration() + " ms, position " + player.getPosition()
                + " ms, progress " + player.getProgress());
    }
}
