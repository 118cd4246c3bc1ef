package app.res.dimen;

/**
 * 资源访问
 */
public final class Dimen {
    // dimen
    public static final int resId = com.dravinix.huiben.R.dimen.activity_vertical_margin;
}
