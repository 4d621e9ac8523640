package com.syvalia.glossyshell.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.syvalia.glossyshell.R;

import java.io.File;

/**
 * Icons are loaded from config files, with a bundled default as the fallback.
 */
public class GSIconHelper {

    /**
     * Returns null only when context is null.
     */
    public static Bitmap getTabIcon(Context context, String iconIdentifier) {
        if (context == null) {
            return null;
        }

        Bitmap _bitmap;

        if (iconIdentifier == null) {
            return getBitmapIcon(context, R.drawable.gs__icon_default_tab);
        }
        File _iconFile = new File(getIconPath(context, "config", iconIdentifier));

        // Falls back to tmp_config when no file exists in config. The fallback file itself is not
        // checked.
        if (!_iconFile.exists()) {
            _iconFile = new File(getIconPath(context, "tmp_config", iconIdentifier));
        }

        _bitmap = BitmapFactory.decodeFile(_iconFile.getAbsolutePath());

        // A null decode means a missing or unreadable file, which gets the default tab icon.
        if (_bitmap == null) {
            _bitmap = getBitmapIcon(context, R.drawable.gs__icon_default_tab);
        }

        return _bitmap;
    }

    public static Bitmap getBitmapIcon(Context context, int iconResId) {
        if (context == null) {
            return null;
        }

        Resources _resources = context.getResources();
        Bitmap _bitmap = BitmapFactory.decodeResource(_resources, iconResId);
        return _bitmap;
    }

    /**
     * For example, "home" at 480 dpi gives <filesDir>/config/home_xxhdpi.png.
     */
    private static String getIconPath(Context context, String appendPath, String iconIdentifier) {
        StringBuilder _storageFilePathBuilder = new StringBuilder(context.getFilesDir().getAbsolutePath());
        _storageFilePathBuilder.append("/").append(appendPath).append("/").append(iconIdentifier);
        int _densityDPI = context.getResources().getDisplayMetrics().densityDpi;

        // Thresholds are checked from highest to lowest, so the densest bucket not exceeding the
        // device density wins. Densities below mdpi get a bare ".png" suffix.
        if (_densityDPI >= DisplayMetrics.DENSITY_XXXHIGH) {
            _storageFilePathBuilder.append("_xxxhdpi.png");
        } else if (_densityDPI >= DisplayMetrics.DENSITY_XXHIGH) {
            _storageFilePathBuilder.append("_xxhdpi.png");
        } else if (_densityDPI >= DisplayMetrics.DENSITY_XHIGH) {
            _storageFilePathBuilder.append("_xhdpi.png");
        } else if (_densityDPI >= DisplayMetrics.DENSITY_HIGH) {
            _storageFilePathBuilder.append("_hdpi.png");
        } else if (_densityDPI >= DisplayMetrics.DENSITY_MEDIUM) {
            _storageFilePathBuilder.append("_mdpi.png");
        } else {
            _storageFilePathBuilder.append(".png");
        }

        return _storageFilePathBuilder.toString();
    }

}
