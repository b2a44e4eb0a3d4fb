package vn.tormerel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vn.tormerel.map";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "map4dProduct";
  public static final int VERSION_CODE = 11301;
  public static final String VERSION_NAME = "1.1.3";
  public static final String authorities = "vn.tormerel.map.provider";
  public static final String clientId = "YOUR_CLIENT_ID";
  public static final String clientSecret = "YOUR_CLIENT_SECRET";
  public static final String host = "app.mapservice.example";
  public static final String loginScheme = "map4d";
  public static final String loginServiceBaseUrl = "https://accounts.loginportal.example/";
  public static final String placeServiceHost = "https://api-app.mapservice.example/";
  public static final String projectName = "vimap";
  public static final String qrCodeLink = "https://app.mapservice.example/";
  public static final String redirectUri = "map4d://auth";
  public static final String shareLink = "https://map.mapservice.example/";
  public static final String urlLogin = "https://accounts.mapservice.example/auth/realms/vimap/protocol/openid-connect/auth?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=map4d://auth";
}
