/*
 * Tests NativePlayer under Robolectric by calling it in the order Unity does: init with a channel
 * layout and codec, then setSurface and setDataSource, then play, pause, seek or release. Private
 * fields such as the audio engine and the inner ExoPlayer are read by reflection, and the test
 * then checks their state directly. The main looper is idled on a virtual clock, so playback time
 * advances only when run is called. Events the player sends to Unity are read from the static
 * UnityPlayer.messages list and filtered to the VideoPlayerController target.
 */
package com.cybera.exoexample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.cybera.audio360.AudioEngine;
import com.cybera.audio360.ChannelMap;
import com.cybera.audio360exo2.Audio360Sink;
import com.cybera.audio360exo2.OpusRenderer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player jobs, as Unity calls NativePlayer. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {
    /**
     * Absolute path to the sample media, so file URIs passed to setDataSource do not depend on the
     * working directory of the player code.
     */
    private static final String MEDIA = new File("src/test/resources/media").getAbsolutePath();
    /**
     * One surface shared by every load in a test, so the video renderer can be checked to hold
     * this exact instance.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private NativePlayer player;

    @Before
    public void setUp() {
        // UnityPlayer.messages is static and keeps entries across tests; it is cleared here so
        // sent() sees only this test's events.
        UnityPlayer.messages.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new NativePlayer(activity);
    }

    /**
     * Reads a private field by name through reflection. getDeclaredField looks only at the runtime
     * class itself, so a field declared on a superclass would throw NoSuchFieldException.
     */
    private static Object get(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    private AudioEngine engine() throws Exception {
        return (AudioEngine) get(player, "engine");
    }

    /**
     * Keeps the call order Unity uses: init builds the renderers and player, so setSurface and
     * setDataSource must come after it to reach them.
     */
    private void load(String channels, String codec, String uri) {
        player.init(channels, codec);
        player.setSurface(surface);
        player.setDataSource(uri);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due in that span, which is
     * how playback position moves in these tests.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Keeps only messages addressed to VideoPlayerController and joins method and payload with a
     * space; an empty payload leaves a trailing space, as in "onRenderedFirstFrame ".
     */
    private static List<String> sent() {
        List<String> events = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            if (m[0].equals("VideoPlayerController")) events.add(m[1] + " " + m[2]);
        }
        return events;
    }

    @Test
    public void stereoUsesThePlatformRendererAndNoEngine() throws Exception {
        player.init("stereo", "opus");
        assertNull(engine());
        assertNull(((MediaCodecAudioRenderer) player.audioRenderer).audioSink);
        // The player's renderer array must hold video first and audio second.
        assertArrayEquals(new Object[]{player.videoRenderer, player.audioRenderer}, ((ExoPlayer) get(player, "player")).renderers);
    }

    @Test
    public void spatialLayoutsStartTheEngineWithTheirChannelMap() throws Exception {
        player.init("ambix_4", "opus");
        assertTrue(engine().running);
        // For a spatial layout the engine must run at 48000 Hz with a spatial queue of 16384 per
        // channel.
        assertEquals(48000f, engine().settings.audioSettings.sampleRate, 0);
        assertEquals(16384, engine().settings.memorySettings.spatQueueSizePerChannel);
        Audio360Sink sink = (Audio360Sink) ((OpusRenderer) player.audioRenderer).sink;
        assertEquals(ChannelMap.AMBIX_4, sink.channelMap);
        assertSame(player.audioRenderer, ((ExoPlayer) get(player, "player")).renderers[1]);
        // Calling init again replaces the audio renderer. For aac and vorbis the Audio360 sink
        // sits inside a MediaCodecAudioRenderer rather than an OpusRenderer.
        player.init("tbe_8_2", "aac");
        sink = (Audio360Sink) ((MediaCodecAudioRenderer) player.audioRenderer).audioSink;
        assertEquals(ChannelMap.TBE_8_2, sink.channelMap);
        player.init("ambix_9", "vorbis");
        sink = (Audio360Sink) ((MediaCodecAudioRenderer) player.audioRenderer).audioSink;
        assertEquals(ChannelMap.AMBIX_9, sink.channelMap);
    }

    @Test
    public void eachKindOfUriGetsItsSourceAndTheSurfaceReachesTheRenderer() throws Exception {
        load("stereo", "aac", MEDIA + "/clip.mkv");
        assertSame(surface, player.videoRenderer.surface);
        assertEquals(4508, player.getDuration());
        load("stereo", "aac", MEDIA + "/clip.mp4");
        assertEquals(3000, player.getDuration());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(Paths.get(MEDIA, "dash/clip.mpd")))));
        // DASH is served over HTTP from the mock server, and its duration comes from the manifest
        // rather than from a local file.
        load("stereo", "aac", server.url("/dash/clip.mpd").toString());
        server.shutdown();
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void playAndPauseDriveThePlayerAndTheEngine() throws Exception {
        load("ambix_4", "opus", MEDIA + "/clip.mkv");
        run(500);
        // Without play, 500 ms of looper time must leave the position at 0.
        assertEquals(0, player.getPosition());
        player.play();
        assertTrue(engine().running);
        run(1000);
        assertEquals(1000, player.getPosition());
        player.pause();
        assertFalse(engine().running);
        run(1000);
        // After pause, another 1000 ms must not move the position past 1000.
        assertEquals(1000, player.getPosition());
    }

    @Test
    public void positionDurationAndProgressFollowTheMedia() {
        // Before any media is loaded, duration, position and progress all report -1.
        assertEquals(-1, player.getDuration());
        assertEquals(-1, player.getPosition());
        assertEquals(-1, player.getProgress(), 0);
        load("stereo", "aac", MEDIA + "/clip.mkv");
        player.seekTo(2254);
        assertEquals(2254, player.getPosition());
        // 2254 is half of the 4508 ms clip, so progress is 0.5.
        assertEquals(0.5, player.getProgress(), 0.0001);
        player.play();
        run(5000);
        // 5000 ms of play from 2254 would pass the end, so the position stops at the duration,
        // 4508.
        assertEquals(4508, player.getPosition());
    }

    @Test
    public void viewerAnglesTurnTheEngineListener() throws Exception {
        player.init("ambix_4", "aac");
        player.setViewerAngles(90f, 10f, -5f);
        // Yaw, pitch and roll must reach the engine's listener exactly as given, in that order.
        assertArrayEquals(new float[]{90f, 10f, -5f}, new float[]{engine().yaw, engine().pitch, engine().roll}, 0);
    }

    @Test
    public void releasedPlayerSendsNoMoreEventsAndDeletesTheEngine() throws Exception {
        load("stereo", "aac", MEDIA + "/clip.mp4");
        player.play();
        player.release();
        run(1000);
        // Released during play, the player must send nothing even as 1000 ms of looper time
        // passes.
        assertTrue(sent().isEmpty());
        player.init("ambix_4", "opus");
        AudioEngine engine = engine();
        player.release();
        // Release must delete the engine, empty its queues and null the player's engine field.
        assertTrue(engine.deleted && engine.queues.isEmpty() && engine() == null);
    }

    @Test
    public void playerAndVideoEventsReachUnity() {
        load("stereo", "aac", MEDIA + "/clip.mp4");
        player.play();
        run(100);
        // In ExoPlayer, state 2 is buffering and 3 is ready. The order is buffering, then ready
        // twice, then the video size and the first rendered frame.
        assertEquals(Arrays.asList("onPlayerStateChanged 2", "onPlayerStateChanged 3", "onPlayerStateChanged 3",
                "onVideoSizeChanged 320x240", "onRenderedFirstFrame "), sent());
    }
}
