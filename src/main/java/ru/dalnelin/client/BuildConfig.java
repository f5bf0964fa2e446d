package ru.dalnelin.client;

public final class BuildConfig {
  public static final String API_BASE_URL =
      System.getProperty("dalnelin.apiBaseUrl", "https://api.client-app.example");

  public static final String APPLICATION_ID = "ru.dalnelin.client";

  public static final String APP_ENV = "prod";

  public static final String BUILD_TYPE = "debug";

  public static final boolean CAPTCHA_STUB = true;

  public static final String CLIENT_BASE_URL = "https://lk.client-app.example";

  public static final String FIREBASE_API_KEY = "";

  public static final String FIREBASE_APP_ID = "";

  public static final String FIREBASE_PROJECT_ID = "";

  public static final String FIREBASE_SENDER_ID = "";

  public static final String FLAVOR = "prodGoogle";

  public static final String FLAVOR_environment = "prod";

  public static final String FLAVOR_store = "google";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String HMS_APP_ID = "";

  public static final String PUSH_PROVIDER = "fcm";

  public static final String RUSTORE_PROJECT_ID = "";

  public static final String SITE_BASE_URL = "https://client-app.example";

  public static final String SMARTCAPTCHA_CLIENT_KEY = "";

  public static final int VERSION_CODE = 7;

  public static final String VERSION_NAME = "0.5.1";
}
