/*
 * String tags used as the default type of Gallery, Image and Video.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

public class Constants {
    public static final String IMAGE = "IMAGE";
    public static final String VIDEO = "VIDEO";
    public static final String GALLERY = "GALLERY";
}
