package app.common.text.util;

/**
 * Builders that already hold text, ready for further appends.
 */
public class StringUtils {

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder concatBuilder(String head, String tail) {
        StringBuilder sb = new StringBuilder(head);
        sb.append(tail);
        return sb;
    }
}
