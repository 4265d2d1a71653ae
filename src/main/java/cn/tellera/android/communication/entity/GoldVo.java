/*
 * One row of the gold price board as the server sends it. Both name and price stay strings, so the
 * price is never parsed as a number here.
 */
package cn.tellera.android.communication.entity;

/**
 * 金价牌的一行
 */
public class GoldVo {

  /**
   * 名称
   */
  private String goldName;

  /**
   * 价格
   */
  private String goldPrice;

  public String getGoldName() {
    return goldName;
  }

  public void setGoldName(String goldName) {
    this.goldName = goldName;
  }

  public String getGoldPrice() {
    return goldPrice;
  }

  public void setGoldPrice(String goldPrice) {
    this.goldPrice = goldPrice;
  }
}
