/*
 * Serializable image record with metadata, credits and two URL pairs; each getter prefers the ASTC
 * variant when it is non-empty.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import android.text.TextUtils;

import java.io.Serializable;

public class Image  implements Serializable{
    public String id;
    public String title;
    public String prod_date;
    public String publish_date;
    public String description;
    public String display_format;
    public String thumbnail;
    public String astc_thumbnail;
    public String image_url;
    public String astc_image_url;
    public String size;
    public String type = Constants.IMAGE;
    public Credit[] credits;

    public String getThumbnail() {
        if (!TextUtils.isEmpty(this.astc_thumbnail))
            return this.astc_thumbnail;
        else
            return this.thumbnail;
    }

    /**
     * Same fallback as getThumbnail: astc_image_url when TextUtils.isEmpty reports it non-null and
     * non-empty, otherwise image_url.
     */
    public String getImageUrl() {
        if (!TextUtils.isEmpty(this.astc_image_url))
            return this.astc_image_url;
        else
            return this.image_url;
    }

}
