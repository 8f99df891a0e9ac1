/*
 * Plays video through ExoPlayer for a Unity scene, sending audio either to the platform decoder
 * for stereo or into a spatial audio engine queue for any other channel layout. Calls must come in
 * order: init builds the renderers and player, setSurface stores the output surface, and
 * setDataSource hands that surface to the video renderer and prepares the media. Play and pause
 * then drive the engine and the player together. Player and video events come back to this object
 * and go to the Unity object "VideoPlayerController" as strings. The renderer fields are shared
 * with the anonymous RenderersFactory, which returns those same instances.
 */
package com.cybera.exoexample;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.cybera.audio360.AudioEngine;
import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.EngineInitSettings;
import com.cybera.audio360.SpatDecoderQueue;
import com.cybera.audio360exo2.Audio360Sink;
import com.cybera.audio360exo2.OpusRenderer;
import com.unity3d.player.UnityPlayer;

public class NativePlayer implements VideoRendererEventListener, Player.EventListener {
    
    //Activity handles
    private Activity activity;
    private Surface surface;

    //ExoPlayer Setup
    private ExoPlayer player;
    Renderer audioRenderer = null;
    MediaCodecVideoRenderer videoRenderer = null;
    EngineInitSettings engineSettings; 
    private AudioEngine engine;
    private SpatDecoderQueue spat;
    /**
     * Sample rate in Hz that init gives to the spatial engine settings.
     */
    private float SAMPLE_RATE = 48000.0F;
    static String TAG = "NativePlayer";
    
    /**
     * The activity is the Context for the renderers, the engine and the data source factories;
     * nothing else is created until init.
     */
    public NativePlayer(Activity activity) {
        this.activity = activity;
    }


    //Customized Play
    public void play() {
        // With a stereo setup the engine is null, so only the player resumes.
        if(engine != null)
            engine.start();
        if(player != null)
            player.setPlayWhenReady(true);
    }

    //Customized Pause
    public void pause() {
        if(engine != null)
            engine.suspend();
        if(player != null)
            player.setPlayWhenReady(false);
    }

    //Customized Release
    public void release() {
        // Removing the listener first stops the player from calling back into this object, and so
        // into Unity, while it is torn down.
        if(player != null) {
            player.removeListener(this);
            player.release();
        }
        // The engine is deleted with its queue and cleared, as the null checks expect.
        if(engine != null) {
            engine.destroySpatDecoderQueue(spat);
            engine.delete();
            engine = null;
        }
    }

    //Set view rotation for Spat Engine
    public void setViewerAngles(float yaw, float pitch, float roll) {
        if(engine != null)
            engine.setListenerRotation(yaw, pitch, roll);
    }

    //Set video rendering surface
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    //Customized Seek operation
    public void seekTo(long position) {
        if(player != null)
            player.seekTo(position);
    }

    //Get video length in milliseconds
    public long getDuration() {
        // Returns -1 before init; after that it returns the player's value, which stays unknown
        // until the media is prepared.
        return player == null ? -1 : player.getDuration();
    }

    //Get media playback position in milliseconds
    public long getPosition() {
        return player == null ? -1 : player.getCurrentPosition();
    }

    //Get media playback progress (range=0-1)
    public float getProgress() {
        // The cast makes this a float division, so 30000 ms of 120000 ms gives 0.25 rather than 0.
        return player == null ? -1 : (float) getPosition() / getDuration();
    }

    //Initial configuration and setup for ExoPlayer Renderers
    public void init(String channelConfig, String codec) {

        // Arguments are allowed joining time in ms, event handler, listener and dropped-frame
        // notify count. new Handler() binds to the calling thread's Looper, so init must run on a
        // thread that has one, and video events are delivered there.
        videoRenderer = new MediaCodecVideoRenderer(activity, MediaCodecSelector.DEFAULT, 10000, new Handler(), this, 1);

        // Any value other than "stereo" routes audio through the engine; a null channelConfig
        // throws here.
        if (!channelConfig.equals("stereo")) {
            //Setup Spat Engine
            engineSettings = new EngineInitSettings();
            engineSettings.getAudioSettings().setSampleRate(SAMPLE_RATE);
            engineSettings.getMemorySettings().setSpatQueueSizePerChannel(16384);
            engine = AudioEngine.create(engineSettings, activity);
            // The queue comes from the engine and is the buffer the sink writes decoded audio
            // into; the engine is started at once, so later calls to play simply start it again.
            spat = engine.createSpatDecoderQueue(); //For usage with media players
            engine.start();
            // The upper-cased channelConfig selects the ChannelMap constant, so "ambix" and
            // "AMBIX" pick the same layout.
            Audio360Sink sink = new Audio360Sink(spat, ChannelMap.valueOf(channelConfig.toUpperCase()));//Initialize audio sink configured for the given channel map

            switch (codec) {
                case "opus":
                    audioRenderer = new OpusRenderer(sink);
                    break;
                case "aac":
                // Any codec other than "opus" uses the platform decoder.
                default: // any other codec is decoded by the platform, as aac is
                    // No DRM session manager and no event handler; decoded samples go to the
                    // spatial sink instead of the default audio output.
                    audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, null, false, null, null, sink);//Initialize audio renderer for 360 playback
                    break;
            }
        } else {
            // Stereo uses the platform decoder and default output; engine stays null, so play,
            // pause and setViewerAngles skip it.
            audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
        }

        // The listeners and outputs passed in are ignored, so no text or metadata renderers exist;
        // index 0 is video and index 1 is audio, and each call returns the same two instances.
        RenderersFactory renderersFactory = new RenderersFactory() {
            @Override
            public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener,
                                              TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
                Renderer[] r = new Renderer[2];
                r[0] = videoRenderer;
                r[1] = audioRenderer;
                return r;
            }
        };

        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, new DefaultTrackSelector());
    }

    //Set media source and URL
    public void setDataSource(String uri) {
        // The player must already exist, so init has to run first.
        MediaSource mediaSource;

        // Checks run in order: a URI containing "http" is treated as a DASH manifest, even one
        // ending in .mkv. A local "clip.MKV" matches the case-insensitive .mkv test and uses the
        // Matroska extractor. Everything else is read as MP4.
        if (uri.contains("http")) {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(activity, "ExoExample");
            mediaSource = new DashMediaSource(Uri.parse(uri), dataSourceFactory, new DefaultDashChunkSource.Factory(dataSourceFactory), null, null);
        } else if (uri.toLowerCase().endsWith(".mkv")) {
            mediaSource = new ExtractorMediaSource(Uri.parse(uri), new DefaultDataSourceFactory(activity, "ExoExample"), MatroskaExtractor.FACTORY, null, null);
        } else { //Handle other local video playback as required
            mediaSource = new ExtractorMediaSource(Uri.parse(uri), new DefaultDataSourceFactory(activity, "ExoExample"), Mp4Extractor.FACTORY, null, null);
        }

        // The call blocks until the video renderer holds the surface from setSurface, so frames
        // have a target before prepare. If setSurface never ran, null is sent.
        player.blockingSendMessages(new ExoPlayer.ExoPlayerMessage(videoRenderer, C.MSG_SET_SURFACE, surface));
        player.prepare(mediaSource);
        // Media stays paused after preparing until play is called.
        player.setPlayWhenReady(false);
        player.addListener(this);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) { }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

    @Override
    public void onLoadingChanged(boolean isLoading) { }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is the player's integer state as a decimal string, e.g. "3" for ready.
        UnityPlayer.UnitySendMessage("VideoPlayerController", "onPlayerStateChanged", playbackState + "");

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) { }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

    @Override
    public void onPlayerError(ExoPlaybackException error) { }

    @Override
    public void onPositionDiscontinuity(int reason) { }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

    @Override
    public void onSeekProcessed() { }

    @Override
    public void onVideoEnabled(DecoderCounters counters) { }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) { }

    @Override
    public void onVideoInputFormatChanged(Format format) { }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) { }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Sent as width x height, e.g. "1920x1080".
        UnityPlayer.UnitySendMessage("VideoPlayerController", "onVideoSizeChanged", width + "x" + height);
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        // An empty message only signals that the first frame reached the surface.
        UnityPlayer.UnitySendMessage("VideoPlayerController", "onRenderedFirstFrame", "");
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) { }
}
