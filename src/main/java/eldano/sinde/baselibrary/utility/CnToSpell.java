/*
 * Finds an index letter for a name from its first non-blank character, using pinyin4j's readings
 * for Chinese characters.
 */
package eldano.sinde.baselibrary.utility;

import net.sourceforge.pinyin4j.PinyinHelper;

public class CnToSpell {

    /**
     * The first letter of the name's pinyin (or of the name itself when it does not start with a
     * Chinese character), e.g. "中国" gives "z" and "Chile" gives "C". Empty for an empty name.
     */
    public static String getPinYinFirstLetter(String name) {
        if (name == null || name.trim().isEmpty())
            return "";
        char first = name.trim().charAt(0);
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(first);
        // pinyin4j gives null for a character with no reading; for a character with several
        // readings, only the first is used.
        if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty())
            return pinyin[0].substring(0, 1);
        return String.valueOf(first);
    }
}
