/*
 * Static helpers for the thermometer screens: building a device key from MAC text, hiding the
 * keyboard, Celsius to Fahrenheit conversion and one-decimal formatting with US symbols,
 * downscaled image loading, and sorting measurements newest first. The helpers share no state and
 * can be called in any order.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.inputmethod.InputMethodManager;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TemperatureUtils {

    public static String buildDeviceKey(String mac, String code) {
        // The key is the code, then the MAC without colons, then eight zero characters, all
        // uppercased; a null code or MAC throws NullPointerException.
        return new String(code).concat(mac.replace(":", "")).concat("00000000")
                .toUpperCase();
    }

    public static void hideKeyboard(Activity activity) {
        // Both a focused view and its window token must exist before the input method manager is
        // asked, so nothing happens when nothing has focus.
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static String stripColons(String deviceMac) {
        if (deviceMac.contains(":")) {
            deviceMac = deviceMac.replace(":", "");
        }
        return deviceMac;
    }

    public static String convertCelsiusStringToFahrenheit(String temperatureC) {
        return celsiusToFahrenheitText(Double.parseDouble(temperatureC));
    }

    public static String celsiusToFahrenheitText(double degreesCelsius) {
        // For 36.5 °C: 9 × 36.5 / 5 = 65.7, plus 32 gives 97.7.
        double degreesFahrenheit = (9 * degreesCelsius) / 5 + 32;
        DecimalFormat temperatureFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        // The pattern keeps one decimal place and groups thousands with commas, so 1234.56 becomes
        // 1,234.6.
        temperatureFormat.applyPattern("#,###.0");
        return temperatureFormat.format(degreesFahrenheit);
    }

    public static String formatDecimalString(String unFormattedValue) {
        String formattedValue = unFormattedValue;
        // Any parse failure, including a null input, is logged, and the input comes back
        // unchanged.
        try {
            formattedValue = formatDecimal(Double.parseDouble(formattedValue));
        } catch (Exception e) {
            AppLog.error("Format Event Thermo", e.getMessage(), new Object[0]);
        }
        return formattedValue;
    }

    public static String formatDecimal(double unFormattedValue) {
        String formattedValue;
        try {
            DecimalFormat temperatureFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            temperatureFormat.applyPattern("#,###.0");
            formattedValue = temperatureFormat.format(unFormattedValue);
        } catch (Exception e) {
            AppLog.error("Format Event Thermo", e.getMessage(), new Object[0]);
            // If formatting throws, the plain Double text is returned.
            formattedValue = String.valueOf(unFormattedValue);

        }
        return formattedValue;
    }

    public static Bitmap loadScaledBitmap(String imagePath) {
        File file = new File(imagePath);
        Bitmap profileBitmap = null;
        try {
            final int imageSide = 180;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // This first decode reads only the image size and loads no pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, opt);
            int width_tmp = opt.outHeight, height_tmp = opt.outWidth;
            int scale = 1;
            // The scale doubles while half of each side divided by the scale is still at least
            // 180. For a 1440 by 1080 image the halves are 720 and 540, the scale goes 1, 2, 4 and
            // stops, so the image loads at about 360 by 270. Images with both sides at most 180
            // load at full size.
            if (width_tmp > imageSide || height_tmp > imageSide) {
                int widthRatio = width_tmp / 2;
                int heightRatio = height_tmp / 2;

                // Calculate the largest inSampleSize value that is a power of 2
                // and keeps both
                // height and width larger than the requested height and width.
                while ((widthRatio / scale) >= imageSide
                        && (heightRatio / scale) >= imageSide) {
                    scale *= 2;
                }
            }
            BitmapFactory.Options option = new BitmapFactory.Options();

            option.inSampleSize = scale;
            // The file is opened again because the first stream was already read; a missing file
            // leaves the result null.
            profileBitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, option);

        } catch (FileNotFoundException e) {
        }
        return profileBitmap;
    }

    public static void sortByMeasurementTimeDescending(List<MeasurementResult> measurementResultList) {
        if (measurementResultList != null)
            Collections.sort(measurementResultList, (result1, result2) -> {
                // Compares epoch milliseconds so later measurements come first; a null list is
                // left alone.
                if (result1.toDate().getTime() == result2.toDate().getTime()) {
                    return 0;
                } else if (result1.toDate().getTime() > result2.toDate().getTime()) {
                    return -1;
                } else return 1;
            });
    }

}
