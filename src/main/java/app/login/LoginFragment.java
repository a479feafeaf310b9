/*
 * Runs the sign-in form on a key-driven screen. onCreateView wires each control to this fragment's
 * click and key handlers and prefills the username and password from Prefs. It also attaches a
 * layout listener that tracks whether the soft keyboard covers the window. refreshLoginForm
 * reveals the username form only after onResume has set resumed, so calls made before the first
 * resume just log. Submitting validates both fields, saves them in Prefs with login type 1 and
 * posts message 13 to Spark.handler, while onKey routes D-pad and Back presses and reads
 * keyboardVisible to decide whether Back is handled here.
 */
package app.login;

import util.ExitResetTask;
import util.Prefs;

import strings.StringDecoder;

import ui.BaseFragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.centraltv.p2.android.R;
import com.tencent.mars.xlog.Log;

import org.welbenix.android.Constants;
import org.welbenix.android.Config;
import org.welbenix.android.Spark;

public class LoginFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {

    public static final String logTag = StringDecoder.decode("");

    /**
     * Holds the window's root view, assigned at the end of onCreateView. The keyboard listener is
     * added to and removed from this view, and it stays null until then.
     */
    public View rootView = null;

    public ImageView userIcon;
    public Button deviceLoginButton;
    public Button usernameLoginButton;
    public RelativeLayout usernameLoginLayout;
    public EditText usernameInput;
    public EditText passwordInput;
    public Button submitButton;
    public TextView errorText;
    public CheckBox eyeIcon;

    /**
     * Set by onResume and never cleared in this class. It gates refreshLoginForm, so the form is
     * not switched before the fragment has first resumed.
     */
    public boolean resumed = false;
    public String username;
    public String password;

    /**
     * Written only by layoutChangeListener. onKey reads it so that while the keyboard is up, Back
     * is not consumed here and falls through to super.onKey.
     */
    public boolean keyboardVisible = false;
    /**
     * Recomputes keyboardVisible on every layout change of the root view by comparing the visible
     * window frame with the root view's height.
     */
    public final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();

            // r.bottom is the position above soft keypad
            int keypadHeight = screenHeight - r.bottom;

            // The keyboard counts as open when the covered strip is over 15% of the height. For
            // example, height 1080 and frame bottom 700 give 380 > 162, so open; frame bottom 1080
            // gives 0, so closed.
            if (keypadHeight > screenHeight * 0.15) {
                // keyboard is opened
                keyboardVisible = true;
            } else {
                // keyboard is closed
                keyboardVisible = false;
            }
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + keyboardVisible);
        }
    };

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the fragment framework adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.userviewpager_login, null);
        userIcon = rootView.findViewById(R.id.userlogin_icon);
        deviceLoginButton = rootView.findViewById(R.id.deviceId_login_btn);
        usernameLoginButton = rootView.findViewById(R.id.username_login_btn);
        usernameLoginLayout = rootView.findViewById(R.id.username_login_layout);
        usernameInput = rootView.findViewById(R.id.et_username);
        usernameInput.setFocusableInTouchMode(true);
        passwordInput = rootView.findViewById(R.id.old_password);
        submitButton = rootView.findViewById(R.id.username_login_submit_btn);
        errorText = rootView.findViewById(R.id.login_error);
        eyeIcon = rootView.findViewById(R.id.eyeIcon);

        errorText.setVisibility(View.INVISIBLE);
        deviceLoginButton.setOnClickListener(this);
        usernameLoginButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        deviceLoginButton.setOnKeyListener(this);
        usernameLoginButton.setOnKeyListener(this);
        eyeIcon.setOnKeyListener(this);
        submitButton.setOnKeyListener(this);
        eyeIcon.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
        usernameInput.setOnKeyListener(this);
        passwordInput.setOnKeyListener(this);

        usernameLoginButton.setOnTouchListener(new UsernameTouchListener(this));

        // Config.userToken is stripped for display, so a name stored as "abcd" plus the token
        // shows as "abcd". For login type 2 only the first 6 characters are kept, so a
        // 10-character stored name shows its first 6.
        String usernameText = Prefs.getString(Constants.usernameKey, "").replace(Config.userToken, "");
        int loginType = Prefs.getInt(Constants.loginTypeKey, 0);
        if (loginType == 2 && usernameText.length() > 6) usernameText = usernameText.substring(0, 6);
        usernameInput.setText(usernameText);
        // The cursor is placed at the end of the text, which matters to onKey: left and right
        // presses inside a field are only left to the EditText while the cursor is not at the
        // relevant edge.
        usernameInput.setSelection(usernameInput.getText().length());

        String passwordText = Prefs.getString(Constants.passwordKey, "");
        passwordInput.setText(passwordText);
        passwordInput.setSelection(passwordInput.getText().length());


        // On first creation resumed is still false, so this call only logs; the form is switched
        // by later calls such as from onPause or the username button.
        refreshLoginForm();

        // Registered on the window's root view, whose visible frame is what the soft keyboard
        // shrinks.
        this.rootView = rootView.getRootView();
        this.rootView.addOnLayoutChangeListener(layoutChangeListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Skips removal when onCreateView never reached the point of assigning the field.
        if (rootView == null) return;
        rootView.removeOnLayoutChangeListener(layoutChangeListener);

    }

    @Override
    public void onPause() {

        Log.i(logTag, StringDecoder.decode(""));
        super.onPause();
        // Once resumed has been set, pausing forces the username form visible and focuses its
        // field.
        refreshLoginForm();
    }

    @Override
    public void onResume() {
        Log.i(logTag, StringDecoder.decode(""));
        super.onResume();
        resumed = true;
    }

    /**
     * Maps the code stored under loginErrorKey to a message; for example, -10 shows password_err.
     * -65535 is the default when nothing is stored, and it and any unlisted code leave errorText
     * untouched.
     */
    public void showErrorMessage() {
        int loginError = Prefs.getInt(Constants.loginErrorKey, -65535);
        String errorMsg = "";
        switch (loginError) {
            case -65535:
                break;
            case -12:
                errorMsg = getString(R.string.disabled_or_expired_err);
                break;
            case -11:
                errorMsg = getString(R.string.no_such_accout_err);
                break;
            case -10:
                errorMsg = getString(R.string.password_err);
                break;
            case -2:
                errorMsg = getString(R.string.no_input_data_err);
                break;
            case -1:
                errorMsg = getString(R.string.server_err);
                break;
            default:
                break;

        }
        if (!errorMsg.equals("")) {
            errorText.setText(errorMsg);
            errorText.setVisibility(View.VISIBLE);
        }

    }

    /** Clears the last error and shows the current sign-in's. */
    public void clear() {
        // Hiding first matters because showErrorMessage only ever makes the text visible and never
        // hides it.
        errorText.setVisibility(View.INVISIBLE);
        showErrorMessage();
    }

    /** Focuses the username field. */
    public void focusInput() {
        usernameInput.requestFocus();
    }

    /**
     * Switches to the username form by hiding the icon and both choice buttons, showing the form
     * and focusing the username field. If onResume has not run yet, it only logs and returns.
     */
    public void refreshLoginForm() {
        if (resumed == false) {
            Log.i(logTag, StringDecoder.decode(""));
            return;

        }
        userIcon.setVisibility(View.GONE);
        deviceLoginButton.setVisibility(View.GONE);
        usernameLoginButton.setVisibility(View.GONE);
        usernameLoginLayout.setVisibility(View.VISIBLE);

        Log.i(logTag, StringDecoder.decode(""));
        // requestFocusFromTouch enters touch mode, where the username field can take focus because
        // onCreateView made it focusable in touch mode.
        usernameInput.requestFocusFromTouch();
        usernameInput.requestFocus();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == deviceLoginButton.getId()) {
            // Device sign-in is handed to Spark.handler as message 9, and no input is read.
            Spark.handler.sendEmptyMessage(9);

        } else if (id == submitButton.getId()) {
            submitButton.clearFocus();
            errorText.setVisibility(View.INVISIBLE);
            // Checks run in this order: empty username, username under 4 characters, empty
            // password, password under 4. Only the first failing check focuses its field and shows
            // a toast; for example, "abc"/"secret" fails on username length.
            username = usernameInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();

            if (TextUtils.isEmpty(username)) {
                usernameInput.requestFocus();
                usernameInput.requestFocusFromTouch();
                Spark.showToast(R.string.username_cannot_blank);
            } else if (username.length() < 4) {
                int minLen = 4;
                usernameInput.requestFocus();
                usernameInput.requestFocusFromTouch();
                Spark.showToast(String.format(getString(R.string.username_too_short), minLen), Toast.LENGTH_SHORT);
            } else if (TextUtils.isEmpty(password)) {
                passwordInput.requestFocus();
                passwordInput.requestFocusFromTouch();
                Spark.showToast(R.string.password_cannot_blank);
            } else if (password.length() < 4) {
                int minLen = 4;
                passwordInput.requestFocus();
                passwordInput.requestFocusFromTouch();
                Spark.showToast(String.format(getString(R.string.password_too_short), minLen), Toast.LENGTH_SHORT);
            } else {
                // Config.userToken is appended only when the name lacks the substring checked
                // here, giving the suffix that the prefill above and LoginSuccessFragment strip
                // for display.
                if (!username.contains(StringDecoder.decode(""))) {
                    username += Config.userToken;
                }
                Log.i(logTag, StringDecoder.decode("") + username);
                // Login type 1 is stored with the trimmed credentials before message 13 is posted;
                // type 2 is handled differently in the prefill and in LoginSuccessFragment.
                Prefs.putInt(Constants.loginTypeKey, 1);
                Prefs.putString(Constants.usernameKey, username);
                Prefs.putString(Constants.passwordKey, password);
                Spark.handler.sendEmptyMessage(13);
            }

        } else if (id == usernameLoginButton.getId()) {
            // Shows the form directly; refreshLoginForm then hides the choice buttons only if the
            // fragment has resumed.
            usernameLoginLayout.setVisibility(View.VISIBLE);
            refreshLoginForm();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i(logTag, StringDecoder.decode("") + keyCode + StringDecoder.decode("") + event.getAction());
        int viewId = v.getId();
        // Only the first ACTION_DOWN of a press is handled here; key repeats and key-ups go to
        // super.onKey.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back with the form shown and no keyboard: the first press sets Prefs.backPressed,
            // shows a toast and schedules ExitResetTask 1000 ms later. A press while the flag is
            // set posts message 9999, and either way the key is consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK && View.VISIBLE == usernameLoginLayout.getVisibility() && !keyboardVisible) {
                if (Prefs.backPressed) {
                    Spark.handler.sendEmptyMessage(9999);
                } else {
                    Prefs.backPressed = true;
                    Spark.showToast(R.string.Back_twice_to_exit);
                    new Handler().postDelayed(new ExitResetTask(), 1000);
                }
                return true;
            }
            if (viewId == deviceLoginButton.getId() && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                deviceLoginButton.requestFocus();
                deviceLoginButton.setSelected(true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                if (viewId == usernameInput.getId() && usernameInput.getText().length() > 0 && (usernameInput.getSelectionStart() > 0)) {
                    return false;
                } else if (viewId == passwordInput.getId() && passwordInput.getText().length() > 0 && (passwordInput.getSelectionStart() > 0)) {
                    return false;
                } else if (viewId == eyeIcon.getId()) {
                    passwordInput.requestFocus();
                    passwordInput.setSelection(passwordInput.getText().length());
                    return true;
                } else {
                    Spark spark = (Spark) getActivity();
                    spark.accountTab.requestFocus();
                    spark.accountTab.setChecked(true);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Right is left to a text field while its cursor is before the end. A username
                // field at its end, an empty username field from any view, and the eye icon all
                // consume Right so focus stays put; other cases fall to super.onKey.
                if (viewId == usernameInput.getId() && usernameInput.getText().length() > 0 && (usernameInput.getSelectionStart() < usernameInput.getText().length())) {
                    return false;
                } else if (viewId == usernameInput.getId() && usernameInput.getText().length() > 0 && (usernameInput.getSelectionStart() >= usernameInput.getText().length() - 1)) {
                    return true;
                } else if (usernameInput.getText().toString().isEmpty()) {
                    return true;
                } else if (viewId == passwordInput.getId() && passwordInput.getText().length() > 0 && (passwordInput.getSelectionStart() < passwordInput.getText().length())) {
                    return false;
                } else if (viewId == eyeIcon.getId()) {
                    return true;
                }
            }
        }
        return super.onKey(v, keyCode, event);
    }


}
