/*
 * Serializable holder for a representation's DASH and HLS stream URLs.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import java.io.Serializable;

public class StreamUrl implements Serializable {
    public String dash;
    public String hls;
}
