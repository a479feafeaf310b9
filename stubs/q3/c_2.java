// Stand-in for an obfuscated ExoPlayer 2 build, which no registry serves under these names: the track selections.
package q3;

public class c_2 {
    public final int a;

    public c_2(int a) { this.a = a; }
}
