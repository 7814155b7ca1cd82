/*
 * Formats Dates and millisecond times as text and parses text back to Dates with SimpleDateFormat.
 * formatNow and formatMillis delegate to formatDate, which, like parseDate, falls back to the
 * pattern yyyy-MM-dd HH:mm:ss when no pattern is given. Parse failures escape as the original
 * ParseException without being declared.
 */
package eldano.sinde.baselibrary.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils extends CommonUtils {
	
	public static String formatNow() {
		Date date = new Date();
		// Gives a 14-digit string from year down to seconds in the default time zone.
		return formatDate(date, "yyyyMMddHHmmss");
	}
	
	public static String formatMillis(long millis, String formatRule) {
		return formatDate(new Date(millis), formatRule);
	}

	public static String formatDate(Date date, String formatRule) {
		if (date == null) {
			// A null date yields the four-letter text "null", not a null reference.
			return "null";
		}
		String rule = "yyyy-MM-dd HH:mm:ss";
		if (formatRule == null || formatRule.equals("") || formatRule.equals("null")) {
			rule = "yyyy-MM-dd HH:mm:ss";
		} else {
			rule = formatRule;
		}

		SimpleDateFormat format = new SimpleDateFormat(rule);
		return format.format(date);
	}
	
	public static Date parseDate(String data, String formatRule) {
		String rule = "yyyy-MM-dd HH:mm:ss";
		if (formatRule == null || formatRule.equals("") || formatRule.equals("null")) {
			rule = "yyyy-MM-dd HH:mm:ss";
		} else {
			rule = formatRule;
		}
		// Blank or "null" input returns the current time instead of failing.
		if (data == null || data.equals("") || data.equals("null")) {
			return new Date();
		}
		SimpleDateFormat format = new SimpleDateFormat(rule);
		try {
			return format.parse(data);
		} catch (ParseException e) {
			// 解析失败时不经声明直接抛出
			throw DateUtils.<RuntimeException>sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
