/*
 * Checks LoginActivity's rules for the user name and password and the toast it picks for each kind
 * of login failure. Each test builds a fresh activity with the service base URL pointed at a
 * closed local port. tryLogin fills both fields, presses the login button and returns the latest
 * toast text, which is null when the input passes the rules. The failure cases skip the network
 * and call onEvent directly with a user event and a response body.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import com.jalbebex.framework.service.account.UserAuthListener.UserEvent;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartnursery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.ProcessEnd;

/** The login screen's input rules and the message it picks for each failure. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    private LoginActivity login;

    @Before
    public void open() {
        // a closed port: input that passes the rules fails fast on the network, unseen here
        ServiceConfig.setBaseUrl("http://127.0.0.1:9");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void end() {
        ProcessEnd.now();
    }

    /** The toast the login button gives for these inputs, or null when they pass to the network. */
    private String tryLogin(String name, String password) {
        // Cleared first so a toast from an earlier attempt cannot be returned for this one.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.et_loginname)).setText(name);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNameIsFiveToTwentyFiveCharactersAndTextWithDotComMustBeAnEmail() {
        String wrongName = login.getString(R.string.username_error_message);
        // "pare" has 4 characters and the 26-letter name has too many; "parent.com" has the right
        // length but contains ".com" without being an email, which also shows the email error
        // text.
        assertEquals(wrongName, tryLogin("pare", "Nursery1"));
        assertEquals(wrongName, tryLogin("abcdefghijklmnopqrstuvwxyz", "Nursery1"));
        assertEquals(wrongName, tryLogin("parent.com", "Nursery1"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_email_error).getVisibility());
        // A name of spaces only counts as empty and gets the fill-in-all-fields message, not the
        // name-rule message.
        assertEquals(login.getString(R.string.please_enter_all_fields), tryLogin("   ", "Nursery1"));
        // "paren" has exactly 5 characters, so the lower bound is inclusive.
        assertNull(tryLogin("paren", "Nursery1"));
        assertNull(tryLogin("parent@example.com", "Nursery1"));
        // Input that passes the rules reaches the network call, which shows a ProgressDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aPasswordHasEightCharactersWithADigitALowerAndAnUpperCaseLetter() {
        String weak = login.getString(R.string.paswd_error_message);
        // Each weak password lacks one thing: an upper-case letter, a lower-case letter, a digit,
        // or length ("Nurse1" has 6 characters).
        assertEquals(weak, tryLogin("parent", "nursery1"));
        assertEquals(weak, tryLogin("parent", "NURSERY1"));
        assertEquals(weak, tryLogin("parent", "Nurseryy"));
        assertEquals(weak, tryLogin("parent", "Nurse1"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_password_error).getVisibility());
        // The letters' order does not matter: one lower-case, upper-case letters and a digit over
        // 8 characters pass.
        assertNull(tryLogin("parent", "nURSERY9"));
    }

    @Test
    public void wrongCredentialsBlockedAccountAndOtherFailuresEachHaveTheirMessage() {
        String invalid = login.getString(R.string.invalid_login_credentials);
        String retry = login.getString(R.string.login_fail_please_try_again);
        // Each row pairs a failure body with its toast: a 401 and a 404 given as the string "404"
        // both mean wrong credentials, while a 500, a body without a status and text that is not
        // JSON all get the try-again message.
        String[][] cases = {
                {"{\"status\":401,\"code\":\"invalid_credentials\"}", invalid},
                {"{\"status\":\"404\"}", invalid},
                {"{\"status\":500}", retry},
                {"{\"message\":\"no status\"}", retry},
                {"Error without reason", retry},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            login.onEvent(UserEvent.USER_LOGIN_FAILURE, c[0]);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // A forbidden login is a separate event and gets the blocked-account message whatever the
        // body holds.
        login.onEvent(UserEvent.USER_LOGIN_FORBIDDEN, "{\"status\":403}");
        assertEquals(login.getString(R.string.account_blocked), ShadowToast.getTextOfLatestToast());
    }
}
