/*
 * Tests username and device sign-in on Spark's account panel against accounts in the server's JSON
 * data. It covers input checks, wrong credentials, an unreachable server, disabled and expired
 * accounts, logout, exit by pressing back twice, and the password eye toggle. Results are read
 * back through Prefs keys for login type and error code, the static AuthHolder.authInfo, the
 * account pager's current item, and the texts of views looked up by id name. text reads a
 * TextView's shown text through the base class's view lookup.
 */
package org.welbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import model.AuthHolder;
import util.Prefs;

public class SignInTest extends SparkTestBase {
    String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    @Test
    public void usernameSignInShowsTheAccount() throws Exception {
        signIn("alice", "secret1");
        // Each default differs from the expected value, so a missing write fails the check: 0 is
        // the stored error code and 1 the login type for a username sign-in.
        assertEquals(0, (int) Prefs.getInt(Constants.loginErrorKey, 1));
        assertEquals(1, (int) Prefs.getInt(Constants.loginTypeKey, 0));
        assertEquals("Riverside TV", text("service_name"));
        assertEquals("Northgate Media", text("reseller"));
        assertEquals("alice", text("username"));
        assertEquals("Enabled", text("user_status"));
        // Accepts 29 or 30 so the check does not depend on how the remaining time rounds to whole
        // days.
        assertTrue(text("expire_notice").matches("(29|30) days left"));
        assertEquals("+1 555 0142", text("phone"));
        assertEquals(View.VISIBLE, view("logout").getVisibility());
        assertEquals(View.VISIBLE, spark.menuBar.getVisibility());
    }

    @Test
    public void accountWithoutLimitSaysSo() throws Exception {
        signIn("bobby", "secret2");
        assertEquals("No limit", text("expire_time"));
    }

    @Test
    public void submitChecksItsInput() {
        // Each row is username, password, expected toast and the id of the field that must get
        // focus. Three characters, as in abc, fail the four-character minimum.
        String[][] cases = {{"", "x", "The username cannot be blank.", "et_username"},
                {"abc", "secret", "The username must have at least 4 characters.", "et_username"},
                {"alice", "", "The password cannot be blank.", "old_password"},
                {"alice", "abc", "The password must have at least 4 characters.", "old_password"}};
        // Opens the username form once; every case reuses it.
        click("username_login_btn");
        for (String[] c : cases) {
            type("et_username", c[0]);
            type("old_password", c[1]);
            click("username_login_submit_btn");
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // The field id is the failure message, naming the field that did not get focus.
            assertTrue(c[3], view(c[3]).hasFocus());
        }
        // None of the rejected inputs may lead to a sign-in.
        assertNull(AuthHolder.authInfo);
    }

    @Test
    public void failedSignInShowsItsErrorOnTheLoginPage() throws Exception {
        String[][] cases = {{"alice", "wrong1", "The password is wrong."}, {"nobody", "secret1", "There is no such account."}};
        for (String[] c : cases) {
            signIn(c[0], c[1]);
            // A failed sign-in keeps the pager on item 0, the login page, with the error shown.
            assertEquals(0, spark.accountPanel.pager.currentItem);
            assertEquals(c[2], text("login_error"));
            assertEquals(View.VISIBLE, view("login_error").getVisibility());
            assertNull(AuthHolder.authInfo);
        }
        // Port 1 on loopback is expected to refuse the connection, which must store error code -1
        // and show the no-answer message.
        Config.serverHost = "http://127.0.0.1:1";
        signIn("alice", "secret1");
        assertEquals(-1, (int) Prefs.getInt(Constants.loginErrorKey, 0));
        assertEquals("The server does not answer. Please try again later.", text("login_error"));
    }

    @Test
    public void disabledOrExpiredAccountOnlySeesItsAccountPage() throws Exception {
        // Disabled and expired accounts both get code -12. They land on pager item 1 with logout
        // showing, the menu hidden and the engine never started; logout resets the screen for the
        // next account.
        for (String[] account : new String[][]{{"carol", "secret3", "Disabled"}, {"dave", "secret4", "Enabled"}}) {
            signIn(account[0], account[1]);
            assertEquals(-12, (int) Prefs.getInt(Constants.loginErrorKey, 0));
            assertEquals(1, spark.accountPanel.pager.currentItem);
            assertEquals(account[2], text("user_status"));
            assertEquals(View.VISIBLE, view("logout").getVisibility());
            assertEquals(View.GONE, spark.menuBar.getVisibility());
            assertNull(Spark.tvCore);
            click("logout");
        }
    }

    @Test
    public void deviceSignIn() throws Exception {
        click("deviceId_login_btn");
        // Uses the ANDROID_ID set in setup; the sign-in must end on the live tab with login type 2
        // and an empty username.
        waitUntil(() -> spark.liveTab.isChecked());
        assertEquals(2, (int) Prefs.getInt(Constants.loginTypeKey, 0));
        assertEquals("", text("username"));
        assertEquals("Riverside TV", text("service_name"));

        click("logout");
        // Without an ANDROID_ID, device sign-in must fail with -2, ask for a username and
        // password, and keep the device button shown.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        click("deviceId_login_btn");
        waitUntil(() -> view("login_error").isShown());
        assertEquals(-2, (int) Prefs.getInt(Constants.loginErrorKey, 0));
        assertEquals("Please enter your username and password.", text("login_error"));
        assertTrue(view("deviceId_login_btn").isShown());
    }

    @Test
    public void logoutForgetsTheSignIn() throws Exception {
        signIn("alice", "secret1");
        waitUntil(() -> Spark.initialized);
        click("logout");
        // Logout must drop the stored auth, go back to the login page and hide the menu bar.
        assertNull(AuthHolder.authInfo);
        assertEquals(0, spark.accountPanel.pager.currentItem);
        assertTrue(view("et_username").isShown());
        assertEquals(View.GONE, spark.menuBar.getVisibility());
    }

    @Test
    public void backTwiceOnTheLoginPageExits() {
        click("username_login_btn");
        // The first BACK shows a toast and sets Prefs.backPressed without exiting.
        // SystemClock.sleep moves the clock 1.1 s on, and idle runs what became due, which must
        // clear the flag; after that one press is not enough and two are needed.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(spark.isFinishing());
        SystemClock.sleep(1100);
        idle();
        assertFalse(Prefs.backPressed);
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(spark.isFinishing());
    }

    @Test
    public void eyeShowsAndHidesThePasswordAndTouchOpensTheForm() {
        EditText password = view("old_password");
        ((CheckBox) view("eyeIcon")).setChecked(true);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((CheckBox) view("eyeIcon")).setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // A bare ACTION_UP touch, at time 0 and position 0,0, on the button must open the username
        // form.
        view("username_login_btn").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, view("username_login_layout").getVisibility());
    }
}
