/*
 * Switches the login fragment's password field between plain and masked text as a checkable
 * control changes, then puts the cursor back at the end of the text.
 */
package app.login;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

/** The eye beside the password: shows it while checked, hides it again when not. */
public class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final LoginFragment fragment;

    public PasswordVisibilityListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        fragment.passwordInput.setTransformationMethod(checked
                ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Puts the cursor after the last character once the display changes, e.g. at 8 for an
        // eight-character password.
        fragment.passwordInput.setSelection(fragment.passwordInput.getText().length());
    }
}
