/*
 * Loads a font from the app's assets and writes it by reflection into a static field of Typeface,
 * so views that use that default typeface draw the asset font.
 */
package com.raltevio.infotheme.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {
    /** Puts the font asset in place of the named default typeface, such as "SERIF". */
    public static void setDefaultFont(Context context, String defaultFontName, String fontAssetName) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(defaultFontName);
            field.setAccessible(true);
            // The target is null because the field is static.
            field.set(null, font);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The default typeface stays as it was, and only a log line shows the failure. A
            // missing asset throws earlier, from createFromAsset, outside this try.
            Log.e("TypefaceUtil", "Can't replace " + defaultFontName, e);
        }
    }
}
