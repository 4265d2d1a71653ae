/*
 * Runs the app once, the way a launcher would. It starts ResourceServer on a free port over the
 * sample data in stubs/data, points ResourceUtil at it, and opens the activity that the launch
 * intent names. It then waits up to 20 s for the wb WebView to load a page and prints the
 * activity's name, the URL and that asset page's text. The server is stopped in finally even when
 * a step throws.
 */
package cn.tellera.android.communication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.tellera.android.communication.util.ResourceUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ResourceServer;

/**
 * The README's start (not a test): the stand-in resource server with its sample data in stubs/, then
 * the launcher activity opened under Robolectric as a phone opens it, and the page that it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    HttpServer server = ResourceServer.start(Paths.get("stubs/data"), 0);
    System.setProperty(ResourceUtil.SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
    try {
      Context context = RuntimeEnvironment.getApplication();
      // The launch intent comes from the manifest's launcher entry, and its class is loaded by
      // name, so whichever activity the manifest declares is the one opened.
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      Activity activity = Robolectric.buildActivity(
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
          .setup().get();
      String url = null;
      for (int i = 0; i < 200 && url == null; i++) { // the page follows the check with the server
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        url = shadowOf((WebView) activity.findViewById(R.id.wb)).getLastLoadedUrl();
      }
      System.out.println(activity.getClass().getSimpleName() + " loads " + url);
      try (InputStream page = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
        // With \A as the delimiter, the Scanner returns the whole stream as one token.
        System.out.println(new Scanner(page, "UTF-8").useDelimiter("\\A").next());
      }
    } finally {
      server.stop(0);
    }
  }
}
