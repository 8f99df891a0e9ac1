/*
 * Serializable width and height pair held by Representation.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import java.io.Serializable;

public class Resolution implements Serializable {
    public int width;
    public int height;
}
