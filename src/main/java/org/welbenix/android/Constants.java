/*
 * Holds shared preference keys, menu tab indexes and small enums for play mode, play state,
 * quality and list mode. The tab numbers index Spark's tab array and its navigator panels, so
 * their order must match.
 */
package org.welbenix.android;

public class Constants {
    public static final String usernameKey = "username", passwordKey = "password", loginErrorKey = "login_error",
            loginTypeKey = "login_type", favoritesKey = "favorites", playerTypeKey = "player_type";

    public static final int TAB_ACCOUNT = 0, TAB_PLAYER = 1, TAB_LIVE = 2, TAB_VOD = 3, TAB_THIRD = 4, TAB_HISTORY = 5, TAB_SETTINGS = 6;

    public enum PlayMode {SEQUENTIAL, RANDOM}

    public enum PlayState {IDLE, BUFFERING, PLAYING, PAUSED, RETRYING, STOPPED}

    public enum Quality {DEFAULT}

    public enum ListMode {DEFAULT}
}
