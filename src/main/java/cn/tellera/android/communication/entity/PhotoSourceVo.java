/*
 * One entry of the server's photo list. FileUtil uses the name both to compare with local files
 * and as the local file name, and the address as the URL it downloads from.
 */
package cn.tellera.android.communication.entity;

/**
 * 图片资源
 */
public class PhotoSourceVo {

  /**
   * 图片文件名
   */
  private String photoName;

  /**
   * 下载地址
   */
  private String photoAddress;

  public String getPhotoName() {
    return photoName;
  }

  public void setPhotoName(String photoName) {
    this.photoName = photoName;
  }

  public String getPhotoAddress() {
    return photoAddress;
  }

  public void setPhotoAddress(String photoAddress) {
    this.photoAddress = photoAddress;
  }
}
