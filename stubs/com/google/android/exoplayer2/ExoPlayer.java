// Stand-in for ExoPlayer 2.6's ExoPlayer, which no registry here serves. It decodes and renders
// nothing: prepare reads the media's duration and video size, and the player then goes BUFFERING
// (2) and READY (3), or IDLE (1) with onPlayerError, keeps the position with the clock while it
// plays, and posts its events to the Looper of the thread that made it. Once ready and playing, a
// video renderer with a surface tells its own listener the video size and the first frame, once
// per prepared media.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    public static final class ExoPlayerMessage {
        public final Renderer target;
        public final int messageType;
        public final Object message;

        public ExoPlayerMessage(Renderer target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    public Renderer[] renderers;
    final Handler handler = new Handler();
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private boolean released;
    private boolean rendered;
    private int state = 1;
    private long durationMs;
    private long width;
    private long height;
    private long position;
    private long positionSetAt;

    ExoPlayer() { }

    public void blockingSendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage m : messages) {
            m.target.handleMessage(m.messageType, m.message);
        }
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        seekTo(0);
        rendered = false;
        setState(2);
        try {
            long[] info = mediaSource.read();
            durationMs = info[0];
            width = info[1];
            height = info[2];
            setState(3);
        } catch (Exception e) {
            ExoPlaybackException error = new ExoPlaybackException(e);
            post(handler, () -> {
                for (EventListener l : listeners) l.onPlayerError(error);
            });
            setState(1);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            seekTo(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            changed();
        }
    }

    private void setState(int state) {
        seekTo(getCurrentPosition());
        this.state = state;
        changed();
    }

    private void changed() {
        boolean p = playWhenReady;
        int s = state;
        post(handler, () -> {
            for (EventListener l : listeners) l.onPlayerStateChanged(p, s);
        });
        if (p && s == 3 && !rendered) {
            rendered = true;
            for (Renderer r : renderers) {
                if (r instanceof MediaCodecVideoRenderer && ((MediaCodecVideoRenderer) r).surface != null) {
                    MediaCodecVideoRenderer video = (MediaCodecVideoRenderer) r;
                    post(video.eventHandler, () -> {
                        video.eventListener.onVideoSizeChanged((int) width, (int) height, 0, 1f);
                        video.eventListener.onRenderedFirstFrame(video.surface);
                    });
                }
            }
        }
    }

    private void post(Handler target, Runnable event) {
        target.post(() -> {
            if (!released) event.run();
        });
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long played = playWhenReady && state == 3 ? SystemClock.elapsedRealtime() - positionSetAt : 0;
        return Math.min(durationMs, position + played);
    }

    public void release() {
        released = true;
        listeners.clear();
    }
}
