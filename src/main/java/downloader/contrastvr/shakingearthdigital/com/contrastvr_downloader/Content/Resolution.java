package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

/**
 * Pixel dimensions of a representation, width and height as integers.
 */
public class Resolution {
    public int width;
    public int height;
}
