package model;

import android.net.Uri;

import org.json.JSONObject;
import org.welbenix.android.Constants;
import org.welbenix.android.Spark;
import org.welbenix.android.SpkApplication;
import org.welbenix.android.beans.AuthInfo;

import util.Prefs;

/** Signs in to the service and keeps what it answers. */
public class AuthHolder {
    public static AuthInfo authInfo;
    public final Spark spark;

    public AuthHolder(Spark spark) {
        this.spark = spark;
    }

    /** Signs in by this device's id. */
    public void request() {
        request(2);
    }

    /** Signs in by username and password (1) or by device (2), off the main thread. */
    public void request(int loginType) {
        Uri.Builder query = new Uri.Builder().appendQueryParameter("type", String.valueOf(loginType));
        if (loginType == 1) {
            query.appendQueryParameter("username", Prefs.getString(Constants.usernameKey, ""))
                    .appendQueryParameter("password", Prefs.getString(Constants.passwordKey, ""));
        } else {
            String deviceId = SpkApplication.getDeviceId();
            query.appendQueryParameter("device", deviceId == null ? "" : deviceId);
        }
        String path = "/auth" + query.build().toString();
        new Thread(() -> {
            JSONObject answer = RequestTask.fetchJson(path);
            Spark.handler.post(() -> onAnswer(loginType, answer));
        }).start();
    }

    void onAnswer(int loginType, JSONObject answer) {
        int code = answer == null ? -1 : answer.optInt("code", -1);
        Prefs.putInt(Constants.loginErrorKey, code);
        spark.hideProgress();
        // -12: the account is disabled or expired; its details show on the account page, and no more
        authInfo = code == 0 || code == -12 ? AuthInfo.from(answer) : null;
        if (code == 0) {
            Prefs.putInt(Constants.loginTypeKey, loginType);
            Spark.handler.sendEmptyMessage(60);
            Spark.handler.sendEmptyMessage(15);
        } else {
            Spark.handler.sendEmptyMessage(10);
            if (code == -12) {
                Spark.handler.sendEmptyMessage(61);
            }
        }
    }
}
