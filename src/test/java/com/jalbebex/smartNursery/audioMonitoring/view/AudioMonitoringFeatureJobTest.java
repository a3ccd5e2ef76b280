/*
 * From the launch screen, opens the product catalogue's first entry and the 163 monitor, checks
 * the tour's first of three pages, and skips to login.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

public class AudioMonitoringFeatureJobTest extends PhoneTest {

    @Test
    public void catalogueToTheMonitorTourThenLogin() {
        launch();
        act("wait 3");
        act("click tv_launch_explore_products");
        act("item smart_nursery_main_frg_rcView 0");
        String tour = act("click audio_device_list_mbp163");
        assertTrue(tour, tour.contains("Magic mood lights") && tour.contains("viewPager (pager, page 0 of 3)"));
        act("click act_audio_feature_btn_skip");
        assertEquals("LoginActivity", current().getClass().getSimpleName());
    }
}
