/*
 * Builds and runs the screen's item list and the digit-keying round that every game uses. newItem
 * appends records at top, and present() takes the run starting at top as the list, so callers move
 * top back to their first record before calling it. Each frame, step() advances timers and
 * key-driven fields and flush() paints the background image, the visible records and the
 * particles; both walk the list by LENGTH. startRound prepares a round, tickScreen checks keyed
 * digits, and finishRound records the result and leaves.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item list of the current section and the one round that all eight games share.
 *
 * An item is a record in table: +0..+3 its box (x0, y0, x1, y1), +4 its kind in the low bits with
 * 32768 set, 8192 while it is hidden and 4096 for a looping widget, then the fields of its kind.
 * present() takes the itemCount records from top as the list that step() and flush() run over.
 */
public class GameState extends Buffers {
   /**
    * Holds every record plus shared slots below 54: slot 45 is the current game's byte count and
    * slot 46 is where a round's records start.
    */
   public static short[] table;
   public static byte[] curBytes;
   public static short top;
   public static int itemCount;
   public static int state;
   public static int screenState;
   public static int gameMode;
   public static int timer;
   public static int roundTime;
   public static int lastGame;
   public static int softKeys;
   public static boolean moreGamesEnabled;
   public static short[] buffer;
   public static Image bgImage;
   public static Graphics backBuffer;
   public static int[] pixels;
   static final int WIDGET = 17;
   static final int ICON = 18;
   static final int CHAR = 19;
   static final int KEYS = 20;
   static final int CONTROL = 21;
   static final int BAR = 22;
   static final int DIALOG = 23;
   static final int PAGE = 24;
   static final int ROW = 25;
   static final int CHOOSER = 26;
   /** Record lengths by kind, from WIDGET on. */
   private static final byte[] LENGTH = {12, 10, 7, 6, 14, 32, 9, 11, 8, 8};
   private static short listStart;
   private static int listCount;
   private static int roundGame;
   private static int roundLevel;
   private static byte[] digits = new byte[40];
   private static int digitCount;
   private static int digitsDone;
   private static int elapsed;

   public static void init(int unused) {
      // A mutable full-screen image: startRound draws a round's fixed parts into it through
      // backBuffer, and flush copies it every frame.
      bgImage = Image.createImage(352, 416);
      backBuffer = bgImage.getGraphics();
      pixels = new int[352 * 416];
   }

   /** A game's block of init.bin: a 2-byte header, then its bytes, which begin with its grade limits. */
   static void loadGame() throws IOException {
      // The 2-byte header is dropped. A length in seven-bit groups then gives the count of bytes
      // decoded into curBytes, and decodeRun's returned end position equals that count.
      readShort();
      table[45] = decodeRun(curBytes, 0, readUnsigned());
      table[46] = 54;
   }

   /** Finishes the record built at top: it joins the list being made. */
   public static int makeEntry(int length) {
      int h = top;
      top = (short)(top + length);
      ++itemCount;
      return h;
   }

   /** Starts a record of the given kind at top, with its box. */
   static int newItem(int kind, int x0, int y0, int x1, int y1) {
      table[top + 4] = (short)(32768 | kind);
      table[top] = (short)x0;
      table[top + 1] = (short)y0;
      table[top + 2] = (short)x1;
      table[top + 3] = (short)y1;
      return makeEntry(LENGTH[kind - WIDGET]);
   }

   public static void present() {
      // The list begins at the current top, as startRound shows when it resets top before this
      // call.
      listStart = top;
      listCount = itemCount;
   }

   public static void showItem(int h) {
      table[h + 4] &= ~8192;
   }

   public static short hideItem(int h) {
      // Hidden records are skipped by flush but still advanced by step.
      table[h + 4] |= 8192;
      return (short)h;
   }

   /** flush() redraws the whole screen each frame, so no part needs marking. */
   public static void eraseItem(int h) {
   }

   public static void clearScreen() {
      graphics.setColor(0x182030);
      graphics.fillRect(0, 0, 352, 416);
   }

   public static void drawBox(int x, int y) {
      graphics.setColor(0x8090A0);
      graphics.drawRect(x - 160, y - 190, 319, 379);
      graphics.drawRect(x - 158, y - 188, 315, 375);
   }

   public static void placeSpriteAt(int x, int y, int frame) {
      Drawer.drawSprite(12, frame, x, y);
   }

   /** Advances the list's animations, delays, slide, scrolling and effects by one frame. */
   public static void step() {
      if (table == null) {
         return;
      }

      int ms = GameMain.frameTicks;
      int h = listStart;
      for(int n = 0; n < listCount; ++n) {
         int kind = table[h + 4] & 31;
         // Widget fields are +5 animation (-32768 once stopped), +6 sheet, +7 index in the
         // animation, +8 ms toward the next frame and +10, +11 draw position; the index advances
         // one every 100 ms.
         if (kind == WIDGET && table[h + 5] != -32768) {
            table[h + 8] = (short)(table[h + 8] + ms);
            while(table[h + 8] >= 100 && table[h + 5] != -32768) {
               table[h + 8] = (short)(table[h + 8] - 100);
               // A looping widget restarts at 0. Otherwise +7 takes the real number of the last
               // frame and the animation stops, so spriteFrame returns that frame from then on.
               // For a 4-frame animation at index 3 with 250 ms pending, the widget stops on entry
               // 3 and 150 ms stay in +8.
               if (++table[h + 7] >= Drawer.animationLength(table[h + 6], table[h + 5])) {
                  if ((table[h + 4] & 4096) != 0) {
                     table[h + 7] = 0;
                  } else {
                     table[h + 7] = Drawer.spriteFrame(table[h + 6], table[h + 5], table[h + 7] - 1);
                     table[h + 5] = -32768;
                  }
               }
            }
         } else if (kind == CONTROL && table[h + 13] > 0) {
            table[h + 13] = (short)Math.max(0, table[h + 13] - ms);
         } else if (kind == BAR) {
            Scroller.scrollStep();
         } else if (kind == PAGE && KeyInput.isPressed(5120)) {
            // This is the frame's scroll distance: with scrollLimit 200 and 50 ms it is 10 px. Bit
            // 1024 scrolls back and the other key forward, clamped to +8, the maximum drawRecord
            // last computed.
            int d = GameMain.scrollLimit * ms / 1000;
            int y = table[h + 7] + (KeyInput.isPressed(1024) ? -d : d);
            table[h + 7] = (short)Math.max(0, Math.min(table[h + 8], y));
         } else if (kind == CHOOSER && KeyInput.isPressed(5380)) {
            // Bits 1024 or 4 step backwards, since adding 2 modulo 3 is one step back. Options
            // whose bit in +5 is clear are skipped, so mask 5 moves the selection from 0 to 2, and
            // the key is then consumed.
            int step = KeyInput.isPressed(1028) ? 2 : 1;
            int i = table[h + 6];
            do {
               i = (i + step) % 3;
            } while((table[h + 5] & 1 << i) == 0);

            table[h + 6] = (short)i;
            KeyInput.keyState = 0;
         }

         h += LENGTH[kind - WIDGET];
      }

      Effects.update(ms);
   }

   /** Draws the background image, the visible items in list order and the effects. */
   public static void flush() {
      Graphics g = graphics;
      if (g == null || table == null) {
         return;
      }

      // The clip is set before and after the records because PAGE records narrow it.
      g.setClip(0, 0, 352, 416);
      g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      int h = listStart;
      for(int n = 0; n < listCount; ++n) {
         int kind = table[h + 4] & 31;
         if ((table[h + 4] & 8192) == 0) {
            drawRecord(g, h, kind);
         }

         h += LENGTH[kind - WIDGET];
      }

      g.setClip(0, 0, 352, 416);
      Effects.draw();
   }

   private static void drawRecord(Graphics g, int h, int kind) {
      switch(kind) {
      case WIDGET:
         Drawer.drawSprite(table[h + 6], Drawer.spriteFrame(table[h + 6], table[h + 5], table[h + 7]), table[h + 10], table[h + 11]);
         break;
      case ICON:
         // Style 0 has no frame, style 3 a gold one and any other a grey one. The number is
         // centred both ways in the box.
         if (table[h + 5] != 0) {
            g.setColor(table[h + 5] == 3 ? 0xE0C040 : 0x8090A0);
            g.drawRect(table[h], table[h + 1], table[h + 2] - table[h] - 1, table[h + 3] - table[h + 1] - 1);
         }

         if (table[h + 6] != -32768) {
            Canvas.setFont(table[h + 7]);
            Canvas.drawNumber(table[h + 6], table[h] + table[h + 2] >> 1, table[h + 1] + table[h + 3] - Canvas.lineHeight >> 1, 1);
         }
         break;
      case CHAR:
         Canvas.setFont(table[h + 6]);
         Canvas.drawChar((char)table[h + 5], table[h], table[h + 1]);
         break;
      case KEYS:
         // +5 packs the left key sprite in its high byte and the right in its low byte; the x0
         // slot carries the pressed bits.
         drawKeys(table[h + 5] >> 8, table[h + 5] & 255, table[h]);
         break;
      case CONTROL:
         if (table[h + 13] <= 0) {
            Canvas.setFont(table[h + 5]);
            Canvas.drawTextBox(table[h + 12], table[h + 6], table[h + 7], table[h + 8], table[h + 11], table[h + 10]);
         }
         break;
      case BAR:
         Drawer.drawSprite(table[h + 24], Drawer.spriteFrame(table[h + 24], table[h + 25], table[h + 26]), table[h + 20], table[h + 21]);
         Drawer.drawSprite(table[h + 22], table[h + 23], table[h + 20], table[h + 21]);
         break;
      case DIALOG: {
         Canvas.setFont(table[h + 6]);
         int th = Canvas.measureText(table[h + 5], 280, Canvas.lineHeight);
         // The panel is centred on y 208, half the screen height, with 16 px of padding above and
         // below the text.
         int y = 208 - (th >> 1);
         g.setColor(0x304060);
         g.fillRect(24, y - 16, 304, th + 32);
         g.setColor(0xC0D0E0);
         g.drawRect(24, y - 16, 303, th + 31);
         Canvas.drawTextBox(table[h + 5], 36, y, 280, 1, Canvas.lineHeight);
         drawKeys(table[h + 7], table[h + 8], 0);
         break;
      }
      case PAGE: {
         int y = 24;
         if (table[h + 5] != -32768) {
            Canvas.setFont(2);
            Canvas.drawTextBox(table[h + 5], 20, y, 312, 1, Canvas.lineHeight);
            y += Canvas.measureText(table[h + 5], 312, Canvas.lineHeight) + 8;
         }

         Canvas.setFont(1);
         // Page fields are +5 title, +6 body, +7 scroll and +8 maximum scroll. +8 is how far the
         // body overflows the view from y to 380, never below 0; a 92 px top and 400 px of text
         // give 112.
         table[h + 8] = (short)Math.max(0, Canvas.measureText(table[h + 6], 292, Canvas.lineHeight) - (380 - y));
         g.setClip(0, y, 352, 380 - y);
         Canvas.drawTextBox(table[h + 6], 30, y - table[h + 7], 292, 1, Canvas.lineHeight);
         g.setClip(0, 0, 352, 416);
         break;
      }
      case ROW:
         if (table[h + 5] != -32768) {
            // Bit 1 of +6 picks highlight font 3. The text is left-anchored and centred vertically
            // in the box.
            Canvas.setFont((table[h + 6] & 1) != 0 ? 3 : 2);
            Canvas.drawText(table[h + 5], table[h], table[h + 1] + table[h + 3] - Canvas.lineHeight >> 1, 4);
         }
         break;
      case CHOOSER:
         for(int i = 0; i < 3; ++i) {
            if ((table[h + 5] & 1 << i) != 0) {
               Canvas.setFont(i == table[h + 6] ? 3 : 2);
               // Options are texts 136-138, one every 40 px from y 170. The selected one gets '<'
               // and '>' placed from half its width.
               Canvas.drawText(136 + i, 176, 170 + i * 40, 1);
               if (i == table[h + 6]) {
                  int w = Canvas.measureWidth(136 + i) >> 1;
                  Canvas.drawChar('<', 176 - w - 16, 170 + i * 40);
                  Canvas.drawChar('>', 176 + w + 8, 170 + i * 40);
               }
            }
         }
      }
   }

   /** The soft keys along the bottom; pressed (1 left, 2 right) is drawn lower. */
   private static void drawKeys(int left, int right, int pressed) {
      // Bit 1 lowers the left key by 2 px, and bit 2 lowers the right one.
      Drawer.drawSprite(12, left, 4, 404 + ((pressed & 1) << 1));
      // Measuring at 0,0 leaves the sprite's right edge in bounds[2], so the right key ends at x
      // 348.
      Drawer.measureSprite(12, right, 0, 0, bounds);
      Drawer.drawSprite(12, right, 348 - bounds[2], 404 + (pressed & 2));
   }

   /** Starts game n's round at a level: its name, its level and the digits to key in. */
   static void startRound(int n, int level) {
      roundGame = n;
      roundLevel = level;
      // The count is five digits, or launchMode in modes 1 and 3, plus five per difficulty step;
      // mode 2 at difficulty 1 gives 10.
      digitCount = (gameMode == 1 || gameMode == 3 ? LightsScreen.launchMode : 5) + 5 * LightsScreen.difficulty;
      for(int i = 0; i < digitCount; ++i) {
         digits[i] = (byte)((random.nextInt() >>> 1) % 10);
      }

      digitsDone = 0;
      elapsed = 0;
      top = table[46];
      itemCount = 0;
      graphics = backBuffer;
      clearScreen();
      Drawer.drawSprite(12, 58, 176, 208);
      Canvas.setFont(2);
      Canvas.drawText(55 + n, 176, 40, 1);
      Canvas.setFont(1);
      Canvas.drawText(51 + level, 176, 70, 1);
      graphics = null;
      Canvas.setFont(2);
      DialogScreen.addControl(20, 150, 312, 120, 2, 30, 1, 32767);
      LoadScreen.createSoftKeys(98, 90);
      // Back to the first record, so present() takes every record added since itemCount was
      // zeroed.
      top = table[46];
      present();
      showDigits();
   }

   private static void showDigits() {
      Canvas.clearText();
      for(int i = digitsDone; i < digitCount; ++i) {
         Canvas.appendChar((char)('0' + digits[i]));
         Canvas.appendChar(' ');
      }

      // The text holds the remaining digits, a line break, then the time in seconds and tenths:
      // 12345 ms shows 12.3, followed by text 156.
      Canvas.appendChar('|');
      Canvas.appendNumber(elapsed / 1000);
      Canvas.appendChar('.');
      Canvas.appendNumber(elapsed / 100 % 10);
      Canvas.appendText(156);
   }

   /** One frame of a round: digit keys, a wrong one adds a second; back leaves with nothing kept. */
   public static void tickScreen() {
      if (KeyInput.isPressed(65536)) {
         // The key is cleared so it does not reach the screen underneath, and the round goes back
         // to roundsLeft.
         KeyInput.keyState = 0;
         ++ItemScreen.roundsLeft;
         ItemScreen.refresh();
         GameMain.popState();
         return;
      }

      elapsed += GameMain.frameTicks;
      ItemScreen.playMillis += GameMain.frameTicks;
      // A right digit moves on and a wrong one adds a 1000 ms penalty; the key is consumed so it
      // counts once.
      if (KeyInput.isPressed(1023)) {
         if (KeyInput.getKey() == digits[digitsDone]) {
            ++digitsDone;
         } else {
            elapsed += 1000;
         }

         KeyInput.keyState = 0;
         if (digitsDone == digitCount) {
            finishRound();
            return;
         }
      }

      showDigits();
   }

   /** The grade (0 best to 5) of a time in tenths of a second, from the level's six limits. */
   static int grade(int tenths, int level, int count) {
      for(int i = 0; i < 6; ++i) {
         // Multiplying both sides scales a five-digit limit to count digits without rounding:
         // limit 300 with 10 digits accepts up to 600 tenths. A time slower than every limit also
         // gets 5.
         if (tenths * 5 <= limit(level, i) * count) {
            return i;
         }
      }

      return 5;
   }

   /** Grade limit i of a level, in tenths of a second for five digits. */
   private static int limit(int level, int i) {
      int p = level * 12 + i * 2;
      return curBytes[p] << 8 | curBytes[p + 1] & 255;
   }

   private static void finishRound() {
      int g = roundGame;
      int level = roundLevel;
      roundTime = elapsed;
      int tenths = elapsed / 100;
      int grade = grade(tenths, level, digitCount);
      // Stats are kept per game through ItemScreen; offsets 0-10 count rounds at each grade.
      ItemScreen.putShort(g, grade << 1, ItemScreen.statValue(g, grade << 1) + 1);
      int best = ItemScreen.statValue(g, 20 + (level << 1));
      // A value of 0 means no best time yet. A new best also stores its day, month (zero-based, as
      // Calendar gives it) and year minus 2000 at 28, 32 and 36 plus level, which leaves room for
      // levels 0-3.
      if (best == 0 || tenths < best) {
         Calendar now = Calendar.getInstance();
         ItemScreen.putShort(g, 20 + (level << 1), tenths);
         ItemScreen.putByte(g, 28 + level, now.get(Calendar.DAY_OF_MONTH));
         ItemScreen.putByte(g, 32 + level, now.get(Calendar.MONTH));
         ItemScreen.putByte(g, 36 + level, now.get(Calendar.YEAR) - 2000);
      }

      int last = 40 + level * 20;
      // The last ten times are kept oldest first: each slot takes the next one's value, and the
      // newest goes in the tenth.
      for(int i = 0; i < 9; ++i) {
         ItemScreen.putShort(g, last + (i << 1), ItemScreen.statValue(g, last + (i << 1) + 2));
      }

      ItemScreen.putShort(g, last + 18, tenths);
      for(int i = 0; i < 6; ++i) {
         // Stores the limits as they apply at this digit count; for example, 300 at 10 digits is
         // stored as 600.
         ItemScreen.putShort(g, 124 + level * 12 + i * 2, limit(level, i) * digitCount / 5);
      }

      ItemScreen.putShort(g, 184, ItemScreen.statValue(g, 184) + 1);
      if (ItemScreen.readStat(g, 187) == 0 || grade + 1 < ItemScreen.readStat(g, 187)) {
         ItemScreen.putByte(g, 187, grade + 1);
      }

      // A grade of 2 or better on the highest unlocked level raises slot 192 by one, to at most 4:
      // level 0 with slot 192 at 1 sets it to 2.
      if (grade <= 2 && level < 3 && ItemScreen.readStat(g, 192) == level + 1) {
         ItemScreen.putByte(g, 192, level + 2);
      }

      ++ItemScreen.roundsFinished;
      lastGame = g;
      if (gameMode == 2) {
         CreditsScreen.retryFlag = false;
      } else if (gameMode == 1 || gameMode == 3) {
         if (gameMode == 1) {
            ItemScreen.putByte(g, 189 + level, grade);
            ++LightsScreen.currentLevel;
         } else {
            ItemScreen.putByte(g, 186, grade);
            ++LightsScreen.hintIndex;
         }

         LightsScreen.hintActive = false;
         LightsScreen.score += 5;
         // Grade 0 adds 10, and grade 5 adds nothing.
         LightsScreen.scorePercent += 2 * (5 - grade);
      }

      ItemScreen.refresh();
      GameMain.popState();
   }
}
