// Stand-in for ExoPlayer 2.6's AudioSink, which no registry here serves: where an audio renderer writes its output.
package com.google.android.exoplayer2.audio;

public interface AudioSink {
}
