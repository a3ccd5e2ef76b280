/*
 * Collects stateless helpers: keyboard and connectivity checks, quoting and date parsing for
 * server values, thumbnail decoding with EXIF rotation, unit conversions for height, weight and
 * temperature, file encryption and hashing, PCM volume scaling, and launching of screens for a
 * device. Instance methods are reached through a lazily created singleton, while the static ones
 * need no instance, and the only field holds that singleton. Image loading runs
 * decodeOrientedBitmap through getExifOrientation, a bounds-only decode, a sampled decode and
 * rotateBitmap, with closeQuietly releasing each stream. extractNumberAfter returns -6 when its
 * pattern misses, and getErrorMessage turns that code into the wrong-format message.
 */
package com.jalbebex.smartNursery.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.audioMonitoring.view.AudioSettingDetailActivity;
import com.jalbebex.smartNursery.smartNurseryMain.SettingsActivity;
import com.jalbebex.smartNursery.view.IMMResult;
import com.jalbebex.smartnursery.R;
import com.jalbebex.tls.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * Sole shared state: the singleton, created on the first getInstance call and reused after
     * that.
     */
    private static CommonUtils instance;

    /**
     * Creates the instance lazily on first use and returns the same object on every later call;
     * there is no locking around the null check.
     */
    public static CommonUtils getInstance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    /**
     * Does nothing when view is null, because the window token used to dismiss the soft keyboard
     * comes from that view.
     */
    public void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Looks only at the currently active network, so it returns false both when no network exists
     * and when the active one is still connecting.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Reports whether cellular data is switched on, not whether it is carrying traffic, using one
     * of two strategies chosen by API level.
     */
    public boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Below API 21 the setting is read reflectively: the manager's hidden mService field is
        // fetched and its getMobileDataEnabled method is invoked; any reflection failure is
        // printed and the result stays false.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                Class cmClass = Class.forName(cm.getClass().getName());
                Field cmService = cmClass.getDeclaredField("mService");
                cmService.setAccessible(true);
                Object iConnectivityManager = cmService.get(cm);

                Class iCmClass = Class.forName(iConnectivityManager.getClass().getName());
                Method method = iCmClass.getDeclaredMethod("getMobileDataEnabled");
                if (method != null) {
                    method.setAccessible(true);
                    mobileDataEnabled = (boolean) method.invoke(iConnectivityManager);

                }

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else

        {
            // From API 21 the global setting "mobile_data" is read instead, and a missing entry
            // falls back to 0, so only a stored 1 counts as enabled.
            int mob = android.provider.Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0);
            if (mob == 1) {
                mobileDataEnabled = true;
            }
        }
        return mobileDataEnabled;
    }

    /**
     * Uses the same reflective path as isMobileDataEnabled, but calls setMobileDataEnabled with
     * the flag; on API 21 and above the method returns without doing anything.
     */
    public void setMobileDataEnabled(Context context, boolean mobileDataEnabled) {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Class cmClass = Class.forName(cm.getClass().getName());
                Field cmService = cmClass.getDeclaredField("mService");
                cmService.setAccessible(true);
                Object iConnectivityManager = cmService.get(cm);

                Class iCmClass = Class.forName(iConnectivityManager.getClass().getName());
                Method method = iCmClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(iConnectivityManager, mobileDataEnabled);
                }

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the twelve characters at indexes 6 to 17, so a 20-character input yields its middle
     * slice; null or input shorter than 18 characters is logged under the tag AutoConfigure and
     * gives null.
     */
    public String extractDeviceId(String input) {
        String result = null;
        try {
            result = input.substring(6, 18);
        } catch (Exception e) {
            Log.e("AutoConfigure", Log.getStackTraceString(e));
        }

        return result;

    }

    /**
     * Wraps the value in double quotes, e.g. Home becomes "Home"; unquote reverses this.
     */
    public String quote(String string) {
        return "\"" + string + "\"";
    }

    public String unquote(String input) {
        String result = input;

        // Strips quotes only when the first character and the last character are both a double
        // quote, so "Home" becomes Home while Home" is returned unchanged.
        if (result != null &&
                result.indexOf("\"") == 0 &&
                result.lastIndexOf("\"") == result.length() - 1) {
            result = result.substring(1, result.lastIndexOf("\""));
        }
        return result;
    }

    /**
     * Produces the device's default-zone offset with a dot separator, e.g. -0800 becomes -08:00
     * and then -08.00.
     */
    public String getTimeZoneOffset() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        // SimpleDateFormat uses the device's default time zone, so the GMT calendar only supplies
        // the current instant and does not force a +0000 offset.
        SimpleDateFormat sdFormat = new SimpleDateFormat("Z");
        String output = sdFormat.format(calendar.getTime());
        // Inserts the colon after the sign and two hour digits before it is swapped for a dot,
        // which relies on the Z pattern always giving five characters.
        output = output.substring(0, 3) + ":" +
                output.substring(3, 5);
        return output.replace(":", ".");
    }

    /**
     * Parses a second-precision UTC timestamp such as 2020-01-02T03:04:05Z; text that does not
     * match prints a trace and yields null.
     */
    public Date parseUtcDate(String input) {
        Date date = null;
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The trailing Z is a quoted literal, so offsets such as +01:00 are rejected rather than
        // applied; setting the UTC zone makes the fields read as UTC.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utcFormat.setTimeZone(tz);
        try {
            date = utcFormat.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Turns an ISO UTC string into the same instant shown in the device's current default zone,
     * via parseUtcMillis.
     */
    public DateTime toLocalDateTime(String input) {
        long millis = parseUtcMillis(input);
        DateTime dateTimeUtc = new DateTime(millis);
        // Rebuilding the zone from the ID of a fresh DateTime picks up the JVM default zone at
        // call time.
        DateTime dateTimeLocal = dateTimeUtc.withZone(DateTimeZone.forID(
                new DateTime().getZone().getID()));
        return dateTimeLocal;
    }

    /**
     * Joda parses the ISO text with UTC as the zone for values that carry no offset; unparseable
     * text raises IllegalArgumentException, which is not caught here.
     */
    public long parseUtcMillis(String input) {
        DateTime dateTime = new DateTime(input, DateTimeZone.UTC);
        return dateTime.getMillis();
    }

    /**
     * Expects a reply whose "status" is the string form of a number and whose "data" array holds
     * items with registration_id and registration_at.
     */
    public String findRegistrationAt(JSONObject json, String registrationId) {
        String regAt = null;
        try {
            // A missing or non-numeric status throws, and the catch below turns that into a null
            // result.
            int statusCode = Integer.parseInt(json.getString("status"));
            if (statusCode == 200) {
                JSONArray datas = json.getJSONArray("data");
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject item = datas.getJSONObject(i);
                    String registId = item.getString("registration_id");
                    Log.e("parse data", item + " - " + registrationId);
                    // Scanning continues after a match, so if the id appears twice the last item's
                    // registration_at wins; no match leaves null.
                    if (registrationId.equals(registId)) {
                        regAt = item.getString("registration_at");
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure part-way discards a value already found, so a bad later item makes the
            // whole lookup return null.
            regAt = null;
        }
        return regAt;
    }

    /**
     * Counts data items whose registration_id begins with the fixed prefix, after the same status
     * 200 check as findRegistrationAt.
     */
    public int countPrefixMatches(JSONObject json) {
        int count = 0;
        try {
            int statusCode = Integer.parseInt(json.getString("status"));
            if (statusCode == 200) {
                JSONArray datas = json.getJSONArray("data");
                for (int i = 0; i < datas.length(); i++) {
                    JSONObject item = datas.getJSONObject(i);
                    String registId = item.getString("registration_id");
                    Log.e("count list ", registId);
                    if (registId.startsWith("07000")) {
                        count++;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed item resets the count to 0 even if earlier items had already been
            // counted.
            count = 0;
        }
        return count;
    }

    /**
     * Decodes a thumbnail-sized bitmap in two passes: the first reads only the dimensions, the
     * second decodes with a power-of-two sample size; a missing file returns null.
     */
    public Bitmap decodeSampledBitmap(String path) {
        Bitmap bitmap = null;
        File f = new File(path);
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight, which
            // is why the file is opened a second time for the real decode.
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                closeQuietly(in);
            }

            final int REQUIRED_SIZE = 180;
            int height = o.outHeight, width = o.outWidth;
            int scale = 1;
            // Images no larger than 180 pixels on both sides keep scale 1 and decode at full size.
            if (height > REQUIRED_SIZE || width > REQUIRED_SIZE) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                // Doubles the scale while both half-dimensions still reach 180 after division; for
                // 4000x3000 the halves are 2000x1500 and scale stops at 16, giving about 250x187.
                while (halfHeight / scale >= REQUIRED_SIZE && halfWidth / scale >= REQUIRED_SIZE) {
                    scale *= 2;
                }
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            } finally {
                closeQuietly(in);
            }
        } catch (FileNotFoundException e) {
        }
        // Null here means the file could not be opened or the decoder could not read it.
        return bitmap;

    }

    /**
     * Decodes a reduced bitmap and rotates it upright using the EXIF orientation read before the
     * file is opened.
     */
    public Bitmap decodeOrientedBitmap(String path) {
        Bitmap bitmap = null;
        File f = new File(path);
        int orientation = getExifOrientation(path);
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(in, null, o);
            } finally {
                closeQuietly(in);
            }

            final int REQUIRED_SIZE = 180;
            // Starts at 2 and multiplies by 4, so sample sizes go 2, 8, 32 and stay powers of two;
            // for 4000x3000, 8 passes and at 32 the width check 4000/32/2 gives 62, so 32 is used.
            int scale = 2;
            while (true) {
                // The loop stops as soon as either side would drop below 180, so the smaller
                // dimension controls the result.
                if (o.outWidth / scale / 2 < REQUIRED_SIZE || o.outHeight / scale / 2 < REQUIRED_SIZE)
                    break;
                scale *= 4;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            } finally {
                closeQuietly(in);
            }
        } catch (FileNotFoundException e) {
        }

        // Rotation is skipped for orientation 0 and for a failed decode, which keeps rotateBitmap
        // from being given null.
        if (orientation != 0 && bitmap != null) {
            bitmap = rotateBitmap(bitmap, orientation);
        }
        return bitmap;

    }

    /**
     * Ignores close failures, since the stream has already been fully read or the decode already
     * finished.
     */
    private void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds a new bitmap rotated by the given degrees with filtering, then recycles the source,
     * so the caller must only keep using the returned bitmap.
     */
    public Bitmap rotateBitmap(Bitmap bmp, int angel) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angel);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        bmp.recycle();
        return rotated;
    }

    /**
     * Returns the clockwise rotation in degrees that the EXIF tag asks for, and 0 when the file
     * cannot be read.
     */
    public int getExifOrientation(String path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(path);

            // Get the current orientation of the image
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            // The four handled tag values become 0, 90, 180 or 270; any other tag value, including
            // the undefined default, is returned as read.
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                    orientation = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any read failure, such as a missing file or an unsupported format, is treated as no
            // rotation.
            orientation = 0;
        }
        return orientation;
    }

    /**
     * Expects weight in kilograms and height in centimetres and returns the BMI with exactly two
     * decimals.
     */
    public String computeBmi(float weight, float height) {
        String bmi = null;
        // English locale fixes the decimal point to a dot whatever the device locale is; grouping
        // stays on, so values of a thousand or more get a comma.
        NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        // Centimetres to metres: 10 kg at 75 cm gives 10 / 0.5625 = 17.777..., printed as 17.78.
        height = height / 100;
        float bmiFloat = weight / (height * height);
        bmi = formatter.format(bmiFloat);
        return bmi;
    }

    /**
     * Same Joda parsing as parseUtcMillis: ISO text, UTC assumed when no offset is given, epoch
     * milliseconds out.
     */
    public long parseIsoMillis(String isoDate) {
        DateTime dateTime = new DateTime(isoDate, DateTimeZone.UTC);
        return dateTime.getMillis();
    }

    /**
     * Treats the value as centimetres and formats feet and inches; 180 cm is 70.866 in, printed as
     * 5' 11".
     */
    public String toFeetInchesString(String currentWeightValue) {
        String result = null;
        double cm = Double.valueOf(currentWeightValue);
        double inches = cm * 0.3937;
        // The cast binds to inches before the division, so whole feet come from integer division
        // of the truncated inch count.
        int val = (int) inches / 12;
        int val2 = (int) Math.round(inches % 12);
        // Rounding the remainder can reach 12, e.g. 182.5 cm is 71.85 in, and that carries into
        // the feet to give 6' 0" instead of 5' 12".
        if (val2 == 12) {
            val2 = 0;
            val++;
        }
        result = val + "' " + val2 + "\"";
        return result;
    }

    /**
     * Same conversion and carry as toFeetInchesString, returned as {feet, inches}; non-numeric
     * text throws NumberFormatException.
     */
    public int[] toFeetInchesArray(String cmValue) {
        int[] result = null;
        double cm = Double.valueOf(cmValue);
        double inches = cm * 0.3937;
        int feet = (int) inches / 12;
        int value = (int) Math.round(inches % 12);
        if (value == 12) {
            value = 0;
            feet++;
        }
        result = new int[]{feet, value};
        return result;
    }

    /**
     * Returns whole stones and the fractional pounds left over; 70 kg is about 11.023 st, so the
     * result is {11, about 0.32}.
     */
    public double[] toStonePounds(double kilograms) {
        double stones = kilograms * 0.1574714285714286;
        double val = Math.floor(stones);
        // One stone is 14 pounds, so the fractional stone part times 14 gives the pounds
        // remainder.
        double reminderPounds = (stones - val) * 14;
        return new double[]{val, reminderPounds};
    }

    /**
     * Accepts one or more letters, digits, apostrophes, spaces, dots, underscores or hyphens; an
     * empty string fails because of the plus, and null throws.
     */
    public boolean isValidName(String childName) {
        return childName.matches("^[a-zA-Z0-9' \\._-]+$");
    }

    /**
     * Checks the text against four fixed prefixes; one of them is a character shorter than the
     * others.
     */
    public boolean isAllowedNumber(String displayName) {
        if (displayName.startsWith("070005") || displayName.startsWith("070008") || displayName.startsWith("070013") || displayName.startsWith("07016")) {
            return true;
        }
        return false;
    }

    /**
     * Copies the saved API and MQTT server values into the Wi-Fi provisioning config, falling back
     * to built-in defaults when nothing is stored.
     */
    public void applyServerConfig(WifiConfig wifiConfig) {
        String apiUrl = SharedPreferenceManager.getInstance().getString("url_server", ServiceConfig.getBaseUrl());
        String mqttUrl = SharedPreferenceManager.getInstance().getString("mqtt_server_address", "mqtt-iot.broker.example");
        Log.d("CommonUtils", "apiUrl=" + apiUrl + "-mqttUrl=" + mqttUrl);
        wifiConfig.setApiServer(stripHttpsPrefix(apiUrl));
        wifiConfig.setMqttServer(mqttUrl);
    }

    private String stripHttpsPrefix(String url) {
        Log.d("CommonUtils", "url input=" + url);
        Pattern pattern = Pattern.compile("https://(\\S+)");
        Matcher matcher = pattern.matcher(url);
        String result = url;
        // matches() must cover the whole input, so a value with surrounding spaces or text before
        // the scheme is not stripped.
        if (matcher.matches()) {
            result = matcher.group(1);
        }

        Log.d("CommonUtils", "url output=" + result);
        return result;
    }

    /**
     * Height in pixels of the default display as reported by getSize, which on many devices
     * excludes system decorations.
     */
    public int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Resolves the theme's actionBarSize attribute to its dimension resource, then converts that
     * resource to whole pixels.
     */
    public int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return activity.getResources().getDimensionPixelSize(tv.resourceId);
    }

    /**
     * A requestCode of -1 means no result is wanted; any other value starts the screen for a
     * result delivered back to the given activity.
     */
    public static void openSettingsForDevice(Activity activity, String deviceReg, int requestCode) {
        Intent startIntent = new Intent(AppContext.getContext(), SettingsActivity.class);
        startIntent.putExtra("device_reg", deviceReg);
        if (requestCode != -1) {
            activity.startActivityForResult(startIntent, requestCode);
        } else {
            // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, since that
            // context is not an activity.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(startIntent);
        }
    }

    /**
     * Encrypts a file with AES in CBC mode and PKCS5 padding into a new file, reading in 4 KB
     * chunks through a CipherOutputStream.
     */
    public static void encryptFile(String filePath, String encFilePath)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        FileInputStream is = new FileInputStream(filePath);
        FileOutputStream os = new FileOutputStream(encFilePath);
        SecretKeySpec key;
        IvParameterSpec ivParameterSpec;
        try {
            // Key and IV bytes come from the strings' default-charset encoding; the key must come
            // to 16, 24 or 32 bytes and the IV to 16, or init throws.
            key = new SecretKeySpec(Utils.key().getBytes(), "AES");
            ivParameterSpec = new IvParameterSpec(Utils.iv().getBytes());
        } catch (Exception e) {
            String msg = e.toString();
            Log.e("CommonUtils", msg);
            throw e;
        }
        // PKCS5 padding always adds 1 to 16 bytes, so a 4096-byte input produces 4112 bytes of
        // output.
        Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ecipher.init(Cipher.ENCRYPT_MODE,
                key, ivParameterSpec);

        CipherOutputStream cos = new CipherOutputStream(os, ecipher);
        byte[] b = new byte[4096];
        int i;
        while ((i = is.read(b)) != -1) {
            cos.write(b, 0, i);
        }
        // Closing the cipher stream writes the final padded block and closes the underlying file
        // stream; skipping it would leave the last block unwritten.
        cos.flush();
        cos.close();
        is.close();
    }

    /**
     * Integer arithmetic truncates toward zero: 100 F gives 340 / 9 = 37 and 0 F gives -17.
     */
    public int fahrenheitToCelsius(int temp) {
        return (temp - 32) * 5 / 9;
    }

    /**
     * Multiplying before dividing keeps precision in integer maths: 37 C gives 333 / 5 = 66, plus
     * 32 is 98.
     */
    public int celsiusToFahrenheit(int temp) {
        return temp * 9 / 5 + 32;
    }

    /**
     * Compares calendar days only, ignoring time of day, and returns -1, 0 or 1 like a comparator.
     */
    public static int compareDates(Calendar d1, Calendar d2) {
        int res = 0;
        // A null on either side is reported as 0, the same as an equal date.
        if (d1 == null || d2 == null) {
            res = 0;
        } else if (d1.get(Calendar.YEAR) > d2.get(Calendar.YEAR)) {
            res = 1;
        } else if (d1.get(Calendar.YEAR) < d2.get(Calendar.YEAR)) {
            res = -1;
        } else if (d1.get(Calendar.MONTH) > d2.get(Calendar.MONTH)) {
            res = 1;
        } else if (d1.get(Calendar.MONTH) < d2.get(Calendar.MONTH)) {
            res = -1;
        } else if (d1.get(Calendar.DATE) > d2.get(Calendar.DATE)) {
            res = 1;
        } else if (d1.get(Calendar.DATE) < d2.get(Calendar.DATE)) {
            res = -1;
        }
        return res;
    }

    /**
     * The scaled pixel value is truncated toward zero, unlike dpToPx, which keeps the fraction.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Formats seconds as mm:ss below one hour and hh:mm:ss from one hour on; negative input yields
     * an empty string.
     */
    public static String formatDuration(int seconds) {
        String str = "";
        // check seconds negative value
        if (seconds < 0)
            return str;

        // Minutes are taken modulo 60, so 125 seconds becomes 02:05.
        if (seconds < 3600) { //3600 second: 60 minutes
            str = String.format("%02d:%02d", (seconds / 60) % 60, seconds % 60);
        } else {
            // Hours wrap modulo 24, so 90000 seconds (25 hours) prints as 01:00:00.
            str = String.format("%02d:%02d:%02d", (seconds / 60 / 60) % 24, (seconds / 60) % 60, seconds % 60);
        }
        return str;
    }

    /**
     * Formats with US symbols using the pattern, or #.# when it is null or empty, so 3.14159
     * becomes 3.1; if formatting fails the plain Double text is returned.
     */
    public static String formatNumber(double number, String pattern) {
        String defaultPattern = TextUtils.isEmpty(pattern) ? "#.#" : pattern;
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern(defaultPattern);
        String result;
        try {
            result = formatter.format(number);
        } catch (Exception ex) {
            result = String.valueOf(number);
        }

        return result;
    }

    /**
     * Finds the integer that follows before and a single space inside the response, e.g. "level:
     * 5" with before "level:" gives 5.
     */
    public static int extractNumberAfter(String responce, String before) {
        int result = 0;
        // A response equal to the key alone carries no value and gives 0.
        if (responce.equals(before)) {
            result = 0;
        } else {
            // The key is placed into the regex as-is, so regex metacharacters in it act as pattern
            // syntax; the greedy first group makes the last occurrence win when the key appears
            // twice.
            Pattern pattern = Pattern.compile("(.*)(" + before + " )([\\-]*\\d+)(.*)");// . represents single character
            Matcher matcher = pattern.matcher(responce);
            if (matcher.matches()) {
                String value = matcher.group(3);
                result = Integer.parseInt(value);
            } else {
                // This -6 is the code that getErrorMessage maps to the wrong-format message.
                result = -6; // wrong format
                Log.i("", "Not found: " + before + " in string: " + responce);
            }

        }

        return result;
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex digits, an empty string when the digest or file
     * cannot be opened, and throws RuntimeException on a read error.
     */
    public static String md5Of(File file) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            AppLog.error("CommonUtils", "Exception while getting digest: " + e.getMessage());
            return "";
        }

        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            AppLog.error("CommonUtils", "Exception while getting FileInputStream: " + e.getMessage());
            return "";
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            // read returns -1 at end of stream, and never 0 for this non-empty buffer, so the loop
            // ends only at the end of the file.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zero digits, so a digest starting with 0x0f would give 31
            // digits; padding to width 32 with zeros restores them.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                AppLog.error("CommonUtils", "Exception on closing MD5 input stream: " + e.getMessage());
            }
        }
    }

    // Scales 16-bit little-endian PCM samples in place, clamping to the short range.
    public static byte[] scalePcm16(byte[] pcm16Data, int pcm16DataLength, float volumeScale) {
        // pcm16DataLength must be even and no larger than the array, because each step reads the
        // byte at i + 1.
        int i;
        float sample;
        for (i = 0; i < pcm16DataLength; i += 2) {
            // Masking the low byte stops its sign bit spreading, while the high byte keeps its
            // sign through the shift, giving a signed 16-bit value; bytes 0x00, 0x40 read as
            // 16384.
            int b = ((pcm16Data[i]) & 0x000000FF) | ((pcm16Data[i + 1]) << 8);
            sample = b * volumeScale;
            // Samples at or past the limits are pinned: 16384 scaled by 2.5 is 40960, so the bytes
            // become 0xFF, 0x7F for 32767.
            if (sample >= Short.MAX_VALUE) {
                pcm16Data[i] = (byte) (Short.MAX_VALUE & 0x000000FF);
                pcm16Data[i + 1] = (byte) ((Short.MAX_VALUE >> 8) & 0x000000FF);
            } else if (sample <= Short.MIN_VALUE) {
                pcm16Data[i] = (byte) (Short.MIN_VALUE & 0x000000FF);
                pcm16Data[i + 1] = (byte) ((Short.MIN_VALUE >> 8) & 0x000000FF);
            } else {
                // Adding 0.5 then casting truncates toward zero, which rounds positive samples to
                // nearest; 16384 scaled by 0.5 is 8192, written back as 0x00, 0x20.
                int newSample = (int) (sample + 0.5f);
                pcm16Data[i] = (byte) (newSample & 0x000000FF);
                pcm16Data[i + 1] = (byte) ((newSample >> 8) & 0x000000FF);
            }
        }
        return pcm16Data;
    }

    /**
     * Performs the same computation as scalePcm16, step for step, also modifying the given array
     * in place and returning it.
     */
    public static byte[] scaleAudioSamples(byte[] pcm16Data, int pcm16DataLength, float volumeScale) {
        int i;
        float sample;
        for (i = 0; i < pcm16DataLength; i += 2) {
            int b = ((pcm16Data[i]) & 0x000000FF) | ((pcm16Data[i + 1]) << 8);
            sample = b * volumeScale;
            if (sample >= Short.MAX_VALUE) {
                pcm16Data[i] = (byte) (Short.MAX_VALUE & 0x000000FF);
                pcm16Data[i + 1] = (byte) ((Short.MAX_VALUE >> 8) & 0x000000FF);
            } else if (sample <= Short.MIN_VALUE) {
                pcm16Data[i] = (byte) (Short.MIN_VALUE & 0x000000FF);
                pcm16Data[i + 1] = (byte) ((Short.MIN_VALUE >> 8) & 0x000000FF);
            } else {
                int newSample = (int) (sample + 0.5f);
                pcm16Data[i] = (byte) (newSample & 0x000000FF);
                pcm16Data[i + 1] = (byte) ((newSample >> 8) & 0x000000FF);
            }
        }
        return pcm16Data;
    }

    /**
     * Hides the keyboard for the view's window as a side effect and reports true only when the
     * result code is RESULT_UNCHANGED_SHOWN or RESULT_UNCHANGED_HIDDEN.
     */
    public static boolean isKeyboardHidden(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        IMMResult result = new IMMResult();

        if (imm != null) {
            // The IMMResult receives the result code of the hide request, which is read back
            // below.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0,
                    result);
        }

        int res = result.waitForResult();
        return (res == InputMethodManager.RESULT_UNCHANGED_SHOWN ||
                res == InputMethodManager.RESULT_UNCHANGED_HIDDEN);
    }

    /**
     * Turns the negative codes produced elsewhere, such as -6 from extractNumberAfter, into
     * localized messages.
     */
    public static String getErrorMessage(int error) {
        String errorMessage;
        switch (error) {
            case -2:
                errorMessage = AppContext.getContext().getString(R.string.msg_relay_full_connection);
                break;

            case -11:
                errorMessage = AppContext.getContext().getString(R.string.msg_unknown_host);
                break;

            case -12:
                errorMessage = AppContext.getContext().getString(R.string.msg_conn_timeout);
                break;

            case -5:
                errorMessage = AppContext.getContext().getString(R.string.msg_conn_failed);
                break;

            case -6:
                errorMessage = AppContext.getContext().getString(R.string.msg_wrong_format);
                break;

            default:
                // Unmapped codes are inserted into the generic unknown-error string, so that
                // resource must contain one integer format placeholder.
                errorMessage = String.format(AppContext.getContext().getString(R.string.msg_unknown_error), error);
                break;
        }

        return errorMessage;
    }

    /**
     * True only when the camera is present, the id is non-empty, the camera's device is available
     * and its registration id equals deviceId.
     */
    public static boolean isSameDevice(ProfileItem camera, String deviceId) {
        return !(camera==null || TextUtils.isEmpty(deviceId)) && camera.getDevice().isAvailable()
              &&camera.getDevice().getRegistrationId().equals(deviceId);
    }

    /**
     * Two ids share each of the audio-book and lullaby labels; ids without a case give an empty
     * string.
     */
    public static String getCategoryLabel(int categoryId) {
        String label = "";
        switch (categoryId) {
            case 2:
            case 12:
                label = AppContext.getContext().getString(R.string.audio_books);
                break;

            case 0:
            case 10:
                label = AppContext.getContext().getString(R.string.lullaby);
                break;

            case 20:
                label = AppContext.getContext().getString(R.string.recordings);
                break;

            case 3:
                label = AppContext.getContext().getString(R.string.white_noise);
                break;

        }
        return label;
    }

    /**
     * Skips launching and logs a warning when the activity is null or finishing, or when the
     * camera is null.
     */
    public static void openAudioSettings(Activity activity, ProfileItem camera) {
        if (activity == null || activity.isFinishing()) {
            AppLog.warn("CommonUtils", "activity not ready");
            return;

        }

        if (camera == null) {
            AppLog.warn("CommonUtils", "device null");
            return;

        }

        Intent intent = new Intent(activity, AudioSettingDetailActivity.class);
        // Uses the same "device_reg" extra key as openSettingsForDevice for the device's
        // registration id.
        intent.putExtra("device_reg", camera.getDevice().getRegistrationId());
        activity.startActivity(intent);
    }
}
