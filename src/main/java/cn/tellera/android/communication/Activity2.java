/*
 * Runs a full-screen WebView login screen that registers a device by its machine code and keeps
 * its data and media in sync under the app's internal files directory. At start a background
 * thread checks any saved device record against the server and picks the disconnect or login page
 * from the result. The page calls back through the "Android" bridge: submit registers a new
 * machine code, refresh repeats the startup check, and jump opens MainActivity. Both paths write
 * device.json, then overwrite gold.json, then sync the image and video folders. The static
 * lastTime timestamp is shared by submit and refresh and limits how often either can hit the
 * server.
 */
package cn.tellera.android.communication;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.tellera.android.communication.entity.CommunicationDeviceDo;
import cn.tellera.android.communication.entity.GoldVo;
import cn.tellera.android.communication.entity.PhotoSourceVo;
import cn.tellera.android.communication.entity.VideoSourceVo;
import cn.tellera.android.communication.util.DownLoadUtil;
import cn.tellera.android.communication.util.FileUtil;
import cn.tellera.android.communication.util.ResourceUtil;
import cn.tellera.android.communication.util.ReturnT;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录页面
 */
public class Activity2 extends AppCompatActivity {

  /**
   * Single WebView that hosts both local pages; posts to it are used to get back onto the UI
   * thread.
   */
  private WebView wb;
  /**
   * Static, so the 3-second throttle is shared by submit and refresh and outlives this activity
   * instance.
   */
  private static long lastTime = 0;

  /**
   * Folder names under getFilesDir() for the device record, gold data, videos and images; the two
   * file names below are written into the first two.
   */
  private static final String devicePath = "devicePath";

  private static final String goldPath = "goldPath";

  private static final String videoPath = "videoPath";

  private static final String imgPath = "imgPath";

  private static final String deviceFileName = "device.json";

  private static final String goldFileName = "gold.json";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Lifts StrictMode detection on the thread running onCreate, so disk or network work started
    // from it is not flagged.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    setContentView(R.layout.activity2);

    wb = findViewById(R.id.wb);
    //获取设备资源（后台线程），再按结果加载页面
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs off the UI thread because it reads files and calls the server; 300 means a network
        // error, 500 a missing or rejected record, 200 anything else.
        final int deviceSource = getDeviceSource();
        wb.post(new Runnable() {
          @Override
          public void run() {
            // Only a network error shows the disconnect page; 500 and 200 both load the login
            // page, even when getDeviceSource has already started MainActivity.
            if (300 == deviceSource) {
              wb.loadUrl("file:///android_asset/disconnect.html");
            } else {
              wb.loadUrl("file:///android_asset/login.html");
            }
          }
        });
      }
    }).start();

    wb.getSettings().setJavaScriptEnabled(true);//开启javaScript支持
    // Page scripts reach AndroidAndJSInterface as window.Android; only its @JavascriptInterface
    // methods are exposed.
    wb.addJavascriptInterface(new AndroidAndJSInterface(), "Android");
    wb.getSettings().setDomStorageEnabled(true);
    wb.getSettings().setDatabaseEnabled(true);
    wb.getSettings().setAppCacheEnabled(true);
    WebSettings webSettings = wb.getSettings();
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowFileAccessFromFileURLs(false);
    wb.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cmsg) {
        System.out.println("from webview:" + cmsg.message() + "----From line"
            + cmsg.lineNumber() + "-----sourceID:" + cmsg.sourceId());
        // Returning true marks the console message as handled once it has been printed.
        return true;
      }

      @Override
      public Bitmap getDefaultVideoPoster() {
        // A 1x1 bitmap takes the place of the default poster shown before a video plays.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      }
    });
    wb.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // file: URLs stay in this WebView; any other scheme goes to an external ACTION_VIEW
        // handler, and true is returned either way so the WebView never loads it itself.
        Uri uri = Uri.parse(url);
        if ("file".equalsIgnoreCase(uri.getScheme())) {
          view.loadUrl(url);
          return true;
        }
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
          System.out.println("无法打开链接：" + url);
        }
        return true;
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling aborts any load whose certificate fails, so such pages never show.
        handler.cancel();
      }

      @Override
      public void onReceivedError(
          WebView view, int errorCode, String description, String failingUrl) {
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        //调用加载网页完毕的相关方法
        wb.post(new Runnable() {
          @Override
          public void run() {
            wb.loadUrl("javascript:submit");
          }
        });

        wb.post(new Runnable() {
          @Override
          public void run() {
            wb.loadUrl("javascript:refresh");
          }
        });

        wb.post(new Runnable() {
          @Override
          public void run() {
            wb.loadUrl("javascript:jump");
          }
        });
      }
    });

    wb.getSettings().setUseWideViewPort(true);
    wb.getSettings().setLoadWithOverviewMode(true);
    wb.getSettings().setAllowFileAccess(true); //设置可以访问文件
    // 设置编码格式
    wb.getSettings().setDefaultTextEncodingName("utf-8");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      wb.getSettings()
          .setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    //隐藏标题栏
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    //隐藏状态栏
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    wb.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    System.out.println("安卓进程关闭！！！！！");
    // Leaving this screen also calls MainActivity.closeTimer().
    MainActivity.closeTimer();
  }

  /**
   * Bridge object; its methods are called by page scripts, not on the UI thread.
   */
  class AndroidAndJSInterface {

    @JavascriptInterface
    public boolean submit(String deviceLogo) {
      // Throttle example: clicks at t=0 and t=2000 ms give an accepted call and a rejected one
      // that moves lastTime to 2000, so a click at t=4000 is rejected too; each rejected click
      // extends the wait.
      if (System.currentTimeMillis() - lastTime > 3000L) {
        lastTime = System.currentTimeMillis();
        System.out.println(deviceLogo);
        // Blank or whitespace-only codes are refused before any server call.
        if (deviceLogo == null || deviceLogo.trim().length() == 0) {
          showTip("机器码不能为空！");
          return false;
        }
        ReturnT<CommunicationDeviceDo> localDeviceSource =
            ResourceUtil.getLocalDeviceSource(deviceLogo);
        // The result code picks the branch; a code other than 500, 200 or 300 falls through to the
        // final return false.
        if (500 == localDeviceSource.getCode()) { //其他异常
          showTip(localDeviceSource.getMsg());
          return false;
        } else if (200 == localDeviceSource.getCode()) { //成功
          //设备写入本地文件
          DownLoadUtil.writeJson(getFilePath(devicePath), deviceFileName,
              JSON.toJSONString(localDeviceSource.getData()));

          //开始下载金标
          downLoadGold(deviceLogo);
          //开始下载图片
          downLoadImg(deviceLogo);
          //开始下载视频
          downLoadVideo(deviceLogo);

          // Downloads run on this bridge thread before true is returned, so the page gets an
          // answer only after every sync step has finished.
          return true;
        } else if (300 == localDeviceSource.getCode()) { //网络错误
          showTip(localDeviceSource.getMsg() + "，请检查网络！");
          return false;
        }
      }

      // Reached on a throttled call or an unknown result code; either way the timestamp moves
      // forward.
      lastTime = System.currentTimeMillis();//两次提交之间的最小间隔
      return false;
    }

    //网络恢复按钮点击
    @JavascriptInterface
    public int refresh() {
      //刷新网络
      if (System.currentTimeMillis() - lastTime > 3000L) {
        lastTime = System.currentTimeMillis();
        // The startup check runs again here, on the bridge thread, and its 200/300/500 code goes
        // straight back to the page.
        return getDeviceSource();
      }
      lastTime = System.currentTimeMillis();
      // A throttled call answers 300, the same code as a network error.
      return 300;
    }

    @JavascriptInterface
    public void jump() {
      //成功点确定就换页面
      Intent intent = new Intent(Activity2.this, MainActivity.class);

      // MainActivity is started without finishing this activity, so the login screen stays on the
      // back stack.
      startActivity(intent);
    }

  }

  /**
   * 在界面线程弹出系统提示（桥接方法不在界面线程上运行）
   */
  private void showTip(final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(Activity2.this)
            .setTitle("系统提示")
            .setMessage(message)
            .setPositiveButton("确定", null).show();
      }
    });
  }

  /**
   * 获取设备数据以及资源（初始化）
   */
  private int getDeviceSource() {
    // getFilesByPath returns an empty list rather than null, so no saved record means 200 is
    // returned with no server call.
    List<String> filesByPath = getFilesByPath(devicePath);
    if (filesByPath != null && filesByPath.size() > 0) {

      //读取devicePath下的JSON文件信息
      String deviceStr = FileUtil
          .readJsonFile(getFilePath(devicePath) + File.separator + filesByPath.get(0));
      // The literal "null" is what JSON.toJSONString writes when the server data was null, so that
      // text counts as an empty record.
      if (deviceStr == null || deviceStr.trim().length() == 0 ||
          "null".equals(deviceStr)) {
        return 500;
      } else {
        CommunicationDeviceDo communicationDeviceDo = JSON.parseObject(deviceStr, CommunicationDeviceDo.class);
        //获取服务器最新信息
        ReturnT<CommunicationDeviceDo> localDeviceSource =
            ResourceUtil.getLocalDeviceSource(communicationDeviceDo.getDeviceLogo());

        // A 500 drops the saved record so the next start asks for a new machine code; a 300 keeps
        // it for a later retry.
        if (500 == localDeviceSource.getCode()) { //其他异常

          //删除本地设备文件
          FileUtil.delFile(getFilePath(devicePath) + File.separator + filesByPath.get(0));
          return 500;
        } else if (200 == localDeviceSource.getCode()) { //获取到数据

          //设备重新更新到本地
          DownLoadUtil.writeJson(getFilePath(devicePath), deviceFileName,
              JSON.toJSONString(localDeviceSource.getData()));

          //下载金标到本地
          downLoadGold(communicationDeviceDo.getDeviceLogo());

          //下载图片到本地
          downLoadImg(communicationDeviceDo.getDeviceLogo());

          //下载视频到本地
          downLoadVideo(communicationDeviceDo.getDeviceLogo());

        } else if (300 == localDeviceSource.getCode()) { //网络错误
          return 300;
        }
        // Reached on a 200 and on any code other than 500 or 300; MainActivity opens without a
        // sync in the second case.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
      }
    }
    return 200;
  }

  /**
   * 下载视频资源
   *
   * @param deviceLogo 机器码
   */
  private void downLoadVideo(String deviceLogo) {
    //检查本地videoPath是否有文件信息
    List<String> videoFiles = getFilesByPath(videoPath);

    //获取视频资源信息（环境、地址）
    ReturnT<List<VideoSourceVo>> localVideoSource = ResourceUtil.getLocalVideoSource(deviceLogo);
    //获取资源失败则不处理
    if (300 == localVideoSource.getCode()) {
      // Only a network error stops the sync; a 500 goes on with whatever getData() holds, usually
      // treated as an empty list.
      return;
    }
    List<VideoSourceVo> videoList = localVideoSource.getData();

    // Four cases: no local files plus server items gives a full download; both present are
    // reconciled by videoProcessing; local files with an empty server list are deleted; both empty
    // does nothing.
    if ((videoFiles == null || videoFiles.size() < 1)
        && videoList != null && videoList.size() > 0) { //第二次来、第一次来

      //循环下载视频到本地videoPath
      String filePath = getFilePath(videoPath);
      for (VideoSourceVo video : videoList) {
        //下载视频
        DownLoadUtil.sectionDownLoad(video.getVideoAddress(), filePath, video.getVideoName());
      }
    } else if (videoFiles != null && videoFiles.size() > 0
        && videoList != null && videoList.size() > 0) { //第N次来

      //视频对比处理
      FileUtil.videoProcessing(videoFiles, videoList, getFilePath(videoPath));

    } else if (videoFiles != null && videoFiles.size() > 0
        && (videoList == null || videoList.size() < 1)) {//服务器没内容视频了

      //删除原先文件
      String filePath = getFilePath(videoPath);
      for (String file : videoFiles) {
        FileUtil.delFile(filePath + File.separator + file);
      }
    }
  }

  /**
   * 下载图片资源
   *
   * @param deviceLogo 机器码
   */
  private void downLoadImg(String deviceLogo) {
    //检查本地imgPath是否有文件信息
    List<String> imgFiles = getFilesByPath(imgPath);

    //获取图片资源信息（环境、地址）
    ReturnT<List<PhotoSourceVo>> localPhotoSource = ResourceUtil.getLocalPhotoSource(deviceLogo);
    //获取资源失败则不处理
    if (300 == localPhotoSource.getCode()) {
      // Same rules as downLoadVideo, but images are fetched with writeImg.
      return;
    }
    List<PhotoSourceVo> photoList = localPhotoSource.getData();

    // Example: no local images and three server photos gives three writeImg calls into imgPath,
    // each using the photo's name as its file name.
    if ((imgFiles == null || imgFiles.size() < 1)
        && photoList != null && photoList.size() > 0) { //第二次来、第一次来

      //循环下载图片到本地imgPath
      String photoFilePath = getFilePath(imgPath);
      for (PhotoSourceVo photo : photoList) {
        //下载图片
        DownLoadUtil.writeImg(photo.getPhotoAddress(), photoFilePath, photo.getPhotoName());
      }
    } else if (imgFiles != null && imgFiles.size() > 0
        && photoList != null && photoList.size() > 0) { //第N次来

      //图片对比处理
      FileUtil.photoProcessing(imgFiles, photoList, getFilePath(imgPath));

    } else if (imgFiles != null && imgFiles.size() > 0
        && (photoList == null || photoList.size() < 1)) {//服务器没内容图片了

      //删除原先文件
      String photoFilePath = getFilePath(imgPath);
      for (String file : imgFiles) {
        FileUtil.delFile(photoFilePath + File.separator + file);
      }
    }
  }

  /**
   * 下载金标资源
   *
   * @param deviceLogo 机器码
   */
  private void downLoadGold(String deviceLogo) {
    //重新下载覆盖本地
    ReturnT<List<GoldVo>> localGoldSource = ResourceUtil.getLocalGoldSource(deviceLogo);
    //获取资源失败则不处理
    if (300 == localGoldSource.getCode()) {
      return;
    }
    List<GoldVo> goldList = localGoldSource.getData();
    // gold.json is replaced whole on every non-300 result, with no comparison; a null list is
    // written as the text "null".
    DownLoadUtil.writeJson(getFilePath(goldPath), goldFileName, JSON.toJSONString(goldList));
  }

  /**
   * 根据路径获取本机上的文件列表
   *
   * @param path 目录名称
   */
  private List<String> getFilesByPath(String path) {
    //内部存储目录
    File files = super.getFilesDir();
    File file = new File(files + File.separator + path);
    // listFiles gives null for a missing folder, which lands in the empty-list branch; the order
    // of names is whatever the file system returns.
    File[] fileNames = file.listFiles();

    if (fileNames == null || fileNames.length < 1) {
      // Never returns null, so callers' null checks always pass and only the size test decides.
      return new ArrayList<>(1);
    } else {
      List<String> fileList = new ArrayList<>(fileNames.length);
      System.out.println("videoPath文件夹下面有" + fileNames.length + "个文件");
      for (int i = 0; i < fileNames.length; i++) {
        System.out.println("文件名 ：" + fileNames[i].getName());
        fileList.add(fileNames[i].getName());
      }
      return fileList;
    }
  }

  /**
   * 根据路径获取本机上的文件地址，以逗号分隔
   *
   * @param path 目录名称
   */
  private String getAllFilesByPath(String path) {
    //内部存储目录
    File files = super.getFilesDir();

    File file = new File(files + File.separator + path);
    File[] fileNames = file.listFiles();
    if (fileNames == null || fileNames.length < 1) {
      return "";
    } else {
      StringBuilder videoBuilder = new StringBuilder();
      for (int i = 0; i < fileNames.length; i++) {
        if (i > 0) {
          videoBuilder.append(",");
        }
        String realPath = "file://" + file + File.separator + fileNames[i].getName();
        videoBuilder.append(realPath);
      }

      return videoBuilder.toString();
    }
  }

  /**
   * 获取filesDir下的parentDirName路径
   *
   * @param parentDirName 父目录名称
   */
  private String getFilePath(String parentDirName) {
    //内部存储目录
    File files = super.getFilesDir();
    // Only builds the path string; the folder is not created here.
    return files + File.separator + parentDirName;
  }
}
