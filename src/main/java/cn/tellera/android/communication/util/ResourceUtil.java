/*
 * Asks the resource server for a machine's device, videos, photos and gold prices. Each public
 * method passes get a path and the result type, and get turns the JSON answer's code, msg and data
 * into a ReturnT. The server address is read from the SERVER system property on every call, so it
 * can change between calls.
 */
package cn.tellera.android.communication.util;

import cn.tellera.android.communication.entity.CommunicationDeviceDo;
import cn.tellera.android.communication.entity.GoldVo;
import cn.tellera.android.communication.entity.PhotoSourceVo;
import cn.tellera.android.communication.entity.VideoSourceVo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 向资源服务器获取机器、视频、图片、金价信息
 */
public class ResourceUtil {

  /**
   * 资源服务器地址的系统属性，默认本机
   */
  public static final String SERVER = "resource.server";

  public static ReturnT<CommunicationDeviceDo> getLocalDeviceSource(String deviceLogo) {
    return get("device", deviceLogo, CommunicationDeviceDo.class);
  }

  public static ReturnT<List<VideoSourceVo>> getLocalVideoSource(String deviceLogo) {
    // The anonymous TypeReference keeps the full List<VideoSourceVo> type, so fastjson builds
    // VideoSourceVo elements rather than plain JSON objects.
    return get("video", deviceLogo, new TypeReference<List<VideoSourceVo>>() {}.getType());
  }

  public static ReturnT<List<PhotoSourceVo>> getLocalPhotoSource(String deviceLogo) {
    return get("photo", deviceLogo, new TypeReference<List<PhotoSourceVo>>() {}.getType());
  }

  public static ReturnT<List<GoldVo>> getLocalGoldSource(String deviceLogo) {
    return get("gold", deviceLogo, new TypeReference<List<GoldVo>>() {}.getType());
  }

  private static <T> ReturnT<T> get(String resource, String deviceLogo, Type type) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = DownLoadUtil.open(System.getProperty(SERVER, "http://127.0.0.1:8080")
        + "/" + resource + "?deviceLogo=" + URLEncoder.encode(deviceLogo, "UTF-8")).getInputStream()) {
      DownLoadUtil.copy(in, body);
    } catch (IOException e) {
      // Any IOException becomes code 300 with null data, including an HTTP error status, for which
      // HttpURLConnection's getInputStream throws.
      return new ReturnT<>(300, "连接资源服务器失败", null);
    }
    JSONObject result = JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
    // A missing code gives 0 through getIntValue, and a missing data gives null, as in the
    // server's 500 answer.
    return new ReturnT<>(result.getIntValue("code"), result.getString("msg"),
        result.<T>getObject("data", type));
  }
}
