// Stand-in for an obfuscated ExoPlayer 2 build, which no registry serves under these names: the timeline.
package f2;

public class n0_2 {
}
