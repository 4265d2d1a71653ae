/*
 * Result of one server call, set once in the constructor. ResourceUtil builds it with code 300 and
 * null data when the server can't be reached.
 */
package cn.tellera.android.communication.util;

/**
 * 资源服务器的返回结果
 */
public class ReturnT<T> {

  /**
   * 200 成功，300 网络不通，500 服务器拒绝
   */
  private final int code;

  private final String msg;

  private final T data;

  public ReturnT(int code, String msg, T data) {
    this.code = code;
    this.msg = msg;
    this.data = data;
  }

  public int getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }

  public T getData() {
    return data;
  }
}
