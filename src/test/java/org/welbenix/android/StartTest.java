package org.welbenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends SparkTestBase {
    @Test
    public void startShowsTheLoginPageWithItsFields() {
        assertEquals(View.VISIBLE, spark.contentLayout.getVisibility());
        assertEquals(View.VISIBLE, view("username_login_layout").getVisibility());
        assertTrue(view("et_username").isShown());
        assertTrue(view("old_password").isShown());
        assertTrue(screen(), screen().contains("field: [Username]"));
    }
}
