package com.evtetec.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtetec.player";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.24";
  public static final int VERSION_CODE = 25;
  public static final String DEFAULT_PLAYER_URL = "https://player.signage.example/";
  public static final String UPDATE_CHANNEL_URL = "https://releases.signage.example/android/channels/stable.json";
}
