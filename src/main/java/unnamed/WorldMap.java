package unnamed;

import javax.microedition.rms.RecordStore;

/** Opens the record store that ItemScreen keeps the save data in. */
public final class WorldMap {
   static RecordStore store;

   public static void init(int unused) {
   }

   public static void load() {
      try {
         store = RecordStore.openRecordStore("save", true);
      } catch (Exception e) {
      }
   }
}
