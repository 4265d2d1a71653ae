/*
 * Holds the one machine code that fastjson fills from the server's device answer.
 */
package cn.tellera.android.communication.entity;

/**
 * 机器信息
 */
public class CommunicationDeviceDo {

  /**
   * 机器码
   */
  private String deviceLogo;

  public String getDeviceLogo() {
    return deviceLogo;
  }

  public void setDeviceLogo(String deviceLogo) {
    this.deviceLogo = deviceLogo;
  }
}
