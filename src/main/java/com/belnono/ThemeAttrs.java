package com.belnono;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads the toolbar colours from a theme that a theme attribute points at. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource id the theme attribute points at, 0 when it does not resolve. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource
        // rather than another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means attributes the style leaves unset keep the
        // context's values. force=true lets the style override the ones it does set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour (white when it has none). */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The colour at the theme's disabled alpha. */
    public static int blendColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme has no disabledAlpha. For example, an opaque colour gives
        // alpha round(255 * 0.5) = 128, and red, green and blue stay as they are.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
