/*
 * Checks CommonUtils' unit conversions, which return formatted strings or stone/pound pairs.
 */
package com.jalbebex.smartNursery.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scale screens' numbers: BMI from kg and cm, and kilograms and centimetres in other units. */
@RunWith(RobolectricTestRunner.class)
public class ScaleUnitsTest {

    @Test
    public void bmiIsKilogramsOverSquareMetres() {
        // 7.0 / 0.75² = 7 / 0.5625 = 12.444, shown with two decimals; 72 / 1.8² = 22.22.
        assertEquals("12.44", CommonUtils.getInstance().computeBmi(7.0f, 75f));
        assertEquals("22.22", CommonUtils.getInstance().computeBmi(72f, 180f));
    }

    @Test
    public void kilogramsBecomeStonesAndPounds() {
        // 7 kg is 15.43 lb, which is 1 st (14 lb) and 1.43 lb; 72.4 kg is 159.61 lb, which is 11
        // st 5.61 lb.
        double[] st = CommonUtils.getInstance().toStonePounds(7.0);
        assertEquals(1, st[0], 0);
        assertEquals(1.43, st[1], 0.01);
        st = CommonUtils.getInstance().toStonePounds(72.4);
        assertEquals(11, st[0], 0);
        assertEquals(5.61, st[1], 0.01);
    }

    @Test
    public void centimetresBecomeFeetAndInchesRoundingTwelveUp() {
        // 82 cm is 32.28 in, which is 2 ft 8 in; 152.4 cm is exactly 60 in, which is 5 ft 0 in.
        assertEquals("2' 8\"", CommonUtils.getInstance().toFeetInchesString("82"));
        assertEquals("5' 0\"", CommonUtils.getInstance().toFeetInchesString("152.4"));
    }
}
