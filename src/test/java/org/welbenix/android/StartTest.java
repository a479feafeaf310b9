package org.welbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends SparkTestBase {
    @Test
    public void startShowsTheLoginChoicesAndUsernameOpensTheForm() {
        assertEquals(View.VISIBLE, spark.contentLayout.getVisibility());
        assertTrue(view("deviceId_login_btn").isShown());
        assertTrue(view("username_login_btn").isShown());
        assertEquals(View.GONE, view("username_login_layout").getVisibility());
        click("username_login_btn");
        assertFalse(view("username_login_btn").isShown());
        assertTrue(view("et_username").hasFocus());
        assertTrue(view("et_username").isShown());
        assertTrue(view("old_password").isShown());
        assertTrue(screen(), screen().contains("field: [Username]"));
    }
}
