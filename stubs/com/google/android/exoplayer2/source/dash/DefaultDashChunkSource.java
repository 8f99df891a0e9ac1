// Stand-in for ExoPlayer 2.6's DefaultDashChunkSource, which no registry here serves; the stand-in
// DashMediaSource loads no chunks.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultDashChunkSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) { }
    }
}
