/*
 * Serializable name-and-position pair held in the Image and Video credits arrays.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import java.io.Serializable;

public class Credit  implements Serializable{
    public String name;
    public String position;
}
