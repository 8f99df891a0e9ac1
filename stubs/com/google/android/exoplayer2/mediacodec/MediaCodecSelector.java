// Stand-in for ExoPlayer 2.6's MediaCodecSelector, which no registry here serves: which codec a renderer would take.
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() { };
}
