/*
 * Fetches the live and on-demand JSON answers on a background thread that starts as soon as an
 * instance is built. Back on the main looper, it turns them into the shared ChannelCache lists and
 * this instance's category name maps, then sends message 19. Both fetches must succeed. If either
 * fails, the progress is hidden, a server error toast shows and nothing is cached or replaced.
 */
package model;

import com.centraltv.p2.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welbenix.android.Spark;
import org.welbenix.android.beans.ChannelBean;

import java.util.LinkedHashMap;
import java.util.Map;

/** Loads the channel list and the on-demand list from the service, then opens the list (19). */
public class ChannelLoader {
    public final Spark spark;
    /** The names of the live and on-demand categories, by their ids. */
    public final Map<Integer, String> categories = new LinkedHashMap<>(), vodCategories = new LinkedHashMap<>();

    public ChannelLoader(Spark spark) {
        this.spark = spark;
        new Thread(this::load).start();
    }

    void load() {
        // The two requests run one after the other on the loader's thread. Their results are used
        // only inside the posted block, so caches and views change on the main looper.
        JSONObject live = RequestTask.fetchJson("/channels"), vod = RequestTask.fetchJson("/vod");
        Spark.handler.post(() -> {
            if (live == null || vod == null) {
                spark.hideProgress();
                Spark.showToast(R.string.server_err);
                return;
            }
            // Keyed by channel number in answer order. A later channel with the same number
            // replaces the earlier one but keeps the first one's place in the order.
            Map<Integer, ChannelBean> byNumber = new LinkedHashMap<>();
            for (ChannelBean channel : ChannelBean.listFrom(live.optJSONArray("channels"))) {
                byNumber.put(channel.getNumber(), channel);
            }
            putCategories(live, categories);
            putCategories(vod, vodCategories);
            ChannelCache.channels = byNumber;
            ChannelCache.videos = ChannelBean.listFrom(vod.optJSONArray("videos"));
            Spark.handler.sendEmptyMessage(19);
        });
    }

    static void putCategories(JSONObject answer, Map<Integer, String> names) {
        JSONArray list = answer.optJSONArray("categories");
        // A missing categories array leaves the map as it is. An id that repeats keeps the last
        // name.
        for (int i = 0; list != null && i < list.length(); i++) {
            names.put(list.optJSONObject(i).optInt("id"), list.optJSONObject(i).optString("name"));
        }
    }
}
