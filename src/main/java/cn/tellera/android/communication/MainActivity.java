package cn.tellera.android.communication;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.tellera.android.communication.entity.CommunicationDeviceDo;
import cn.tellera.android.communication.entity.GoldVo;
import cn.tellera.android.communication.entity.PhotoSourceVo;
import cn.tellera.android.communication.entity.VideoSourceVo;
import cn.tellera.android.communication.util.DownLoadUtil;
import cn.tellera.android.communication.util.FileUtil;
import cn.tellera.android.communication.util.MyTimeTask;
import cn.tellera.android.communication.util.ResourceUtil;
import cn.tellera.android.communication.util.ReturnT;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before any setting or callback uses it; the page-finished callback
     * posts its script calls to this same view.
     */
    private WebView w1;
    /**
     * 获取视频广告源目录
     */
    private static final String videoPath = "videoPath";
    /**
     * 获取图片广告源目录
     */
    private static final String imgPath = "imgPath";
    /**
     * 获取黄金信息目录
     */
    private static final String goldPath = "goldPath";
    /**
     * 获取机器信息目录
     */
    private static final String devicePath = "devicePath";
    /**
     * 获取金价信息文件名称
     */
    private static final String goldFileName = "gold.json";
    /**
     * 获取机器信息文件名称
     */
    private static final String deviceFileName = "device.json";

    /**
     * 定时任务定义
     */
    private static final int TIMER = 999;

    /**
     * 判断广告下载是否完毕
     */
    private static boolean downLoadFlag = false;
    /**
     * Works like downLoadFlag but for images: downLoadImg sets it true on every call, and
     * getDeviceSource clears it before calling downLoadImg again.
     */
    private static boolean imgFlag = false;

    /**
     * Static so closeTimer can reach it; onDestroy calls stop() on it without a null check, which
     * relies on onCreate's setTimer having assigned it.
     */
    private static MyTimeTask task;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lifts every StrictMode thread check on the main thread, so disk or network calls made
        // there are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);
        /*** WebView */
        w1 = findViewById(R.id.w1);

        // mHandler is a field initialised when the activity is constructed, so it already exists
        // when the first tick posts to it.
        setTimer();

        // Both branches load the same page; the storage state only decides whether the directory
        // is printed here.
        String status = Environment.getExternalStorageState();
        //判断他的可读写状态
        /*
        * MEDIA_MOUNTED 可读写
        * MEDIA_MOUNTED_READ_ONLY 只读
        * MEDIA_SHARED 内存卡以USB大容量外设存储器模式连接
        * */
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            //获取外部存储目录
            File file = Environment.getExternalStorageDirectory();
            System.out.println(file.toString());
            w1.loadUrl("file:///android_asset/index.html"); //加载本地资源的方法加载大屏页面
        } else {
            w1.loadUrl("file:///android_asset/index.html");
        }


        File file = Environment.getExternalStorageDirectory();
        System.out.println(file.toString());

        // 讲Javascript 设置为true,等于打开Javascript
        w1.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach AndroidAndJSInterface as window.Android; only its
        // @JavascriptInterface methods are callable, and WebView runs them on its own background
        // thread, not the UI thread.
        w1.addJavascriptInterface(new AndroidAndJSInterface(),"Android");
        w1.getSettings().setDomStorageEnabled(true);
        w1.getSettings().setDatabaseEnabled(true);
        w1.getSettings().setAppCacheEnabled(true);
        w1.getSettings().setMediaPlaybackRequiresUserGesture(false);
        WebSettings settings = w1.getSettings();
        settings.setAllowUniversalAccessFromFileURLs(false); //不允许file域URL的脚本访问其他的域
        settings.setAllowFileAccess(true); //可以读取文件
        settings.setAllowFileAccessFromFileURLs(false);
        w1.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                System.out.println("网页标题：" + title);
            }

            /**
             * 加载进度的测试
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(newProgress<100){
                    System.out.println("加载进度："+ newProgress+"%");
                }else if(newProgress==100){
                    System.out.println("加载完成");
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // 设置输出
                System.out.println("from webview:" + cmsg.message()
                        + "----From line" + cmsg.lineNumber() + "-----sourceID:"
                        + cmsg.sourceId());
                // Returning true marks the message as handled after it has been printed.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // Alerts appear as a toast rather than a dialog; result.cancel() completes the
                // script's alert() call so it does not wait, and returning true suppresses the
                // default dialog.
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT).show();
                result.cancel();
                return true;
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // A freshly created ARGB_8888 bitmap has all-zero pixels, so videos get a 1×1
                // transparent poster.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });
        //页面加载回调，加载完成后调用页面的js方法
        w1.setWebViewClient(new WebViewClient() {
            //只在当前界面显示本地页面，不打开其他网页
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only file-scheme links are loaded, in this same view; because the method always
                // returns true, links with any other scheme are dropped.
                if ("file".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load; there is no proceed path.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 当网页开始加载的时候就会调用此方法
                System.out.println("开始加载了");
            }

            @Override
            public void onPageFinished(WebView view, String httpUrl) {
                super.onPageFinished(view, httpUrl);

                // Runs after the page has finished, so the page's functions exist; the four posts
                // run in order on the UI thread: photo, video, gold, device.
                w1.post(new Runnable() {
                    @Override
                    public void run() {
                        w1.loadUrl("javascript:getPhotoResource()");
                    }
                });
                w1.post(new Runnable() {
                    @Override
                    public void run() {
                        w1.loadUrl("javascript:getVideoResource()");
                    }
                });
                w1.post(new Runnable() {
                    @Override
                    public void run() {
                        w1.loadUrl("javascript:getGoldResource()");
                    }
                });

                w1.post(new Runnable() {
                    @Override
                    public void run() {
                        w1.loadUrl("javascript:getDeviceResource()");
                    }
                });
                System.out.println("结束加载，可以执行js脚本了");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are ignored, with no retry or fallback page.
                return;
            }
        });
        // 设置此属性，可任意比例缩放
        w1.getSettings().setUseWideViewPort(true);
        // 缩放比例1
        w1.getSettings().setLoadWithOverviewMode(true);
        //其它细节操作
        w1.getSettings().setAllowFileAccess(true); //设置可以访问文件
        w1.getSettings().setDefaultTextEncodingName("utf-8");//设置编码格式

        // setMixedContentMode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//允许混合内容
            w1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        //隐藏ActionBar、全屏
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Resumes the WebView's timers and media after setup.
        w1.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("安卓进程关闭！！！！！");
        // quitSafely lets messages already due finish, then ends the "timer" thread; without it
        // the thread outlives the activity, because each instance creates its own thread.
        task.stop();
        mHandler.getLooper().quitSafely();
    }

    /**
     * Zero until getDeviceSource first reaches its end; only then are videos and images fetched
     * without looking at the flags.
     */
    private long syncCount = 0;
    /**
     * 执行定时任务（后台线程，不占用界面线程）
     */
    private Handler mHandler = new Handler(newTimerLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ignores every message other than TIMER.
            if (msg.what == TIMER) {
                System.out.println("定时任务开始执行！！！！！！！");
                getDeviceSource();
            }
        }
    };

    /**
     * Starts a new thread on each call; getLooper() blocks until that thread's looper is ready.
     */
    private static Looper newTimerLooper() {
        HandlerThread thread = new HandlerThread("timer");
        thread.start();
        return thread.getLooper();
    }

    /**
     * The TimerTask only posts an empty TIMER message, so all sync work runs on mHandler's thread;
     * a second activity instance replaces the static task.
     */
    private void setTimer() {
        task = new MyTimeTask(10000L, new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(TIMER); // 向Handler发送消息，
            }
        });
        task.start();
    }

    /**
     * 根据路径获取下面的文件名列表
     */
    private List<String> getFilesByPath(String path) {
        // Resolved under getFilesDir(); a missing folder or a non-directory makes listFiles return
        // null, and an empty list comes back. For example, goldPath containing gold.json gives
        // ["gold.json"]. The log text says videoPath for every folder.
        File storageDir = this.getFilesDir();
        File file = new File(storageDir + File.separator + path);
        File[] files = file.listFiles();
        if (files != null && files.length >= 1) {
            List<String> result = new ArrayList<>(files.length);
            System.out.println("videoPath文件夹下面有" + files.length + "个文件");
            for (int i = 0; i < files.length; i++) {
                System.out.println("文件名 ：" + files[i].getName());
                result.add(files[i].getName());
            }
            return result;
        } else {
            return new ArrayList<>(1);
        }
    }

    /**
     * 根据路径拿到全部的文件地址，以逗号分隔
     */
    private String getAllFilesByPath(String path) {
        File storageDir = this.getFilesDir();
        File file = new File(storageDir + File.separator + path);
        File[] files = file.listFiles();
        if (files != null && files.length >= 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < files.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("file://" + file + File.separator + files[i].getName());
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Only joins getFilesDir() and the name with a separator; it does not check that anything
     * exists there.
     */
    private String getFilePath(String fileName){
        File storageDir = this.getFilesDir();
        return storageDir + File.separator + fileName;
    }

    /**
     * 判断文件名是否位于指定目录之下
     */
    private boolean isInsideDir(String dir, String name) {
        // Null or empty names are rejected before any path work.
        if (name == null || name.length() == 0) {
            return false;
        }
        try {
            // Canonical paths resolve "..". For example, base /files/videoPath with name
            // "../x.mp4" gives /files/x.mp4, which lacks the "/files/videoPath/" prefix, so it is
            // rejected. The trailing separator also rejects "." (the base itself) and sibling
            // folders such as videoPath2.
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A non-static inner class, so its methods use the activity's path helpers and getFilesDir().
     */
    class AndroidAndJSInterface {
        @JavascriptInterface
        public String getPhotoResource() {
            return getAllFilesByPath(imgPath);
        }
        @JavascriptInterface
        public String getVideoResource() {
            return getAllFilesByPath(videoPath);
        }
        @JavascriptInterface
        public String getGoldResource() {
            // Reads only the first listed file. Parsing it as a GoldVo array and serialising it
            // again hands the page re-serialised JSON rather than the raw file text.
            List<String> filesByPath = getFilesByPath(goldPath);
            if (filesByPath != null && filesByPath.size() > 0) {
                String json = FileUtil.readJsonFile(getFilePath(goldPath) + File.separator + filesByPath.get(0));
                System.out.println("本机存的金价信息，{}"+json);
                List<GoldVo> goldVos = JSON.parseArray(json, GoldVo.class);
                return JSON.toJSONString(goldVos);
            } else {
                return "";
            }
        }
        @JavascriptInterface
        public String getDeviceResource() {
            // Same pattern as gold, but the first file is parsed as a single CommunicationDeviceDo
            // object.
            List<String> filesByPath = getFilesByPath(devicePath);
            if (filesByPath != null && filesByPath.size() > 0) {
                String json = FileUtil.readJsonFile(getFilePath(devicePath) + File.separator + filesByPath.get(0));
                System.out.println("机器信息，{}"+json);
                CommunicationDeviceDo communicationDeviceDo = JSON.parseObject(json, CommunicationDeviceDo.class);
                return JSON.toJSONString(communicationDeviceDo);
            } else {
                return "";
            }
        }
    }

    /**
     * 获取本地所有的资源源
     */
    private void getDeviceSource() {

        // Reads the first file in devicePath; every media sync below needs its deviceLogo.
        List<String> filesByPath = getFilesByPath(devicePath);
        if (filesByPath != null && filesByPath.size() > 0) {
            String json = FileUtil.readJsonFile(getFilePath(devicePath) + File.separator + filesByPath.get(0));
            // Returns early, without incrementing syncCount, when the content is blank or the
            // literal "null".
            if (json == null || json.trim().length() == 0 || "null".equals(json)) {
                return;
            }
            CommunicationDeviceDo communicationDeviceDo = JSON.parseObject(json, CommunicationDeviceDo.class);
            //校验本地机器信息是否有用
            ReturnT localDeviceSource = ResourceUtil.getLocalDeviceSource(communicationDeviceDo.getDeviceLogo());
            // Code 500 from ResourceUtil deletes the device file, so later ticks find the folder
            // empty and skip syncing; syncCount is not incremented here either.
            if (500 == localDeviceSource.getCode()) {//无用的机器信息
                //删除机器信息文件
                FileUtil.delFile(getFilePath(devicePath) + File.separator + filesByPath.get(0));
                return;
            }
            //先判断是否重新下载视频文件
            if (syncCount == 0) {
                downLoadVideo(communicationDeviceDo.getDeviceLogo());
            }
            if (downLoadFlag == true) {
                downLoadFlag = false;
                downLoadVideo(communicationDeviceDo.getDeviceLogo());
            }
            // Gold data is fetched on every pass, with no flag.
            downLoadGold(communicationDeviceDo.getDeviceLogo());
            if (syncCount==0){
                downLoadImg(communicationDeviceDo.getDeviceLogo());
            }
            if (imgFlag==true){
                imgFlag=false;
                downLoadImg(communicationDeviceDo.getDeviceLogo());
            }
        }
        // Reached when the device folder is empty or after a full pass; the early returns above
        // skip it.
        syncCount+=1;
    }


    private void downLoadVideo(String deviceLogo) {

        // The local listing is taken before the server is asked, so the decision below compares
        // the server list with what was on disk at that moment.
        List<String> filesByPath = getFilesByPath(videoPath);
        ReturnT<List<VideoSourceVo>> localVideoSource = ResourceUtil.getLocalVideoSource(deviceLogo);
        // Code 300 leaves local files untouched and sets the flag, so the next pass retries.
        if (300 == localVideoSource.getCode()) {
            downLoadFlag = true;
            return;
        }
        List<VideoSourceVo> videoSourceVos = localVideoSource.getData();
        // Drops null entries and any name that would resolve outside the video folder before it
        // reaches a download or compare step.
        if (videoSourceVos != null) {
            String videoDir = getFilePath(videoPath);
            List<VideoSourceVo> accepted = new ArrayList<>(videoSourceVos.size());
            for (VideoSourceVo vo : videoSourceVos) {
                if (vo != null && isInsideDir(videoDir, vo.getVideoName())) {
                    accepted.add(vo);
                }
            }
            videoSourceVos = accepted;
        }
        // Three cases: no local files, so every accepted video is downloaded; both sides
        // non-empty, so FileUtil.videoProcessing reconciles them; local files but an empty or null
        // accepted list, so every local file is deleted.
        if (filesByPath == null || filesByPath.size() < 1) {
            if (videoSourceVos != null && videoSourceVos.size() > 0) {
                String filePath = getFilePath(videoPath);
                //没有任何视频文件
                for (VideoSourceVo videoSourceVo : videoSourceVos) {
                    DownLoadUtil.sectionDownLoad(videoSourceVo.getVideoAddress(), filePath, videoSourceVo.getVideoName());
                }
            }
        } else {
            if (filesByPath != null && filesByPath.size() > 0 && videoSourceVos != null && videoSourceVos.size() > 0) {
                //有数据，判断是否新增视频、删除视频
                FileUtil.videoProcessing(filesByPath, videoSourceVos, getFilePath(videoPath));
            } else if (filesByPath != null && filesByPath.size() > 0 && (videoSourceVos == null || videoSourceVos.size() < 1)) {
                //删除该文件夹所有文件
                String filePath = getFilePath(videoPath);
                for (String delName : filesByPath) {
                    FileUtil.delFile(filePath + File.separator + delName);
                }
            }
        }
        // Set after every completed call, so getDeviceSource's flag check runs the video sync
        // again on the next pass.
        downLoadFlag = true;
    }

    private void downLoadImg(String deviceLogo){
        // Same flow as downLoadVideo, for images: code 300 sets imgFlag and returns, names are
        // filtered by isInsideDir, and images are written one by one with DownLoadUtil.writeImg.
        List<String> filesByPath = getFilesByPath(imgPath);
        ReturnT<List<PhotoSourceVo>> localPhotoSource = ResourceUtil.getLocalPhotoSource(deviceLogo);
        if (300 == localPhotoSource.getCode()) {
            imgFlag = true;
            return;
        }
        List<PhotoSourceVo> photoSourceVos = localPhotoSource.getData();
        if (photoSourceVos != null) {
            String photoDir = getFilePath(imgPath);
            List<PhotoSourceVo> accepted = new ArrayList<>(photoSourceVos.size());
            for (PhotoSourceVo vo : photoSourceVos) {
                if (vo != null && isInsideDir(photoDir, vo.getPhotoName())) {
                    accepted.add(vo);
                }
            }
            photoSourceVos = accepted;
        }
        // No local images and a non-empty accepted list, so every image is written.
        if ((filesByPath == null || filesByPath.size()<1) && (photoSourceVos!=null && photoSourceVos.size()>0)){
            //没有任何图片
            String filePath = getFilePath(imgPath);
            for (PhotoSourceVo photoSourceVo:photoSourceVos){
                DownLoadUtil.writeImg(photoSourceVo.getPhotoAddress(),filePath,photoSourceVo.getPhotoName());
            }
        }else if (filesByPath!=null && filesByPath.size()>0 && photoSourceVos!=null && photoSourceVos.size()>0){
            // Both sides non-empty, so FileUtil.photoProcessing reconciles the folder with the
            // list.
            FileUtil.photoProcessing(filesByPath, photoSourceVos, getFilePath(imgPath));
        }else  if (filesByPath!=null && filesByPath.size()>0 && (photoSourceVos==null || photoSourceVos.size()<1)) {
            //删除该文件夹所有文件
            String filePath = getFilePath(imgPath);
            for (String delName : filesByPath) {
                FileUtil.delFile(filePath + File.separator + delName);
            }
        }
        // Set even when nothing changed, so getDeviceSource's imgFlag check runs downLoadImg again
        // on the next pass.
        imgFlag = true;
    }

    private void downLoadGold(String deviceLogo) {
        ReturnT<List<GoldVo>> localGoldSource = ResourceUtil.getLocalGoldSource(deviceLogo);
        // Code 300 keeps whatever gold.json is already stored.
        if (300 == localGoldSource.getCode()) {
            return;
        }
        List<GoldVo> goldVos = localGoldSource.getData();
        // An empty list leaves the existing gold.json unchanged; otherwise the list is serialised
        // over it in goldPath.
        if (goldVos.size()>0){
            DownLoadUtil.writeJson(getFilePath(goldPath),goldFileName,JSON.toJSONString(goldVos));
        }
    }

    /**
     * Static and null-checked, so it can be called before any activity has created the task.
     */
    public static void closeTimer() {
        if (task!=null){
            task.stop();
        }
    }

}
