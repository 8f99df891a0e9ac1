// Stand-in for ExoPlayer 2.6's PlaybackParameters, which no registry here serves; named only in listener methods.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
