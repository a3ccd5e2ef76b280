/*
 * Summarises one day's air quality. setPercentages turns raw good, moderate and bad counts into
 * whole-number percentages, and load or setDateStrings fix the date with its day and short month
 * labels. getLevelLabel then names the largest share.
 */
package com.jalbebex.smartNursery.airPurifier.status;

import android.content.Context;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.utils.TimeFormatter;
import com.jalbebex.smartnursery.R;

import org.joda.time.DateTime;

public class AirQualityData {
	private float goodPercent;
	private float moderatePercent;
	private float badPercent;
	private DateTime date;
	private String dayText;
	private String monthText;

	public float getGoodPercent() {
		return goodPercent;
	}

	public float getModeratePercent() {
		return moderatePercent;
	}

	public float getBadPercent() {
		return badPercent;
	}

	public String getDayText() {
		return dayText;
	}

	public String getMonthText() {
		return monthText;
	}

	public DateTime getDate() {
		return date;
	}

	public String getLevelLabel(Context context) {
		float maxPercentage = Math.max(goodPercent, Math.max(moderatePercent, badPercent));
		// All three shares at zero means no samples, the same condition isEmpty tests.
		if (maxPercentage == 0) {
			return context.getString(R.string.No_Data);
		}
		// Ties go to good first, then moderate, so shares of 40/40/20 yield the good label.
		return (maxPercentage == goodPercent) ? context.getString(R.string.good) : (maxPercentage == moderatePercent ? context.getString(R.string.moderate) : context.getString(R.string.bad));
	}

	public boolean isEmpty() {
		return goodPercent == 0 && moderatePercent == 0 && badPercent == 0;
	}

	public AirQualityData load(String day, String month) {
		// Unlike setDateStrings, load clears the percentages, so a reused object starts empty for
		// the new day.
		goodPercent = 0.0f;
		moderatePercent = 0.0f;
		badPercent = 0.0f;
		date = TimeFormatter.parseTime(day, month);
		dayText = TimeFormatter.format(date, "dd");
		monthText = TimeFormatter.format(date, "MMM");
		return this;
	}

	public void setDateStrings(String day, String month) {
		date = TimeFormatter.parseTime(day, month);
		dayText = TimeFormatter.format(date, "dd");
		monthText = TimeFormatter.format(date, "MMM");
	}

	public void setPercentages(int good, int moderate, int bad) {
		AppLog.debug("AirQuality", "air good: " + good + ", moderate: " + moderate + ", bad: " + bad);
		int total = good + moderate + bad;
		if (total == 0) {
			goodPercent = 0;
			moderatePercent = 0;
			badPercent = 0;
		} else {
			// Integer division truncates before the float store, and bad takes the remainder so
			// the three shares always sum to 100. Counts of 1, 1 and 1 give 33, 33 and 34.
			goodPercent = good * 100 / total;
			moderatePercent = moderate * 100 / total;
			badPercent = 100 - goodPercent - moderatePercent;
		}
	}
}
