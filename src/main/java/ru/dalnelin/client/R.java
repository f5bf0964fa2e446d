package ru.dalnelin.client;

public final class R {
  private R() {}

  public static final class color {
    public static final int dalnelin_accent = 0x7f050015;

    public static final int dalnelin_background = 0x7f050016;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_foreground = 0x7f07001c;

    public static final int ic_notification = 0x7f07001d;

    private drawable() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0b0000;

    public static final int ic_launcher_round = 0x7f0b0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0d0001;

    public static final int client_sheet_attachment_to_self = 0x7f0d0064;

    public static final int document_upload_type_booking = 0x7f0d0065;

    public static final int document_upload_type_companion = 0x7f0d0066;

    public static final int document_upload_type_participant = 0x7f0d0067;

    public static final int notification_channel_updates = 0x7f0d0062;

    public static final int notification_channel_updates_description = 0x7f0d0063;

    private string() {}
  }

  public static final class style {
    public static final int Theme_Dalnelin = 0x7f0e000a;

    private style() {}
  }

  public static final class xml {
    public static final int data_extraction_rules = 0x7f100000;

    public static final int network_security_config = 0x7f100002;

    private xml() {}
  }
}
