/*
 * Turns JSON strings into typed event objects, one nested class per event kind. Each constructor
 * parses its string and reads an integer status from a decoded key. Invalid JSON is logged and
 * ends the constructor, so the status keeps its field default. InitedEvent and QuitEvent read only
 * the status. StartEvent, StopEvent and PreparedEvent also read a data string, but only when the
 * status equals SUCCESS. InfoEvent reads its status with no explicit default.
 */
package org.welbenix.android;

import org.json.JSONException;
import org.json.JSONObject;

import strings.StringDecoder;

public class Events {
    /**
     * Status value that lets StartEvent, StopEvent and PreparedEvent go on to read their data
     * string.
     */
    public static final int SUCCESS = 0;

    public static class InitedEvent{
        /**
         * -1000 marks "no status": it stays when parsing fails, and optInt returns it when the key
         * is missing or not numeric.
         */
        public int status = -1000;

        public InitedEvent(String s) {
            JSONObject root = null;
            try {
                root = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A JSONException leaves root null, and this return keeps status at -1000.
            if (root==null)return;
            status =  root.optInt(StringDecoder.decode(""),-1000);
        }
    }

    public static class StartEvent{
        public int status = -1000;
        public String data;

        public StartEvent(String s) {
            JSONObject root = null;
            try {
                root = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (root==null)return;
            status =  root.optInt(StringDecoder.decode(""),-1000);
            // Any status other than SUCCESS stops here and leaves data null. For example, a status
            // of 3 gives an event with status 3 and data null.
            if (status!=SUCCESS)return;
            // A missing key yields the decoded fallback string, so data is non-null whenever the
            // status was SUCCESS.
            data =  root.optString(StringDecoder.decode(""),StringDecoder.decode(""));
        }
    }

    public static class StopEvent{
        public int status = -1000;
        public String data;

        public StopEvent(String s) {
            JSONObject root = null;
            try {
                root = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (root==null)return;
            status =  root.optInt(StringDecoder.decode(""),-1000);
            if (status!=SUCCESS)return;
            // Same rule as StartEvent: data is set only on SUCCESS, with the decoded fallback when
            // the key is absent.
            data =  root.optString(StringDecoder.decode(""),StringDecoder.decode(""));
        }
    }

    public static class PreparedEvent{
        public int status = -1000;
        public String data;

        public PreparedEvent(String s) {
            JSONObject root = null;
            try {
                root = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (root==null)return;
            status =  root.optInt(StringDecoder.decode(""),-1000);
            if (status!=SUCCESS)return;
            data =  root.optString(StringDecoder.decode(""),StringDecoder.decode(""));
        }
    }

    public static class QuitEvent{
        public int status = -1000;

        public QuitEvent(String s) {
            JSONObject root = null;
            try {
                root = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (root==null)return;
            status =  root.optInt(StringDecoder.decode(""),-1000);
        }
    }

    public static class InfoEvent{
        /**
         * There is no -1000 initializer, so this field starts at the Java default of 0, which
         * equals SUCCESS.
         */
        public int status;

        public InfoEvent(String s) {
            JSONObject root = null;
            try {
                root = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (root==null)return;
            // optInt with no default gives 0 for a missing key, and invalid JSON returns earlier
            // with status still 0. Both cases read the same as SUCCESS.
            status =  root.optInt(StringDecoder.decode(""));
            root.optInt(StringDecoder.decode(""));
            root.optInt(StringDecoder.decode(""));
            root.optInt(StringDecoder.decode(""));
        }
    }
}
