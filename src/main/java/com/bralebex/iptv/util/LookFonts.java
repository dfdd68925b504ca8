/*
 * Loads two asset typefaces lazily, caches them in static fields for the process and applies them
 * to text views. A failed load caches a system default instead, so each asset is read at most
 * once.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Cached Circular Std typefaces (book and medium), with system fallbacks.
 */
public final class LookFonts {

    private static Typeface sBook;
    private static Typeface sMedium;

    private LookFonts() {
    }

    /**
     * synchronized ensures at most one load per field, even when several threads call at once.
     */
    public static synchronized Typeface book(Context context) {
        if (sBook == null) {
            try {
                sBook = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        "fonts/circular_std_book.otf");
            } catch (Exception e) {
                // Fallbacks: book becomes Typeface.DEFAULT and medium becomes DEFAULT_BOLD, and
                // the fallback stays cached.
                sBook = Typeface.DEFAULT;
            }
        }
        return sBook;
    }

    public static synchronized Typeface medium(Context context) {
        if (sMedium == null) {
            try {
                sMedium = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        "fonts/circular_std_medium.otf");
            } catch (Exception e) {
                sMedium = Typeface.DEFAULT_BOLD;
            }
        }
        return sMedium;
    }

    /**
     * Null entries are skipped; an empty argument list still triggers the typeface load.
     */
    public static void applyBook(Context context, TextView... views) {
        Typeface typeface = book(context);
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }

    public static void applyMedium(Context context, TextView... views) {
        Typeface typeface = medium(context);
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
