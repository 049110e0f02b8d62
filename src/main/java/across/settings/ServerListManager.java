/*
 * Keeps up to ten Bluetooth server devices in SharedPreferences as a count, a current index and
 * numbered address and name keys. Unused slots hold the FF:FF:FF:FF:FF:FF address and "Unknown
 * device" name, and that address also serves as the no-selection value. refreshServerList rebuilds
 * the list from the adapter's paired devices, the getters read it back with range checks, and
 * clearServerList and setCurrentServerIndex rewrite it. getDeviceList separately offers
 * class-filtered paired devices not yet in the list.
 */
package across.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class ServerListManager {

   /**
    * Puts saved servers that are still paired first, in saved order, then other paired devices
    * advertising both HID and an Across UUID, up to ten in all. The old current address stays
    * current if it survives, otherwise the first entry is chosen. A null adapter clears the list
    * and a disabled adapter leaves it untouched. With no paired devices or no qualifying entries,
    * the list is also cleared.
    */
   public static void refreshServerList(BluetoothAdapter adapter, SharedPreferences preferences) {
      if(adapter == null) {
         clearServerList(preferences);
         return;
      }

      if(!adapter.isEnabled()) {
         return;
      }

      Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
      // A null or empty paired set falls through to the clear at the end.
      if(bondedDevices != null && bondedDevices.size() > 0) {
         // Ten slots match the ten numbered preference keys; both loops stop adding once count
         // reaches 10.
         String[] addresses = new String[10];
         String[] names = new String[10];
         String[] savedAddresses = getServerList(preferences, true);
         // Read before anything is written, so the previous selection can be carried over.
         String current = getCurrentServerAddress(preferences);
         int count = 0;
         if(savedAddresses != null) {
            // Keep the saved servers that are still paired, in their saved order
            for(int saved = 0; saved < savedAddresses.length && count < 10; ++saved) {
               for(BluetoothDevice device : bondedDevices) {
                  // Addresses compare ignoring case, a saved entry without a paired match is
                  // dropped, and the break adds at most one device per saved entry.
                  if(device.getAddress().equalsIgnoreCase(savedAddresses[saved])) {
                     addresses[count] = savedAddresses[saved];
                     names[count] = device.getName();
                     // A device with no name is listed under its address.
                     if(names[count] == null) {
                        names[count] = addresses[count];
                     }

                     ++count;
                     break;
                  }
               }
            }
         }

         // Add paired devices offering both HID and an Across service
         for(BluetoothDevice device : bondedDevices) {
            if(count >= 10) {
               break;
            }

            // Devices reporting no UUIDs are skipped.
            ParcelUuid[] uuids = device.getUuids();
            if(uuids == null) {
               continue;
            }

            boolean hasHid = false;
            boolean hasAcross = false;

            // Either Across UUID counts, and the scan stops as soon as both kinds have been seen.
            for(ParcelUuid parcelUuid : uuids) {
               UUID uuid = parcelUuid.getUuid();
               if(uuid.compareTo(AcrossUuids.ACROSS_UUID) == 0) {
                  hasAcross = true;
                  if(hasHid) {
                     break;
                  }
               } else if(uuid.compareTo(AcrossUuids.ACROSS_ALT_UUID) == 0) {
                  hasAcross = true;
                  if(hasHid) {
                     break;
                  }
               } else if(uuid.compareTo(AcrossUuids.HID_UUID) == 0) {
                  hasHid = true;
                  if(hasAcross) {
                     break;
                  }
               }
            }

            if(hasHid && hasAcross) {
               boolean listed = false;
               int index = 0;

               // Checks the entries already collected, so a device kept from the saved list is not
               // added twice. Example: saved A and B, with paired A, B and C all qualifying, gives
               // A, B, C and count 3.
               while(true) {
                  if(index < count) {
                     if(!device.getAddress().equalsIgnoreCase(addresses[index])) {
                        ++index;
                        continue;
                     }

                     listed = true;
                  }

                  if(!listed) {
                     addresses[count] = device.getAddress();
                     names[count] = device.getName();
                     if(names[count] == null) {
                        names[count] = addresses[count];
                     }

                     ++count;
                  }
                  break;
               }
            }
         }

         // A current address that did not survive the rebuild is reset to the sentinel, which then
         // selects the first entry. Example: old current C is unpaired and the list is A, B, so A
         // becomes current at index 0.
         if(!current.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
            boolean found = false;
            for(int index = 0; index < count; ++index) {
               if(current.equalsIgnoreCase(addresses[index])) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               current = "FF:FF:FF:FF:FF:FF";
            }
         }

         if(current.equalsIgnoreCase("FF:FF:FF:FF:FF:FF") && count > 0) {
            current = addresses[0];
         }

         // With count above zero the chosen address is always among the entries, so the final
         // clear is reached only when nothing was collected.
         for(int currentIndex = 0; currentIndex < count; ++currentIndex) {
            if(current.equalsIgnoreCase(addresses[currentIndex])) {
               SharedPreferences.Editor editor = preferences.edit();
               if(editor != null) {
                  editor.putInt("server_list_count", count);
                  editor.putInt("server_list_current", currentIndex);

                  // All ten slots are rewritten, so leftovers from a longer previous list become
                  // the sentinel address and Unknown device.
                  for(int slot = 0; slot < 10; ++slot) {
                     String addressKey = String.format(Locale.US, "%s%d", new Object[]{"server_list_addr_", Integer.valueOf(slot)});
                     String address;
                     if(slot < count) {
                        address = addresses[slot];
                     } else {
                        address = "FF:FF:FF:FF:FF:FF";
                     }

                     editor.putString(addressKey, address);
                     String nameKey = String.format(Locale.US, "%s%d", new Object[]{"server_list_name_", Integer.valueOf(slot)});
                     String name;
                     if(slot < count) {
                        name = names[slot];
                     } else {
                        name = "Unknown device";
                     }

                     editor.putString(nameKey, name);
                  }

                  editor.apply();
               }

               return;
            }
         }
      }

      clearServerList(preferences);
   }

   /**
    * Lists paired devices that are not already saved servers and whose full or major Bluetooth
    * class equals the checked value, as addresses or as names. A null name falls back to the
    * address. Returns null for a null or disabled adapter, no paired devices or no match, never an
    * empty array.
    */
   public static String[] getDeviceList(BluetoothAdapter adapter, SharedPreferences preferences, boolean useAddress) {
      if(adapter == null) {
         return null;
      } else if(!adapter.isEnabled()) {
         return null;
      } else {
         Set bondedDevices = adapter.getBondedDevices();
         if(bondedDevices == null) {
            return null;
         } else if(bondedDevices.size() <= 0) {
            return null;
         } else {
            // Null here, when the stored count is 0 or above 10, means no device is treated as
            // already saved.
            String[] savedAddresses = getServerList(preferences, true);
            // Sized for every paired device, then trimmed to count; five paired devices with two
            // matches yield a two-element array.
            String[] entries = new String[bondedDevices.size()];
            Iterator iterator = bondedDevices.iterator();
            int count = 0;

            while(iterator.hasNext()) {
               BluetoothDevice device = (BluetoothDevice)iterator.next();
               boolean alreadySaved;
               if(savedAddresses != null) {
                  String[] saved = savedAddresses;
                  int savedCount = savedAddresses.length;
                  int index = 0;

                  while(true) {
                     if(index < savedCount) {
                        if(!device.getAddress().equalsIgnoreCase(saved[index])) {
                           ++index;
                           continue;
                        }

                        alreadySaved = true;
                        break;
                     }

                     alreadySaved = false;
                     break;
                  }
               } else {
                  alreadySaved = false;
               }

               if(!alreadySaved) {
                  int deviceClass = device.getBluetoothClass().getDeviceClass();
                  int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
                  if(deviceClass == 1344 || majorDeviceClass == 256) {
                     if(useAddress) {
                        entries[count] = device.getAddress();
                     } else {
                        entries[count] = device.getName();
                     }

                     if(!useAddress && entries[count] == null) {
                        entries[count] = device.getAddress();
                     }

                     ++count;
                  }
               }
            }

            String[] result;
            if(count > 0) {
               result = Arrays.copyOf(entries, count);
            } else {
               result = null;
            }

            return result;
         }
      }
   }

   /**
    * Returns the address at the stored current index, or the sentinel when the count is outside
    * 1..10 or the index is outside 0..count-1. Example: count 3 with current 3, or current -1
    * after a clear, gives the sentinel.
    */
   public static String getCurrentServerAddress(SharedPreferences preferences) {
      int count = preferences.getInt("server_list_count", 0);
      int current = preferences.getInt("server_list_current", -1);
      if(count > 0 && count <= 10 && current >= 0 && current < count) {
         String key = String.format(Locale.US, "%s%d", new Object[]{"server_list_addr_", Integer.valueOf(current)});
         return preferences.getString(key, "FF:FF:FF:FF:FF:FF");
      } else {
         return "FF:FF:FF:FF:FF:FF";
      }
   }

   /**
    * Same range checks as getCurrentServerAddress but on the name keys, and null preferences also
    * give Unknown device.
    */
   public static String getCurrentServerName(SharedPreferences preferences) {
      String name;
      if(preferences == null) {
         name = "Unknown device";
      } else {
         int count = preferences.getInt("server_list_count", 0);
         int current = preferences.getInt("server_list_current", -1);
         if(count > 0 && count <= 10 && current >= 0 && current < count) {
            String key = String.format(Locale.US, "%s%d", new Object[]{"server_list_name_", Integer.valueOf(current)});
            name = preferences.getString(key, "Unknown device");
         } else {
            name = "Unknown device";
         }
      }

      return name;
   }

   /**
    * Returns the stored addresses or names for slots 0..count-1, or null when the count is 0,
    * negative or above 10; a missing key reads as the sentinel value.
    */
   public static String[] getServerList(SharedPreferences preferences, boolean addresses) {
      int count = preferences.getInt("server_list_count", 0);
      String[] result = null;
      if(count > 0) {
         int size = count;
         if(count <= 10) {
            String[] entries = new String[size];

            for(int index = 0; index < size; ++index) {
               String key;
               if(addresses) {
                  Locale addressLocale = Locale.US;
                  Object[] addressArgs = new Object[]{"server_list_addr_", Integer.valueOf(index)};
                  key = String.format(addressLocale, "%s%d", addressArgs);
                  entries[index] = preferences.getString(key, "FF:FF:FF:FF:FF:FF");
               } else {
                  Locale nameLocale = Locale.US;
                  Object[] nameArgs = new Object[]{"server_list_name_", Integer.valueOf(index)};
                  key = String.format(nameLocale, "%s%d", nameArgs);
                  entries[index] = preferences.getString(key, "Unknown device");
               }
            }

            result = entries;
         }
      }

      return result;
   }

   /**
    * Sets the count to 0, the current index to -1 and all ten slots to the sentinel values;
    * returns false only when edit() gives null.
    */
   public static boolean clearServerList(SharedPreferences preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      boolean cleared = false;
      if(editor != null) {
         editor.putInt("server_list_count", 0);
         editor.putInt("server_list_current", -1);

         for(int slot = 0; slot < 10; ++slot) {
            String addressKey = String.format(Locale.US, "%s%d", new Object[]{"server_list_addr_", Integer.valueOf(slot)});
            editor.putString(addressKey, "FF:FF:FF:FF:FF:FF");
            String nameKey = String.format(Locale.US, "%s%d", new Object[]{"server_list_name_", Integer.valueOf(slot)});
            editor.putString(nameKey, "Unknown device");
         }

         editor.apply();
         cleared = true;
      }

      return cleared;
   }

   /**
    * Writes the index only when it lies inside the stored list; count 2 with index 2 changes
    * nothing and signals nothing.
    */
   public static void setCurrentServerIndex(SharedPreferences preferences, int index) {
      int count = preferences.getInt("server_list_count", 0);
      if(count > 0 && count <= 10 && index >= 0 && index < count) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putInt("server_list_current", index).apply();
         }
      }
   }
}
