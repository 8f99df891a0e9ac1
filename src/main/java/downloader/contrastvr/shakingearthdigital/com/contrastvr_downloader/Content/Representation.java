/*
 * Serializable description of one video variant: download URL, display and audio formats, stream
 * URLs and resolution.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import java.io.Serializable;

public class Representation implements Serializable {
    public String download_url;
    public String display_format;
    public String size;
    public String audio_format;
    public String audio_codec; // AAC, OPUS
    public StreamUrl stream_url;
    public Resolution resolution;
}
