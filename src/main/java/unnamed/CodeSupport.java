package unnamed;

/**
 * The code alphabet and the checks that KeyDecoder makes on a licence code.
 */
public abstract class CodeSupport {
	/** The sixteen code digits, by nibble value. */
	protected static final char[] digits = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'h'
	};

	protected static int hash(String text) {
		return CodeUtils.digest(0, text);
	}

	protected static String normalize(String code) {
		return CodeUtils.normalize(code);
	}

	/**
	 * The key's characters repeated to at least six, as decoding cycles through six of them.
	 */
	protected static char[] toKeyChars(String key) {
		char[] chars = new char[Math.max(6, key.length())];
		for(int i = 0; i < chars.length; i++) {
			chars[i] = key.length() > 0 ? key.charAt(i % key.length()) : '0';
		}
		return chars;
	}

	/**
	 * The check pair of a code body for the key. The vendor's check tables are not part of this
	 * source, so both checks give upper-case letters, which a normalized (lower-case) code never
	 * holds: every code fails them and no code is accepted.
	 */
	protected static char[] pairCheck(String key, String body) {
		return checkPair(CodeUtils.digest(hash(key), body));
	}

	/**
	 * The check pair of the body followed by the first pair (see pairCheck: it matches no code).
	 */
	protected static char[] bodyCheck(String text) {
		return checkPair(hash(text));
	}

	private static char[] checkPair(int value) {
		return new char[]{(char)('G' + (value & 15)), (char)('G' + ((value >>> 4) & 15))};
	}
}
