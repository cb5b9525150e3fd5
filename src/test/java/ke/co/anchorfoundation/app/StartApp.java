package ke.co.anchorfoundation.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the launcher's part, starts MainActivity and prints the URL the WebView loads.
 * Run with: mvn -q test -Dtest=StartApp -Dscreen=give
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) intent.putExtra("screen", screen);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
        System.out.println(shadowOf(web).getLastLoadedUrl());
    }
}
