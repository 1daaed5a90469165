package org.jalvator.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "org.jalvator.app";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "0.1.0";

  public static final String TRANSPARENCY_ROOT_FINGERPRINT = "88dfdfcec2f697f0a468b6bc481d15a7e40d8c73cc3718a111a08d6c2d9764fd";
}
