package ru.teldeza.dosshell;

/**
 * Класс ресурсов для пакета.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f060036;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f080066;
    public static int ic_notification = 0x7f080067;
    public static int text_select_handle_left_material = 0x7f080075;
    public static int text_select_handle_right_material = 0x7f080076;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}
    public static int copy_text = 0x7f0e0027;
    public static int paste_text = 0x7f0e007c;
    public static int text_selection_more = 0x7f0e0089;
  }
}
