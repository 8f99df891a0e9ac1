/*
 * Serializable video record whose getPreferredRepresentation chooses one of its representations by
 * audio format and caches the choice in a private field.
 */
package downloader.contrastvr.shakingearthdigital.com.contrastvr_downloader.Content;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public class Video implements Serializable {
    public String id;
    public String title;
    public String prod_date;
    public String publish_date;
    public String description;
    public int duration;
    public String thumbnail;
    public String astc_thumbnail;
    public String type = Constants.VIDEO;
    public Credit[] credits;
    public Representation[] representations;
    /**
     * Cache for getPreferredRepresentation; null means not yet computed or that no representation
     * matched.
     */
    private Representation preferredRepresentation = null;
    public String getThumbnail() {
        if (!TextUtils.isEmpty(this.astc_thumbnail))
            return this.astc_thumbnail;
        else
            return this.thumbnail;
    }

    /**
     * Upper-case tokens compared against the upper-cased audio_format and audio_codec.
     */
    final String AMBIX = "AMBIX";
    final String TBE = "TBE";
    final String STEREO = "STEREO";

    final String OPUS = "OPUS";
    final String AAC = "AAC";


    // Prefers ambisonic audio (Opus first), then TBE, then stereo
    public Representation getPreferredRepresentation() {
        // The scan reruns on every call while nothing has matched, since the cache stays null.
        if (this.preferredRepresentation == null) {
            // Levels: 2 ambisonic, 1 TBE, 0 stereo; the <= tests let a later entry at the same
            // level replace an earlier one. Example: [STEREO, AMBIX/AAC, TBE, AMBIX/OPUS] takes
            // STEREO, then AMBIX/AAC at level 2, skips TBE, then takes AMBIX/OPUS and stops.
            int preferenceLevel = -1;
            for (Representation rep : representations) {
                // Upper-casing makes matching case-insensitive; each representation needs non-null
                // audio_format and audio_codec here.
                String format = rep.audio_format.toUpperCase();
                String codec = rep.audio_codec.toUpperCase();
                // AMBIX and TBE match as prefixes, while STEREO must equal the whole format
                // string.
                if (format.startsWith(AMBIX) && preferenceLevel <= 2) {
                    preferredRepresentation = rep;
                    preferenceLevel = 2;
                    if (Objects.equals(codec, OPUS)) {
                        break;
                    }
                }
                else if (format.startsWith(TBE) && preferenceLevel <= 1) {
                    preferredRepresentation = rep;
                    preferenceLevel = 1;
                }
                else if (Objects.equals(format, STEREO) && preferenceLevel <= 0) {
                    preferredRepresentation = rep;
                    preferenceLevel = 0;
                }
            }
        }
        return preferredRepresentation;
    }

}
