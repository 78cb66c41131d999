package app.util;

/**
 * Small string-building helpers shared by the player screens and the VLC engine.
 */
public class StringUtils {

    public static String concat(String head, String tail) {
        return head + tail;
    }

    /**
     * Returns a builder that already holds text, ready for further appends.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * Key plus suffix, as used for per-button preference keys such as "SKIP_DEFAULT_M1" + "_NUM".
     */
    public static String withSuffix(String key, String suffix) {
        return key + suffix;
    }
}
