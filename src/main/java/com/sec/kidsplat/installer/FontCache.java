/*
 * Memoizes Typeface objects by family name and style in a static, synchronized Hashtable, so
 * repeated get calls with the same pair return the same instance.
 */
package com.sec.kidsplat.installer;

import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static final String STR_UNKNOWN_TYPEFACE = "Unknown `typeface` attribute value ";
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(String name, int typeface) {
        // The key joins name and style, e.g. ("serif", 1) becomes "serif/1", so each style of a
        // family is cached separately.
        String key = name + "/" + typeface;
        Typeface tf = fontCache.get(key);

        if(tf == null) {
            try {
                tf = Typeface.create(name, typeface);
            }
            catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(STR_UNKNOWN_TYPEFACE + name);
            }
            fontCache.put(key, tf);
        }

        return tf;
    }
}
