// Stand-in for ExoPlayer 2.6's C, which no registry here serves: the message type that sets a video renderer's surface.
package com.google.android.exoplayer2;

public final class C {
    public static final int MSG_SET_SURFACE = 1;
}
