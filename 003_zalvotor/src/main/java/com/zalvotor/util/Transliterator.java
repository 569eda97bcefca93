/*
 * Maps each character through a lowercase Cyrillic table to one or more Latin letters, keeping the
 * case of the first letter, and copies any character not in the table.
 */
package com.zalvotor.util;

import java.util.Map;

/**
 * Uzbek Cyrillic to Latin script; other characters stay as they are.
 */
public final class Transliterator {

    /**
     * ъ maps to a modifier letter and ь to nothing, so the output can be shorter than the input.
     */
    private static final Map<Character, String> LATIN = Map.ofEntries(
            Map.entry('а', "a"), Map.entry('б', "b"), Map.entry('в', "v"), Map.entry('г', "g"),
            Map.entry('д', "d"), Map.entry('е', "e"), Map.entry('ё', "yo"), Map.entry('ж', "j"),
            Map.entry('з', "z"), Map.entry('и', "i"), Map.entry('й', "y"), Map.entry('к', "k"),
            Map.entry('л', "l"), Map.entry('м', "m"), Map.entry('н', "n"), Map.entry('о', "o"),
            Map.entry('п', "p"), Map.entry('р', "r"), Map.entry('с', "s"), Map.entry('т', "t"),
            Map.entry('у', "u"), Map.entry('ф', "f"), Map.entry('х', "x"), Map.entry('ц', "ts"),
            Map.entry('ч', "ch"), Map.entry('ш', "sh"), Map.entry('щ', "sh"), Map.entry('ъ', "ʼ"),
            Map.entry('ы', "i"), Map.entry('ь', ""), Map.entry('э', "e"), Map.entry('ю', "yu"),
            Map.entry('я', "ya"), Map.entry('ў', "oʻ"), Map.entry('қ', "q"), Map.entry('ғ', "gʻ"),
            Map.entry('ҳ', "h"));

    private Transliterator() {
    }

    public static String cyrillicToLatin(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Lowering the character before the lookup lets one table serve both cases.
            String latin = LATIN.get(Character.toLowerCase(c));
            if (latin == null) {
                result.append(c);
            } else if (Character.isUpperCase(c) && !latin.isEmpty()) {
                result.append(Character.toUpperCase(latin.charAt(0))).append(latin.substring(1));
            } else {
                result.append(latin);
            }
        }
        // For example, "Қўқон" gives "Qoʻqon".
        return result.toString();
    }
}
