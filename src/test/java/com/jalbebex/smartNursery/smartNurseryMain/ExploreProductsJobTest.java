package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.jalbebex.smartNursery.audioMonitoring.view.AudioMonitoringFeatureActivity;
import com.jalbebex.smartNursery.humidifier.HumidifierFeatureActivity;
import com.jalbebex.smartNursery.projector.activity.ProjectorFeatureActivity;
import com.jalbebex.smartNursery.thermometer.activities.ThermometerFeatureActivity;
import com.jalbebex.smartnursery.R;

import org.junit.Test;

import standin.host.PhoneTest;

/** Job: explore products, the catalogue from the launch screen and the devices' feature tours. */
public class ExploreProductsJobTest extends PhoneTest {

    private int pages() {
        return ((ViewPager) current().findViewById(R.id.viewPager)).getAdapter().getCount();
    }

    @Test
    public void catalogueOpensEachTourAndSetupAsksForAnAccount() {
        launch();
        act("wait 2");
        act("click tv_launch_explore_products");
        assertTrue(current() instanceof SmartNurseryMainActivity);
        // the catalogue outside the dashboard refreshes nothing
        assertTrue(act("refresh swipe_refresh_device_list").contains("disabled"));

        act("item smart_nursery_main_frg_rcView 0");
        act("click audio_device_list_mbp163");
        assertTrue(current() instanceof AudioMonitoringFeatureActivity);
        assertEquals(3, pages());
        act("back");

        // the humidifier v2 and the air purifier share the tour; the slides follow the model picked
        act("item smart_nursery_main_frg_rcView 2");
        act("click humidifier_list_mbp86");
        assertTrue(current() instanceof HumidifierFeatureActivity);
        assertTrue(act("item viewPager 2").contains("Set warm or cool mist"));
        act("back");
        act("item smart_nursery_main_frg_rcView 5");
        assertTrue(act("item viewPager 2").contains("Air feature 3"));
        act("back");

        act("item smart_nursery_main_frg_rcView 6");
        act("click non_contact_view");
        assertTrue(current() instanceof ThermometerFeatureActivity);
        act("back");
        act("back");

        act("item smart_nursery_main_frg_rcView 1");
        assertTrue(current() instanceof ProjectorFeatureActivity);
        assertEquals(3, pages());
        // set-up without an account: the tour sends the user to log in first
        act("click btn_devicefeatures_skiptosetup");
        assertTrue(current() instanceof LoginActivity);
    }
}
