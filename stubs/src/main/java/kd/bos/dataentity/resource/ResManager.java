// Stand-in for the host platform's ResManager: returns the given text as written (formatted with the
// args when there are any).
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {}

    public static String loadKDString(String text, String key, String system, Object... args) {
        if (text != null && args != null && args.length > 0) {
            try {
                return String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }
}
