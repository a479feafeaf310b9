/*
 * Parses a channel's programme guide from JSON and answers which programme is on at a given
 * moment. from reads the "epg" array into EpgBean entries in array order, with start and end in ms
 * since the epoch. at then scans those entries one by one.
 */
package org.welbenix.android.beans;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A channel's programme guide. */
public class EpgBeans implements Serializable {
    public final List<EpgBean> epg = new ArrayList<>();

    public static EpgBeans from(JSONObject o) {
        EpgBeans beans = new EpgBeans();
        JSONArray a = o.optJSONArray("epg");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            beans.epg.add(new EpgBean(p.optString("name"), p.optLong("time"), p.optLong("endTime")));
        }
        return beans;
    }

    /** The programme on air at the given moment, or null. */
    public EpgBean at(long time) {
        for (EpgBean bean : epg) {
            // The interval is half-open: a programme from 1000 to 2000 matches 1000 and 1999 but
            // not 2000, so back-to-back entries do not both match; the first match in list order
            // wins.
            if (bean.time <= time && time < bean.endTime) {
                return bean;
            }
        }
        return null;
    }

    public static class EpgBean implements Serializable {
        private final String name;
        private final Long time, endTime;

        public EpgBean(String name, long time, long endTime) {
            this.name = name;
            this.time = time;
            this.endTime = endTime;
        }

        public String getName() {
            return name;
        }

        /** Start, in ms since the epoch. */
        public Long getTime() {
            return time;
        }

        /** End, in ms since the epoch. */
        public Long getEndTime() {
            return endTime;
        }
    }
}
