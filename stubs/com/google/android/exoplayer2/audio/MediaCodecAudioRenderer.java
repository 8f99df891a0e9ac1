// Stand-in for ExoPlayer 2.6's MediaCodecAudioRenderer, which no registry here serves. It decodes
// nothing and keeps what it is given; without a sink it stands for the platform's audio output.
package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer implements Renderer {
    public final MediaCodecSelector mediaCodecSelector;
    public final AudioSink audioSink;

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector) {
        this(mediaCodecSelector, null, false, null, null, null);
    }

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector, Object drmSessionManager,
                                   boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                   AudioRendererEventListener eventListener, AudioSink audioSink) {
        this.mediaCodecSelector = mediaCodecSelector;
        this.audioSink = audioSink;
    }

    @Override
    public void handleMessage(int messageType, Object message) { }
}
