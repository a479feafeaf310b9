// Stand-in for ExoPlayer 2's Format, which no registry serves in the obfuscated build: k = MIME type, C = language, c = id.
package com.google.android.exoplayer2.source;

public class Format {
    public final String k;
    public final String C;
    public final String c;

    public Format(String mimeType, String language, String id) { k = mimeType; C = language; c = id; }
}
