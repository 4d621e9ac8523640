/*
 * Loads tab icon bitmaps, preferring a density-specific PNG from the app's files directory, first
 * under the config directory and then under the temporary config directory. When neither file can
 * be decoded, it falls back to a bundled default drawable. A null context yields null.
 */
package com.syvalia.glossyshell.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.gsmanager.GSManager;

import java.io.File;

public class GSIconHelper {

    public static Bitmap getTabIcon(Context context, String iconIdentifier) {
        if (context == null) {
            return null;
        }

        Bitmap bitmap;

        if (iconIdentifier == null) {
            return getBitmapIcon(context, R.drawable.gs__icon_default_tab);
        }
        File iconFile = new File(getIconPath(context, GSManager.sConfigDirectoryPath, iconIdentifier));

        // The fallback path is chosen only by whether the first file exists; if it is also
        // missing, decodeFile returns null and the default icon is used.
        if (!iconFile.exists()) {
            iconFile = new File(getIconPath(context, GSManager.sTmpConfigDirectoryPath, iconIdentifier));
        }

        bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());

        if (bitmap == null) {
            bitmap = getBitmapIcon(context, R.drawable.gs__icon_default_tab);
        }

        return bitmap;
    }

    public static Bitmap getBitmapIcon(Context context, int iconResId) {
        if (context == null) {
            return null;
        }

        return BitmapFactory.decodeResource(context.getResources(), iconResId);
    }

    private static String getIconPath(Context context, String appendPath, String iconIdentifier) {
        // Builds <filesDir>/<appendPath>/<iconIdentifier>, followed by the density suffix.
        StringBuilder storageFilePathBuilder = new StringBuilder(context.getFilesDir().getAbsolutePath());
        storageFilePathBuilder.append("/").append(appendPath).append("/").append(iconIdentifier);
        // Each bucket matches a densityDpi at or above its threshold. For example, 420 dpi is
        // below XXHIGH (480) but at least XHIGH (320), so the path ends with "_xhdpi.png". Below
        // MEDIUM (160), no suffix is added, only ".png".
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        if (densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            storageFilePathBuilder.append("_xxxhdpi.png");
        } else if (densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
            storageFilePathBuilder.append("_xxhdpi.png");
        } else if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            storageFilePathBuilder.append("_xhdpi.png");
        } else if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            storageFilePathBuilder.append("_hdpi.png");
        } else if (densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            storageFilePathBuilder.append("_mdpi.png");
        } else {
            storageFilePathBuilder.append(".png");
        }

        return storageFilePathBuilder.toString();
    }

}
