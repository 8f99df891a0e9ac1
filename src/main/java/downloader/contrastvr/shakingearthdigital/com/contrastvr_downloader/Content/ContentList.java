/*
 * Holds the parsed lists of collections, galleries, live collections, images and videos, and finds
 * entries in them by id with linear scans. Each lookup returns the first match in list order, or
 * null when nothing matches or the list is empty.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentList  implements Serializable {
    static String TAG = "ContentList";
    public ArrayList<Collection> collections = new ArrayList<>();
    public ArrayList<Gallery> galleries = new ArrayList<>();
    public ArrayList<LiveCollection> live_collections = new ArrayList<>();
    public ArrayList<Image> images = new ArrayList<>();
    public ArrayList<Video> videos = new ArrayList<>();


    /**
     * Searches each collection's content map for store_id in list order and returns the entry from
     * the first collection that has the key, so the same key in a later collection is never
     * reached.
     */
    public Content getContent(String store_id) {
        Content c = null;

        Log.d(TAG, "getContent: qqq looking for " + store_id);
        for (Collection item : collections) {
            Log.d(TAG, "getContent: checking content " + store_id);
           if (item.content.containsKey(store_id)) {
               c = item.content.get(store_id);
               break;
           }
        }

        return c;
    }


    public Collection getCollection(String store_id) {
        Collection c = null;

        for (Collection item : collections) {
            // Compares with item.id.equals, so every element needs a non-null id; a null argument
            // simply never matches and yields null.
            if (item.id.equals(store_id)) {
                c = item;
                break;
            }
        }

        return c;
    }

    /**
     * Same first-match scan as getCollection, over videos; getImage and getGallery below repeat it
     * for their own lists.
     */
    public Video getVideo(String id) {
        Video v = null;

        for (Video video : videos) {
            if (video.id.equals(id)) {
                v = video;
                break;
            }
        }

        return v;
    }

    public Image getImage(String id) {
        Image i = null;

        for (Image image : images) {
            if (image.id.equals(id)) {
                i = image;
                break;
            }
        }

        return i;
    }

    public Gallery getGallery(String id) {
        Gallery g = null;

        for (Gallery gallery : galleries) {
            if (gallery.id.equals(id)) {
                g = gallery;
                break;
            }
        }

        return g;
    }
}
