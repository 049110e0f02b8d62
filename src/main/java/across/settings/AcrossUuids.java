/*
 * Holds the UUIDs that ServerListManager compares with each paired device's advertised UUIDs to
 * recognize servers, plus a service name string.
 */
package across.settings;

import java.util.UUID;

public final class AcrossUuids {
   public static final UUID ACROSS_ALT_UUID = UUID.fromString("6d37e28c-6a56-45a3-c144-e561cff9fa42");
   public static final UUID ACROSS_UUID = UUID.fromString("42faf9cf-61e5-44c1-a345-566a8ce2376d");
   public static final UUID HID_UUID = UUID.fromString("00001124-0000-1000-8000-00805f9b34fb");
   public static final String SERVICE_NAME = "AcrossService";
}
