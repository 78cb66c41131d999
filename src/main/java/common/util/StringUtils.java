package common.util;

/**
 * Path-building helpers that append to a caller's builder and return the text.
 */
public class StringUtils {

    /**
     * Directory plus file name, joined as given: the directory is expected to end with '/'.
     */
    public static String appendPath(StringBuilder sb, String dir, String name) {
        sb.append(dir);
        sb.append(name);
        return sb.toString();
    }

    /**
     * Like appendPath, with a suffix such as ".backup" after the name.
     */
    public static String appendPathWithSuffix(StringBuilder sb, String dir, String name, String suffix) {
        sb.append(dir);
        sb.append(name);
        sb.append(suffix);
        return sb.toString();
    }
}
