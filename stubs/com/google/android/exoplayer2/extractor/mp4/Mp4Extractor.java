// Stand-in for ExoPlayer 2.6's Mp4Extractor, which no registry here serves: reads an MP4 file's
// duration and video size with jcodec.
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

public final class Mp4Extractor {
    public static final ExtractorsFactory FACTORY = file -> {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MovieBox movie = MP4Demuxer.createMP4Demuxer(channel).getMovie();
            Size size = movie.getDisplaySize();
            return new long[]{movie.getDuration() * 1000 / movie.getTimescale(), size.getWidth(), size.getHeight()};
        }
    };
}
