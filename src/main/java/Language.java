import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's words. The list resource has a line per language: its name, a tab and the word shown
 * while it loads. Language i is the resource of the list's path followed by i, a line per text:
 * key=value, with \n standing for a line break. Both are UTF-8.
 */
public final class Language {

    public static int defaultIndex;
    private static String listPath;
    private static final Vector names = new Vector();
    private static final Vector loadingTexts = new Vector();
    private static final Hashtable texts = new Hashtable();
    private static String current;

    public Language(String path) {
        listPath = path;
        // Names and loading texts keep file order; a name's position is the number of its file.
        Vector lines = lines(path);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Every line must hold a tab.
            int tab = line.indexOf('\t');
            names.addElement(line.substring(0, tab));
            loadingTexts.addElement(line.substring(tab + 1));
        }
    }

    private static Vector lines(String path) {
        Vector lines = new Vector();
        try {
            // A missing or unreadable resource gives no lines.
            String s = new String(GfxUtil.readBytes(path), "UTF-8");
            for (int start = 0, end; start < s.length(); start = end + 1) {
                if ((end = s.indexOf('\n', start)) < 0) {
                    end = s.length();
                }
                // Empty lines are skipped.
                if (end > start) {
                    lines.addElement(s.substring(start, end));
                }
            }
        } catch (Exception e) {
        }
        return lines;
    }

    public static int count() {
        return names.size();
    }

    public static Vector names() {
        return names;
    }

    public static String loadingText(int i) {
        return i < loadingTexts.size() ? (String) loadingTexts.elementAt(i) : null;
    }

    public static void load(String name) {
        // The file is the list path followed by the language's position: position 2 of "/lang"
        // reads "/lang2".
        Vector lines = lines(listPath + names.indexOf(name));
        // Cleared after reading, so no key of the previous language survives.
        texts.clear();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Each line needs an '='; the value is everything after the first one.
            int eq = line.indexOf('=');
            StringBuffer value = new StringBuffer(line.substring(eq + 1));
            // Works back from the end, so deleting shrinks only the part already scanned. The five
            // characters a\nb become three.
            for (int k = value.length() - 2; k >= 0; k--) {
                if (value.charAt(k) == '\\' && value.charAt(k + 1) == 'n') {
                    value.delete(k, k + 2).insert(k, '\n');
                }
            }
            texts.put(line.substring(0, eq), value.toString());
        }
        current = name;
    }

    /** The loaded language's name, or null before one is loaded. */
    public static String current() {
        return current;
    }

    /** The text of the key in the loaded language, or the key itself when it has none. */
    public static String get(String key) {
        String value = (String) texts.get(key);
        return value == null ? key : value;
    }
}
