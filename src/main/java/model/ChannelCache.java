package model;

import org.welbenix.android.beans.ChannelBean;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The service's channels and videos, the favourites, and the channel that plays. */
public class ChannelCache {
    /** Live channels by their number; null until loaded. */
    public static Map<Integer, ChannelBean> channels;
    public static List<ChannelBean> videos;
    /** Favourite channels' ids. */
    public static final Set<String> favorites = new LinkedHashSet<>();

    private static final ChannelCache instance = new ChannelCache();

    public ChannelBean channel;
    public int currentSource;
    /** The subtitle of the source last played, by channel id. */
    public final Map<String, String> titleMap = new HashMap<>();

    public static ChannelCache getInstance() {
        return instance;
    }

    public boolean isReady() {
        return channel != null;
    }
}
