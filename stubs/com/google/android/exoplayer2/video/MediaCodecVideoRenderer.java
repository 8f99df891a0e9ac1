// Stand-in for ExoPlayer 2.6's MediaCodecVideoRenderer, which no registry here serves. It decodes
// nothing: it keeps what it is given and the surface that C.MSG_SET_SURFACE sets; the stand-in
// ExoPlayer sends its events to eventListener through eventHandler.
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecVideoRenderer implements Renderer {
    public final Context context;
    public final MediaCodecSelector mediaCodecSelector;
    public final long allowedJoiningTimeMs;
    public final Handler eventHandler;
    public final VideoRendererEventListener eventListener;
    public final int maxDroppedFrameCountToNotify;
    public Surface surface;

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                                   Handler eventHandler, VideoRendererEventListener eventListener,
                                   int maxDroppedFrameCountToNotify) {
        this.context = context;
        this.mediaCodecSelector = mediaCodecSelector;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == C.MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
