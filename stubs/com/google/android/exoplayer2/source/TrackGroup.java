// Stand-in for ExoPlayer 2's TrackGroup, which no registry serves in the obfuscated build: formats of one track.
package com.google.android.exoplayer2.source;

public class TrackGroup {
    private final Format[] formats;

    public TrackGroup(Format... formats) { this.formats = formats; }

    public Format getFormat(int i) { return formats[i]; }
}
