/*
 * Serializable pair of a collection id and an integer sort order.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import java.io.Serializable;

public class LiveCollection  implements Serializable{
    public String id;
    public int order;
}
