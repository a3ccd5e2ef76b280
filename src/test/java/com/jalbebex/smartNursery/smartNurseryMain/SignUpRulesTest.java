/*
 * Runs the sign-up activity under Robolectric with the service base URL pointed at a local port,
 * so no test depends on a network answer. The tests check which toast each invalid form yields,
 * which message each registration-failure reply maps to, and which offer text the stored country
 * selects. open writes the country into shared preferences before building a fresh
 * RegisterActivity. tryCreate fills the four fields, clicks create and returns the latest toast;
 * the form-order test reuses one activity for many attempts. The @After hook runs whether a test
 * passes or fails.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbebex.framework.service.account.UserAuthListener.UserEvent;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartnursery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.host.ProcessEnd;

/** The sign-up screen's input rules, its messages for taken names and e-mails, and its opt-in wording by country. */
@RunWith(RobolectricTestRunner.class)
public class SignUpRulesTest {

    @Before
    public void offline() {
        // Port 9 on the loopback address is used so that any request the screen makes cannot reach
        // a real server.
        ServiceConfig.setBaseUrl("http://127.0.0.1:9");
    }

    @After
    public void end() {
        ProcessEnd.now();
    }

    /** The sign-up screen with the country the phone has stored (no fetch then). */
    private RegisterActivity open(String country) {
        // The country is committed synchronously before the activity is built, so the screen finds
        // it on start-up and does not fetch one.
        RuntimeEnvironment.getApplication().getSharedPreferences("hubblesdk", Context.MODE_PRIVATE).edit()
                .putString("Country", country).commit();
        // setup() takes the activity through its start-up lifecycle, so its views exist before the
        // test touches them.
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private static String tryCreate(RegisterActivity a, String name, String email, String password, String confirm) {
        // The toast record is cleared first, so the result is this click's toast, or null if the
        // click shows none.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.et_signup_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_singup_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_signup_password)).setText(password);
        ((EditText) a.findViewById(R.id.et_signup_confirmpassword)).setText(confirm);
        a.findViewById(R.id.btn_createaccount).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theFirstBrokenRuleInFormOrderIsTheOneReported() {
        RegisterActivity a = open("DE");
        // A name of two spaces is reported as empty rather than too short.
        assertEquals(a.getString(R.string.empty_error_message), tryCreate(a, "  ", "baby@example.com", "Nursery1", "Nursery1"));
        // Every later field is also wrong here, yet only the name message shows: checking stops at
        // the first failing field in form order.
        assertEquals(a.getString(R.string.name_error_message), tryCreate(a, "ab", "bad", "weak", "other"));
        // A 26-letter name breaks the same length rule from above.
        assertEquals(a.getString(R.string.name_error_message), tryCreate(a, "abcdefghijklmnopqrstuvwxyz", "bad", "weak", "x"));
        // "a b c" has an acceptable length, but its spaces break the format rule.
        assertEquals(a.getString(R.string.user_name_format_error_message), tryCreate(a, "a b c", "bad", "weak", "x"));
        // Underscore, dot and hyphen pass the name format, so the e-mail "baby@example" is now the
        // first field to fail.
        assertEquals(a.getString(R.string.email_error_message), tryCreate(a, "baby_1.x-y", "baby@example", "weak", "x"));
        // "nursery1" differs from the accepted "Nursery1" only by its capital letter, yet it fails
        // the password rule.
        assertEquals(a.getString(R.string.paswd_error_message), tryCreate(a, "baby", "baby@example.com", "nursery1", "x"));
        assertEquals(a.getString(R.string.paswd_match_error_message), tryCreate(a, "baby", "baby@example.com", "Nursery1", "Nursery2"));
        // With every field valid, the unticked terms box is the last rule; it shows both as a
        // toast and as the error on the terms text.
        assertEquals(a.getString(R.string.agree_terms_err_msg), tryCreate(a, "baby", "baby@example.com", "Nursery1", "Nursery1"));
        assertEquals(a.getString(R.string.LoginOrRegistrationActivity_confirm_the_term),
                String.valueOf(((TextView) a.findViewById(R.id.termsandconditions)).getError()));
    }

    @Test
    public void aTakenNameOrEmailIsNamedInItsMessageOtherFailuresGetTheGenericOne() {
        RegisterActivity a = open("DE");
        ((EditText) a.findViewById(R.id.et_signup_name)).setText("parent");
        ((EditText) a.findViewById(R.id.et_singup_email)).setText("parent@example.com");
        // Each pair is a failure reply and the toast it should produce. 422 with name_taken names
        // the user, a status of "409" given as a string still means the e-mail is taken, and 400
        // or non-JSON text falls back to the generic message.
        String[][] cases = {
                {"{\"status\":422,\"code\":\"name_taken\"}", a.getString(R.string.user_name_exist, "parent")},
                {"{\"status\":\"409\"}", a.getString(R.string.email_exist, "parent@example.com")},
                {"{\"status\":400}", a.getString(R.string.register_fail_message)},
                {"Error without reason", a.getString(R.string.register_fail_message)},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            // onEvent is called directly, so no request is made; the name and e-mail typed above
            // fill the placeholders in the messages.
            a.onEvent(UserEvent.USER_REGISTRATION_FAILURE, c[0]);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theOfferIsAnOptInInGdprCountriesWhateverTheCaseAndAnOptOutElsewhere() {
        // Lower-case "fr" still selects the opt-in text, so the country is matched without regard
        // to case.
        RegisterActivity eu = open("fr");
        assertEquals(eu.getString(R.string.offer_hubble_condition),
                ((TextView) eu.findViewById(R.id.offercheckboxtext)).getText().toString());
        // A country outside that group, here US, gets the opt-out wording.
        RegisterActivity us = open("US");
        assertEquals(us.getString(R.string.offer_hubble_opt_out),
                ((TextView) us.findViewById(R.id.offercheckboxtext)).getText().toString());
    }
}
