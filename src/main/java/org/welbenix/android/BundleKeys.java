package org.welbenix.android;

/** The keys under which messages carry channels, programmes and positions. */
public class BundleKeys {
    public static final String CHANNEL = "channel", EPG_CURRENT = "epg_current", EPG_NEXT = "epg_next", POSITION = "position";
}
