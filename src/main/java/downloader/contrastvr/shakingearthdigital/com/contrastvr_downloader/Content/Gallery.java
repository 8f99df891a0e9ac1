/*
 * Serializable gallery record whose type defaults to Constants.GALLERY and whose images array
 * holds string entries.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import android.text.TextUtils;

import java.io.Serializable;

public class Gallery  implements Serializable{
    public String id;
    public String title;
    public String description;
    public String thumbnail;
    public String type = Constants.GALLERY;
    public String astc_thumbnail;
    public String[] images; // List of images

    /**
     * Prefers astc_thumbnail when it is non-empty, else falls back to thumbnail.
     */
    public String getThumbnail() {
        if (!TextUtils.isEmpty(this.astc_thumbnail))
            return this.astc_thumbnail;
        else
            return this.thumbnail;
    }

}
