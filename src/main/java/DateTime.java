/*
 * Wraps a Calendar taken at construction, so it starts at the current instant in the default zone.
 * Getters and chained setters, each returning this, read and write that one instance with
 * one-based months. toString renders a two-digit yy/MM/dd,HH:mm:ss form.
 */
import java.util.Calendar;
import java.util.TimeZone;

// date and time wrapping a Calendar
public final class DateTime {
	/**
	 * Public, so changes made directly on it show up in every getter and in toString.
	 */
	public final Calendar calendar = Calendar.getInstance();

	public DateTime() {
	}
	
	public final long getTimeMillis() {
		return calendar.getTime().getTime();
	}

	/**
	 * Example: 2024-03-05 14:07:09 gives "24/03/05,14:07:09". If formatting throws, Calendar's own
	 * toString is returned instead.
	 */
	public final String toString() {
		String s = null;
		try {			
			StringBuffer sb = new StringBuffer(17);
			sb.append(pad2(getYear()));
			sb.append('/');
			sb.append(pad2(getMonth()));
			sb.append('/');
			sb.append(pad2(getDay()));
			sb.append(',');
			sb.append(pad2(getHour()));
			sb.append(':');
			sb.append(pad2(getMinute()));
			sb.append(':');
			sb.append(pad2(getSecond()));
			s = sb.toString();
		} catch (Throwable t) { }
		
		return s == null ? calendar.toString() : s;
	}

	/**
	 * Gives two characters for 0 to 999: 7 becomes "07", and 2024 keeps only its last two digits,
	 * "24".
	 */
	private static String pad2(int i) {
		String s = Integer.toString(i);
		return i < 10 
			? "0".concat(s)
			: i > 99 ? s.substring(s.length() - 2) : s;		
	}

	public final int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public final byte getMonth() {
		return (byte) (calendar.get(Calendar.MONTH) + 1);
	}

	public final byte getDay() {
		return (byte) calendar.get(Calendar.DATE);
	}

	public final byte getHour() {
		return (byte) calendar.get(Calendar.HOUR_OF_DAY);
	}

	public final byte getMinute() {
		return (byte) calendar.get(Calendar.MINUTE);
	}

	public final byte getSecond() {
		return (byte) calendar.get(Calendar.SECOND);
	}


	public final DateTime setYear(int year) {
		calendar.set(Calendar.YEAR, year);
		return this;
	}

	public final DateTime setMonth(byte month) {
		// Calendar months are zero-based, so month 1 is stored as 0.
		calendar.set(Calendar.MONTH, month - 1);
		return this;
	}

	public final DateTime setDay(byte day) {
		calendar.set(Calendar.DATE, day);
		return this;
	}

	public final DateTime setHour(byte hour) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		return this;
	}

	public final DateTime setMinute(byte minute) {
		calendar.set(Calendar.MINUTE, minute);
		return this;
	}

	public final DateTime setSecond(byte sec) {
		calendar.set(Calendar.SECOND, sec);
		return this;
	}

	public final DateTime setMillisecond(byte millis) {
		calendar.set(Calendar.MILLISECOND, millis);
		return this;
	}

	public final DateTime setTimeZone(byte hours) {
		// The minus sign comes from the number itself: -5 gives "GMT-5", and 3 gives "GMT+3".
		calendar.setTimeZone(TimeZone.getTimeZone(hours < 0 ? "GMT" + hours : "GMT+" + hours));
		return this;
	}
}
