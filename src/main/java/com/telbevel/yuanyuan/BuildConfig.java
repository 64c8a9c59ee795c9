package com.telbevel.yuanyuan;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
