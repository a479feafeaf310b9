/*
 * Loads the saved favourite ids into ChannelCache and the player type into Spark, and writes the
 * favourites back as one comma-separated string.
 */
package util;

import android.text.TextUtils;

import org.welbenix.android.Constants;
import org.welbenix.android.Spark;

import java.util.Arrays;

import model.ChannelCache;

/** Reads the saved settings back: the favourite channels and the player to use. */
public class ConfigLoader {
    public static void load() {
        ChannelCache.favorites.clear();
        String saved = Prefs.getString(Constants.favoritesKey, "");
        // An empty value adds no favourites; otherwise "12,40" gives ids "12" and "40", so an id
        // with a comma would not come back whole.
        if (!TextUtils.isEmpty(saved)) {
            ChannelCache.favorites.addAll(Arrays.asList(saved.split(",")));
        }
        Spark.playerType = Prefs.getInt(Constants.playerTypeKey, 1);
    }

    public static void saveFavorites() {
        Prefs.putString(Constants.favoritesKey, TextUtils.join(",", ChannelCache.favorites));
    }
}
