package ru.teldeza.dosshell;

/**
 * Автоматически сгенерированный класс BuildConfig для Android-модуля.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.teldeza.dosshell";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026120805;
  public static final String VERSION_NAME = "2026.12.8.5";
  public static final String UPDATE_URL = "https://updates.example/";
}
