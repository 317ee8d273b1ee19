/*
 * Runs a calendar-style run of levels, from the record index through a result page before each
 * level, a seasonally tinted month calendar for the current level, and a final summary with a
 * rank. loadLevelData records the offset of each level and hint in GameState.table from slot 54
 * and stores the first free slot in table[46]. The screen builders reset top to that slot before
 * adding items and again before present. handleInput switches on GameState.screenState, which the
 * builders set. loadLevelData must run before startLevelSelect or openLevel, and loadMask before
 * openLevel, which reads lightMask once per pixel.
 */
package unnamed;

import java.io.IOException;

public final class LightsScreen extends GameState {
   private static short leftArrow;
   private static short rightArrow;
   /**
    * Added to 136 to pick the difficulty text, and set from the chooser cell in state 0.
    */
   public static byte difficulty;
   private static int resultButton;
   /**
    * These six fields come from the open level's record bytes: offset 0 kind, 1 parameter, 2 title
    * index, 3 day of month counted from 1, 4 month counted from 0 (an index into daysInMonth).
    */
   private static int levelKind;
   private static int levelParam;
   private static int titleIndex;
   private static int levelDay;
   private static int levelMonth;
   private static int season;
   /**
    * -1 means no month is on the grid yet, so the next selectDay always rebuilds it and starts the
    * cursor at day 0.
    */
   private static int shownMonth = -1;
   /**
    * The level the calendar currently shows; it can differ from currentLevel while the player
    * browses with the arrow keys.
    */
   private static int selectedLevel;
   private static short backButton;
   private static short dayLabel;
   private static short monthLabel;
   private static short titleLabel;
   private static short descriptionLabel;
   private static short remainingLabel;
   public static int score;
   public static int launchMode;
   public static int currentLevel;
   private static int lightCount;
   private static int hintCount;
   public static int hintIndex;
   /**
    * -1 until a summary is reached; after that it keeps the lowest rank seen.
    */
   public static int bestRank = -1;
   private static short nextState;
   private static short gridWidget = -1;
   private static short monthCaption;
   /**
    * Table slot of the first of 31 reserved day icons; the code steps 10 slots from one icon to
    * the next.
    */
   private static short dayControls;
   private static short cursor;
   /**
    * Table slot of the first of three reserved marker widgets; the code steps 12 slots from one
    * marker to the next.
    */
   private static short markerWidgets;
   private static byte markerCount;
   private static short levelLabel;
   private static short resultIcon;
   private static int resultPage;
   private static int ambientEffect = -1;
   /**
    * Day of month under the cursor, counted from 1; 0 places it one cell before day 1.
    */
   private static byte cursorDay;
   /**
    * One byte per background pixel in row-major order; openLevel reads 352 * 416 entries.
    */
   private static byte[] lightMask;
   private static int revealStep = 0;
   private static int resetButton = 0;
   private static int rowControls = 0;
   private static int rowMarkers = 0;
   /**
    * Phase of the summary reveal in state 8: 0 and 1 wait, 2 reveals rows, 3 waits for confirm, 4
    * shows everything at once.
    */
   private static int introPhase;
   public static boolean hintActive = false;
   /**
    * February always counts 28 days here; firstWeekday and the calendar both use this table.
    */
   private static byte[] daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   public static byte entryMode = 0;
   public static int scorePercent;
   public static int extraScore;

   public static void init(int unused) {
   }

   /**
    * Builds the record index: each offset into curBytes is stored in table from slot 54, first for
    * levels and then for hints.
    */
   public static void loadLevelData() throws IOException {
      // The leading short is read and dropped.
      Buffers.readShort();
      short offset = 0;
      // Level records start at slot 54, which is why openLevel and selectDay read table[54 +
      // level].
      GameState.top = 54;
      lightCount = (short)Buffers.readUnsigned();

      for(int index = 0; index < lightCount; ++index) {
         GameState.table[GameState.top++] = offset;
         // decodeRun returns the offset after the record it decoded, so each table entry holds the
         // start of one record.
         offset = Buffers.decodeRun(GameState.curBytes, offset, 5);
      }

      hintCount = (short)Buffers.readUnsigned();

      for(int index = 0; index < hintCount; ++index) {
         GameState.table[GameState.top++] = offset;
         offset = Buffers.decodeRun(GameState.curBytes, offset, 2);
      }

      // One extra entry holds the end offset, so every record is followed by the start of the next
      // one.
      GameState.table[GameState.top++] = offset;
      GameState.table[45] = offset;
      // table[46] becomes the first free slot after the index; every screen later resets top to it
      // so the index survives.
      GameState.table[46] = GameState.top;
   }

   /**
    * Resets the run to level 0 with score 0 and opens the difficulty chooser in state 0.
    */
   public static void startLevelSelect() {
      GameState.gameMode = 1;
      score = 0;
      currentLevel = 0;
      entryMode = 2;
      GameState.top = GameState.table[46];
      GameState.itemCount = 0;
      ProgressScreen.showChooser(7, 142);
      // top is reset again after showChooser has added its items, so present starts from
      // slot table[46].
      GameState.top = GameState.table[46];
      GameState.present();
      GameState.screenState = 0;
   }

   /**
    * Phase 0 is the screen before a level and ends in state 6; phase 1 follows the last level and
    * ends in state 7. resultPage picks the first or second text page of either.
    */
   private static void showResult(int phase) {
      GameState.top = GameState.table[46];
      GameState.itemCount = 0;
      Buffers.graphics = GameState.backBuffer;
      Buffers.graphics.setColor(0);
      // The whole 352 by 416 back buffer is filled black before the panel sprite is drawn over it.
      Buffers.graphics.fillRect(0, 0, 352, 416);
      GameState.clearScreen();
      Drawer.drawSprite(12, 58, 176, 208);
      // graphics is cleared after each batch of drawing, so later drawing has to set it again.
      Buffers.graphics = null;
      GameState.present();
      if(phase == 0) {
         Canvas.clearText();
         if(resultPage == 1) {
            Canvas.appendText(266);
         } else {
            Canvas.appendText(169);
            Canvas.appendText(136 + difficulty);
            Canvas.appendText(170);
         }
      } else {
         Canvas.clearText();
         if(resultPage == 1) {
            Canvas.appendText(267);
         } else {
            Canvas.appendText(136 + difficulty);
            Canvas.appendText(171);
         }
      }

      Canvas.setFont(1);
      LoadScreen.showPage(-32768, 32767, 89, 90);
      // The extra widget only appears on the first page.
      if(resultPage == 0) {
         SaveScreen.createWidget(12, -32768, phase == 0?69:70, 38, 59);
      }

      GameState.top = GameState.table[46];
      GameState.present();
      // handleInput cases 6 and 7 then page through this screen or leave it.
      GameState.screenState = phase == 0?6:7;
   }

   public static void loadMask() {
      try {
         // Layout of the stream: two shorts for width and height, then runs until the end of the
         // stream.
         Buffers.stream = "".getClass().getResourceAsStream("/lights.msk");
         short width = Buffers.readShort();
         lightMask = new byte[width * Buffers.readShort()];

         // the mask is stored as runs: start column, row, run length, then the values
         int first;
         // read returns -1 at end of stream, which ends the loop; any other value is the start
         // column of the next run.
         while((first = Buffers.stream.read()) != -1) {
            int column = first & 255;
            int row = Buffers.readUnsigned();
            int length = Buffers.readUnsigned();

            for(int index = 0; index < length; ++index) {
               // The column advances with each value, so a run fills consecutive pixels of one
               // row.
               lightMask[row * width + column++] = (byte)Buffers.readUnsigned();
            }
         }

         Buffers.stream.close();
         Buffers.stream = null;
      } catch (Exception e) {
         // On failure only a message is printed, and lightMask can be left null or only partly
         // filled.
         System.err.println("exceptie load mask");
      }

   }

   /**
    * Loads the current level, tints the background for its season, builds the hidden detail labels
    * and the calendar items, then hands over to selectDay in state 3.
    */
   public static void openLevel() {
      GameState.gameMode = 1;
      // Once every level is done the run ends on the final result screen (state 7) with
      // currentLevel set to -1.
      if(currentLevel >= lightCount) {
         currentLevel = -1;
         ItemScreen.refresh();
         resultPage = 0;
         showResult(1);
      } else {
         GameState.top = GameState.table[46];
         GameState.itemCount = 0;
         short offset = GameState.table[54 + currentLevel];
         levelKind = GameState.curBytes[offset];
         titleIndex = GameState.curBytes[offset + 2];
         levelDay = GameState.curBytes[offset + 3];
         // The month is counted from 0, so (month + 1) / 3 gives months 2 to 4 season 1, 5 to 7
         // season 2 and 8 to 10 season 3. January and February give 0, and December gives 12 / 3 =
         // 4, which wraps back to 0.
         if((season = ((levelMonth = GameState.curBytes[offset + 4]) + 1) / 3) == 4) {
            season = 0;
         }

         levelParam = GameState.curBytes[offset + 1];
         shownMonth = -1;
         selectedLevel = currentLevel;
         GameState.screenState = 3;
         Buffers.graphics = GameState.backBuffer;
         Drawer.drawSprite(10, season, 176, 208);
         int pixelIndex = 0;
         // Copies the background into pixels, so the loop below can rewrite it in place.
         GameState.bgImage.getRGB(GameState.pixels, 0, 352, 0, 0, 352, 416);
         // Each tint is a packed RGB value; the loop adds its channels in proportion to the mask.
         int tint = 16230443;
         switch(season) {
         case 0:
            tint = 5026299;
            break;
         case 1:
            tint = 13104160;
            break;
         case 2:
            tint = 16710980;
            break;
         case 3:
            tint = 16230443;
            break;
         default:
            break;
         }

         // squared distance from the screen centre, updated incrementally per row and pixel
         int rowDistance = 176 * 176 + 208 * 208;

         for(int y = 0; y < 416; ++y) {
            int distance = rowDistance;
            // Going from row y to y + 1 adds (y + 1 - 208)^2 - (y - 208)^2 = 2(y - 208) + 1, so no
            // multiplication is needed per row.
            rowDistance += (y - 208 << 1) + 1;

            for(int x = 0; x < 352; ++x) {
               int pixel = GameState.pixels[pixelIndex];
               int alpha = pixel >>> 24;
               int red = pixel >> 16 & 255;
               int green = pixel >> 8 & 255;
               int blue = pixel & 255;
               // The same incremental step along the row, so distance is now the squared distance
               // for this pixel.
               distance += (x - 176 << 1) + 1;
               // shade falls from 255 at the centre to 0 once distance >> 6 reaches 255, that is
               // once the squared distance reaches 16320, about 128 pixels out; beyond that only
               // the tint remains.
               int shade = 255 - Math.min(distance >> 6, 255);
               int darkRed = red * shade >> 8;
               int darkGreen = green * shade >> 8;
               int darkBlue = blue * shade >> 8;
               int glow = lightMask[pixelIndex] & 255;
               // The +10 adds a faint tint even where the mask is 0: a channel of 255 then adds
               // 255 * 10 >> 8 = 9.
               glow += 10;
               int litRed = darkRed + ((tint >> 16 & 255) * glow >> 8);
               int litGreen = darkGreen + ((tint >> 8 & 255) * glow >> 8);
               int litBlue = darkBlue + ((tint & 255) * glow >> 8);
               // Glow can reach 265, and dark plus tint can pass 255, so each channel is clamped
               // before repacking.
               if(litRed > 255) {
                  litRed = 255;
               }

               if(litGreen > 255) {
                  litGreen = 255;
               }

               if(litBlue > 255) {
                  litBlue = 255;
               }

               // The source alpha is kept as it was, and drawRGB below is asked to process it.
               GameState.pixels[pixelIndex] = alpha << 24 | litRed << 16 | litGreen << 8 | litBlue;
               ++pixelIndex;
            }
         }

         Buffers.graphics.drawRGB(GameState.pixels, 0, 352, 0, 0, 352, 416, true);
         Buffers.graphics = null;
         // Only the effect id stored in ambientEffect is stopped before the new season's effects
         // start.
         if(ambientEffect != -1) {
            Effects.stopEffect(ambientEffect);
         }

         switch(season) {
         case 0:
            ambientEffect = Effects.playEffect(7, -1024, 1236, 352, 188, 500, 800);
            break;
         case 1:
            ambientEffect = Effects.playEffect(8, -1024, 1236, 352, 188, 1500, 800);
            ambientEffect = Effects.playEffect(9, -1024, 1236, 352, 188, 1500, 1500);
            break;
         case 2:
            ambientEffect = Effects.playEffect(9, -1024, 1236, 352, 188, 1000, 1500);
            break;
         case 3:
            ambientEffect = Effects.playEffect(6, -1024, 1236, 352, 188, 1100, 800);
         }

         Buffers.graphics = GameState.backBuffer;
         int rank = computeRank();
         Canvas.clearText();
         Canvas.appendText(94);
         Canvas.appendChar(':');
         Canvas.appendChar(' ');
         Canvas.appendNumber(rank);
         // 99 is the plain suffix. For example rank 21 takes 96, rank 2 takes 97, and rank 12
         // keeps 99.
         int suffix = 99;
         // The ordinal suffix is picked from the last digit of rank; 11 to 13 take the plain one.
         switch(rank / 10 == 1 ? 0 : rank % 10) {
         case 1:
            suffix = 96;
            break;
         case 2:
            suffix = 97;
            break;
         case 3:
            suffix = 98;
         }

         Canvas.appendText(suffix);
         Drawer.drawSprite(12, 95, 176, 0);
         Canvas.setFont(1);
         Canvas.drawText(32767, 176, 2, 1);
         Buffers.graphics = null;
         GameState.present();
         gridWidget = SaveScreen.drawWidget(10, 3, 0, false, 176, 208);
         GameState.showItem(gridWidget);
         // Measures the last frame of animation 3, so the labels line up with the panel at its
         // final size rather than its first frame.
         Drawer.measureSprite(10, Drawer.spriteFrame(10, 3, Drawer.animationLength(10, 3) - 1), 176, 208, Buffers.bounds);
         short panelX = Buffers.bounds[0];
         short panelY = Buffers.bounds[1];
         // The detail labels start hidden; handleInput case 2 shows them once the panel animation
         // ends.
         titleLabel = GameState.hideItem(DialogScreen.addControl(panelX + 24, panelY + 11, 100, 22, 5, 22, 4, 117 + titleIndex));
         backButton = DialogScreen.addIcon(panelX + 32, panelY + 23, 5);
         // Despite its name this icon shows the level's day number.
         DialogScreen.setIcon(backButton, levelDay, 4);
         GameState.hideItem(backButton);
         // Placed from slots 2 and 1 of the day icon; case 2 shows it only when the language code
         // is "de".
         dayLabel = GameState.hideItem(DialogScreen.addText(GameState.table[backButton + 2], GameState.table[backButton + 1], 46, 5));
         monthLabel = GameState.hideItem(DialogScreen.addControl(panelX + 50, panelY + 23, 100, 22, 5, 22, 4, 279 + levelMonth));
         descriptionLabel = GameState.hideItem(DialogScreen.addControl(panelX + 20, panelY + 39, 115, 60, 6, 22, 4, 55 + levelKind));
         Canvas.clearText();
         // For example with 10 levels and currentLevel 9 this is 1, so the singular text 178 is
         // used.
         int remaining = lightCount - currentLevel;
         Canvas.appendNumber(remaining);
         Canvas.appendChar(' ');
         if(remaining == 1) {
            Canvas.appendText(178);
         } else {
            Canvas.appendText(179);
         }

         Canvas.appendChar(' ');
         Canvas.appendText(177);
         // 32767 stands for the text just assembled in the buffer, as with drawText above.
         remainingLabel = GameState.hideItem(DialogScreen.addControl(panelX + 20, panelY + 87, 120, 40, 4, 14, 4, 32767));
         GameState.softKeys = LoadScreen.createSoftKeys(89, 90);
         Canvas.setFont(1);
         monthCaption = GameState.hideItem(DialogScreen.addControl(115, 125, 100, 25, 1, 25, 1, -32768));
         dayControls = GameState.top;

         // Reserves 31 hidden day icons; selectDay later rewrites them in place for each month.
         for(int slot = 0; slot < 31; ++slot) {
            GameState.hideItem(DialogScreen.addIcon(0, 0, 0));
         }

         markerWidgets = GameState.top;
         GameState.hideItem(SaveScreen.createWidget(10, -32768, 27, 0, 0));
         GameState.hideItem(SaveScreen.createWidget(10, -32768, 27, 0, 0));
         GameState.hideItem(SaveScreen.createWidget(10, -32768, 27, 0, 0));
         markerCount = 0;
         // The cursor widget comes right after the three markers.
         cursor = GameState.hideItem(SaveScreen.createWidget(10, -32768, 27, 0, 0));
         Canvas.setFont(3);
         levelLabel = GameState.hideItem(DialogScreen.addControl(127, 230, 78, 40, 3, Canvas.lineHeight, 8, -32768));
         Canvas.setFont(7);
         resultIcon = GameState.hideItem(DialogScreen.addControl(113, 238, 50, 50, 7, Canvas.lineHeight, 4, 260));
         // Fills the calendar for the current level and may switch the screen to state 4 so that
         // the cursor walks to the day.
         selectDay(currentLevel);
         Audio.playCue(1236);
         // Items were added from dayControls upward; top goes back to the base before present, as
         // in the other builders.
         GameState.top = GameState.table[46];
         GameState.present();
      }
   }

   /**
    * Replays the next hint level while any are left; otherwise it builds the summary screen, whose
    * parts start hidden and are revealed in state 8.
    */
   public static void showHintScreen() {
      GameState.gameMode = 3;
      launchMode = 15;
      if(hintIndex < hintCount) {
         GameState.top = GameState.table[46];
         GameState.itemCount = 0;
         GameState.screenState = 5;
         // Hint records are read from slot 70 of the table.
         short offset = GameState.table[70 + hintIndex];
         levelKind = GameState.curBytes[offset];
         levelParam = GameState.curBytes[offset + 1];
         hintActive = true;
         GameMain.handleCommand(levelKind, levelParam);
      } else {
         // -1 marks that every hint has been replayed.
         hintIndex = -1;
         GameState.top = GameState.table[46];
         GameState.itemCount = 0;
         Buffers.graphics = GameState.backBuffer;
         GameState.clearScreen();
         Drawer.drawSprite(12, 58, 176, 208);
         Drawer.measureSprite(12, 58, 176, 208, Buffers.bounds);
         short left = Buffers.bounds[0];
         int top = Buffers.bounds[1] + 25;
         int panelWidth = Buffers.bounds[2] - Buffers.bounds[0];
         Canvas.setFont(2);
         Canvas.drawText(2, 176, top, 1);
         Canvas.setFont(1);
         Canvas.drawTextBox(172, left + 11, top + 20, panelWidth - 22, 1, Canvas.lineHeight);
         // y now lies just below the wrapped body text, where the difficulty label row starts.
         int y = top + (20 + Canvas.measureText(172, panelWidth - 22, Canvas.lineHeight));
         GameState.present();
         Canvas.setFont(2);
         int labelWidth = Canvas.measureWidth(136 + difficulty);
         // Centres the label: (352 - labelWidth) >> 1, so a width of 100 gives 126. The right
         // arrow then sits at 352 - 126 = 226, mirroring the left one.
         int labelX = 352 - labelWidth >> 1;
         leftArrow = GameState.hideItem(SaveScreen.drawWidget(12, 1, 0, false, labelX, y + (Canvas.lineHeight >> 1)));
         rightArrow = GameState.hideItem(SaveScreen.drawWidget(12, 2, 0, false, 352 - labelX, y + (Canvas.lineHeight >> 1)));
         resetButton = GameState.hideItem(DialogScreen.addControl(labelX, y, labelWidth, 25, 2, 25, 1, 136 + difficulty));
         int rowsTop = y + Canvas.lineHeight;
         Canvas.setFont(1);
         int widest = 0;

         for(int row = 0; row < 8; ++row) {
            int width;
            // The widest of the eight row texts (ids 55 to 62) sets the indent that centres the
            // column.
            if((width = Canvas.measureWidth(row + 55)) > widest) {
               widest = width;
            }
         }

         int indent = panelWidth - widest - 7 - 8 >> 1;
         // Centres a block of 34 + 28 + 112 = 174 pixels, including 8 rows of 14, in the space
         // between rowsTop and the bottom edge.
         int rowY = rowsTop + (416 - rowsTop - 34 - 28 - 112 >> 1);
         rowY += 7;
         Drawer.drawSprite(8, 44, 176, rowY);
         rowY += 7;
         // First row text slot; case 8 steps 14 table slots per row to reach the others.
         rowControls = GameState.top;

         for(int row = 0; row < 8; ++row) {
            GameState.hideItem(DialogScreen.addControl(left + indent, rowY + row * 14, panelWidth - 22 - 8, Canvas.lineHeight, 1, Canvas.lineHeight, 4, row + 55));
         }

         // First mark slot; case 8 steps 7 table slots per row to reach the others.
         rowMarkers = GameState.top;

         for(int row = 0; row < 8; ++row) {
            // States 0 to 4 map to chars 85 down to 81; any other value keeps char 80.
            int state = ItemScreen.readStat(row, 186);
            char mark = Canvas.charFor(80);
            switch(state) {
            case 0:
               mark = Canvas.charFor(85);
               break;
            case 1:
               mark = Canvas.charFor(84);
               break;
            case 2:
               mark = Canvas.charFor(83);
               break;
            case 3:
               mark = Canvas.charFor(82);
               break;
            case 4:
               mark = Canvas.charFor(81);
            }

            GameState.hideItem(DialogScreen.addText(left + panelWidth - 8 - indent, rowY + row * 14 - 4, mark, 2));
         }

         // 119 = 8 rows of 14 plus 7, so the second divider sits under the last row.
         rowY += 119;
         Drawer.drawSprite(8, 44, 176, rowY);
         Buffers.graphics = null;
         GameState.softKeys = LoadScreen.createSoftKeys(89, 87);
         Audio.playCue(1235);
         revealStep = 0;
         GameState.top = GameState.table[46];
         GameState.present();
         GameState.screenState = 8;
         // The first reveal step waits 500 ms.
         GameState.timer = 500;
         introPhase = 0;
      }
   }

   /**
    * Maps scorePercent against score to ranks 1 to 40, plus two fixed cases: over 400 gives 1, and
    * exactly 0 gives 20.
    */
   public static int computeRank() {
      if(scorePercent > 400) {
         return 1;
      } else if(scorePercent == 0) {
         return 20;
      } else {
         int half = scorePercent >> 1;

         for(int step = 0; step < 40; ++step) {
            // The threshold shrinks by steps of fortieths of score + 1. For example score 99 and
            // scorePercent 100 give half 50. Step 18 needs 100 * 21 / 40 = 52 and fails, while
            // step 19 needs 100 * 20 / 40 = 50 and passes, so the rank is 20.
            if(half >= (score + 1) * (39 - step) / 40) {
               return step + 1;
            }
         }

         return 40;
      }
   }

   // returns the y below the last row; with measureOnly nothing is drawn
   private static int drawDetailRows(boolean measureOnly, int rank, int x, int y, int width) {
      // Called twice by the summary: once with measureOnly to get the height, then to draw the
      // block centred by that height.
      Canvas.setFont(1);
      if(!measureOnly) {
         Canvas.drawTextBox(180, x, y, width, 1, Canvas.lineHeight);
      }

      // Each row advances one pixel less than its measured height, so the rows sit tighter.
      y += Canvas.measureText(180, width, Canvas.lineHeight) - 1;
      Canvas.setFont(2);
      if(!measureOnly) {
         Canvas.drawTextBox(136 + difficulty, x, y, width, 1, Canvas.lineHeight);
      }

      y += Canvas.measureText(136 + difficulty, width, Canvas.lineHeight) - 1;
      Canvas.setFont(1);
      if(!measureOnly) {
         Canvas.drawTextBox(181, x, y, width, 1, Canvas.lineHeight);
      }

      y += Canvas.measureText(181, width, Canvas.lineHeight) - 1;
      Canvas.setFont(2);
      Canvas.clearText();
      Canvas.appendNumber(rank);
      int suffix = 99;
      switch(rank / 10 == 1 ? 0 : rank % 10) {
      case 1:
         suffix = 96;
         break;
      case 2:
         suffix = 97;
         break;
      case 3:
         suffix = 98;
      }

      Canvas.appendText(suffix);
      if(!measureOnly) {
         Canvas.drawTextBox(32767, x, y, width, 1, Canvas.lineHeight);
      }

      y += Canvas.measureText(32767, width, Canvas.lineHeight) - 1;
      Canvas.setFont(1);
      if(!measureOnly) {
         Canvas.drawTextBox(182, x, y, width, 1, Canvas.lineHeight);
      }

      // The row is measured with two pixels less line height, then 2 plus 4 pixels are added as a
      // gap before the last row.
      y += Canvas.measureText(182, width, Canvas.lineHeight - 2) - (-2) + 4;
      Canvas.setFont(1);
      if(!measureOnly) {
         Canvas.drawTextBox(1, x, y, width, 1, Canvas.lineHeight - 2);
      }

      y += Canvas.measureText(1, width, Canvas.lineHeight);
      return y;
   }

   // returns the y below the last row; with measureOnly nothing is drawn
   private static int drawHeaderRows(boolean measureOnly, int x, int y, int width) {
      // Like drawDetailRows, it is run once to measure and once to draw, with the same arguments
      // apart from the position.
      Canvas.setFont(1);
      if(!measureOnly) {
         Canvas.drawTextBox(173, x, y, width, 1, Canvas.lineHeight);
      }

      y += Canvas.measureText(173, width, Canvas.lineHeight);
      Canvas.setFont(2);
      if(!measureOnly) {
         Canvas.drawTextBox(136 + difficulty, x, y, width, 1, Canvas.lineHeight);
      }

      y += Canvas.measureText(136 + difficulty, width, Canvas.lineHeight);
      Drawer.measureSprite(12, 77, 0, 0, Buffers.bounds);
      short panelTop = Buffers.bounds[1];
      if(!measureOnly) {
         // The sprite's bounds were measured at the origin, so this centres its box across width,
         // and subtracting panelTop puts its top edge at y.
         Drawer.drawSprite(12, 77, x + (width - Buffers.bounds[0] - Buffers.bounds[2] >> 1), y - panelTop);
      }

      // Advances by the sprite's full height.
      y += Buffers.bounds[3] - panelTop;
      Canvas.setFont(1);
      Canvas.clearText();
      Canvas.appendText(174);
      Canvas.appendChar(' ');
      Canvas.appendText(1);
      if(!measureOnly) {
         Canvas.drawTextBox(32767, x, y, width, 1, Canvas.lineHeight);
      }

      y += Canvas.measureText(32767, width, Canvas.lineHeight);
      return y;
   }

   public static void draw() {
      GameState.step();
      GameState.flush();
   }

   /**
    * Handles keys for the state that the builders set. A set key bit is cleared from keyState
    * after use, so the same press is not seen again by the next state. A return skips the present
    * at the end.
    */
   public static void handleInput() {
      switch(GameState.screenState) {
      case 0:
         if(KeyInput.isPressed(114720)) {
            if(KeyInput.isPressed(65536)) {
               // With the 65536 bit also set the chooser is left with currentLevel -1 instead of
               // starting.
               currentLevel = -1;
               GameMain.popState();
               return;
            }

            difficulty = (byte)ProgressScreen.selectedCell();
            ItemScreen.refresh();
            scorePercent = 0;
            resultPage = 0;
            showResult(0);
            KeyInput.keyState = 0;
         }
         break;
      case 1:
         if(KeyInput.isPressed(49184)) {
            // The launch mode depends on the level: 10 from level 8 on, 5 before it.
            launchMode = currentLevel >= 8?10:5;
            GameMain.handleCommand(levelKind, levelParam);
            return;
         }

         if(KeyInput.isPressed(65536)) {
            nextState = 3;
            GameState.screenState = 2;
            // Runs the panel's animation 2 and leaves state 2 to wait for its end before the
            // calendar items come back in state 3.
            SaveScreen.setAnimation(gridWidget, 10, 2, 0, false);
            KeyInput.keyState = 0;
            GameState.hideItem(backButton);
            GameState.hideItem(dayLabel);
            GameState.hideItem(monthLabel);
            GameState.hideItem(titleLabel);
            GameState.hideItem(descriptionLabel);
            GameState.hideItem(remainingLabel);
         }
         break;
      case 2:
         // Waits until slot 5 of the grid widget holds -32768, then shows what belongs to
         // nextState.
         if(GameState.table[gridWidget + 5] == -32768) {
            if(nextState == 1) {
               GameState.showItem(backButton);
               if(ResourceLoader.languageCodes[GameMain.selectedIndex].equals("de")) {
                  GameState.showItem(dayLabel);
               }

               GameState.showItem(monthLabel);
               GameState.showItem(titleLabel);
               GameState.showItem(descriptionLabel);
               GameState.showItem(remainingLabel);
               // The labels appear with delays: 700 ms for three of them and 1000 ms for the
               // remaining count.
               DialogScreen.setDelay(titleLabel, 700);
               DialogScreen.setDelay(monthLabel, 700);
               DialogScreen.setDelay(descriptionLabel, 700);
               DialogScreen.setDelay(remainingLabel, 1000);
            } else {
               // Brings back exactly the items that case 3 hid: this month's days, the caption,
               // the cursor, the markers in use, and the result icon only for a past level.
               byte days = daysInMonth[shownMonth];
               int control = dayControls;

               for(int day = 0; day < days; ++day) {
                  GameState.eraseItem(control);
                  GameState.showItem(control);
                  control += 10;
               }

               GameState.eraseItem(monthCaption);
               GameState.showItem(monthCaption);
               GameState.eraseItem(cursor);
               GameState.showItem(cursor);
               int marker = markerWidgets;

               for(int shown = 0; shown < markerCount; ++shown) {
                  GameState.eraseItem(marker);
                  GameState.showItem(marker);
                  marker += 12;
               }

               GameState.eraseItem(levelLabel);
               GameState.showItem(levelLabel);
               if(selectedLevel < currentLevel) {
                  GameState.showItem(resultIcon);
               }
            }

            GameState.screenState = nextState;
         }
         break;
      case 3:
         if(KeyInput.isPressed(65536)) {
            GameMain.popState();
            KeyInput.keyState = 0;
            return;
         }

         // Opening the details is only allowed on the current level; browsing other days only
         // moves the calendar.
         if(KeyInput.isPressed(49184) && currentLevel == selectedLevel) {
            nextState = 1;
            GameState.screenState = 2;
            SaveScreen.setAnimation(gridWidget, 10, 3, 0, false);
            KeyInput.keyState = 0;
            byte days = daysInMonth[shownMonth];
            int control = dayControls;

            for(int day = 0; day < days; ++day) {
               GameState.eraseItem(control);
               GameState.hideItem(control);
               control += 10;
            }

            GameState.eraseItem(monthCaption);
            GameState.hideItem(monthCaption);
            GameState.eraseItem(cursor);
            GameState.hideItem(cursor);
            int marker = markerWidgets;

            for(int shown = 0; shown < markerCount; ++shown) {
               GameState.eraseItem(marker);
               GameState.hideItem(marker);
               marker += 12;
            }

            GameState.eraseItem(levelLabel);
            GameState.hideItem(levelLabel);
            if(selectedLevel < currentLevel) {
               GameState.hideItem(resultIcon);
            }
         } else if(KeyInput.isPressed(8192)) {
            KeyInput.keyState = 0;
            // Left and right move through levels, clamped to 0 and lightCount - 1.
            if(--selectedLevel < 0) {
               selectedLevel = 0;
            }

            selectDay(selectedLevel);
         } else if(KeyInput.isPressed(2048)) {
            KeyInput.keyState = 0;
            if(++selectedLevel >= lightCount) {
               selectedLevel = lightCount - 1;
            }

            selectDay(selectedLevel);
         }
         break;
      case 4:
         // moves the cursor towards the selected day, a week at a time when far away
         if((GameState.timer -= GameMain.frameTicks) < 0) {
            GameState.timer = 50;
            short offset = GameState.table[54 + selectedLevel];
            byte targetDay = GameState.curBytes[offset + 3];
            // On arrival the cursor's animation depends on position: 6 for the first level, 5 for
            // the last, 4 for the others.
            if(cursorDay == targetDay) {
               GameState.screenState = 3;
               GameState.eraseItem(cursor);
               if(selectedLevel == 0) {
                  SaveScreen.setAnimation(cursor, 10, 6, 0, true);
               } else if(selectedLevel == lightCount - 1) {
                  SaveScreen.setAnimation(cursor, 10, 5, 0, true);
               } else {
                  SaveScreen.setAnimation(cursor, 10, 4, 0, true);
               }

               GameState.eraseItem(cursor);
            } else if(cursorDay <= targetDay - 7) {
               cursorDay += 7;
            } else if(cursorDay >= targetDay + 7) {
               cursorDay -= 7;
            } else if(cursorDay < targetDay) {
               ++cursorDay;
            } else {
               --cursorDay;
            }

            int weekday = firstWeekday(shownMonth);
            // The column is (weekday + day - 1) % 7 and the row is the quotient; each cell is 14
            // pixels.
            int cursorX = 115 + (weekday + cursorDay - 1) % 7 * 14;
            int cursorY = 160 + (weekday + cursorDay - 1) / 7 * 14;
            GameState.eraseItem(cursor);
            SaveScreen.moveWidget(cursor, cursorX, cursorY);
            GameState.eraseItem(cursor);
         }
         break;
      case 5:
      case 10:
      default:
         break;
      case 6:
      case 7:
         if(KeyInput.isPressed(49184)) {
            if(resultPage == 0) {
               resultPage = 1;
               // The confirm key moves from the first page to the second; on the second page state
               // 7 starts the hint replays and state 6 opens the level.
               showResult(GameState.screenState == 6?0:1);
               KeyInput.keyState = 0;
            } else {
               if(GameState.screenState == 7) {
                  hintIndex = 0;
                  ItemScreen.refresh();
                  showHintScreen();
               } else {
                  openLevel();
               }

               KeyInput.keyState = 0;
            }
         } else if(KeyInput.isPressed(65536)) {
            if(resultPage == 1) {
               resultPage = 0;
               showResult(GameState.screenState == 6?0:1);
               KeyInput.keyState = 0;
            } else {
               if(GameState.screenState == 7) {
                  // Leaving page 0 sets currentLevel to lightCount after the final result, or to
                  // -1 before a level.
                  currentLevel = lightCount;
               } else {
                  currentLevel = -1;
               }

               GameMain.popState();
               KeyInput.keyState = 0;
            }
         }
         break;
      case 8:
         // The 65536 key skips the reveal by jumping to phase 4, except once phase 3 is reached.
         if(KeyInput.isPressed(65536) && introPhase != 3) {
            introPhase = 4;
         }

         switch(introPhase) {
         case 0:
            if((GameState.timer -= GameMain.frameTicks) < 0) {
               introPhase = 1;
               GameState.timer = 500;
            }
            break;
         case 1:
            if((GameState.timer -= GameMain.frameTicks) < 0) {
               GameState.showItem(leftArrow);
               GameState.showItem(rightArrow);
               GameState.showItem(resetButton);
               Effects.spawnEffect(6, 1235, 156, 146, 8, 400);
               Effects.spawnEffect(6, 1235, 176, 146, 8, 400);
               Effects.spawnEffect(6, 1235, 196, 146, 8, 400);
               introPhase = 2;
               GameState.timer = 500;
               // -1 makes the next tick show all eight row texts, then one mark appears per 500 ms
               // tick.
               revealStep = -1;
            }
            break;
         case 2:
            if((GameState.timer -= GameMain.frameTicks) < 0) {
               if(revealStep == -1) {
                  for(int row = 0; row < 8; ++row) {
                     GameState.showItem(rowControls + row * 14);
                  }
               } else if(revealStep < 8) {
                  int marker = rowMarkers + revealStep * 7;
                  Effects.spawnEffect(6, 1235, GameState.table[marker] + GameState.table[marker] >> 1, (GameState.table[marker + 1] + GameState.table[marker + 1] >> 1) + 14, 8, 400);
                  GameState.showItem(marker);
               } else {
                  // After the eighth mark the reveal ends and phase 3 waits for confirm.
                  introPhase = 3;
               }

               ++revealStep;
               GameState.timer = 500;
            }
            break;
         case 3:
            LoadScreen.setLeftKey(GameState.softKeys, 98);
            if(KeyInput.isPressed(49184)) {
               GameState.top = GameState.table[46];
               GameState.itemCount = 0;
               int rank;
               // Rank 1 gets the header layout and the extra sprite; any other rank gets the
               // detail rows.
               boolean topRank = (rank = computeRank()) <= 1;
               // Keeps the lowest rank, and also takes this one when none was stored yet (-1).
               if(bestRank > rank || bestRank == -1) {
                  bestRank = rank;
               }

               ItemScreen.refresh();
               Buffers.graphics = GameState.backBuffer;
               Drawer.drawSprite(12, 33, 176, 208);
               GameState.drawBox(176, 208);
               Drawer.drawSprite(12, 78, 176, 208);
               Drawer.measureSprite(12, 78, 176, 208, Buffers.bounds);
               int textX = Buffers.bounds[0] + 25;
               int textY = Buffers.bounds[1] + 9;
               int textWidth = Buffers.bounds[2] - textX - 15;
               if(topRank) {
                  Drawer.measureSprite(12, 69, 0, 0, Buffers.bounds);
                  Drawer.drawSprite(12, 69, textX - Buffers.bounds[2], textY + Buffers.bounds[3] - 10);
                  // The inner call measures the height, and the block is centred inside a 204
                  // pixel area below textY.
                  drawHeaderRows(false, textX, textY + (204 - drawHeaderRows(true, 0, 0, textWidth) >> 1), textWidth);
               } else {
                  drawDetailRows(false, rank, textX, textY + (204 - drawDetailRows(true, rank, 0, 0, textWidth) >> 1), textWidth);
               }

               GameState.placeSpriteAt(118, 227, 8);
               Buffers.graphics = null;
               GameState.present();
               SaveScreen.drawWidget(4, 0, 0, true, 118, 227);
               SaveScreen.drawWidget(12, 3, 0, true, 118, 227);
               // The dialog stays hidden until a confirm press in state 9 shows it.
               GameState.hideItem(resultButton = LoadScreen.createDialog(topRank?184:183, 1, 89, 98));
               if(topRank) {
                  Audio.playCue(1235);
                  Effects.spawnEffect(6, 1235, textX + (textWidth >> 1), textY + 102, 30, 2000);
               }

               LoadScreen.createSoftKeys(89, 98);
               GameState.top = GameState.table[46];
               GameState.present();
               GameState.screenState = 9;
               KeyInput.keyState = 0;
            }
            break;
         case 4:
            GameState.showItem(leftArrow);
            GameState.showItem(rightArrow);
            GameState.showItem(resetButton);

            // Phase 4 shows everything that phases 1 and 2 would reveal, then goes straight to
            // phase 3.
            for(int row = 0; row < 8; ++row) {
               GameState.showItem(rowControls + row * 14);
               GameState.showItem(rowMarkers + row * 7);
            }

            introPhase = 3;
         }
         break;
      case 9:
         if(KeyInput.isPressed(49184)) {
            GameState.showItem(resultButton);
            KeyInput.keyState = 0;
            GameState.screenState = 11;
         }
         break;
      case 11:
         if(KeyInput.isPressed(49184)) {
            GameMain.popState();
            KeyInput.keyState = 0;
            return;
         }
      }

      // Reached by every state that did not return.
      GameState.present();
   }

   // weekday on which the given month starts
   private static int firstWeekday(int month) {
      // Month 0 starts on weekday 3, and each month moves the start on by its length mod 7. For
      // example month 1 gives (3 + 3) % 7 = 6, and month 2 stays at 6 because February adds 0.
      int weekday = 3;

      for(int past = 0; past < month; ++past) {
         weekday = (weekday + daysInMonth[past] % 7) % 7;
      }

      return weekday;
   }

   /**
    * Points the calendar at a level's day: rebuilds the grid when the month changes, starts the
    * cursor walk when needed, and updates the label, the result icon and the left soft key.
    */
   private static void selectDay(int level) {
      short offset = GameState.table[level + 54];
      short month;
      if((month = GameState.curBytes[offset + 4]) != shownMonth) {
         // Moving to a later month (or the first one, from -1) starts the cursor at day 0; moving
         // back starts it on the new month's last day, so it walks in from that side.
         if(month > shownMonth) {
            cursorDay = 0;
         } else if(month < shownMonth) {
            cursorDay = (byte)(daysInMonth[month] - 1);
         }

         shownMonth = month;
         DialogScreen.setCaption(monthCaption, 124 + shownMonth);
         GameState.showItem(monthCaption);
         int marker = markerWidgets;
         markerCount = 0;
         byte days = daysInMonth[shownMonth];
         int weekday = firstWeekday(shownMonth);
         // Day 1 sits in the column of the month's first weekday; the grid starts at x 115 and y
         // 160 and uses 14 pixel cells.
         int x = 115 + weekday * 14;
         int y = 160;
         // top is pointed at the 31 reserved day slots, 10 slots each, so addIcon rewrites
         // them in place. It is restored below.
         int control = dayControls - 10;
         short savedPos = GameState.top;
         GameState.top = dayControls;

         for(int day = 0; day < days; ++day) {
            // 0: no light on this day, 1: already done, 2: current, 3: still ahead
            int status = 0;

            // Finds the first level on this month and day; with duplicates the lowest index
            // decides the status.
            for(int other = 0; other < lightCount; ++other) {
               short otherOffset = GameState.table[other + 54];
               if(GameState.curBytes[otherOffset + 4] == shownMonth && GameState.curBytes[otherOffset + 3] == day + 1) {
                  status = other < currentLevel?1:(other == currentLevel?2:3);
                  break;
               }
            }

            int style;
            if(status == 1) {
               style = 3;
               // Done and current days get the next reserved marker in order, with frames 28 and
               // 27.
               SaveScreen.moveWidget(marker, x, y);
               SaveScreen.setAnimation(marker, 10, -32768, 28, false);
               GameState.showItem(marker);
               ++markerCount;
               marker += 12;
            } else if(status == 2) {
               style = 3;
               SaveScreen.moveWidget(marker, x, y);
               SaveScreen.setAnimation(marker, 10, -32768, 27, false);
               GameState.showItem(marker);
               ++markerCount;
               marker += 12;
            } else if(status == 3) {
               style = 3;
            } else {
               style = 0;
            }

            // top points into the reserved slots, so addIcon overwrites the icon for this day
            // instead of adding one.
            control = DialogScreen.addIcon(x, y, style);
            DialogScreen.setIcon(control, day + 1, 1);
            x += 14;
            if(++weekday >= 7) {
               weekday = 0;
               y += 14;
               x = 115;
            }
         }

         // control now points just past the last day icon written, where the unused slots start.
         control += 10;

         // Day slots past the month's length, up to 31, and unused marker widgets are hidden
         // instead of being drawn.
         for(int day = days; day < 31; ++day) {
            GameState.hideItem(control);
            control += 10;
         }

         for(int shown = markerCount; shown < 3; ++shown) {
            GameState.hideItem(marker);
            marker += 12;
         }

         // The icons re-added above are taken back out of itemCount, since their slots were
         // already reserved.
         GameState.itemCount -= days;
         GameState.top = savedPos;
         GameState.present();
      }

      int weekday = firstWeekday(shownMonth);
      byte targetDay = GameState.curBytes[offset + 3];
      // When the cursor is not on the target day it is placed at cursorDay with frame 33, and
      // state 4 walks it across.
      if(cursorDay != targetDay) {
         int cursorX = 115 + (weekday + cursorDay - 1) % 7 * 14;
         int cursorY = 160 + (weekday + cursorDay - 1) / 7 * 14;
         GameState.eraseItem(cursor);
         SaveScreen.moveWidget(cursor, cursorX, cursorY);
         SaveScreen.setAnimation(cursor, 10, -32768, 33, false);
         GameState.eraseItem(cursor);
         GameState.showItem(cursor);
         GameState.screenState = 4;
      }

      short kind = GameState.curBytes[offset];
      Canvas.setFont(3);
      // Slot 10 of the label takes the line height of font 3, which was just set.
      GameState.table[levelLabel + 10] = (short)Canvas.lineHeight;
      // Kind 5 uses its own position and size for the label.
      if(kind == 5) {
         DialogScreen.updateControl(levelLabel, kind + 55, 137, 225, 68, 40);
      } else {
         DialogScreen.updateControl(levelLabel, kind + 55, 115, 237, 90, 40);
      }

      GameState.eraseItem(levelLabel);
      GameState.showItem(levelLabel);
      if(selectedLevel < currentLevel) {
         short selectedOffset = GameState.table[54 + selectedLevel];
         // For a finished level the result icon shows text 260 plus a stat read for the level's
         // kind and parameter.
         int result = ItemScreen.readStat(GameState.curBytes[selectedOffset], 189 + GameState.curBytes[selectedOffset + 1]);
         DialogScreen.setCaption(resultIcon, result + 260);
         GameState.eraseItem(resultIcon);
         GameState.showItem(resultIcon);
      } else {
         GameState.eraseItem(resultIcon);
         GameState.hideItem(resultIcon);
      }

      // The left soft key is 89 only on the current level, where confirm opens the details, and 98
      // otherwise.
      LoadScreen.setLeftKey(GameState.softKeys, currentLevel != selectedLevel?98:89);
   }
}
