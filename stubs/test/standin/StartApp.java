/*
 * The start run: starts the app in its host, Robolectric, as a device would (the Application and
 * the launcher activity from the manifest) against the stand-in backend, runs the main looper
 * until the tab bar is set up, and prints what the screen shows. README: "Start the app".
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.provider.FirebaseInitProvider;
import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.tabactivity.GSTabsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInBackend.start();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvalia.glossyshell.app.firebaseinitprovider");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.syvalia.glossyshell.app");
        GSTabsActivity activity = Robolectric.buildActivity(GSTabsActivity.class, launch).setup().get();

        ViewGroup tabBar = activity.findViewById(R.id.gs__view_tab_navigation);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !tabBar.isShown(); Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();

        StringBuilder tabs = new StringBuilder();
        collectTexts(tabBar, tabs);
        System.out.println("Tab bar:      " + tabs);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                System.out.println("Selected tab: " + fragment.getTag());
                WebView webView = findWebView(fragment.getView());
                if (webView != null)
                    System.out.println("Loaded URL:   " + shadowOf(webView).getLastLoadedUrl());
            }
        }

        try {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen:       " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("Screen:       not drawn here (" + e + ")");
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown())
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
