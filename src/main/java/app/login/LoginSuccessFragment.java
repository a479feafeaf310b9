/*
 * Shows the signed-in account panel built from AuthHolder.authInfo and offers logout. onCreateView
 * binds the views and hides the service-period panel when Config.showServicePeriod is false.
 * onResume sets resumed and calls refreshUserInfo, which returns early before that.
 * refreshUserInfo fills service, user, status and expiry text, using the login type stored in
 * Prefs and the clock offset in Prefs.serverOffsetMs, while the click and key handlers hand logout
 * to Spark and move focus between the logout button and accountTab.
 */
package app.login;

import util.Prefs;

import strings.StringDecoder;

import ui.BaseFragment;

import compat.ColorCompat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.centraltv.p2.android.R;
import com.tencent.mars.xlog.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.welbenix.android.Config;
import org.welbenix.android.Spark;

import model.AuthHolder;

import org.welbenix.android.Constants;

public class LoginSuccessFragment extends BaseFragment implements View.OnKeyListener, View.OnClickListener {

    public Button logoutButton;
    public TextView serviceNameView;
    public TextView resellerView;
    public TextView usernameView;
    public TextView userStatusView;
    public TextView expireTimeView;
    public TextView expireNoticeView;
    public TextView phoneView;
    public TextView websiteView;

    /**
     * Set by onResume and never cleared here; it makes refreshUserInfo return early before the
     * first resume.
     */
    public boolean resumed = false;

    public LoginSuccessFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.userviewpager_loginsuccess, null);
        logoutButton = rootView.findViewById(R.id.logout);
        logoutButton.setOnClickListener(this);
        logoutButton.setOnKeyListener(this);
        serviceNameView = rootView.findViewById(R.id.service_name);
        resellerView = rootView.findViewById(R.id.reseller);
        usernameView = rootView.findViewById(R.id.username);
        userStatusView = rootView.findViewById(R.id.user_status);
        expireTimeView = rootView.findViewById(R.id.expire_time);
        expireNoticeView = rootView.findViewById(R.id.expire_notice);
        phoneView = rootView.findViewById(R.id.phone);
        websiteView = rootView.findViewById(R.id.website);

        RelativeLayout servicePeriod = rootView.findViewById(R.id.servie_period_panel);
        if (Config.showServicePeriod == false) {
            servicePeriod.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
        refreshUserInfo();
    }

    /**
     * Changes visibility only once the button is bound and its state differs from the request.
     * Hiding uses GONE, so the button also gives up its space.
     */
    public void setLogoutVisible(boolean visible) {
        if (logoutButton != null && logoutButton.getVisibility() != View.VISIBLE && visible) {
            logoutButton.setVisibility(View.VISIBLE);
        } else if (logoutButton != null && logoutButton.getVisibility() == View.VISIBLE && !visible) {
            logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * <p>Fills the panel with the service and user details of the current auth info.</p>
     */
    public void refreshUserInfo() {
        Log.i(StringDecoder.decode(""), StringDecoder.decode(""));

        if (!resumed) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        // Nothing is updated unless both authInfo and its service are present; otherwise the views
        // keep their previous text.
        if (AuthHolder.authInfo != null && AuthHolder.authInfo.service != null) {
            serviceNameView.setText(AuthHolder.authInfo.service.name);
            resellerView.setText(AuthHolder.authInfo.service.reseller);
            // The normal colour is reapplied on each refresh, so a red colour set for a disabled
            // user does not carry over.
            userStatusView.setTextColor(ColorCompat.getColor(getContext(), R.color.user_center_txt_color));

            if (AuthHolder.authInfo.user != null) {
                if (AuthHolder.authInfo.user.user_name != null) {
                    int loginType = Prefs.getInt(Constants.loginTypeKey, 0);
                    // Login type 2 shows the fixed text from StringDecoder instead of the account
                    // name; other types show the name with Config.userToken removed.
                    if (loginType == 2) {
                        usernameView.setText(StringDecoder.decode(""));
                    } else {
                        usernameView.setText(AuthHolder.authInfo.user.user_name.replace(Config.userToken, ""));
                    }
                }

                usernameView.setSelected(true);

                String statusText = getResources().getString(R.string.user_status_enabled);
                // Status -1 selects the registered text and 0 the disabled text in red; any other
                // value keeps the enabled text.
                if (AuthHolder.authInfo.user.user_status == -1) {
                    statusText = getResources().getString(R.string.user_status_registered);
                } else if (AuthHolder.authInfo.user.user_status == 0) {
                    statusText = getResources().getString(R.string.user_status_disabled);
                    userStatusView.setTextColor(Color.RED);

                }
                userStatusView.setText(statusText);

                // EndTime is read as epoch milliseconds, which is what DateFormat.format takes
                // from a Number. A value of 0 or less shows the no-limit text instead.
                if (AuthHolder.authInfo.user.EndTime > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""), Locale.getDefault());
                    String dateTime = dateFormat.format(AuthHolder.authInfo.user.EndTime);
                    expireTimeView.setText(dateTime);

                    // Server-corrected now. For example, 100 hours left gives days 4 and hours 4,
                    // shown as days; 20 hours left gives days 0, so the hours text shows 20. Past
                    // end times give negative parts, which are clamped to 0.
                    long nowTime = System.currentTimeMillis() + Prefs.serverOffsetMs;
                    long hoursLeft = (AuthHolder.authInfo.user.EndTime - nowTime) / 3600 / 1000;
                    int days = (int) (hoursLeft / 24);
                    int hours = (int) (hoursLeft % 24);
                    if (days < 0) days = 0;
                    if (hours < 0) hours = 0;
                    if (days == 0) {
                        expireNoticeView.setText(String.format(getString(R.string.service_expire_info_hours), hours));

                    } else {
                        expireNoticeView.setText(String.format(getString(R.string.service_expire_info), days));

                    }
                } else {
                    expireTimeView.setText(getResources().getString(R.string.nolimit));
                }
            }

            // Runs after the expiry block, so service type 1 replaces any expiry notice with the
            // demo text.
            if (AuthHolder.authInfo.service.type == 1)
                expireNoticeView.setText(getResources().getString(R.string.demo_service));


            phoneView.setText(AuthHolder.authInfo.service.telephone);
            websiteView.setText(AuthHolder.authInfo.service.website);
        }

    }

    @Override
    public void onClick(View v) {
        // Logout is delegated to the hosting activity, which is cast to Spark.
        if (v.getId() == R.id.logout) {
            ((Spark) getActivity()).logout();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int viewId = v.getId();
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Up or Down on logout keep focus on it. Left or Back from any view return focus to
            // accountTab and check it. Right is consumed, and every other key goes to super.onKey.
            if (viewId == R.id.logout && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                logoutButton.requestFocus();
                logoutButton.setSelected(true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                Spark spark = (Spark) getActivity();
                spark.accountTab.requestFocus();
                spark.accountTab.setChecked(true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
        }
        return super.onKey(v, keyCode, event);
    }
}
