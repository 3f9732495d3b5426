package com.jalnenix.risk;

/** 风控 SDK 构建配置（随宿主构建类型：debug 构建为 true）。 */
public final class BuildConfig {
  public static final boolean DEBUG = com.garnevo.cniu.BuildConfig.DEBUG;
}
