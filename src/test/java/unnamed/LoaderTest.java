/*
 * Checks the low-level stream readers in Buffers against a hand-built byte array, then uses a
 * running game to check the menu tables it builds and the chunk offsets GameMain computes for
 * strings.bin. The byte layouts match the ones that tools/DataGen writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Test;

public class LoaderTest {
   @Test
   public void streamReadersTakeShortsVarintsRunsAndSkippedBlocks() throws Exception {
      // Traced: 0x81 0x00 is a two-byte varint giving 128, 127 is a one-byte varint, 0xFF 0xFE is
      // the big-endian short -2, and 0 2 is the short 2 that storeEntry keeps.
      Buffers.stream = new ByteArrayInputStream(new byte[] {(byte) 0x81, 0, 127, (byte) 0xFF, (byte) 0xFE,
            0, 2, 9, 9, 5, 6, 7});
      assertEquals(128, Buffers.readUnsigned());
      assertEquals(127, Buffers.readUnsigned());
      assertEquals(-2, Buffers.readShort());
      Buffers.storeEntry(Buffers.readShort());
      byte[] dst = new byte[4];
      // decodeRun reads the remaining bytes into dst from index 1 with count 3, returns 4 and
      // leaves 7 in dst[3].
      assertEquals(4, Buffers.decodeRun(dst, 1, 3));
      assertEquals(7, dst[3]);
      Buffers.selectEntry(0);
      assertEquals(2, Buffers.currentEntry());
      // Selecting an entry that was never stored gives 0 rather than an error.
      Buffers.selectEntry(5);
      assertEquals("no such block", 0, Buffers.currentEntry());
   }

   @Test
   public void theGameReadsItsContainersAndMenuTables() throws Exception {
      Emu e = new Emu(Locale.UK).toMenu();
      short[] t = e.table();
      int[] counts = {9, 2, 8, 4, 8, 2, 5, 11, 2};
      for (int m = 0; m < counts.length; m++) {
         // A menu's entry count is the gap between its start at t[120 + 2m] and the next start at
         // t[122 + 2m].
         assertEquals("entries of menu " + m, counts[m], t[122 + 2 * m] - t[120 + 2 * m]);
      }
      byte[] bytes = (byte[]) e.get("GameState", "curBytes");
      assertEquals("the language menu", -2, bytes[t[136] + 1]);
      assertEquals(t[138], t[45]);
      assertEquals(139, t[46]);
      e.stop();

      byte[] file = Files.readAllBytes(Paths.get("src/main/resources/strings.bin"));
      // The offsets begin after the 2-byte header and 8 little-endian sizes (2 + 16 = 18); each
      // gap equals the stored size, and the last offset equals the file length.
      e.call("GameMain", "loadResourceFile", "/strings.bin", false);
      int[] offsets = (int[]) e.get("GameMain", "resourceOffsets");
      assertEquals(2 + 2 * 8, offsets[0]);
      for (int i = 0; i < 8; i++) {
         assertEquals((file[2 + 2 * i] & 255) + ((file[3 + 2 * i] & 255) << 8), offsets[i + 1] - offsets[i]);
      }
      assertEquals(file.length, offsets[8]);
   }
}
