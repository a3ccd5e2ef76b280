/*
 * Static helpers shared by several screens: dp and sp to pixel conversion, date formatting and
 * parsing in the default locale and time zone that log errors instead of throwing, track-name
 * cleanup, a media match check, a consent check, and byte logging. buildPacket, stripHeader and
 * findHeader share one 20-byte frame layout: a four-byte marker and a zero byte, then flag,
 * checksum, size, four zero bytes and a little-endian sequence number, followed by the payload.
 * buildPacket writes that frame, findHeader locates the marker in a RingBuffer, and stripHeader
 * removes the 20 header bytes once the marker is confirmed.
 */
package com.jalbebex.smartNursery.projector;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.audioMonitoring.model.LayoutConfig;
import com.jalbebex.smartNursery.bytes.RingBuffer;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
	/**
	 * Uses the application context's display metrics; for example, at density 2.0, 16 dp gives
	 * 32.0 px.
	 */
	public static float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppContext.getContext().getResources().getDisplayMetrics());
	}

	/**
	 * The int cast truncates toward zero: 13 sp at a scale of 1.5 gives 19.5, which is returned as
	 * 19.
	 */
	public static int spToPx(float sp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	public static float dpToPx(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Returns an empty string for a null date or when formatting fails, such as on an invalid
	 * pattern. An empty pattern falls back to dd-MMM-yyyy. A new SimpleDateFormat per call keeps
	 * formatter state from being shared between callers.
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		if (TextUtils.isEmpty(pattern)) {
			pattern = "dd-MMM-yyyy";
		}
		String dateString = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
			sdf.setTimeZone(TimeZone.getDefault());
			dateString = sdf.format(date);
		} catch (Exception e) {
			AppLog.error("Util", e.getMessage(), new Object[0]);
		}
		return dateString;
	}

	/**
	 * Returns null for an empty date, an empty pattern, or text that does not parse; unlike
	 * formatDate, there is no default pattern.
	 */
	public static Date parseDate(String date, String pattern) {
		if (TextUtils.isEmpty(date) || TextUtils.isEmpty(pattern)) {
			return null;
		}
		Date d = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
			simpleDateFormat.setTimeZone(TimeZone.getDefault());
			d = simpleDateFormat.parse(date);
		} catch (Exception e) {
			AppLog.error("Util", e.getMessage(), new Object[0]);
		}
		return d;
	}

	/**
	 * Strips a trailing .mp3 or .wav in any letter case, then, for audioType 2, a trailing _ab,
	 * then turns underscores into spaces. Example: Sleepy_Time_ab.mp3 becomes Sleepy Time for type
	 * 2 and Sleepy Time ab for any other type.
	 */
	public static String formatTrackName(int audioType, String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}

		String formattedName = new String(name);
		int length = formattedName.length();
		if (length >= 4) {
			String ext = formattedName.substring(length - 4, length).toLowerCase();
			if (ext.equals(".mp3") || ext.equals(".wav")) {
				formattedName = formattedName.substring(0, length - 4);
			}
		}
		length = formattedName.length();
		if (audioType == 2 && length >= 3) {
			String ext = formattedName.substring(length - 3, length).toLowerCase();
			if (ext.equals("_ab")) {
				formattedName = formattedName.substring(0, length - 3);
			}
		}
		formattedName = formattedName.replace("_", " ");
		return formattedName;
	}

	public static String toMp3Name(String wavFileName) {
		if (wavFileName == null || wavFileName.length() < 4) {
			return null;
		}
		// Drops the last four characters whatever they are: song.wav gives song.mp3, and a
		// four-character name gives just .mp3.
		return wavFileName.substring(0, (wavFileName.length() - 4)) + ".mp3";
	}

	public static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Runs after the superclass sets link colour and underline, so only the underline is
			// turned off.
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Checks whether the media currently playing on the device is the media of the event.
	 *
	 * @param currentRegId  The regId of the media currently playing
	 * @param currentType   The type of the currently playing media
	 * @param eventLayout   The event's media description
	 *
	 * @return Whether both describe the same media
	 */
	public static boolean isSameMediaList(String currentRegId, int currentType, LayoutConfig eventLayout) {
		boolean isSameMedia = false;
		if (TextUtils.isEmpty(currentRegId)) {
			AppLog.warn("Util", "current regId null");
			return false;
		}
		if(null == eventLayout || TextUtils.isEmpty(eventLayout.getDescription())) {
			if (eventLayout == null) {
				AppLog.warn("Util", "Event null");
			} else {
				AppLog.warn("Util", "Media regId null");
			}
			return isSameMedia;
		}

		// Current and event types are matched by group: 0 and 10 accept each other, as do 2 and
		// 12, while 20 accepts only 20, and any other current type skips this check. For example,
		// current 10 with event 0 goes on to the regId comparison, but current 2 with event 0
		// returns false.
		int eventMedia = eventLayout.getOffset();
		switch (currentType) {
			case 0:
			case 10: {
				if (!(eventMedia == 0 ||
						eventMedia == 10)) {
					AppLog.warn("Util", "Not in lullaby, current: " + currentType + ", event media: " + eventMedia);
					return false;
				}
				break;
			}
			case 2:
			case 12: {
				if (!(eventMedia == 2 ||
						eventMedia == 12)) {
					AppLog.warn("Util", "Not in audio book, current: " + currentType + ", event media: " + eventMedia);
					return false;
				}
				break;
			}
			case 20: {
				if (!(eventMedia == 20)) {
					AppLog.warn("Util", "Not in recording, current: " + currentType + ", event media: " + eventMedia);
					return false;
				}
				break;
			}
			default: {
				break;
			}
		}
		isSameMedia = currentRegId.equals(eventLayout.getDescription());

		AppLog.debug("Util",
				"The same media? " + isSameMedia +
				", current RegId: " + currentRegId +
				", event regId: " + eventLayout.getDescription() +
				", current type: " + currentType +
				", event media: " + eventLayout.getOffset()
		);
		return isSameMedia;
	}

	/**
	 * True when at least one entry has consent set and the SmartNursery_TermsOfService feature.
	 * The loop visits every entry so that each one is logged. A null or empty list gives false.
	 */
	public static boolean hasSmartNurseryConsent(List<ConsentEntity> list) {
		boolean isSNConsent = false;
		List<ConsentEntity> consentEntityList = new ArrayList<>();
		if (null != list && list.size() > 0) {

			for(int i = 0; i < list.size(); i++) {
				AppLog.debug("Util", "Consent1: " + list.get(i).describe());
				if(list.get(i).isConsent() && list.get(i).getFeature().equals("SmartNursery_TermsOfService")) {
					isSNConsent = true;
				}
			}
		}
		AppLog.debug("Util", "isSNConsent: " + isSNConsent);
		return isSNConsent;
	}

	public static byte[] buildPacket(byte[] data, int sequenceNum) {
		// Fields are copied in order, with pos advancing by each length and reaching 16 for the
		// sequence; the payload is copied at the fixed offset of 20.
		byte[] result = new byte[20 + data.length];

		/** Packet format
		 * 0..4:    Header VLVL and a zero byte
		 * 5:       flag
		 * 6..9:    checksum
		 * 10..11:  size
		 * 12..15:  0
		 * 16..19:  sequence, little endian
		 */
		byte[] header = new byte[] {0x56, 0x4C, 0x56, 0x4C, 0x00};
		byte[] flag = new byte[] {0x3D};
		byte[] checksum = new byte[] {0x00, 0x00, 0x00, 0x00};
		byte[] sizeByte = new byte[] {0x00, 0x00};
		byte[] secondPartOfFourBytes = new byte[] {0x00, 0x00, 0x00, 0x00};
		byte[] sequenceByte = toLittleEndianBytes(sequenceNum);

		int pos = 0;
		System.arraycopy(header, 0, result, pos, header.length);
		pos += header.length;

		System.arraycopy(flag, 0, result, pos, flag.length);
		pos += flag.length;

		System.arraycopy(checksum, 0, result, pos, checksum.length);
		pos += checksum.length;

		System.arraycopy(sizeByte, 0, result, pos, sizeByte.length);
		pos += sizeByte.length;

		System.arraycopy(secondPartOfFourBytes, 0, result, pos, secondPartOfFourBytes.length);
		pos += secondPartOfFourBytes.length;

		System.arraycopy(sequenceByte, 0, result, pos, sequenceByte.length);

		System.arraycopy(data, 0, result, 20, data.length);

		return result;
	}

	public static byte[] stripHeader(byte[] data) {
		// Input shorter than 20 bytes throws NegativeArraySizeException here, before the marker
		// check. Only the four marker bytes are checked; the rest of the header is dropped unread.
		byte[] result = new byte[data.length - 20];
		/** Check header before copy */
		if (data[0] == 0x56 && data[1] == 0x4c 
				&& data[2] == 0x56 && data[3] == 0x4c ) {
			
			System.arraycopy(data, 20, result, 0, result.length);
		} else {
			logBytes("-7 impossible Wrong header", data);
			result = null;
		}

		return result;
	}

	public static int findHeader(RingBuffer buffer) {
		return findHeader(buffer, 0);
	}

	/**
	 * Checks start positions fromIndex through getSize() - 5 and returns the first one where the
	 * four marker bytes appear, or -1 after logging the whole buffer. Example: with 10 bytes
	 * buffered, starts 0 to 5 are checked.
	 */
	public static int findHeader(RingBuffer buffer, int fromIndex) {
		int result = -1;
		StringBuilder builder = new StringBuilder();
		for (int i = fromIndex; i < buffer.getSize() - 4; i++) {
			if (buffer.peek(i) == 0x56 && buffer.peek(i + 1) == 0x4c
					&& buffer.peek(i + 2) == 0x56 && buffer.peek(i + 3) == 0x4c) {
				result = i;
				break;
			} else {
				builder.append(" " + buffer.peek(i));
			}
		}
		if(result == -1){
			logBuffer("Error -1", buffer);
		}
		return result;
	}

	/**
	 * Least significant byte first: 258 gives 2, 1, 0, 0, and -1 gives four bytes of -1.
	 */
	public static byte[] toLittleEndianBytes(int value) {
		byte[] result = new byte[4];
		result[0] = (byte) value;
		result[1] = (byte) (value >>> 8);
		result[2] = (byte) (value >>> 16);
		result[3] = (byte) (value >>> 24);

		return result;
	}

	/**
	 * Bytes print as signed Java values, so 0x80 appears as -128.
	 */
	public static void logBytes(String message, byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			builder.append(" " + data[i]);

		}
		AppLog.debug("Util", String.format(message + ">> size: %s, bytes: %s", data.length + "", builder.toString()));
	}


	/**
	 * Dumps every buffered byte in index order through peek.
	 */
	public static void logBuffer(String message, RingBuffer buffer) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < buffer.getSize(); i++) {
			builder.append(" " + buffer.peek(i));
		}
		AppLog.debug("Util", message + ": " + builder.toString());
	}
}
