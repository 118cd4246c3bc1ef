/*
 * Exposes drawable resource IDs as static constants so callers can use them without importing the
 * generated R class.
 */
package app.res.drawable;

import com.dravinix.huiben.R;

/**
 * 资源访问
 */
public final class Drawables {
    // drawable
    public static final int banner = R.drawable.banner1;
    public static final int decoHorizontalLeft = R.drawable.deco_horizontal_left;
    public static final int decoHorizontalRight = R.drawable.deco_horizontal_right;
}
