/*
 * Checks that the application is a LoginApplication, that Login.login(true, null) starts
 * UserLoginActivity, and that the account, password and login button views are visible once that
 * activity is set up.
 */
package com.tmall.tmallos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.security.ui.R;
import com.taobao.login4android.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends LoginTestBase {

    @Test
    public void startOpensLoginPage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LoginApplication);
        Login.login(true, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), intent.getComponent().getClassName());

        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
        // getVisibility checks only the view's own flag, while isShown also needs every ancestor
        // visible, so each view is asserted both ways.
        for (int id : new int[] {R.id.userAccountInput, R.id.userPasswordInput, R.id.loginButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
