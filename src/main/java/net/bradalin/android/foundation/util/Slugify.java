package net.bradalin.android.foundation.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Turns a free text such as a mail subject into a file name: accents dropped, lower case, and
 * every run of other characters a single dash.
 */
public class Slugify {
    private Slugify() {}

    public static String slugify(String text) {
        // NFD splits "é" into "e" plus a combining mark, and \p{M} removes the mark.
        String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");

        // "Re: Café Menu!" becomes "re-cafe-menu". A text with no letters or digits gives "".
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
