package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save data: record 1 holds the settings and the campaign, records 2 to 9 one game each, at
 * these offsets: 0-10 six grade counts, 20-26 best time per level (tenths of a second) with its
 * day at 28+, month at 32+ and year-2000 at 36+, 40-119 the last ten times per level, 124-171 six
 * grade limits per level, 184 rounds played, 186 the campaign hint's grade, 187 best grade + 1,
 * 189+ the calendar lights' grades by level, 192 levels open.
 */
public final class ItemScreen {
   public static int index;
   /** items[13] is the campaign's difficulty. */
   public static byte[] items = new byte[16];
   public static long playMillis;
   public static int roundsFinished;
   public static int roundsLeft;
   private static byte[][] games = new byte[8][193];

   public static void init(int unused) {
   }

   public static int statValue(int game, int offset) {
      return (short)(games[game][offset] << 8 | games[game][offset + 1] & 255);
   }

   public static int readStat(int game, int offset) {
      return games[game][offset];
   }

   static void putShort(int game, int offset, int value) {
      games[game][offset] = (byte)(value >> 8);
      games[game][offset + 1] = (byte)value;
   }

   static void putByte(int game, int offset, int value) {
      games[game][offset] = (byte)value;
   }

   public static void load() {
      GameMain.selectedIndex = -1;
      LightsScreen.currentLevel = -1;
      LightsScreen.hintIndex = -1;
      for(int g = 0; g < 8; ++g) {
         games[g][186] = 5;
         games[g][192] = 1;
      }

      try {
         RecordStore rs = WorldMap.store;
         if (rs.getNumRecords() < 9) {
            return;
         }

         DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
         GameMain.selectedIndex = in.readByte();
         GameMain.hero.soundOn = in.readBoolean();
         GameMain.hero.vibrationOn = in.readBoolean();
         LightsScreen.currentLevel = in.readInt();
         LightsScreen.hintIndex = in.readInt();
         LightsScreen.score = in.readInt();
         LightsScreen.scorePercent = in.readInt();
         LightsScreen.bestRank = in.readInt();
         in.readFully(items);
         LightsScreen.difficulty = items[13];
         playMillis = in.readLong();
         roundsFinished = in.readInt();
         roundsLeft = in.readInt();
         for(int g = 0; g < 8; ++g) {
            games[g] = rs.getRecord(g + 2);
         }
      } catch (Exception e) {
      }
   }

   /** Saves everything; a campaign keeps its difficulty in items[13]. */
   public static void refresh() {
      if (GameState.gameMode == 1 || GameState.gameMode == 3) {
         items[13] = LightsScreen.difficulty;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(GameMain.selectedIndex);
         out.writeBoolean(GameMain.hero.soundOn);
         out.writeBoolean(GameMain.hero.vibrationOn);
         out.writeInt(LightsScreen.currentLevel);
         out.writeInt(LightsScreen.hintIndex);
         out.writeInt(LightsScreen.score);
         out.writeInt(LightsScreen.scorePercent);
         out.writeInt(LightsScreen.bestRank);
         out.write(items);
         out.writeLong(playMillis);
         out.writeInt(roundsFinished);
         out.writeInt(roundsLeft);
         RecordStore rs = WorldMap.store;
         byte[] b = bytes.toByteArray();
         for(int r = 1; r <= 9; ++r) {
            byte[] data = r == 1 ? b : games[r - 2];
            if (rs.getNumRecords() < r) {
               rs.addRecord(data, 0, data.length);
            } else {
               rs.setRecord(r, data, 0, data.length);
            }
         }
      } catch (Exception e) {
      }
   }
}
