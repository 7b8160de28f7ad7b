package com.velrovia.teamup;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrovia.teamup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 327;
  public static final String VERSION_NAME = "1.24.0";
  public static final boolean IS_PRODUCTION = true;
  public static final String CONTENT_AUTHORITY = "com.velrovia.teamup.provider";
  public static final String BACKEND_LIST_ENDPOINT_URL = "https://backend-list.example";
  public static final String FRONT_END_URL = "https://test.frontend.example/app/index.html";
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String VIDEO_CHAT_URL = "https://videochat.example/r/";
}
