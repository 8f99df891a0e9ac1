// Stand-in for ExoPlayer 2.6's DataSource, which no registry here serves: the stand-in media sources read their media themselves.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
