package expo.modules.coldworkblocker;

/**
 * Resource references for the Cold Work accessibility service and device admin metadata.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int privomex_device_admin_label = 2131755092;
    public static int privomex_accessibility_service_description = 2131755091;
  }

  public static final class xml {
    private xml() {}

    public static int privomex_accessibility_service = 2131951616;
    public static int privomex_device_admin = 2131951617;
  }
}
