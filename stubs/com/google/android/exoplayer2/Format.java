// Stand-in for ExoPlayer 2.6's Format, which no registry here serves; named only in listener methods.
package com.google.android.exoplayer2;

public class Format {
}
