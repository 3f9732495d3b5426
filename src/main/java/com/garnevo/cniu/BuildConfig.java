package com.garnevo.cniu;

/** 构建配置类 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.garnevo.cniu";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APP_NAME = "com.garnevo.cniu";
  public static final String APP_VERSION = "5.0.1";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "5.0.1";

  /** 自定义构建配置字段 */
  public static final String API_BASE_URL = System.getProperty("qxar.api.base", "https://app.example");

  public static final String H5_BASE_URL = API_BASE_URL + "/";

  public static final String WECHAT_APP_ID = "";

  public static final String PLATFORM = "1";

  public static final String RISK_BASE_URL = API_BASE_URL + "/saasnext";

  public static final String RISK_APP_KEY = "YOUR_RISK_APP_KEY";

  public static final String RISK_TENANT_CODE = "YOUR_RISK_TENANT_CODE";
}
