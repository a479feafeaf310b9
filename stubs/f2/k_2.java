// Stand-in for an obfuscated ExoPlayer 2 build, which no registry serves under these names: a playback error.
package f2;

public class k_2 extends Exception {
    public k_2(String message) { super(message); }
}
