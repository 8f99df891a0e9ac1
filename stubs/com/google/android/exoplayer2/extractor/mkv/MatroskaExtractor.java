// Stand-in for ExoPlayer 2.6's MatroskaExtractor, which no registry here serves: reads a Matroska
// file's duration (Segment/Info Duration in TimecodeScale units) and video size with jcodec.
package com.google.android.exoplayer2.extractor.mkv;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mkv.MKVType;
import org.jcodec.containers.mkv.boxes.EbmlBase;
import org.jcodec.containers.mkv.boxes.EbmlFloat;
import org.jcodec.containers.mkv.boxes.EbmlUint;
import org.jcodec.containers.mkv.demuxer.MKVDemuxer;

import java.util.List;

/**
 * Parses the file at once with jcodec, unlike ExoPlayer's FACTORY, which builds extractors;
 * Duration 5000.0 at the default 1000000 ns scale gives 5000 ms.
 */
public final class MatroskaExtractor {
    public static final ExtractorsFactory FACTORY = file -> {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MKVDemuxer demuxer = new MKVDemuxer(channel);
            List<? extends EbmlBase> tree = demuxer.getTree();
            EbmlFloat duration = MKVType.findFirstTree(tree, new MKVType[]{MKVType.Segment, MKVType.Info, MKVType.Duration});
            EbmlUint scale = MKVType.findFirstTree(tree, new MKVType[]{MKVType.Segment, MKVType.Info, MKVType.TimecodeScale});
            double nanosPerTick = scale == null ? 1000000 : scale.getUint();
            return new long[]{Math.round(duration.getDouble() * nanosPerTick / 1000000), demuxer.getPictureWidth(), demuxer.getPictureHeight()};
        }
    };
}
