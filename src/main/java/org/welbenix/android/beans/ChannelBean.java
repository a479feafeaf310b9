/*
 * Turns a JSON array of channels into ChannelBean objects, each with its ordered play sources, and
 * each source with its subtitle tracks. listFrom walks the outer array and hands every source
 * object to SourcesBean.from, which reads url, subTitle and the subtitles array. Fields are set
 * only during parsing, and after that the beans are read through getters. All three levels are
 * Serializable, so a whole channel can be put into a Bundle.
 */
package org.welbenix.android.beans;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A live channel or an on-demand video, with the addresses it plays from. */
public class ChannelBean implements Serializable {
    private int chid, number, level, category;
    private String name, icon;
    private final List<SourcesBean> sources = new ArrayList<>();

    /**
     * A null array gives an empty list; items keep the array's order, missing numbers read as 0
     * and missing strings as empty.
     */
    public static List<ChannelBean> listFrom(JSONArray a) {
        List<ChannelBean> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            ChannelBean c = new ChannelBean();
            c.chid = o.optInt("chid");
            c.number = o.optInt("number");
            c.level = o.optInt("level");
            c.category = o.optInt("category");
            c.name = o.optString("name");
            c.icon = o.optString("icon");
            JSONArray sources = o.optJSONArray("sources");
            // A missing or non-array "sources" leaves the channel with no sources rather than
            // failing.
            for (int j = 0; sources != null && j < sources.length(); j++) {
                c.sources.add(SourcesBean.from(sources.optJSONObject(j)));
            }
            list.add(c);
        }
        return list;
    }

    public int getChid() {
        return chid;
    }

    public int getNumber() {
        return number;
    }

    public int getLevel() {
        return level;
    }

    public int getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Returns the bean's own list, not a copy, so a caller's changes show up in the bean.
     */
    public List<SourcesBean> getSources() {
        return sources;
    }

    public static class SourcesBean implements Serializable {
        private String url, subTitle;
        private final List<SubtitlesBean> subtitles = new ArrayList<>();

        static SourcesBean from(JSONObject o) {
            SourcesBean s = new SourcesBean();
            s.url = o.optString("url");
            s.subTitle = o.optString("subTitle");
            JSONArray a = o.optJSONArray("subtitles");
            // Subtitles follow the same rule as sources: an absent array gives none, and order is
            // kept.
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject t = a.optJSONObject(i);
                SubtitlesBean sub = new SubtitlesBean();
                sub.setType(t.optString("type"));
                sub.setCode(t.optString("code"));
                sub.setUrl(t.optString("url"));
                s.subtitles.add(sub);
            }
            return s;
        }

        public String getUrl() {
            return url;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public List<SubtitlesBean> getSubtitles() {
            return subtitles;
        }

        public static class SubtitlesBean implements Serializable {
            private String type, code, url;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getCode() {
                return code;
            }

            public void setCode(String code) {
                this.code = code;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }
    }
}
