package com.milato.eyespy;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060066;

    private color() {}
  }

  public static final class drawable {
    public static int blinky_app_icon = 0x7f080079;

    public static int blinky_resting = 0x7f08007a;

    public static int ic_launcher_blinky = 0x7f0800e3;

    public static int ic_launcher_foreground = 0x7f0800e4;

    public static int ic_notification = 0x7f0800ec;

    public static int pet_blinky = 0x7f080137;

    public static int practice_logo = 0x7f080138;

    private drawable() {}
  }

  public static final class font {
    public static int nunito = 0x7f090000;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int bg_lens_planet_loop = 0x7f110000;

    public static int circling_moon = 0x7f110001;

    public static int cute_planets = 0x7f110002;

    public static int floating_planets = 0x7f110003;

    public static int flying_ufo = 0x7f110004;

    public static int lots_of_action = 0x7f110005;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_EyeSpy = 0x7f130251;

    private style() {}
  }
}
