package jp.synotia.sdk;

public final class BuildConfig {
  public static final String APPLICATION_ID = "jp.synotia.sdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "production";
  public static final String GOPASSGLOBAL_HOST = "https://api-and.noahpass.com/gogame_api.php";
  public static final String HOST = "http://and.synotia.jp/api.php";
  public static final String SSL_HOST = "https://and.synotia.jp/api.php";
  public static final int VERSION_CODE = 204000;
  public static final String VERSION_NAME = "2.4.0";
}
