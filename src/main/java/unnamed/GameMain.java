/*
 * Drives a MIDP game's start-up and screen flow. initialize prepares the classes and puts state 1
 * on a small state stack, and then each frame updateTick and render dispatch on the top state.
 * While that state is 1, loadNextStage runs one numbered loading step per tick, reading packed
 * resources and building eleven byte and short sections. Each section becomes GameState.curBytes
 * and table when its screen is entered. After the splash, the language choice and the sound
 * choice, pushState and popState swap the current section and load or unload each screen's images,
 * while loadResourceFile, readResourceChunk and releaseResources manage one indexed resource file
 * at a time.
 */
package unnamed;

import com.ea.hpc.HPMGMidlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static. The stream, graphics, buf1, buf2, bounds and random fields, and the
 * readShort, readUnsigned, storeEntry, decodeRun, selectEntry and currentEntry calls, are
 * inherited through Buffers.
 */
public final class GameMain extends Buffers {
   public static boolean debugEnabled;
   public static MenuScreen menu;
   public static HPMGMidlet midlet;
   public static Display display;
   public static boolean adsShown;
   public static boolean initialized;
   /**
    * Counts ticks in state 122 while a key in mask 1023 is pressed. It goes back to 0 each time it
    * reaches 470.
    */
   private static int cheatTimer;
   /**
    * Subtracted from GameState.timer on each tick of the timed states. With frameTicks 50, a 3000
    * timer lasts 60 ticks.
    */
   public static int frameTicks;
   /**
    * Index of the next loadNextStage step, from 0 to 14. Any higher value means loading is done,
    * and the loading bar in render grows with it.
    */
   private static int loadStep;
   /**
    * Only written here: 32 on every tick of state 6, and 64 in states 15 and 16.
    */
   public static int scrollLimit;
   public static HeroState hero;
   /**
    * Screen state stack. render and updateTick act only on stateStack[stackTop]. It has room for
    * four entries, so at most three states can sit above the base entry.
    */
   public static byte[] stateStack;
   public static byte stackTop;
   /**
    * Eleven sections indexed by the section numbers that pushState picks. For example, state 14
    * uses section 1 and state 6 uses section 9, and each byte array is paired with the short array
    * at the same index in sectionAttrs.
    */
   public static byte[][] sectionData;
   public static short[][] sectionAttrs;
   private static boolean loadingDone;
   /**
    * 0 when MoreGames_Impl is absent or unrecognised, 1 when a WAP URI is to be used, and 2 for
    * the static form. It is set in loading step 0.
    */
   public static int moreGamesMode;
   public static String moreGamesUri;
   /**
    * Holds the language index during language selection and loading. In states 4 and 17 render
    * also passes it as a sprite index.
    */
   public static int selectedIndex;
   /**
    * In state 120 each pressed key is appended as a decimal digit.
    */
   public static int cheatCode;
   private static String resourcePath;
   /**
    * Absolute byte offsets of each chunk in the current resource file, with one extra closing
    * entry, so chunk i spans offsets i to i+1.
    */
   private static int[] resourceOffsets;
   private static byte[][] resourceChunks;

   /**
    * Must run before the first tick. Every exception is swallowed, so a failing init silently ends
    * the rest of the setup.
    */
   public static void initialize() {
      try {
         GameState.step();
         System.gc();
         // Reading and writing a static field of a class forces that class to be initialised at
         // this point, alongside the explicit init calls.
         Drawer.loaded = Drawer.loaded;
         ImageBank.init(0);
         KeyInput.loaded = KeyInput.loaded;
         HeroState.init(0);
         GameScreen.init(0);
         GameState.init(0);
         TitleScreen.init(0);
         MainMenuScreen.init(0);
         HelpScreen.init(0);
         MusicTrackA.init(0);
         MusicTrackB.init(0);
         MusicTrackC.init(0);
         LightsScreen.init(0);
         MusicTrackD.init(0);
         BattleScreen.init(0);
         CreditsScreen.init(0);
         OptionsScreen.init(0);
         ScoreScreen.init(0);
         PauseScreen.init(0);
         Scroller.init(0);
         SaveScreen.init(0);
         LoadScreen.init(0);
         ResultScreen.init(0);
         MapScreen.init(0);
         SoundBank.init(0);
         DialogScreen.init(0);
         HudBar.init(0);
         Audio.init(0);
         RankingScreen.init(0);
         TutorialScreen.init(0);
         ProgressScreen.init(0);
         NoticeScreen.init(0);
         BootScreen.init(0);
         SplashScreen.init(0);
         Effects.loaded = Effects.loaded;
         CollisionMap.init(0);
         AnimationPlayer.loaded = AnimationPlayer.loaded;
         ResourceLoader.init(0);
         ItemScreen.init(0);
         WorldMap.init(0);
         Canvas.init(0);
         System.gc();
         buf1 = new short[4];
         buf2 = new short[4];
         bounds = new short[4];
         // random and randomAlt refer to the same Random object, while random2 is a separate one.
         randomAlt = random = new Random();
         random2 = new Random();
         // The stack starts with a single entry, state 1, the loading screen. Timer 3000 is the
         // delay used later for the splash once loading ends.
         stackTop = 0;
         (stateStack = new byte[4])[stackTop] = 1;
         GameState.timer = 3000;
      } catch (Exception e) {
      }

   }

   /**
    * Loads the texts for selectedIndex and then the language-dependent entries for section 4. It
    * is called once when state 4 starts, and again from state 122 after the index changes.
    */
   public static void loadInitData() {
      // Each language owns four consecutive chunks. Index 2 uses chunks 8 to 11, two per section.
      ResourceLoader.selectLanguage((byte)selectedIndex);
      System.gc();
      // With readAll false only the chunk table is read. The four chunks this language needs are
      // then fetched one at a time by readResourceChunk.
      loadResourceFile("/strings.bin", false);
      byte[] first = readResourceChunk(selectedIndex << 2);
      byte[] second = readResourceChunk((selectedIndex << 2) + 1);
      System.gc();
      ResourceLoader.loadSection(0, first, second);
      System.gc();
      first = readResourceChunk((selectedIndex << 2) + 2);
      second = readResourceChunk((selectedIndex << 2) + 3);
      // The local arrays still refer to the last two chunks, so loadSection can use them after the
      // resource fields are cleared.
      releaseResources();
      System.gc();
      ResourceLoader.loadSection(1, first, second);

      try {
         stream = "".getClass().getResourceAsStream("/init.bin");
         // The current section and GameState.top are saved, because the entries below are written
         // into section 4 and the caller's section must be current again afterwards.
         byte[] savedBytes = GameState.curBytes;
         short[] savedAttrs = GameState.table;
         short savedPos = GameState.top;
         // The first value in init.bin is read and ignored here. In step 4 it is the count of
         // shared entries.
         readUnsigned();
         GameState.curBytes = sectionData[4];
         GameState.table = sectionAttrs[4];

         // Stores one value per language index below selectedIndex, so language 2 reads and stores
         // two values.
         for(int i = 0; i < selectedIndex; ++i) {
            storeEntry(readShort());
         }

         MainMenuScreen.load();
         GameState.curBytes = savedBytes;
         GameState.table = savedAttrs;
         GameState.top = savedPos;
         stream.close();
      } catch (Exception e) {
      }

      stream = null;
      System.gc();
   }

   /**
    * Opens a screen from a command number. The commands map to states as 0→7, 1→14, 2→13, 3→8,
    * 4→10, 5→11, 6→9 and 7→12, and any other command only updates the difficulty.
    */
   public static void handleCommand(int command, int arg) {
      // In game modes 0 and 4 the difficulty is 0, and in mode 2 it is left unchanged. Any other
      // mode copies items[13].
      if (GameState.gameMode == 0 || GameState.gameMode == 4) {
         LightsScreen.difficulty = 0;
      } else if (GameState.gameMode != 2) {
         LightsScreen.difficulty = ItemScreen.items[13];
      }

      switch(command) {
      case 0:
         // The push comes first, so the state's section is already GameState.curBytes and table,
         // and its images are loaded, when the screen's play or open call runs.
         pushState((byte)7);
         MusicTrackA.play(arg);
         break;
      case 1:
         pushState((byte)14);
         BattleScreen.start(arg);
         return;
      case 2:
         pushState((byte)13);
         MusicTrackD.play(arg);
         break;
      case 3:
         pushState((byte)8);
         TitleScreen.open(arg);
         break;
      case 4:
         pushState((byte)10);
         MainMenuScreen.open(arg);
         break;
      case 5:
         pushState((byte)11);
         HelpScreen.open(arg);
         break;
      case 6:
         pushState((byte)9);
         MusicTrackB.play(arg);
         break;
      case 7:
         pushState((byte)12);
         MusicTrackC.play(arg);
      }

   }

   /**
    * Runs one loading step per call from state 1. If a step throws, the increment is skipped and
    * the same step runs again on the next tick.
    */
   private static void loadNextStage() {
      try {
         switch(loadStep) {
         case 0: {
            hero = new HeroState();
            moreGamesMode = 0;
            // The two application properties are read from the MIDlet's descriptor. A missing
            // property gives null.
            String impl = midlet.getAppProperty("MoreGames_Impl");
            moreGamesUri = midlet.getAppProperty("MoreGames_WAP_URI");
            if (impl != null) {
               String mode = impl.toLowerCase();
               // Trace: "static" gives 2. "wap" gives 1 with a non-blank URI and otherwise 0.
               // "wapstatic" gives 1 with a non-blank URI and otherwise 2, and any other value
               // gives 0.
               if (!mode.equals("static")) {
                  if (mode.equals("wap") && moreGamesUri != null && moreGamesUri.trim().length() > 0) {
                     moreGamesMode = 1;
                     break;
                  }
                  if (!mode.equals("wapstatic")) {
                     break;
                  }
                  if (moreGamesUri != null && moreGamesUri.trim().length() > 0) {
                     moreGamesMode = 1;
                     break;
                  }
               }

               moreGamesMode = 2;
            }
            break;
         }
         case 1:
            WorldMap.load();
            ItemScreen.load();
            break;
         case 2: {
            // readAll is true, and only chunk 0 is used. It is held in a local before the resource
            // fields are released.
            loadResourceFile("/base.bin", true);
            byte[] data = resourceChunks[0];
            releaseResources();
            System.gc();
            ResourceLoader.loadBlock(data);
            System.gc();
            break;
         }
         case 3:
            Drawer.frames = new short[16][];
            // For each of 16 frames the file holds a count followed by that many shorts.
            stream = "".getClass().getResourceAsStream("/mfa.bin");

            for(int i = 0; i < 16; ++i) {
               short n = readShort();
               short[] frame = Drawer.frames[i] = new short[n];

               for(int j = 0; j < n; ++j) {
                  frame[j] = readShort();
               }
            }

            stream.close();
            stream = null;
            break;
         case 4: {
            // This stream stays open across steps 4 to 12 and is closed in step 12. Each step in
            // that range reads the next part of init.bin in turn, so their order must not change.
            stream = "".getClass().getResourceAsStream("/init.bin");
            int count = stream.read();

            for(int i = 0; i < count; ++i) {
               storeEntry(readShort());
            }

            // All eleven slots are created here. Each later step makes one slot current and fills
            // it.
            sectionData = new byte[11][];
            sectionAttrs = new short[11][];
            // Each section is made current before its loader runs, because the loaders write
            // through GameState.curBytes and table.
            GameState.curBytes = sectionData[9] = new byte[1024];
            GameState.table = sectionAttrs[9] = new short[1024];
            // Builds section 9, which states 5 and 6 and popState later use for the main menu.
            GameScreen.buildMenuTable();
            GameState.curBytes = sectionData[3] = new byte[10240];
            GameState.table = sectionAttrs[3] = new short[4096];
            TitleScreen.load();
            break;
         }
         case 5: {
            // Section 6 for MusicTrackB, which pushState selects for state 9.
            GameState.curBytes = sectionData[6] = new byte[1024];
            GameState.table = sectionAttrs[6] = new short[2048];
            MusicTrackB.load();
            GameState.curBytes = sectionData[0] = new byte[1024];
            GameState.table = sectionAttrs[0] = new short[2048];
            // A leading short in this part of the stream is read and ignored, and the same happens
            // in steps 8 and 9.
            readShort();
            MusicTrackA.position = 0;
            MusicTrackA.shift = 8;
            // decodeRun writes into curBytes from the given position and returns the position
            // after the run. Each loop below records a start position in table before decoding,
            // then one closing position, so a group of n runs takes n+1 slots.
            short prev = decodeRun(GameState.curBytes, 0, 137);
            // Slots below top are set directly (45, 46, 53 below). This parser starts its
            // tables at 74, the others at 54.
            GameState.top = 74;
            // MusicTrackA.startOffset marks where its first table group begins. Example: with two
            // runs of lengths 3 and 5 after the 137-byte block, table[74]=137, table[75]=140 and
            // table[76]=145.
            MusicTrackA.startOffset = 74;
            MusicTrackA.count = (short)readUnsigned();

            for(int i = 0; i < MusicTrackA.count; ++i) {
               GameState.table[GameState.top++] = prev;
               prev = decodeRun(GameState.curBytes, prev, readUnsigned());
            }

            GameState.table[GameState.top++] = prev;
            MusicTrackA.first = prev;
            MusicTrackA.totalLen = 0;
            // In the second group the stored lengths count units of 8 bytes. A length of 4 decodes
            // 32 bytes, and totalLen gains 4.
            short runCount = (short)readUnsigned();
            MusicTrackA.offsetB = GameState.top;

            for(int i = 0; i < runCount; ++i) {
               GameState.table[GameState.top++] = prev;
               short len = (short)readUnsigned();
               MusicTrackA.totalLen += len;
               prev = decodeRun(GameState.curBytes, prev, len << 3);
            }

            GameState.table[GameState.top++] = prev;
            MusicTrackA.offsetC = GameState.top;
            // The count of the third group is also kept in table[53]. The same layout of slots 45,
            // 46 and 53 closes steps 8 and 9.
            short n = GameState.table[53] = (short)readUnsigned();

            for(int i = 0; i < n; ++i) {
               GameState.table[GameState.top++] = prev;
               prev = decodeRun(GameState.curBytes, prev, readUnsigned());
            }

            GameState.table[GameState.top++] = prev;
            // table[45] keeps the end of all decoded data and table[46] the next free table slot.
            GameState.table[45] = prev;
            GameState.table[46] = GameState.top;
            break;
         }
         case 6:
            // Section 4 is allocated here without a loader. loadInitData later fills it with the
            // language-dependent entries.
            GameState.curBytes = sectionData[4] = new byte[4096];
            GameState.table = sectionAttrs[4] = new short[4096];
            break;
         case 7:
            GameState.curBytes = sectionData[5] = new byte[1024];
            GameState.table = sectionAttrs[5] = new short[2048];
            HelpScreen.load();
            break;
         case 8: {
            GameState.curBytes = sectionData[7] = new byte[6144];
            GameState.table = sectionAttrs[7] = new short[2048];
            readShort();
            GameState.top = 54;
            short pos;
            // Decodes a leading block, then entryCount*6 bytes. With entryCount 4 that is 24
            // bytes, and start marks where that block begins.
            MusicTrackC.head = pos = decodeRun(GameState.curBytes, 0, readUnsigned());
            MusicTrackC.total = 0;
            MusicTrackC.entryCount = (short)readUnsigned();
            MusicTrackC.start = pos;
            MusicTrackC.head = pos = decodeRun(GameState.curBytes, pos, MusicTrackC.entryCount * 6);
            MusicTrackC.total = 0;
            MusicTrackC.entryIdx = GameState.top;

            for(int i = 0; i < MusicTrackC.entryCount; ++i) {
               GameState.table[GameState.top++] = pos;
               short len = (short)readUnsigned();
               MusicTrackC.total += len;
               // Each entry's length is in units of 5 bytes, and total sums the unscaled lengths.
               pos = decodeRun(GameState.curBytes, pos, len * 5);
            }

            GameState.table[GameState.top++] = pos;
            MusicTrackC.endIdx = GameState.top;
            short n = GameState.table[53] = (short)readUnsigned();

            for(int i = 0; i < n; ++i) {
               GameState.table[GameState.top++] = pos;
               pos = decodeRun(GameState.curBytes, pos, readUnsigned());
            }

            GameState.table[GameState.top++] = pos;
            GameState.table[45] = pos;
            GameState.table[46] = GameState.top;
            break;
         }
         case 9: {
            GameState.curBytes = sectionData[2] = new byte[1024];
            GameState.table = sectionAttrs[2] = new short[2048];
            readShort();
            short pos = 0;
            GameState.top = 54;
            MusicTrackD.noteCount = (short)readUnsigned();
            MusicTrackD.pos = 0;
            short base;
            // noteCount and altCount each count 2-byte items. noteCount 10 gives 20 bytes, and
            // base is where the alt block starts.
            MusicTrackD.base = base = decodeRun(GameState.curBytes, pos, MusicTrackD.noteCount << 1);
            MusicTrackD.altCount = (short)readUnsigned();
            pos = decodeRun(GameState.curBytes, base, MusicTrackD.altCount << 1);
            MusicTrackD.end = pos;
            short runCount = (short)readUnsigned();
            MusicTrackD.startIdx = GameState.top;

            for(int i = 0; i < runCount; ++i) {
               GameState.table[GameState.top++] = pos;
               short len = (short)readUnsigned();
               // Each run length counts 15-byte items.
               pos = decodeRun(GameState.curBytes, pos, len * 15);
            }

            GameState.table[GameState.top++] = pos;
            MusicTrackD.endIdx = GameState.top;
            short n = GameState.table[53] = (short)readUnsigned();

            for(int i = 0; i < n; ++i) {
               GameState.table[GameState.top++] = pos;
               pos = decodeRun(GameState.curBytes, pos, readUnsigned());
            }

            GameState.table[GameState.top++] = pos;
            GameState.table[45] = pos;
            GameState.table[46] = GameState.top;
            break;
         }
         case 10:
            GameState.curBytes = sectionData[1] = new byte[16384];
            GameState.table = sectionAttrs[1] = new short[4096];
            BattleScreen.load();
            break;
         case 11:
            GameState.curBytes = sectionData[8] = new byte[1024];
            GameState.table = sectionAttrs[8] = new short[1024];
            LightsScreen.loadLevelData();
            break;
         case 12: {
            CollisionMap.load();
            // Section 10 gets an empty byte array and only its short table is used.
            GameState.curBytes = sectionData[10] = new byte[0];
            GameState.table = sectionAttrs[10] = new short[1024];
            // One 1616-short buffer is shared by GameState.buffer and Effects.data, so writes
            // through either are seen by both.
            short[] buffer = new short[1616];
            GameState.buffer = buffer;
            Effects.data = buffer;
            Effects.offset = 0;
            Effects.kindCount = 0;
            Effects.bitCount = 16;
            Effects.decodeTable();
            Effects.decodeData();
            // This close ends the stream opened in step 4.
            stream.close();
            stream = null;
            LightsScreen.loadMask();
            break;
         }
         case 13: {
            // All twelve chunks are read at once and kept in locals, so they outlive
            // releaseResources.
            loadResourceFile("/fonts.bin", true);
            byte[] chunk0 = resourceChunks[0];
            byte[] chunk1 = resourceChunks[1];
            byte[] chunk2 = resourceChunks[2];
            byte[] chunk3 = resourceChunks[3];
            byte[] chunk4 = resourceChunks[4];
            byte[] chunk5 = resourceChunks[5];
            byte[] chunk6 = resourceChunks[6];
            byte[] chunk7 = resourceChunks[7];
            byte[] chunk8 = resourceChunks[8];
            byte[] chunk9 = resourceChunks[9];
            byte[] chunk11 = resourceChunks[11];
            byte[] chunk10 = resourceChunks[10];
            releaseResources();
            System.gc();
            // The data is registered before loadImage is asked for these slots. Chunks 3, 6 and 9
            // are each used alone for one slot and as the first part of two paired slots.
            ImageBank.setData(24, chunk3);
            ImageBank.setData(20, chunk3, chunk4);
            ImageBank.setData(21, chunk3, chunk5);
            ImageBank.setData(25, chunk6);
            ImageBank.setData(23, chunk6, chunk7);
            ImageBank.setData(18, chunk6, chunk8);
            ImageBank.setData(26, chunk9);
            ImageBank.setData(22, chunk9, chunk11);
            ImageBank.setData(27, chunk9, chunk10);
            // The three font images are built from slots 24, 26 and 25 with chunks 0, 2 and 1.
            Canvas.fontImages[0] = ResourceLoader.loadFont(ImageBank.loadImage(24), chunk0);
            Canvas.fontImages[1] = ResourceLoader.loadFont(ImageBank.loadImage(26), chunk2);
            Canvas.fontImages[2] = ResourceLoader.loadFont(ImageBank.loadImage(25), chunk1);
            System.gc();
            break;
         }
         case 14:
            ImageBank.loadImage(7);
            ImageBank.loadImage(16);
            ImageBank.loadImage(17);
            ImageBank.loadImage(15);
            break;
         default:
            // After step 14 the loading screen stays until the timer runs out. The top state then
            // becomes 2, which shows image 17, and the timer is reset for that screen.
            if (GameState.timer <= 0) {
               stateStack[stackTop] = 2;
               ImageBank.unloadImage(16);
               GameState.timer = 3000;
               KeyInput.keyState = 0;
            }
         }

         ++loadStep;
      } catch (Exception e) {
      }

   }

   /**
    * Draws the top state on a 352 by 416 area centred at 176, 208. Several states only clear the
    * screen or hand off to one screen's draw call.
    */
   public static void render() {
      switch(stateStack[stackTop]) {
      case 0:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, 416);
         return;
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, 416);
         Image image = ImageBank.loadImage(16);
         // The image is centred. For a height of 100 its top edge is at 158.
         graphics.drawImage(image, 176 - (image.getWidth() >> 1), 208 - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
         // Once loadStep passes 14 only the image is drawn.
         if (loadStep <= 14) {
            graphics.setColor(0xFFFFFF);
            // The bar sits 18 pixels below the bottom edge of the centred image. For a height of
            // 100, (416+100)/2 + 18 = 276.
            int barY = (416 + image.getHeight() >> 1) + 18;
            graphics.drawRect(125, barY, 103, 4);
            // The fill grows by 7 pixels per step inside the 103-pixel frame. At step 5 it runs to
            // x=161, and at step 14 to 224, just inside the frame's right edge at 228.
            graphics.drawLine(127, barY + 2, 126 + loadStep * 7, barY + 2);
            graphics.setColor(0x3F3F3F);
            graphics.drawLine(127, barY + 1, 126 + loadStep * 7, barY + 1);
            graphics.drawLine(127, barY + 3, 126 + loadStep * 7, barY + 3);
            return;
         }
         break;
      case 2:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, 416);
         image = ImageBank.loadImage(17);
         graphics.drawImage(image, 176 - (image.getWidth() >> 1), 208 - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
         return;
      case 3:
         graphics.fillRect(0, 0, 352, 416);
         Canvas.setFont(6);
         int languageCount = ResourceLoader.languageNames.length;
         int width = 0;
         // This centres the list vertically. Example: 3 languages with lineHeight 15 start at 208 -
         // 30 = 178.
         int y = 208 - (languageCount * (Canvas.lineHeight + 5) >> 1);

         for(int i = 0; i < languageCount; ++i) {
            if (selectedIndex == i) {
               // Text ids for language names are negative, so language 0 is -1 and language 2 is
               // -3. The markers sit 5 pixels outside each side of the selected name.
               width = Canvas.measureWidth(-i - 1);
               Canvas.drawChar('<', 176 - (width >> 1) - 5 - Canvas.charWidth('<'), y);
               Canvas.drawChar('>', 176 + (width >> 1) + 5, y);
            }

            Canvas.drawText(-i - 1, 176, y, 1);
            y += Canvas.lineHeight + 5;
         }

         Drawer.drawSprite(12, 89, 10, 406);
         return;
      case 4:
         Drawer.drawSprite(15, selectedIndex, 0, 0);
         return;
      case 5:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, 416);
         Canvas.setFont(6);
         // Draws the sound prompt with text 110 in a box, then texts 114 and 115 in the bottom
         // corners.
         Canvas.drawTextBox(110, 5, 208, 342, 1, 30);
         Canvas.drawText(114, 5, 392, 4);
         Canvas.drawText(115, 347, 392, 8);
         return;
      default:
         break;
      case 6:
         GameScreen.draw();
         return;
      case 7:
         GameState.step();
         GameState.flush();
         if (GameState.moreGamesEnabled && CollisionMap.active) {
            CollisionMap.draw();
         }

         return;
      case 8:
         TitleScreen.draw();
         return;
      case 9:
         MusicTrackB.draw();
         return;
      case 10:
         MainMenuScreen.draw();
         return;
      case 11:
         HelpScreen.draw();
         return;
      case 12:
      case 13:
         GameState.step();
         GameState.flush();
         if (GameState.moreGamesEnabled && CollisionMap.active) {
            CollisionMap.draw();
         }

         return;
      case 14:
         BattleScreen.draw();
         return;
      case 15:
         LightsScreen.draw();
         return;
      case 16:
         // While GameState.state is 4 or 6, nothing is drawn for state 16.
         if (GameState.state != 4 && GameState.state != 6) {
            GameState.step();
            GameState.flush();
            return;
         }
         break;
      case 17:
         graphics.setClip(0, 0, 352, 416);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, 416);
         short sprId = Drawer.spriteFrame(14, -32768, selectedIndex);
         Drawer.measureSprite(14, sprId, 0, 0, bounds);
         // Centres the measured sprite. A width of 200 gives x = (352-200)>>1 = 76.
         Drawer.drawSprite(14, sprId, 352 - (bounds[2] - bounds[0]) >> 1, 416 - (bounds[3] - bounds[1]) >> 1);
         return;
      case 18: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 352, 416);
         Drawer.drawSprite(12, 0, 176, 208);
         Canvas.setFont(2);
         // Text 23 is centred on y=208 by raising it half a line height.
         Canvas.drawText(23, 176, 208 - (Canvas.lineHeight >> 1), 1);
         Drawer.drawSprite(12, 24, 222, 232);
         Drawer.drawSprite(12, 32, 130, 184);
         Drawer.drawSprite(12, 16, 176, 416);
         Drawer.measureSprite(12, 16, 176, 416, bounds);
         int barY = bounds[1] + 22;
         Drawer.drawSprite(12, 89, bounds[0] + 17, barY);
      }
      }

   }

   /**
    * Advances the top state by one tick. It returns true only from state 6, when the menu reports
    * a choice whose entry is 2 or more, or from state 17 when its timer or key ends it.
    */
   public static boolean updateTick() {
      boolean done = false;
      switch(stateStack[stackTop]) {
      case 1:
         // Any pending key subtracts 6000, so a key ends a 3000 timer in one tick.
         GameState.timer -= KeyInput.keyState == 0 ? frameTicks : 6000;
         loadNextStage();
         break;
      case 2:
         GameState.timer -= KeyInput.keyState == 0 ? frameTicks : 6000;
         if (GameState.timer <= 0) {
            ImageBank.unloadImage(17);
            KeyInput.keyState = 0;
            GameState.timer = 3000;
            // A negative result asks for a choice. -3 becomes selectedIndex 2, so the language
            // list opens with that entry selected, while a non-negative result skips the list.
            int language = ResourceLoader.findLanguage(selectedIndex, midlet);
            if (language < 0) {
               selectedIndex = -1 - language;
               stateStack[stackTop] = 3;
               break;
            }

            selectedIndex = language;
            stateStack[stackTop] = 4;
         }
         break;
      case 3:
         if (KeyInput.isPressed(49184)) {
            stateStack[stackTop] = 4;
            ItemScreen.refresh();
         } else if (KeyInput.isPressed(1028)) {
            if (selectedIndex > 0) {
               --selectedIndex;
            }
         } else if (KeyInput.isPressed(4352) && selectedIndex < ResourceLoader.languageNames.length - 1) {
            ++selectedIndex;
         }

         // Keys are cleared each tick so one press moves the selection only once.
         KeyInput.keyState = 0;
         break;
      case 4:
         // The timer is still exactly 3000 only on the first tick after entering state 4, so the
         // texts load once before the countdown.
         if (GameState.timer == 3000) {
            loadInitData();
         }

         GameState.timer -= KeyInput.keyState == 0 ? frameTicks : 6000;
         if (GameState.timer <= 0) {
            KeyInput.keyState = 0;
            ImageBank.unloadImage(15);
            stateStack[stackTop] = 5;
         }
         break;
      case 5:
         // The state is left only when a key in mask 98304 is pressed. soundOn is true if that key
         // is also in mask 32768.
         if (KeyInput.isPressed(98304)) {
            hero.soundOn = KeyInput.isPressed(32768);
            // & -4 clears the two lowest bits before the sound entry is set. Example: 7 becomes 4 |
            // 2 = 6 with the sound off.
            sectionAttrs[9][133] = (short)(sectionAttrs[9][133] & -4 | (hero.soundOn ? 1 : 2));
            // The top entry is replaced rather than pushed, so the menu state 6 becomes the
            // stack's base.
            stateStack[stackTop] = 6;
            GameState.curBytes = sectionData[9];
            GameState.table = sectionAttrs[9];
            hero.playTune(5, true);
            GameScreen.showMainMenu();
            GameState.step();
            KeyInput.keyState = 0;
         }
         break;
      case 6:
         scrollLimit = 32;
         // selectEntry(5) is applied before reading currentEntry. Values below 2 lead to state 17
         // with a 5000 timer instead of returning true.
         if (done = GameScreen.handleInput()) {
            selectEntry(5);
            if (currentEntry() < 2) {
               done = false;
               stateStack[stackTop] = 17;
               ImageBank.loadImage(14);
               GameState.timer = 5000;
               KeyInput.keyState = 0;
            }
         }
         break;
      default:
         break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         GameState.tickScreen();
         break;
      case 15:
         scrollLimit = 64;
         LightsScreen.handleInput();
         break;
      case 16:
         scrollLimit = 64;
         CreditsScreen.update();
         break;
      case 17:
         GameState.timer -= frameTicks;
         // This timer ignores held keys and counts only frameTicks, but key mask 16416 ends it at
         // once.
         if (GameState.timer < 0 || KeyInput.isPressed(16416)) {
            done = true;
         }
         break;
      case 18:
         // Returns to the state below and then steps GameState once.
         if (KeyInput.isPressed(32768)) {
            KeyInput.keyState = 0;
            popState();
            GameState.step();
         }
         break;
      case 120:
         if (KeyInput.isPressed(1023)) {
            int key = KeyInput.getKey();
            KeyInput.keyState = 0;
            System.out.println("Key Press in cheat mode " + key);
            // Digits accumulate in base 10. Keys 4 then 2 give 42.
            cheatCode *= 10;
            cheatCode += key;
         }
         break;
      case 122:
         if (KeyInput.isPressed(1023)) {
            cheatTimer++;
            // After 470 counted ticks, the language index advances, wrapping to 0 past the
            // last language, and that language's texts are loaded.
            if (cheatTimer >= 470) {
               cheatTimer = 0;
               selectedIndex++;
               if (selectedIndex >= ResourceLoader.languageNames.length) {
                  selectedIndex = 0;
               }

               loadInitData();
            }
         }
      }

      return done;
   }

   /**
    * Leaves the current screen's tune and keys behind, loads the images of the new state, makes
    * its section current and pushes the state. Each state's images are unloaded by the matching
    * case in popState.
    */
   public static void pushState(byte state) {
      hero.stopTune();
      KeyInput.keyState = 0;
      int section = -1;
      switch(state) {
      case 6:
         section = 9;
         break;
      case 7:
         ImageBank.loadImage(0);
         section = 0;
         break;
      case 8:
         ImageBank.loadImage(2);
         ImageBank.loadImage(1);
         section = 3;
         break;
      case 9:
         ImageBank.loadImage(3);
         section = 6;
         break;
      case 10:
         ImageBank.loadImage(0);
         ImageBank.loadImage(11);
         section = 4;
         break;
      case 11:
         ImageBank.loadImage(5);
         section = 5;
         break;
      case 12:
         ImageBank.loadImage(8);
         section = 7;
         break;
      case 13:
         ImageBank.loadImage(6);
         section = 2;
         break;
      case 14:
         ImageBank.loadImage(9);
         ImageBank.loadImage(13);
         section = 1;
         break;
      case 15:
         ImageBank.loadImage(10);
         section = 8;
         break;
      case 16:
         section = 10;
         break;
      default:
         break;
      }

      // The default case leaves the section index at -1, so only states 6 to 16 are meant to be
      // pushed.
      GameState.curBytes = sectionData[section];
      GameState.table = sectionAttrs[section];
      stateStack[++stackTop] = state;
   }

   /**
    * Removes the top state and unloads the images that pushState loaded for it. It then restores
    * the section and screen setup for the state now on top, but only when that state is 6, 15 or
    * 16.
    */
   public static byte popState() {
      hero.stopTune();
      KeyInput.keyState = 0;
      byte popped = stateStack[stackTop--];
      switch(popped) {
      case 7:
         ImageBank.unloadImage(0);
         break;
      case 8:
         ImageBank.unloadImage(2);
         ImageBank.unloadImage(1);
         break;
      case 9:
         ImageBank.unloadImage(3);
         break;
      case 10:
         ImageBank.unloadImage(0);
         ImageBank.unloadImage(11);
         break;
      case 11:
         ImageBank.unloadImage(5);
         break;
      case 12:
         ImageBank.unloadImage(8);
         break;
      case 13:
         ImageBank.unloadImage(6);
         break;
      case 14:
         ImageBank.unloadImage(9);
         ImageBank.unloadImage(13);
         break;
      case 15:
         ImageBank.unloadImage(10);
         break;
      default:
         break;
      }

      byte top;
      if ((top = stateStack[stackTop]) == 6) {
         GameState.curBytes = sectionData[9];
         GameState.table = sectionAttrs[9];
         ItemScreen.index = 0;
         // bits becomes a mask with that many low bits set. 3 gives 7.
         int bits = ItemScreen.readStat(GameState.lastGame, 192);
         sectionAttrs[9][127] = (short)((1 << bits) - 1);
         short base;
         // Slot 64 holds the start of a menu entry. In mode 1 its field +2 is 1 only when there is
         // no current level and no hint, and field +4 is set to 152.
         if (GameState.gameMode == 1) {
            sectionAttrs[9][(base = sectionAttrs[9][64]) + 3] = 0;
            if (LightsScreen.currentLevel == -1 && LightsScreen.hintIndex == -1) {
               sectionAttrs[9][base + 2] = 1;
            } else {
               sectionAttrs[9][base + 2] = 0;
            }

            sectionAttrs[9][base + 4] = 152;
         }

         if (GameState.gameMode == 3) {
            // In mode 3 slot 64 itself is reduced by 5 on every such pop, so repeated pops keep
            // moving the base down.
            sectionAttrs[9][(base = sectionAttrs[9][64] -= 5) + 3] = 0;
            sectionAttrs[9][base + 2] = 0;
            sectionAttrs[9][base + 4] = 152;
         }

         hero.playTune(5, true);
         GameScreen.showMainMenu();
      } else if (top == 15) {
         GameState.curBytes = sectionData[8];
         GameState.table = sectionAttrs[8];
         if (GameState.gameMode == 1) {
            LightsScreen.openLevel();
         } else if (GameState.gameMode == 3) {
            // The first return shows the hint screen. If the hint is already active, the flag is
            // cleared and a second pop follows.
            if (!LightsScreen.hintActive) {
               LightsScreen.showHintScreen();
            } else {
               LightsScreen.hintActive = false;
               popState();
            }
         }
      } else if (top == 16) {
         GameState.curBytes = sectionData[10];
         // Makes section 10 current and restores GameState.state from slot 48 of its table.
         GameState.state = (GameState.table = sectionAttrs[10])[48];
      }

      return popped;
   }

   /**
    * The file starts with a chunk count byte and one ignored byte, followed by each chunk's size
    * as a 16-bit little-endian value. It returns 0 on success and -1 on any exception.
    */
   public static int loadResourceFile(String path, boolean readAll) {
      resourcePath = path;

      try {
         InputStream in = "".getClass().getResourceAsStream(path);
         int count = in.read();
         in.read();
         resourceOffsets = new int[count + 1];
         if (count > 0) {
            resourceChunks = new byte[count][];
         }

         // Offsets are absolute within the file, counted from after the header. For 3 chunks of
         // sizes 10, 20 and 5 they are 8, 18, 38 and 43.
         int offset = 2 + (count << 1);
         resourceOffsets[0] = offset;

         int i;
         for(i = 1; i <= count; ++i) {
            int low = in.read() & 255;
            // Low byte first. Bytes 0x10 and 0x01 give a size of 272.
            resourceOffsets[i] = offset += low + ((in.read() & 255) << 8);
         }

         if (readAll) {
            for(i = 0; i < count; ++i) {
               int size;
               // Chunks of size 0 stay null. The data is read in file order, so the stream is
               // already at offset 0 of the first chunk.
               if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                  byte[] chunk = new byte[size];
                  new DataInputStream(in).readFully(chunk);
                  resourceChunks[i] = chunk;
               }
            }
         }

         in.close();
         return 0;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Drops the path, offsets and chunk array. Callers that still need a chunk must keep their own
    * reference first.
    */
   public static void releaseResources() {
      resourcePath = null;
      resourceOffsets = null;
      resourceChunks = null;
   }

   /**
    * Needs a prior loadResourceFile call. It reopens the file each time, skips to the chunk's
    * absolute offset, and caches the bytes in resourceChunks. It returns null on any exception.
    */
   private static byte[] readResourceChunk(int index) {
      try {
         InputStream in = "".getClass().getResourceAsStream(resourcePath);
         new DataInputStream(in).skipBytes(resourceOffsets[index]);
         byte[] chunk = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
         new DataInputStream(in).readFully(chunk);
         resourceChunks[index] = chunk;
         in.close();
         return chunk;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns only what loadResourceFile with readAll, or readResourceChunk, has stored. Other
    * slots are null.
    */
   public static byte[] getResourceChunk(int index) {
      return resourceChunks[index];
   }

   public static void clearResourceChunk(int index) {
      resourceChunks[index] = null;
   }
}
