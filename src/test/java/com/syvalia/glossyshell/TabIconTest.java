/*
 * Checks that tab icons are decoded from PNG files copied into the app's files/config directory.
 * The file is picked by screen density, and an unknown or null tab name falls back to the default
 * tab drawable. Before each test, setUp copies the two sample images. The tests then compare the
 * decoded bitmaps' widths and centre pixels.
 */
package com.syvalia.glossyshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.syvalia.glossyshell.common.GSIconHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 20: tab icons from the unpacked config, by screen density, with the default icon as the
 * fallback. Real bitmap decoding, so a missing file decodes to nothing as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabIconTest {

    private Context app;

    @Before
    public void unpackSampleIcons() throws Exception {
        // Runs before each test. mkdirs makes the config directory under the app's files dir when
        // it is not there yet, so both copies have a target.
        app = RuntimeEnvironment.getApplication();
        File config = new File(app.getFilesDir(), "config");
        config.mkdirs();
        for (String name : new String[]{"home_mdpi.png", "home_xhdpi.png"})
            Files.copy(new File("stubs/backend/config", name).toPath(), new File(config, name).toPath());
    }

    @Test
    public void iconComesFromTheUnpackedConfigOrTheDefault() {
        // With the default qualifiers the mdpi file is chosen, and its width is expected to be 48.
        assertEquals(48, GSIconHelper.getTabIcon(app, "home").getWidth());
        Bitmap fallback = GSIconHelper.getBitmapIcon(app, R.drawable.gs__icon_default_tab);
        // Fixes the default drawable's centre pixel. The checks below can then tell a fallback
        // apart from the home icon, whose centre pixel is asserted to be different.
        assertEquals(0xFF2E7D32, fallback.getPixel(24, 24));
        assertEquals(fallback.getPixel(24, 24), GSIconHelper.getTabIcon(app, "missing").getPixel(24, 24));
        assertEquals(fallback.getPixel(24, 24), GSIconHelper.getTabIcon(app, null).getPixel(24, 24));
        assertEquals(0xFFFFFFFF, GSIconHelper.getTabIcon(app, "home").getPixel(24, 24));
        // A null context yields no bitmap instead of an exception.
        assertNull(GSIconHelper.getTabIcon(null, "home"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void iconFollowsTheScreenDensity() {
        // Under xhdpi the xhdpi file is chosen, so the width doubles from 48 to 96.
        assertEquals(96, GSIconHelper.getTabIcon(app, "home").getWidth());
    }
}
