package io.localdemo.cashwalk;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}
    public static int policy_public_key = 2131558401;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131165307;
    public static int ic_launcher_foreground = 2131165308;
    public static int ic_step_notification = 2131165309;
    public static int app_icon = 2131165270;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131689477;
    public static int LaunchTheme = 2131689635;
  }
}
