package expo.modules.nearbybridge;

public final class R {
  private R() {}
  public static final class string {
    public static int tag_nfc_description = 0x7f11010d;
    private string() {}
  }
  public static final class xml {
    public static int tag_nfc_service = 0x7f140009;
    private xml() {}
  }
}
