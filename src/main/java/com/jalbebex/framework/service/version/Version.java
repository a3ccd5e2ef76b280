/*
 * Parses text of the form major.minor.increment(build) into four numbers and keeps the original
 * text for toString. Two separate comparisons exist: compareVersion and equals delegate to
 * Component ordering, while compareParts works on the parsed numbers and returns a status code.
 * When parsing fails the parts stay null and the getters report them as 0.
 */
package com.jalbebex.framework.service.version;

import android.text.TextUtils;

import com.jalbebex.framework.logging.AppLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {
    private final String tag = Version.class.getSimpleName();

    private Component component;

    private String text;
    private Integer major;
    private Integer minor;
    private Integer increment;
    private Integer build;

    public Version(String text) {
        this.text = text;
        parseVersion(this.text);
    }

    @Override
    public int hashCode() {
        return 11 + component.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        // The same reference is equal without comparing; otherwise only a Versioned whose
        // comparison is zero counts as equal.
        if(this != o) {
            if(!(o instanceof Versioned))
                result = false;
            else if(compareVersion((Versioned)o) != 0)
                result = false;
        }
        return result;
    }

    public int compareVersion(final Versioned other) {
        if(other instanceof Version)
            return component.compareSettings(((Version) other).component);

        // A Versioned that is not a Version is reparsed from its toString text so both sides have
        // a component.
        return component.compareSettings(new Version(other.toString()).component);
    }

    public int getMajor() {
        // A null part means the text was empty or did not match, so 0 is reported, which
        // compareParts reads as unparsed when all four are 0.
        return this.major != null ? this.major : 0;
    }

    public int getMinor() {
        return this.minor != null ? this.minor : 0;
    }

    public int getIncrement() {
        return this.increment != null ? this.increment : 0;
    }

    public int getBuild() {
        return this.build != null ? this.build : 0;
    }

    @Override
    public String toString() {
        return this.text;
    }

    private void parseVersion(String versionText) {
        AppLog.debug(tag, "Version: " + versionText);
        // Null or empty text skips parsing, leaving all four parts null.
        if(!TextUtils.isEmpty(versionText)) {
            String version = versionText.trim();

            // Expected form: major.minor.increment(build)
            String pattern = "(\\d+)\\.(\\d+)\\.(\\d+)[(](\\d+)[)]";

            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);

            // Now create matcher object.
            Matcher m = r.matcher(version);

            // find matches anywhere in the text, so "v1.2.3(45) beta" yields 1, 2, 3 and 45; a
            // group too large for int makes Integer.valueOf throw NumberFormatException.
            if (m.find()) {
                this.major = Integer.valueOf(m.group(1));
                this.minor = Integer.valueOf(m.group(2));
                this.increment = Integer.valueOf(m.group(3));
                this.build = Integer.valueOf(m.group(4));

                AppLog.debug(tag, "Version: " + version + ", major: " + this.major + ", minor: " + this.minor + ", " +
                        "increment: " + this.increment + ", build: " + this.build);

            } else {
                AppLog.debug(tag, "parse version error");
            }
        }
    }

    public int compareParts(Version other) {
        // -1 stays the result when other is null or either side is all zeros.
        int status = -1;

        if(other != null && !(other.getMajor() == 0 && other.getMinor() == 0 && other.getIncrement() == 0 && other.getBuild() == 0)) {

            if(!(getMajor() == 0 && getMinor() == 0 && getIncrement() == 0 && getBuild() == 0)) {

                if(getMajor() == other.getMajor() && getMinor() == other.getMinor() &&
                        getIncrement() == other.getIncrement() && getBuild() == other.getBuild()) {
                    status = 0;
                }
                else if(getMajor() <= other.getMajor() && getMinor() <= other.getMinor() &&
                        getIncrement() <= other.getIncrement() && getBuild() <= other.getBuild()) {
                    status = 1;
                } else {
                    status = 0;
                }
            }
        }


        AppLog.debug(tag, "Compare >>>  current: " + describe() + " <<>> other: " +
                (other != null ? other.describe() : null) + " >>> status: " +
                status);

        return status;
    }

    public String describe() {
        return "Version: " + this.text + ", major: " + this.major + ", minor: " + this.minor + ", " +
                "increment: " + this.increment + ", build: " + this.build;
    }
}
