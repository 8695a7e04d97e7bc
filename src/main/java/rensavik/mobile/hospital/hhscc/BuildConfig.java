package rensavik.mobile.hospital.hhscc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "rensavik.mobile.hospital.hhscc";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.143";
  public static final int VERSION_CODE = 19;
}
