/*
 * Small string utilities: one cuts a fixed 12-character slice from a uid, and the other pulls
 * single key=value entries out of a parameter string with a regex.
 */
package com.jalbebex.framework.service.p2p;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParamParser {

    public static String extractId(String realUid) {
        String bridgeUid = null;
        try {
            // Takes the characters at indices 6 through 17. A null input, or one shorter than 18
            // characters, throws; the exception is logged and null is returned.
            bridgeUid = realUid.substring(6, 18);
        } catch (Exception e) {
            Log.e("mbp", Log.getStackTraceString(e));
        }

        return bridgeUid;

    }

    public static String getParam(String robocamParams, String paramKey, String defaultValue) {

        // The leading (.*) is greedy, so if a key appears twice the last occurrence wins. The
        // value stops at the first character outside letters, digits, underscore and dot. For
        // example, "a=1&key=ab12&b=2" gives "ab12".
        String p = "(.*)(" + paramKey + "=)([\\w.]+)(.*)";
        Pattern pattern = Pattern.compile(p);
        Matcher matcher = pattern.matcher(robocamParams);

        // matches() must cover the whole input. Because . does not match line breaks, input
        // containing a newline returns the default.
        return matcher.matches() ? matcher.group(3) : defaultValue;

    }
}
