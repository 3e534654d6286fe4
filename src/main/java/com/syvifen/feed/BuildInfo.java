/*
 * Turns VERSION into CODE with two decimal digits per segment, e.g. "0.8.6" gives 806.
 */
package com.syvifen.feed;

/**
 * 当前版本号及其整数形式（每段占两位十进制，用于版本比较）。
 */
final class BuildInfo {
  static final String VERSION = "0.8.6";
  static final int CODE;
  static {
    String[] p = VERSION.split("\\.");
    int c = 0;
    for (int i = 0; i < 3; i++) c = c * 100 + (i < p.length ? Integer.parseInt(p[i]) : 0);
    CODE = c;
  }
  private BuildInfo() {}
}
