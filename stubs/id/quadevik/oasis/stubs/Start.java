/*
 * Stand-in host: starts both stand-in servers on the ports the app's settings default to, then
 * runs the app under Robolectric (App) with them. With "servers" as argument it only serves.
 */
package id.quadevik.oasis.stubs;

public class Start {
    public static void main(String[] args) throws Exception {
        new MusicService(8790);
        new Lrclib(8791);
        System.out.println("music service http://127.0.0.1:8790, LRCLIB http://127.0.0.1:8791");
        if (args.length > 0 && args[0].equals("servers")) { Thread.currentThread().join(); return; }
        org.junit.runner.Result r = org.junit.runner.JUnitCore.runClasses(id.quadevik.oasis.App.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
