package app.pocket.offline;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f06006e;
    public static int notification_icon_color = 0x7f0603aa;
    public static int splashscreen_background = 0x7f0603b9;
    private color() {}
  }

  public static final class drawable {
    public static int assets_icons_bell = 0x7f080077;
    public static int assets_icons_chat = 0x7f080078;
    public static int assets_icons_community = 0x7f080079;
    public static int assets_icons_gift = 0x7f08007a;
    public static int assets_icons_image = 0x7f08007b;
    public static int assets_icons_nearby = 0x7f08007c;
    public static int assets_icons_pos = 0x7f08007d;
    public static int assets_icons_receive = 0x7f08007e;
    public static int assets_icons_scan = 0x7f08007f;
    public static int assets_icons_send = 0x7f080080;
    public static int assets_icons_smile = 0x7f080081;
    public static int assets_icons_wallet = 0x7f080082;
    public static int assets_voice_mic = 0x7f080083;
    public static int assets_voice_pause = 0x7f080084;
    public static int assets_voice_play = 0x7f080085;
    public static int assets_voice_stop = 0x7f080086;
    public static int assets_voice_trash = 0x7f080087;
    public static int ic_launcher_background = 0x7f0800bd;
    public static int rn_edit_text_material = 0x7f080117;
    public static int splashscreen_logo = 0x7f080118;
    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0047;
    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    private mipmap() {}
  }

  public static final class raw {
    public static int assets_fonts_outfit_800extrabold = 0x7f100000;
    public static int keep = 0x7f100002;
    public static int tag_alert = 0x7f100003;
    public static int tag_chime = 0x7f100004;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001d;
    public static int expo_runtime_version = 0x7f11006c;
    public static int expo_splash_screen_resize_mode = 0x7f11006d;
    public static int react_native_dev_server_ip = 0x7f1100f9;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120261;
    private style() {}
  }
}
