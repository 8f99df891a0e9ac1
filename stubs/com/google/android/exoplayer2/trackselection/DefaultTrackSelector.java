// Stand-in for ExoPlayer 2.6's DefaultTrackSelector, which no registry here serves: the stand-in player plays its one video and one audio track.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
