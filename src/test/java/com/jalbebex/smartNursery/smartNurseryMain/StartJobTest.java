package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

public class StartJobTest extends PhoneTest {

    @Test
    public void loggedOutStartShowsTheLaunchScreen() {
        launch();
        String out = act("wait 1.5");
        assertTrue(out, current() instanceof LaunchScreenActivity);
    }
}
