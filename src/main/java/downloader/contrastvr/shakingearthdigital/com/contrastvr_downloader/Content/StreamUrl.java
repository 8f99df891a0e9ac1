package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

/**
 * Streaming addresses for one representation, as a DASH manifest and an HLS playlist.
 */
public class StreamUrl {
    public String dash;
    public String hls;
}
