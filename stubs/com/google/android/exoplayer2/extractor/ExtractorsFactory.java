// Stand-in for ExoPlayer 2.6's ExtractorsFactory, which no registry here serves: reads a container.
package com.google.android.exoplayer2.extractor;

import java.io.File;

public interface ExtractorsFactory {
    /** Returns the media's duration in ms and its video width and height. */
    long[] read(File file) throws Exception;
}
