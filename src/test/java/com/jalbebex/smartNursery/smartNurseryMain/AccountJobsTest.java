/*
 * Drives the launch, log-in, sign-up and forgot-password screens through act commands against the
 * cloud, and judges each step by toast text in the returned output, by the current activity or by
 * stored preferences. Two accounts are registered once for the whole class. The tests rely on
 * them: the sign-up test reuses "parent" to hit the taken-name and taken-email errors. Each test
 * calls launch first, then works forward from the launch screen.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.gdpr.model.local.ConsentEntity;
import com.jalbebex.smartNursery.gdpr.viewmodel.GDPRViewModel;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import standin.host.PhoneTest;

/** Start, server address, log in, sign up, forgot password. */
public class AccountJobsTest extends PhoneTest {

    /**
     * Runs once before any test of the class; "blocked" stays registered but refused at log-in.
     */
    @BeforeClass
    public static void account() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        cloud.registerAccount("blocked", "blocked@example.com", "Nursery1");
        cloud.blockAccount("blocked");
    }

    /**
     * Goes from the launch screen to the log-in form and submits it. The click's output is joined
     * with that of a 1.5 s wait so toasts shown while the request completes land in the returned
     * text.
     */
    private String logIn(String login, String password) {
        act("click btn_login");
        act("type et_loginname " + login);
        act("type et_login_password " + password);
        return act("click btn_login_btn") + act("wait 1.5");
    }

    @Test
    public void startShowsTheLaunchScreenLoggedOutAndTheDashboardLoggedInAfterARestart() {
        launch();
        act("wait 1");
        assertTrue(current() instanceof LaunchScreenActivity);
        logIn("parent", "Nursery1");
        // Answers the prompt that appears after the first log-in, before the app is left.
        act("allow");
        act("back");
        // Backing out of the dashboard leaves no activity showing.
        assertEquals(null, current());
        // A fresh launch goes straight to the dashboard, so the log-in outlived the app being
        // left.
        launch();
        String out = act("wait 1");
        assertTrue(out, current() instanceof DashBoardActivity);
    }

    @Test
    public void theServerAddressSetOnTheLaunchScreenIsWhereTheAppLogsIn() {
        launch();
        act("wait 1");
        act("longclick imageView2");
        // No server answers here, so the same valid credentials fail.
        act("type edt_url http://127.0.0.1:9");
        act("click btn_ok");
        String out = logIn("parent", "Nursery1");
        assertTrue(out, out.contains("(toast) \"Login fail please try again\""));
        act("back");
        act("longclick imageView2");
        act("type edt_url ${cloud}");
        act("click btn_ok");
        // Pointing the app back at the cloud makes the same credentials succeed.
        out = logIn("parent", "Nursery1");
        assertTrue(out, current() instanceof DashBoardActivity);
    }

    @Test
    public void logInByNameOrEmailWithWrongPasswordAndBlockedAccountMessages() {
        launch();
        act("wait 1");
        String out = logIn("parent", "Nursery2");
        assertTrue(out, out.contains("(toast) \"Invalid login credentials\""));
        // The form stays open after a failed log-in, so the fields are retyped without tapping
        // btn_login again.
        act("type et_loginname blocked@example.com");
        act("type et_login_password Nursery1");
        out = act("click btn_login_btn") + act("wait 1.5");
        assertTrue(out, out.contains("(toast) \"Account blocked\""));
        // Only the login name changes; the password field still holds Nursery1.
        act("type et_loginname parent@example.com");
        out = act("click btn_login_btn") + act("wait 1.5");
        assertTrue(out, out.contains("(toast) \"Login successful\""));
        assertTrue(out, current() instanceof DashBoardActivity);
        // Logging in by email still stores the account's name as login_name.
        assertEquals("parent", SharedPreferenceManager.getInstance().getString("login_name", null));
    }

    @Test
    public void signUpWithTakenNameAndEmailThenReachTheDashboard() {
        // Set before launch; with it, the sign-up screen's output carries the opt-out offer
        // checked below.
        cloud.setCountryCode("US");
        launch();
        act("wait 1");
        String out = act("click btn_signup") + act("wait 0.5");
        assertTrue(out, out.contains("\"Offer hubble opt out\""));
        act("type et_signup_name parent");
        act("type et_singup_email baby@example.com");
        act("type et_signup_password Nursery1");
        act("type et_signup_confirmpassword Nursery1");
        act("click tv_termsandconditions");
        assertTrue(current() instanceof TermAndConditionActivity);
        act("back");
        // The terms box is ticked before any create attempt.
        act("click termscheckbox");
        out = act("click btn_createaccount") + act("wait 1");
        assertTrue(out, out.contains("(toast) \"User name exist: parent\""));
        // A free name paired with a taken email isolates the email check.
        act("type et_signup_name baby");
        act("type et_singup_email parent@example.com");
        out = act("click btn_createaccount") + act("wait 1");
        assertTrue(out, out.contains("(toast) \"Email exist: parent@example.com\""));
        act("type et_singup_email baby@example.com");
        out = act("click btn_createaccount") + act("wait 1");
        assertTrue(out, current() instanceof DashBoardActivity);
        // The stored API key is the one the cloud issued for the new account.
        assertEquals(cloud.apiKey("baby"), SharedPreferenceManager.getInstance().getString("api_key", null));
        // Consents are read back from the local store under this key; the first must be the terms
        // of service.
        List<ConsentEntity> consents = new GDPRViewModel().getLocalConsents("Smart_nursery_API_KEY");
        assertEquals("SmartNursery_TermsOfService", consents.get(0).getFeature());
    }

    @Test
    public void forgotPasswordSendsTheResetLinkAndGoesBackToLogIn() {
        launch();
        act("wait 1");
        act("click btn_login");
        act("click tv_forgetpassword");
        // An unknown address fails and leaves the form open for another try.
        act("type et_forget_email nobody@example.com");
        String out = act("click btn_forget_send") + act("wait 1");
        assertTrue(out, out.contains("(toast) \"The reset link could not be sent. Please try again.\""));
        act("type et_forget_email parent@example.com");
        out = act("click btn_forget_send") + act("wait 1");
        assertTrue(out, out.contains("(toast) \"A link to reset your password was sent to parent@example.com.\""));
        // A sent link returns the user to the log-in screen.
        assertTrue(out, current() instanceof LoginActivity);
    }
}
