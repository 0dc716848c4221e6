package id.quadevik.oasis;

import id.quadevik.oasis.stubs.Lrclib;
import id.quadevik.oasis.stubs.MusicService;

/** Starts the stand-in servers once per sandbox and points the app's settings at them. */
final class Servers {
    static MusicService music;
    static Lrclib lrclib;

    static void start() throws Exception {
        if (music == null) { music = new MusicService(0); lrclib = new Lrclib(0); }
        Innertube.BASE = music.base();
        Lyrics.API = lrclib.base();
    }
}
