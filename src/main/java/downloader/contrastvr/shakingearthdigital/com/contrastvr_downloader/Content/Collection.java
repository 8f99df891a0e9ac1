/*
 * Serializable collection record whose content map is keyed by the store id that
 * ContentList.getContent searches for.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

public class Collection implements Serializable {
    public String id;
    public String title;
    public String description;
    public long size;
    public String thumbnail;
    public String astc_thumbnail;
    public HashMap<String, Content> content;

    /**
     * Returns astc_thumbnail when it is non-null and non-empty, otherwise thumbnail, which may
     * itself be null.
     */
    public String getThumbnail() {
        if (!TextUtils.isEmpty(this.astc_thumbnail))
            return this.astc_thumbnail;
        else
            return this.thumbnail;
    }
}
