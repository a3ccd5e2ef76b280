/*
 * Formats and parses Joda-Time dates for display, taking the pattern string from the caller.
 * formatRelativeDate replaces today's and yesterday's dates with localized words, formatTime picks
 * a 12- or 24-hour pattern from the stored preference, and formatDateAndTime joins the two.
 * parseTime never throws, falling back to a date-only parse and then to the current time.
 */
package com.jalbebex.smartNursery.utils;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeFormatter
{
	private DateTimeFormatter isoFormatter;
	public TimeFormatter()
	{
		isoFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	}
	public static String formatRelativeDate(long mills, String desColor)
	{
		String today = AppContext.getContext().getString(R.string.today);
		String yesterday = AppContext.getContext().getString(R.string.yesterday);
		 DateTime dateTime = new DateTime(mills);	
	      DateTimeZone timeZone = DateTimeZone.forID(new DateTime().getZone().getID());
		  DateTime nowDateTime = DateTime.now(timeZone);
		  StringBuilder builder = new StringBuilder();
		  DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(desColor);
		 // Both sides are start of day in the default zone, so any time today yields the today
		 // string. The next test divides start-of-day millis by the milliseconds in a day: with
		 // now at 172800000 (day 2), a date starting at 86400000 (day 1) counts as yesterday.
		 if(nowDateTime.withTimeAtStartOfDay().getMillis() == dateTime.withTimeAtStartOfDay().getMillis())
    	 {
    		 builder.append(today);
    		 
    	 }
    	 else
         if((nowDateTime.withTimeAtStartOfDay().getMillis()/(1000*60*60*24)-1) == (dateTime.withTimeAtStartOfDay().getMillis())/(1000*60*60*24))
    	 {
    		 builder.append(yesterday); 
    	 }
    	 
		 else
		 {
			 // Older dates are converted to the device zone and printed with the caller's pattern.
			 dateTime = dateTime.withZone(timeZone);
			 builder.append(dateTimeFormatter.print(dateTime));
			 
		 }
		 
		return  builder.toString();
	
	}
	 public static String formatTime(long mills)
	 {
		final DateTime dateTime = new DateTime(mills);
		DateTimeZone timeZone = DateTimeZone.forID(new DateTime().getZone().getID());
		dateTime.withZone(timeZone);
		// A stored time_format of 1 selects 24-hour "HH:mm"; any other value, including the
		// default 0, gives 12-hour time with AM/PM.
		String stringTemp = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1 ? "HH:mm" : "hh:mm a";
	     return DateTimeFormat.forPattern(stringTemp).print(dateTime);
	  
	 }
	 public String formatDateAndTime(long mills, String desColor)
	 {
		 StringBuilder builder = new StringBuilder();
		 // The time is lowercased, so the result reads like "09:30 pm, " followed by the relative
		 // date.
		 builder.append(formatTime(mills).toLowerCase());
		 builder.append(", ");
		 builder.append(formatRelativeDate(mills, desColor));
		 return  builder.toString();
	 }
	 
	 public static String format(DateTime date, String desColor)
	 {
		 DateTimeFormatter df = DateTimeFormat.forPattern(desColor);
		 return  df.print(date);
	 }
	 
	 public static DateTime parseTime(String strDate, String desColor)
	 {
		   DateTimeFormatter dtf = DateTimeFormat.forPattern(desColor);
		   DateTime jdt = DateTime.now();
		   try
		   {
			   // A full date-time parse is tried first; if it fails, a date-only parse gives
			   // midnight of that day, and if both fail the current time captured above is
			   // returned.
			   jdt = dtf.parseDateTime(strDate);
			    
		   }
		   catch (Exception e) 
		   {
			   AppLog.error("TimeParser", "Ex: "+ e.toString());
			   try 
			   {
				jdt = dtf.parseLocalDate(strDate).toDateTimeAtStartOfDay();
			   } 
			   catch (Exception e2) 
			   {
				   AppLog.error("TimeParser", "Ex 1: "+ e.toString());
			   }   
		   }
		   
		   
		    return  jdt;
	 }
}
