// Stand-in for an obfuscated ExoPlayer 2 build, which no registry serves under these names: the playback parameters.
package f2;

public class d0_2 {
}
