/*
 * Keeps a local folder in step with a server list. Each listed name missing from localNames is
 * downloaded, then each local name the list no longer holds is deleted. Names are compared as
 * plain strings, so a file already present is never fetched again even if its content changed on
 * the server. The caller supplies localNames.
 */
package cn.tellera.android.communication.util;

import cn.tellera.android.communication.entity.PhotoSourceVo;
import cn.tellera.android.communication.entity.VideoSourceVo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地文件处理
 */
public class FileUtil {

  /**
   * 读取文件内容，读不到返回 null
   */
  public static String readJsonFile(String path) {
    // Any IOException, a missing file included, gives null, so callers test null for "nothing
    // saved".
    try {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  public static void delFile(String path) {
    // The result of delete is ignored, so a missing file is not an error.
    new File(path).delete();
  }

  /**
   * 视频对比：服务器不再有的删除，本地没有的下载
   */
  public static void videoProcessing(List<String> localNames, List<VideoSourceVo> videoList,
      String dir) {
    Set<String> names = new HashSet<>();
    for (VideoSourceVo video : videoList) {
      names.add(video.getVideoName());
      if (!localNames.contains(video.getVideoName())) {
        DownLoadUtil.sectionDownLoad(video.getVideoAddress(), dir, video.getVideoName());
      }
    }
    deleteUnlisted(localNames, names, dir);
  }

  /**
   * 图片对比：服务器不再有的删除，本地没有的下载
   */
  public static void photoProcessing(List<String> localNames, List<PhotoSourceVo> photoList,
      String dir) {
    Set<String> names = new HashSet<>();
    for (PhotoSourceVo photo : photoList) {
      names.add(photo.getPhotoName());
      if (!localNames.contains(photo.getPhotoName())) {
        DownLoadUtil.writeImg(photo.getPhotoAddress(), dir, photo.getPhotoName());
      }
    }
    deleteUnlisted(localNames, names, dir);
  }

  /**
   * Only names in localNames are considered; other files in dir stay untouched.
   */
  private static void deleteUnlisted(List<String> localNames, Set<String> names, String dir) {
    for (String name : localNames) {
      if (!names.contains(name)) {
        delFile(dir + File.separator + name);
      }
    }
  }
}
