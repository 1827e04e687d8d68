package com.talrevel.test;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
