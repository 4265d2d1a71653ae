/*
 * Robolectric tests of the login screen Activity2 and the big screen MainActivity against a real
 * HTTP server on a free local port. setUp writes machine M1's files into a temporary folder and
 * points ResourceUtil at the server. Tests open Activity2 through open(), which idles the main
 * looper until the WebView has loaded its page. They then call the JavaScript bridges as the page
 * would and check the files under the app's files folder. tearDown stops the server and the big
 * screen's timer so no timer thread outlives a test.
 */
package cn.tellera.android.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import cn.tellera.android.communication.util.ResourceUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

  /**
   * The folder's root is the server's data folder, and each machine is a subfolder of it, here M1.
   */
  @Rule
  public TemporaryFolder data = new TemporaryFolder();

  private HttpServer server;
  private Path machine;
  /** A video of two and a half sections (1 MB each). */
  private final byte[] video = new byte[5 << 19];

  @Before
  public void setUp() throws Exception {
    machine = data.getRoot().toPath().resolve("M1");
    // A fixed seed gives the same bytes on every run.
    new Random(1).nextBytes(video);
    write("videos/v.mp4", video);
    write("photos/a.png", new byte[] {1, 2, 3});
    write("gold.json", "[{\"goldName\":\"黄金\",\"goldPrice\":\"600\"}]".getBytes(StandardCharsets.UTF_8));
    server = ResourceServer.start(data.getRoot().toPath(), 0);
    // Port 0 let the system choose a port, so the real one is read back from the server.
    System.setProperty(ResourceUtil.SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
    // lastTime is static and lasts from one test to the next, so each test starts as if no call
    // had been made within 3 s.
    forgetLastCall();
  }

  @After
  public void tearDown() {
    server.stop(0);
    // closeTimer is static, so a timer left by any MainActivity in the test is stopped even though
    // the test keeps no reference to it.
    MainActivity.closeTimer();
  }

  @Test
  public void startShowsLoginWithoutMachine() throws Exception {
    Activity2 activity = open();
    assertEquals("file:///android_asset/login.html", loaded(activity.findViewById(R.id.wb)));
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    assertFalse(((WebView) activity.findViewById(R.id.wb)).getSettings().getAllowUniversalAccessFromFileURLs());
  }

  @Test
  public void submitWritesMachineAndDownloadsResources() throws Exception {
    Activity2 activity = open();
    assertTrue(bridge(activity).submit("M1"));
    // The regex keeps only the deviceLogo value of the saved JSON. The video is compared whole,
    // which shows the three sections were joined in order.
    assertEquals("M1", read(activity, "devicePath/device.json").replaceAll(".*\"deviceLogo\":\"(\\w+)\".*", "$1"));
    assertTrue(read(activity, "goldPath/gold.json").contains("\"goldPrice\":\"600\""));
    assertArrayEquals(new byte[] {1, 2, 3}, bytes(activity, "imgPath/a.png"));
    assertArrayEquals(video, bytes(activity, "videoPath/v.mp4"));
  }

  @Test
  public void submitRefusesEmptyUnknownAndUnreachable() throws Exception {
    Activity2.AndroidAndJSInterface bridge = bridge(open());
    assertFalse(fromPage(() -> bridge.submit(" ")));
    assertEquals("机器码不能为空！", dialogMessage());
    forgetLastCall();
    assertFalse(fromPage(() -> bridge.submit("M2")));
    assertEquals("机器码不存在", dialogMessage());
    forgetLastCall();
    server.stop(0);
    assertFalse(fromPage(() -> bridge.submit("M1")));
    assertEquals("连接资源服务器失败，请检查网络！", dialogMessage());
  }

  @Test
  public void jumpStartsBigScreen() throws Exception {
    Activity2 activity = open();
    bridge(activity).jump();
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void restartWhenRegisteredResyncsAndOpensBigScreen() throws Exception {
    Activity2 first = login();
    Files.delete(machine.resolve("photos/a.png"));
    write("photos/b.png", new byte[] {4});
    write("videos/v.mp4", new byte[] {9});
    Activity2 activity = open();
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertFalse(new File(first.getFilesDir(), "imgPath/a.png").exists());
    assertArrayEquals(new byte[] {4}, bytes(activity, "imgPath/b.png"));
    assertArrayEquals(video, bytes(activity, "videoPath/v.mp4"));
    try (ServerSocket silent = new ServerSocket(0)) { // takes the call and never answers
      System.setProperty(ResourceUtil.SERVER, "http://127.0.0.1:" + silent.getLocalPort());
      long start = System.currentTimeMillis();
      activity = Robolectric.setupActivity(Activity2.class);
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
    assertEquals("file:///android_asset/disconnect.html", page(activity));
  }

  @Test
  public void refreshReturnsCheckAndForgetsRevokedMachine() throws Exception {
    Activity2 activity = login();
    deleteMachine();
    forgetLastCall();
    assertEquals(500, bridge(activity).refresh());
    assertFalse(new File(activity.getFilesDir(), "devicePath/device.json").exists());
  }

  @Test
  public void bigScreenAnswersThePage() throws Exception {
    Activity2 activity = login();
    MainActivity.AndroidAndJSInterface bridge = bigScreenBridge(Robolectric.setupActivity(MainActivity.class));
    String files = "file://" + activity.getFilesDir();
    assertEquals(files + "/imgPath/a.png", bridge.getPhotoResource());
    assertEquals(files + "/videoPath/v.mp4", bridge.getVideoResource());
    assertEquals("[{\"goldName\":\"黄金\",\"goldPrice\":\"600\"}]", bridge.getGoldResource());
    assertEquals("{\"deviceLogo\":\"M1\"}", bridge.getDeviceResource());
  }

  @Test
  public void loadedIndexCallsThePageFunctions() {
    WebView w1 = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.w1);
    assertEquals("file:///android_asset/index.html", loaded(w1));
    shadowOf(w1).getWebViewClient().onPageFinished(w1, loaded(w1));
    List<String> calls = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      calls.add(loaded(w1));
    }
    assertEquals("[javascript:getPhotoResource(), javascript:getVideoResource(), "
        + "javascript:getGoldResource(), javascript:getDeviceResource()]", calls.toString());
    assertFalse(w1.getSettings().getAllowFileAccessFromFileURLs());
    shadowOf(w1).getWebViewClient().shouldOverrideUrlLoading(w1, "https://example.com/");
    assertEquals("javascript:getDeviceResource()", loaded(w1));
    shadowOf(w1).getWebViewClient().shouldOverrideUrlLoading(w1, "file:///android_asset/index.html");
    assertEquals("file:///android_asset/index.html", loaded(w1));
  }

  @Test
  public void timerTicksSyncWithServerAndForgetRevokedMachine() throws Exception {
    Activity2 activity = login();
    Robolectric.setupActivity(MainActivity.class);
    Files.delete(machine.resolve("photos/a.png"));
    write("photos/b.png", new byte[] {4});
    write("gold.json", "[{\"goldName\":\"铂金\",\"goldPrice\":\"200\"}]".getBytes(StandardCharsets.UTF_8));
    String video = server.getAddress().getPort() + "/file/M1/videos/v.mp4";
    String list = "[{\"videoName\":\"w.mp4\",\"videoAddress\":\"http://127.0.0.1:" + video + "\"},"
        + "{\"videoName\":\"../x.mp4\",\"videoAddress\":\"http://127.0.0.1:" + video + "\"}]";
    // The /video context is replaced so the list names w.mp4 and ../x.mp4, both pointing at
    // v.mp4's bytes. The test then checks that w.mp4 is saved, the unlisted v.mp4 removed, and
    // nothing written as x.mp4 directly in the files folder.
    server.removeContext("/video");
    server.createContext("/video", exchange -> {
      byte[] body = ("{\"code\":200,\"data\":" + list + "}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // the ticks run off the main thread: the test leaves the main looper alone
    await(() -> !new File(activity.getFilesDir(), "imgPath/a.png").exists()); // a tick's last step
    assertFalse(new File(activity.getFilesDir(), "imgPath/a.png").exists());
    assertArrayEquals(new byte[] {4}, bytes(activity, "imgPath/b.png"));
    assertFalse(new File(activity.getFilesDir(), "videoPath/v.mp4").exists());
    assertArrayEquals(this.video, bytes(activity, "videoPath/w.mp4"));
    assertFalse(new File(activity.getFilesDir(), "x.mp4").exists());
    assertTrue(read(activity, "goldPath/gold.json").contains("铂金"));
    // With the folder gone, a later tick gets 500 for the device, and the saved machine file must
    // disappear.
    deleteMachine();
    await(() -> !new File(activity.getFilesDir(), "devicePath/device.json").exists());
    assertFalse(new File(activity.getFilesDir(), "devicePath/device.json").exists());
  }

  @Test
  public void closingEitherScreenStopsTheTimer() throws Exception {
    ActivityController<MainActivity> bigScreen = Robolectric.buildActivity(MainActivity.class);
    Thread timer = newTimer(bigScreen::setup);
    bigScreen.destroy();
    timer.join(2000);
    assertFalse(timer.isAlive());
    ActivityController<Activity2> login = Robolectric.buildActivity(Activity2.class).setup();
    timer = newTimer(() -> Robolectric.setupActivity(MainActivity.class));
    login.destroy();
    timer.join(2000);
    assertFalse(timer.isAlive());
  }

  /** Runs start and gives the timer thread that it started. */
  private static Thread newTimer(Runnable start) {
    // Threads are listed before and after, and java.util.Timer names its threads "Timer-" followed
    // by a number, so the new one with that prefix is the timer.
    List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
    start.run();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
        return thread;
      }
    }
    throw new AssertionError("no timer started");
  }

  private void deleteMachine() throws Exception {
    // Sorting paths in reverse puts each file before its folder, so every folder is already empty
    // when File.delete reaches it.
    Files.walk(machine).map(Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
  }

  /**
   * A successful submit of M1 leaves the device, gold, photo and video files saved before the test
   * goes on.
   */
  private Activity2 login() throws Exception {
    Activity2 activity = open();
    assertTrue(bridge(activity).submit("M1"));
    return activity;
  }

  /** Opens Activity2 and waits for the page that it loads once its check with the server is done. */
  private static Activity2 open() throws Exception {
    Activity2 activity = Robolectric.setupActivity(Activity2.class);
    page(activity);
    return activity;
  }

  private static String page(Activity2 activity) throws Exception {
    WebView wb = activity.findViewById(R.id.wb);
    // Each round idles the main looper, so anything posted to it, such as the page load, runs
    // before the check.
    await(() -> {
      shadowOf(Looper.getMainLooper()).idle();
      return loaded(wb) != null;
    });
    return loaded(wb);
  }

  /** Waits up to 20 s for done. */
  private static void await(BooleanSupplier done) throws Exception {
    // 200 rounds of 100 ms. A timeout returns without failing, and the assertion that follows
    // reports the problem.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
  }

  /** Calls the bridge as the WebView does, on a thread with no looper, then runs what it posted. */
  private static <T> T fromPage(Callable<T> call) throws Exception {
    FutureTask<T> answer = new FutureTask<>(call);
    new Thread(answer).start();
    // get blocks until the call ends and rethrows its exception wrapped in an ExecutionException.
    T result = answer.get();
    shadowOf(Looper.getMainLooper()).idle();
    return result;
  }

  /** submit() and refresh() skip a call within 3 s of the last one. */
  private static void forgetLastCall() throws Exception {
    // The field is set on the class with a null target, since it is static.
    Field lastTime = Activity2.class.getDeclaredField("lastTime");
    lastTime.setAccessible(true);
    lastTime.setLong(null, 0);
  }

  private static Activity2.AndroidAndJSInterface bridge(Activity2 activity) {
    // "Android" is the name the bridge was registered under, and Robolectric's WebView shadow
    // keeps the object under that name.
    return (Activity2.AndroidAndJSInterface)
        shadowOf((WebView) activity.findViewById(R.id.wb)).getJavascriptInterface("Android");
  }

  private static MainActivity.AndroidAndJSInterface bigScreenBridge(MainActivity activity) {
    return (MainActivity.AndroidAndJSInterface)
        shadowOf((WebView) activity.findViewById(R.id.w1)).getJavascriptInterface("Android");
  }

  private static String loaded(WebView webView) {
    return shadowOf(webView).getLastLoadedUrl();
  }

  private static String dialogMessage() {
    // The message text is read from the android.R.id.message view of the latest dialog shown.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
        .getText().toString();
  }

  private void write(String name, byte[] content) throws Exception {
    // The file goes into M1's folder in the server's data, with its subfolders created first.
    Files.createDirectories(machine.resolve(name).getParent());
    Files.write(machine.resolve(name), content);
  }

  private static byte[] bytes(Activity2 activity, String name) throws Exception {
    return Files.readAllBytes(new File(activity.getFilesDir(), name).toPath());
  }

  private static String read(Activity2 activity, String name) throws Exception {
    return new String(bytes(activity, name), StandardCharsets.UTF_8);
  }
}
