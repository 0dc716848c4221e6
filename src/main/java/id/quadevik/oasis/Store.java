/*
 * The app's remembered state in one SharedPreferences file: settings, the saved queue, likes and
 * the lyrics entry chosen per track.
 */
package id.quadevik.oasis;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters use apply(), so each write is saved in the background while reads in this process see
 * the new value at once.
 */
public class Store {
    final SharedPreferences sp;

    /**
     * Every Store opens the same "oasis" file, so separate instances, like the service's and the
     * tests', read and write the same values.
     */
    public Store(Context c) { sp = c.getSharedPreferences("oasis", Context.MODE_PRIVATE); }

    public boolean pref(String k, boolean def) { return sp.getBoolean(k, def); }
    public int prefI(String k, int def) { return sp.getInt(k, def); }
    public String prefS(String k, String def) { return sp.getString(k, def); }
    public void setPref(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    public void setPrefI(String k, int v) { sp.edit().putInt(k, v).apply(); }
    public void setPrefS(String k, String v) { sp.edit().putString(k, v).apply(); }

    static JSONObject toJson(Track t) throws Exception {
        return new JSONObject().put("videoId", t.videoId).put("localUri", t.localUri).put("cover", t.cover)
                .put("title", t.title).put("artist", t.artist).put("album", t.album).put("durationSec", t.durationSec);
    }

    /**
     * Missing keys become "" or 0, which matches the defaults in Track.
     */
    static Track fromJson(JSONObject o) {
        Track t = new Track();
        t.videoId = o.optString("videoId"); t.localUri = o.optString("localUri"); t.cover = o.optString("cover");
        t.title = o.optString("title"); t.artist = o.optString("artist"); t.album = o.optString("album");
        t.durationSec = o.optLong("durationSec");
        return t;
    }

    /**
     * If serialization fails, nothing is saved; the queue and its index are written in one edit so
     * they stay consistent.
     */
    public void saveQueue(List<Track> q, int index) {
        try {
            JSONArray a = new JSONArray();
            for (Track t : q) a.put(toJson(t));
            sp.edit().putString("queue", a.toString()).putInt("queue_index", index).apply();
        } catch (Exception ignored) {}
    }

    /**
     * With nothing saved, "[]" gives an empty list; corrupt JSON throws to the caller.
     */
    public List<Track> savedQueue() throws Exception {
        List<Track> out = new ArrayList<>();
        JSONArray a = new JSONArray(sp.getString("queue", "[]"));
        for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
        return out;
    }

    public boolean isLiked(Track t) { return sp.getStringSet("likes", new java.util.HashSet<>()).contains(t.key()); }

    public void toggleLike(Track t) {
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back.
        java.util.Set<String> s = new java.util.HashSet<>(sp.getStringSet("likes", new java.util.HashSet<>()));
        // remove returns false when the key was absent, so a single call toggles: like, then
        // unlike.
        if (!s.remove(t.key())) s.add(t.key());
        sp.edit().putStringSet("likes", s).apply();
    }

    /** The LRCLIB id the user picked for this track, 0 when none. */
    public long lyricMapping(Track t) { return sp.getLong("lyric_" + t.key(), 0L); }
    public void setLyricMapping(Track t, long id) { sp.edit().putLong("lyric_" + t.key(), id).apply(); }
}
