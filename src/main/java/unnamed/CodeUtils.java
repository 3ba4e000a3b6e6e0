package unnamed;

/**
 * Number and text helpers for phone codes, uninstall codes and licence codes.
 */
public final class CodeUtils {
	/**
	 * Scrambles value over the given number of rounds; the result is not negative.
	 */
	public static int mix(int value, int rounds) {
		for(int i = 0; i < rounds; i++) {
			value ^= value << 13;
			value ^= value >>> 17;
			value ^= value << 5;
		}
		return value & 0x7fffffff;
	}

	/**
	 * A six digit code (never 0) from the seed and the application name.
	 */
	public static int mixWithName(int seed, String name) {
		return mix(seed ^ digest(0, name), 6) % 999999 + 1;
	}

	public static int digest(int seed, String text) {
		int hash = seed;
		for(int i = 0; i < text.length(); i++) {
			hash = hash * 31 + text.charAt(i);
		}
		return mix(hash, 2);
	}

	public static int checksum(String text) {
		return digest(0, text) & 0xffff;
	}

	/**
	 * Lower case without surrounding blanks; any character outside the code digits becomes a space.
	 */
	public static String normalize(String text) {
		char[] chars = text.trim().toLowerCase().toCharArray();
		for(int i = 0; i < chars.length; i++) {
			if(indexOf(chars[i]) < 0) {
				chars[i] = ' ';
			}
		}
		return new String(chars);
	}

	/**
	 * The number in code digits, low nibble first.
	 */
	public static String toCode(long value) {
		StringBuffer buffer = new StringBuffer();
		do {
			buffer.append(CodeSupport.digits[(int)(value & 15)]);
			value >>>= 4;
		} while(value != 0);
		return buffer.toString();
	}

	/**
	 * Reads code digits written by toCode as a day count from today (negative, as updateDayCount
	 * takes a positive number for an absolute day).
	 */
	public static int parseCode(String code) {
		int value = 0;
		for(int i = code.length() - 1; i >= 0; i--) {
			int digit = indexOf(code.charAt(i));
			if(digit < 0) {
				throw new NumberFormatException(code);
			}
			value = (value << 4) + digit;
		}
		return -value;
	}

	private static int indexOf(char c) {
		return new String(CodeSupport.digits).indexOf(c);
	}
}
