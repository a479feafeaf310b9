package strings;

/**
 * Turns the project's hidden literals back into text.
 */
public class StringDecoder {
    public static String decode(String s) {
        return s;
    }
}
