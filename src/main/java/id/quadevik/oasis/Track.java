/*
 * One song: a network track named by its videoId, or a downloaded one read from localUri.
 */
package id.quadevik.oasis;

public class Track {
    public String videoId = "", localUri = "", cover = "";
    public String title = "", artist = "", album = "";
    public long durationSec = 0;

    /** The same song keeps one key wherever it comes from: its video id, else its local path. */
    public String key() { return videoId.isEmpty() ? localUri : videoId; }
}
