// Stand-in for ExoPlayer 2.6's DefaultDataSourceFactory, which no registry here serves; the
// stand-in media sources read their media themselves.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) { }
}
