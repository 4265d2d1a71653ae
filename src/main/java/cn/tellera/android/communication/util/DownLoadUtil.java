/*
 * Writes server data to local files: JSON text as UTF-8, a photo in one request, and a video in
 * ranged sections of SECTION bytes fetched in order. Each method makes the folder first and prints
 * an IOException instead of throwing it. Both downloads delete the file on failure. open and copy
 * are package-level helpers that ResourceUtil also uses for its JSON requests.
 */
package cn.tellera.android.communication.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 下载资源、写入本地文件
 */
public class DownLoadUtil {

  /**
   * 视频分段下载时每段的字节数
   */
  private static final int SECTION = 1024 * 1024;

  /**
   * In milliseconds, used for both connect and read, so a server that accepts a connection but
   * never answers fails the call after about 10 s instead of blocking.
   */
  private static final int TIMEOUT = 10000;

  /**
   * 把 JSON 文本写入 dir/fileName
   */
  public static void writeJson(String dir, String fileName, String json) {
    new File(dir).mkdirs();
    try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 下载图片到 dir/fileName
   */
  public static void writeImg(String url, String dir, String fileName) {
    File file = new File(dir, fileName);
    new File(dir).mkdirs();
    try (InputStream in = open(url).getInputStream();
         OutputStream out = new FileOutputStream(file)) {
      copy(in, out);
    } catch (IOException e) {
      e.printStackTrace();
      // The file is removed so a truncated image is not taken as present by FileUtil, which
      // compares names only.
      file.delete();
    }
  }

  /**
   * 分段下载视频到 dir/fileName：每次请求一段（Range），按顺序写入
   */
  public static void sectionDownLoad(String url, String dir, String fileName) {
    File file = new File(dir, fileName);
    new File(dir).mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      // total starts at 1 so the loop runs at least once; each answer's Content-Range total then
      // replaces it.
      long total = 1;
      for (long start = 0; start < total; ) {
        HttpURLConnection connection = open(url);
        connection.setRequestProperty("Range", "bytes=" + start + "-" + (start + SECTION - 1));
        try (InputStream in = connection.getInputStream()) {
          //Content-Range: bytes 起-止/总长；服务器不分段时一次写完
          String range = connection.getHeaderField("Content-Range");
          // Example for 2621440 bytes: bytes=0-1048575 returns 1048576 bytes and sets total to
          // 2621440, and the next range starts at 1048576. The third range, 2097152-3145727,
          // returns the last 524288 bytes, so start reaches total. With no Content-Range, the
          // whole body was written at once and total 0 ends the loop.
          total = range == null ? 0 : Long.parseLong(range.substring(range.indexOf('/') + 1));
          // start advances by the bytes actually copied, not by SECTION, so a short answer is
          // followed by a request from the right offset.
          start += copy(in, out);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      file.delete();
    }
  }

  static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT);
    connection.setReadTimeout(TIMEOUT);
    return connection;
  }

  static long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    long count = 0;
    // The loop ends when read returns -1 at the end of the stream, and count sums every chunk
    // written.
    for (int n; (n = in.read(buffer)) > 0; count += n) {
      out.write(buffer, 0, n);
    }
    return count;
  }
}
