// Stand-in for Audio360's ExoPlayer sink, which no registry here serves: keeps the engine queue
// and the channel map that decoded audio would go to.
package com.cybera.audio360exo2;

import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.SpatDecoderQueue;
import com.google.android.exoplayer2.audio.AudioSink;

public class Audio360Sink implements AudioSink {
    public final SpatDecoderQueue queue;
    public final ChannelMap channelMap;

    public Audio360Sink(SpatDecoderQueue queue, ChannelMap channelMap) {
        this.queue = queue;
        this.channelMap = channelMap;
    }
}
