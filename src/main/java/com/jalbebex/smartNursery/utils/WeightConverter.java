package com.jalbebex.smartNursery.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Converts weights given in kilograms (as text) to pounds and to stones and pounds.
 */
public class WeightConverter {

    private static final double POUNDS_PER_KILOGRAM = 2.2046;

    private static WeightConverter instance;

    private WeightConverter() {
    }

    public static synchronized WeightConverter getInstance() {
        if (instance == null) {
            instance = new WeightConverter();
        }
        return instance;
    }

    /**
     * Pounds with two decimals, e.g. "12.5" kg gives "27.56".
     */
    public String formatPounds(String kilograms) {
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        return format.format(Double.parseDouble(kilograms) * POUNDS_PER_KILOGRAM);
    }

    /**
     * Whole stones and the remaining pounds.
     */
    public double[] toStonesAndPounds(String kilograms) {
        return CommonUtils.getInstance().toStonePounds(Double.parseDouble(kilograms));
    }
}
