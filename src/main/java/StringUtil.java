import java.util.Vector;

public final class StringUtil {
	/**
	 * Shared across calls; every use must hold its lock, as fitWidth does.
	 */
	private static final StringBuffer sharedBuffer = new StringBuffer();

	public static final boolean isTrue(String s) {
		// Null becomes "" and so reads as false.
		s = cleanLine(s);
		return "true".equalsIgnoreCase(s)
			|| "yes".equalsIgnoreCase(s)
			|| "1".equalsIgnoreCase(s);
	}

	public static final int parseInt(String s) {
		return parseIntOr(s, 0);
	}

	/**
	 * Null, blank or malformed input returns i.
	 */
	public static final int parseIntOr(String s, int i) {
		try {
			return Integer.parseInt(cleanLine(s));
		} catch (Throwable t) { }
		return i;
	}

	public static final int parseHex(String s) {
		try {
			return Integer.parseInt(cleanLine(s), 16);
		} catch (Throwable t) { }
		return 0;
	}

	public static final byte parseByte(String s) {
		try {
			return Byte.parseByte(cleanLine(s));
		} catch (Throwable t) { }
		return 0;
	}

	public static final double parseDouble(String s) {
		try {
			return Double.parseDouble(cleanLine(s));
		} catch (Throwable t) { }
		return 0d;
	}

	/**
	 * Formats a double value to at most 10 characters.  Values in
	 * exponent notation are shortened in the middle, others are cut off
	 * at the end.
	 */
	public static final String formatDouble(double d) {
		String s = Double.toString(d);
		if (s.length() > 10) {
			// Exponent notation keeps its exponent by cutting the middle, so "1.2345678901E-5"
			// becomes "1.23..1E-5".
			s = s.indexOf('E') != -1 ? fitWidth(s, 10) : s.substring(0, 10);
		}
		return s;
	}

	/**
	 * Formats a boolean as "yes" or "no".
	 */
	public static final String formatBoolean(boolean b) {
		return b ? "yes" : "no";
	}

	public static final String orEmpty(String s) {
		// Whitespace-only input is normalized to "", not trimmed.
		if (s == null || s.trim().length() == 0) {
			s = "";
		}
		return s;
	}

	public static final String cleanLine(String s) {
		if (s == null) {
			return "";
		}
		// Line breaks become spaces before trimming, so embedded CR/LF cannot split a value.
		return s.replace('\r', ' ').replace('\n', ' ').trim();
	}

	public static final boolean hasText(String s) {
		if (s != null && s.trim().length() > 0) {
			return true;
		}
		return false;
	}

	public static final String[] splitString(String s, String delim) {
		String[] token;
		Vector vector = new Vector();

		// Adjacent or trailing delimiters yield empty tokens, and the result always has at least
		// one element.
		for (int ix = s.indexOf(delim); ix >= 0;) {
			vector.addElement(s.substring(0, ix));
			s = s.substring(ix + delim.length());
			ix = s.indexOf(delim);
		}

		vector.addElement(s);

		token = new String[vector.size()];
		if (vector.size() > 0) {
			vector.copyInto(token);
		}

		return token;
	}

	public static final String[] splitOnChar(String s, char delim) {
		// Compares platform bytes, so delim must encode to a single byte. A trailing delimiter
		// adds no empty last part: "a,b," gives ["a","b"], while "a,,b" gives an empty middle
		// part.
		byte[] temp = s.getBytes();
		int numDelims = 0;
		for (int i = 0, len = temp.length; i < len; i++) {
			if (temp[i] == (byte) delim) {
				numDelims++;
			}
		}

		if (numDelims == 0) {
			return new String[] { s };
		}

		boolean delimitedAtEnd = (temp[temp.length - 1] == (byte) delim);
		if (!delimitedAtEnd) {
			numDelims++;
		}

		String[] parts = new String[numDelims];
		int pos = 0;
		int last = 0;
		for (int i = 0, len = temp.length; i < len; i++) {
			if (temp[i] == (byte) delim) {
				byte[] t = new byte[i - last];
				System.arraycopy(temp, last, t, 0, i - last);
				parts[pos] = new String(t);
				last = i + 1;
				pos++;
			}
		}

		if (!delimitedAtEnd) {
			byte[] t = new byte[temp.length - last];
			System.arraycopy(temp, last, t, 0, temp.length - last);
			parts[parts.length - 1] = new String(t);
		}

		return parts;
	}

	public static final String[] splitPair(String s, char delim) {
		if (!hasText(s)) {
			return null;
		}

		String[] pair = new String[] { null, null };

		int pos = s.indexOf(delim);
		if (pos == -1) {
			pair[0] = s;
			return pair;
		}

		pair[0] = s.substring(0, pos);
		// A delimiter at the end gives "" as the second part; with no delimiter at all the second
		// part stays null.
		pair[1] = (pos == s.length() - 1) ? "" : s.substring(pos + 1);

		return pair;
	}

	/**
	 * Pads or truncates <code>s</code> so that its length
	 * matches <code>len</code> exactly.
	 */
	public static final String fitWidth(String s, int len) {
		int startLen = s.length();
		if (startLen == len) {
			return s;
		}

		synchronized (sharedBuffer) {
			sharedBuffer.delete(0, sharedBuffer.length());

			if (startLen < len) {
				// pad string so it is at least {len} characters long
				sharedBuffer.append(s);
				for (int i = 0; i < len - startLen; i++) {
					sharedBuffer.append(' ');
				}

			} else {
				// defines {len} characters, truncating the middle portion
				// with ".."
				int numChars = (len - 2) / 2;
				boolean extRemainder = (len % 2 == 1);

				sharedBuffer.append(s.substring(0, numChars +
											(extRemainder ? 1 : 0)))
					.append("..")
					.append(s.substring(startLen - numChars));
			}

			return sharedBuffer.toString();
		}
	}

	public static final String stripQuotes(String s) {
		StringBuffer sb = new StringBuffer();
		char[] data = new char[s.length()];
		s.getChars(0, s.length(), data, 0);
		for (int i = 0; i < data.length; i++) {
			if (data[i] != '"') {
				sb.append(data[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Ensures <code>s</code> is <code>l</code> characters long or less.
	 */
	public static final String truncate(String s, int l) {
		if (s == null) {
			return "";
		} else if (s.length() > l) {
			s = s.substring(0, l);
		}
		return s;
	}

	public final static char booleanToChar(boolean b) {
		return b ? '1' : '0';
	}

	/**
	 * Returns the first run of digits found at or after byte offset
	 * <code>offset</code> in the input String.  The remainder of the input
	 * is discarded.
	 */
	public static final String extractDigits(String s, int offset) {
		// extract any digits following specified starting value
		StringBuffer digits = new StringBuffer();

		// offset counts bytes of the trimmed string, not of the raw input.
		byte[] data = cleanLine(s).getBytes();
		boolean finding = false;
		char c;

		// Leading non-digits are skipped, and the first non-digit after a run ends the search; ""
		// comes back when there are no digits.
		for (int i = offset; i < data.length; i++) {
			c = (char) data[i];
			if (Character.isDigit(c)) {
				finding = true;
				digits.append(c);
			} else {
				if (finding) {
					break;
				}
			}
		}

		s = digits.toString();
		return s;
	}

	/**
	 * Returns <code>s</code> with suffix <code>ext</code> appended if it
	 * does not already end with <code>ext</code>.
	 */
	public static final String appendSuffix(String s, String ext) {
		if (ext == null) {
			return s;
		}

		// Null s gives ext alone.
		if (s == null) {
			return ext;
		}

		if (s.endsWith(ext)) {
			return s;
		}

		return new StringBuffer().append(s).append(ext).toString();
	}

	public static final StringBuffer appendSpaced(StringBuffer buffer, char ch) {
		return buffer.append(ch).append(' ');
	}
}
