// Stand-in for ExoPlayer 2.6's DashMediaSource, which no registry here serves: reads the DASH
// manifest at its URI for the duration (mediaPresentationDuration) and the first video
// Representation's size; it loads no segments.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches the manifest synchronously with URL.openStream and ignores the data source and chunk
 * factories, unlike ExoPlayer, which loads through them; mediaPresentationDuration PT1M30S gives
 * 90000 ms.
 */
public class DashMediaSource implements MediaSource {
    public final Uri uri;

    public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
                           DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           Object eventListener) {
        this.uri = uri;
    }

    @Override
    public long[] read() throws Exception {
        Element mpd;
        try (InputStream in = new URL(uri.toString()).openStream()) {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        long[] info = {Duration.parse(mpd.getAttribute("mediaPresentationDuration")).toMillis(), 0, 0};
        NodeList representations = mpd.getElementsByTagName("Representation");
        for (int i = 0; i < representations.getLength(); i++) {
            Element representation = (Element) representations.item(i);
            if (representation.hasAttribute("width")) {
                info[1] = Long.parseLong(representation.getAttribute("width"));
                info[2] = Long.parseLong(representation.getAttribute("height"));
                break;
            }
        }
        return info;
    }
}
