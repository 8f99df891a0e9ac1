// Stand-in for ExoPlayer 2.6's MediaSource, which no registry here serves: media that a player prepares.
package com.google.android.exoplayer2.source;

public interface MediaSource {
    /** Returns the media's duration in ms and its video width and height. */
    long[] read() throws Exception;
}
