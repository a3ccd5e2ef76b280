/*
 * Converts between percentages and level steps, and pulls key=value pairs out of command strings.
 */
package com.jalbebex.smartNursery.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalbebex.framework.logging.AppLog;

public class ParamParser {

    /**
     * Bands: under 12 gives 0, 12–36 gives 1, 37–61 gives 2, 62–86 gives 3, 87–100 gives 4, and
     * anything above 100 gives 0. For example, 50 gives 2, which getPercentFromLevel maps back to
     * 50.
     */
    public int getLevelFromPercent(int percent) {
        int level = 0;		
		if (percent >= 12) {
			if (percent < 37) {
				level = 1;
			} else if (percent < 62) {
				level = 2;
			} else if (percent < 87) {
				level = 3;
			} else if (percent <= 100) {
				level = 4;
			}
		}
        return level;
    }
    
    public int getPercentFromLevel(int level) {
    	int percent = 0;
    	switch (level) {
			case 1:
				percent = 25;
				break;
			case 2:
				percent = 50;
				break;
			case 3:
				percent = 75;
				break;
			case 4:
				percent = 100;
				break;
			default:
				break;
		}
    	return percent;
    }

    /**
     * Two-step version: under 25 gives 0, 25–74 gives 1, 75–100 gives 2, and above 100 gives 0.
     */
    public int getCoarseLevel(int percent) {
        int level = 0;
        if (percent >= 25) {
            if (percent < 75) {
                level = 1;
            } else if (percent <= 100) {
                level = 2;
            }
        }
        return level;
    }


    public int getPercentFromCoarseLevel(int level) {
        int percent = 0;
        switch (level) {
            case 1:
                percent = 50;
                break;
            case 2:
                percent = 100;
                break;
            default:
                break;
        }
        return percent;
    }


    /**
     * The greedy leading group makes the last occurrence of key= win. The value is the longest run
     * of letters, digits, underscores and dots. Example: "setup=20&mode=12" with key "mode" gives
     * "12".
     */
    public static String getValue(String param, String key, String defaultValue) {
        String p = "(.*)(" + key + "=)([\\w.]+)(.*)";
        Pattern r = Pattern.compile(p);
        Matcher m = r.matcher(param);

        if (m.matches()) {
            return m.group(3);
        } else {
            AppLog.debug("Parser", "Key " + key + " is not found in " + param + ", using default value: " + defaultValue);
        }
        return defaultValue;
    }

    /**
     * The default is parsed as well, so a missing key gives the default as a number. A result that
     * cannot be parsed, such as "1.5", gives 0.
     */
    public static int getIntValue(String param, String key, String defaultValue) {
        int value = 0;
        String rs = getValue(param, key, defaultValue);
        try {
            value = Integer.parseInt(rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
