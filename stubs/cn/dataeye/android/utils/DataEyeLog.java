// Stand-in for the DataEye analytics SDK's log switch: an analytics service that is not rebuilt here.
package cn.dataeye.android.utils;

public class DataEyeLog {
  private static boolean enableLog;

  public static void setEnableLog(boolean enable) {
    enableLog = enable;
  }
}
