package com.jalbebex.smartNursery.doorsensor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

/** Job: the door sensor's feature tour, from the product list, leads to set-up. */
public class SensorFeatureActivityJobTest extends PhoneTest {

    @Test
    public void tourLeadsToLoginThenToSetUp() {
        cloud.registerAccount("parent", "tour@example.com", "Nursery1");
        launch();
        act("wait 3");
        act("click tv_launch_explore_products");
        assertTrue(act("item smart_nursery_main_frg_rcView 4").contains("SensorFeatureActivity"));
        act("item viewPager 1");
        // not logged in yet: the tour's button asks to log in first
        assertTrue(act("click btn_devicefeatures_skiptosetup").contains("LoginActivity"));
        act("type et_loginname tour@example.com");
        act("type et_login_password Nursery1");
        act("click btn_login_btn");
        act("wait 5");
        act("allow");
        // logged in, with no device yet: the product list's door sensor tour goes to set-up
        act("item smart_nursery_main_frg_rcView 4");
        String tour = act("screen");
        assertTrue(tour.contains("SensorFeatureActivity") && !tour.contains("Login to setup"));
        assertTrue(act("click btn_devicefeatures_skiptosetup").contains("DeviceConfigureActivity"));
    }
}
