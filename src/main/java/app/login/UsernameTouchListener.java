package app.login;

import android.view.MotionEvent;
import android.view.View;

/** A touch on "sign in with username" opens the username form at once, without focusing the button first. */
public class UsernameTouchListener implements View.OnTouchListener {
    public final LoginFragment fragment;

    public UsernameTouchListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.onClick(v);
        }
        return true;
    }
}
