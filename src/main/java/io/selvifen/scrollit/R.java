package io.selvifen.scrollit;

/**
 * Aapt-generated resource IDs. DO NOT MODIFY.
 */
public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f060060;
    public static int ic_launcher_background_amber = 0x7f060061;
    public static int ic_launcher_background_blue = 0x7f060062;
    public static int ic_launcher_background_green = 0x7f060063;
    public static int ic_launcher_background_lagoon = 0x7f060064;
    public static int ic_launcher_background_pink = 0x7f060065;
    public static int ic_launcher_background_purple = 0x7f060066;
    public static int ic_launcher_background_red = 0x7f060067;
    public static int ic_launcher_foreground = 0x7f060068;

    private drawable() {
    }
  }

  public static final class font {
    public static int inter_bold = 0x7f070000;
    public static int inter_italic = 0x7f070001;
    public static int inter_regular = 0x7f070002;
    public static int inter_semibold = 0x7f070003;
    public static int literata_bold = 0x7f070004;
    public static int literata_italic = 0x7f070005;
    public static int literata_regular = 0x7f070006;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_amber = 0x7f0b0001;
    public static int ic_launcher_blue = 0x7f0b0002;
    public static int ic_launcher_green = 0x7f0b0003;
    public static int ic_launcher_lagoon = 0x7f0b0004;
    public static int ic_launcher_pink = 0x7f0b0005;
    public static int ic_launcher_purple = 0x7f0b0006;
    public static int ic_launcher_red = 0x7f0b0007;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0d0001;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Scrollit = 0x7f0e002f;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;

    private xml() {
    }
  }
}
