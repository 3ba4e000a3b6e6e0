/*
 * Inserts spaces into a camel-case name by looking at each capital and the characters on either
 * side of it.
 */
package unnamed;

/**
 * Turns class names into words.
 */
public final class NameFormatter {
    /**
     * Puts a space before each capital that starts a word: "IllegalStateException" gives
     * "Illegal State Exception" and "IOException" gives "IO Exception".
     */
    public static String splitCamelCase(String name) {
        StringBuffer result = new StringBuffer(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char previous = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                // A space goes in after a lowercase letter or digit, or inside a run of capitals
                // just before the one that starts a lowercase word. In "IOException" the E follows
                // O and precedes x, so the space lands between O and E.
                if (Character.isLowerCase(previous) || Character.isDigit(previous)
                        || (Character.isUpperCase(previous) && nextLower)) {
                    result.append(' ');
                }
            }
            result.append(c);
        }
        return result.toString();
    }
}
