/*
 * One entry of the server's video list. FileUtil uses the name both to compare with local files
 * and as the local file name, and the address as the URL sectionDownLoad fetches.
 */
package cn.tellera.android.communication.entity;

/**
 * 视频资源
 */
public class VideoSourceVo {

  /**
   * 视频文件名
   */
  private String videoName;

  /**
   * 下载地址
   */
  private String videoAddress;

  public String getVideoName() {
    return videoName;
  }

  public void setVideoName(String videoName) {
    this.videoName = videoName;
  }

  public String getVideoAddress() {
    return videoAddress;
  }

  public void setVideoAddress(String videoAddress) {
    this.videoAddress = videoAddress;
  }
}
