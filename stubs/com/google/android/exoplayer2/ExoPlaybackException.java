// Stand-in for ExoPlayer 2.6's ExoPlaybackException, which no registry here serves: the error a player reports.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
