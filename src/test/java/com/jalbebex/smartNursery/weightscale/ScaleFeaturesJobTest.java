package com.jalbebex.smartNursery.weightscale;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.PhoneTest;

/**
 * Job: read the scale's features from the product catalogue, page through its three slides and
 * go on to the pairing instructions (the account is logged in, so "skip to setup" leads there).
 */
public class ScaleFeaturesJobTest extends PhoneTest {

    @Test
    public void featuresSlidesLeadToThePairingInstructions() {
        cloud.registerAccount("parent", "scale@example.com", "Nursery1");
        cloud.addDevice("scale@example.com", "07000902050000000602EBCA49", "Scale", "01.00.00");
        logIn("scale@example.com");
        act("wait 3");
        act("click dashBoardScaleImge");
        act("click txtskip");
        act("click profilefloatingButtonAddDevice");
        String features = act("item smart_nursery_main_frg_rcView 3");
        assertTrue(features, features.contains("SmartScaleFeatureActivity"));
        assertTrue(features, features.contains("page 0 of 3"));
        assertTrue(features, features.contains("\"Skip to setup\""));
        assertTrue(act("item viewPager 2").contains("page 2 of 3"));
        assertTrue(act("click btn_devicefeatures_skiptosetup").contains("ScaleInstructionsActivity"));
    }
}
