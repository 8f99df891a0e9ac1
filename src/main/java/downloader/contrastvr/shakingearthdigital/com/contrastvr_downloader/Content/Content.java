package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import java.io.Serializable;

public class Content implements Serializable{
    public String type; // one of the Constants values
    /**
     * order is text here, while LiveCollection.order is an int.
     */
    public String order;
    public String id;
}
