package io.bravovia.adapters.netperform;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.bravovia.adapters.netperform";
  public static final String ADAPTER_VERSION = "8.0.3";
}
