package com.syvalia.glossyshell;

import android.content.Context;
import android.content.res.Configuration;

public class GlossyShellHelper {

    /**
     * A large or extra large screen counts as a tablet, so tab configs for "tablet" show there and
     * "phone" ones everywhere else.
     */
    public static boolean isTablet(Context context) {
        // An undefined screen size (0) is below large, so it counts as a phone.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The sizes are small 1, normal 2, large 3 and xlarge 4, so only 3 and 4 count as a
        // tablet.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
