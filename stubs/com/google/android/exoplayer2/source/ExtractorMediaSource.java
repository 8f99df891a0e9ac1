// Stand-in for ExoPlayer 2.6's ExtractorMediaSource, which no registry here serves: a local media
// file read by the given extractor.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;

public class ExtractorMediaSource implements MediaSource {
    public final Uri uri;
    public final ExtractorsFactory extractorsFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public long[] read() throws Exception {
        return extractorsFactory.read(new File(uri.getPath()));
    }
}
