// Stand-in for ExoPlayer 2's TrackGroupArray, which no registry serves in the obfuscated build: the tracks of a stream.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) { this.groups = groups; length = groups.length; }

    public TrackGroup get(int i) { return groups[i]; }
}
