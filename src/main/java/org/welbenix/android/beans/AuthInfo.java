/*
 * Builds an AuthInfo from a sign-in's JSON answer: from copies the "service" and "user" objects
 * field by field into the two nested beans. Either bean stays null when its key is missing or does
 * not hold an object.
 */
package org.welbenix.android.beans;

import org.json.JSONObject;

import java.io.Serializable;

/** The service and the user that a sign-in answers with. */
public class AuthInfo implements Serializable {
    public ServiceBean service;
    public UserBean user;

    public static AuthInfo from(JSONObject o) {
        AuthInfo info = new AuthInfo();
        JSONObject s = o.optJSONObject("service"), u = o.optJSONObject("user");
        if (s != null) {
            info.service = new ServiceBean();
            info.service.name = s.optString("name");
            info.service.reseller = s.optString("reseller");
            info.service.telephone = s.optString("telephone");
            info.service.website = s.optString("website");
            info.service.logo = s.optString("logo");
            // Unlike the other strings, which come back empty when absent, auth_url_sdk stays null
            // when the key is missing.
            info.service.auth_url_sdk = s.optString("auth_url_sdk", null);
            info.service.type = s.optInt("type");
            // Both flags default to true, so a service that omits them keeps live and on-demand
            // on; type, user_status and EndTime default to 0.
            info.service.enabledLive = s.optBoolean("enabledLive", true);
            info.service.enabledVoD = s.optBoolean("enabledVoD", true);
        }
        if (u != null) {
            info.user = new UserBean();
            info.user.user_name = u.optString("user_name", null);
            info.user.user_status = u.optInt("user_status");
            info.user.EndTime = u.optLong("EndTime");
        }
        return info;
    }

    public static class ServiceBean implements Serializable {
        public String name, reseller, telephone, website, logo, auth_url_sdk;
        public int type;
        public boolean enabledLive, enabledVoD;
    }

    public static class UserBean implements Serializable {
        public String user_name;
        public int user_status;
        public long EndTime;
    }
}
