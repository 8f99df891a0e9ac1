// Stand-in for Audio360's Opus renderer for ExoPlayer, which no registry here serves: decodes
// nothing and keeps the sink that it would write to.
package com.cybera.audio360exo2;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioSink;

public class OpusRenderer implements Renderer {
    public final AudioSink sink;

    public OpusRenderer(AudioSink sink) {
        this.sink = sink;
    }

    @Override
    public void handleMessage(int messageType, Object message) { }
}
