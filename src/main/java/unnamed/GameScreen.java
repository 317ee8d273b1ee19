/*
 * Runs the game's front-end menus out of the shared short table. buildMenuTable stores, from slot
 * 120, each menu's entry bytes in curBytes, as an offset and an enable mask. showMainMenu creates
 * the widgets and keeps their handles in fixed slots. A stack of five-short frames, reached
 * through table[64], holds the open menus; each frame stores the menu id, its heading, the
 * selected entry, the first visible entry and the cursor y. updateSelection and highlightEntry
 * redraw the rows and cursor from the top frame. handleInput is a state machine on menuState. It
 * covers menu navigation, stats and graph pages, text pages and confirmation dialogs, and the
 * pages read saved counters through ItemScreen.
 */
package unnamed;

import java.io.IOException;

public class GameScreen extends GameState
{


	public static void init(int unused)
	{
	}


	/**
	 * Gets a run length and the menu count from Buffers and decodes the entry bytes of each menu
	 * into curBytes, one after another. decodeRun returns the position after what it wrote, so a
	 * menu's end offset is known only once the next menu has been decoded.
	 */
	public static final void buildMenuTable() throws IOException
	{	
		// The menu table starts at index 120. Each menu gets a pair: its offset into curBytes,
		// then a bit mask of its enabled entries. Menu m's pair is at 120 + 2m. Its entry count is
		// the next menu's offset minus its own.
		short pos = Buffers.decodeRun(curBytes, 0, Buffers.readUnsigned());
		// top is the write cursor into table while the layout is built, and it ends just past the
		// last pair.
		top = 120;
		int count = Buffers.readUnsigned();

		// Each menu stores its data offset followed by a mask of its enabled entries.
		for (int i = 0; i < count; i++)
		{
			table[top++] = pos;
			short mask = -1;
			// Menu 6 keeps only one of entries 0/1, by soundOn, and one of entries 2/3, by
			// vibrationOn. handleInput later flips both bits of a pair together, so exactly one stays
			// enabled.
			if (i == 6)
			{
				mask = (short) (mask & ~(1 << (GameMain.hero.soundOn ? 1 : 0)));
				mask = (short) (mask & ~(1 << (GameMain.hero.vibrationOn ? 3 : 2)));
				
				if (ResourceLoader.languageNames.length < 2)
					mask = (short) (mask & ~(1 << 4));
			}
			else if (i == 0 && GameMain.moreGamesMode == 0)
				mask = (short) (mask & ~(1 << 8));
			
			table[top++] = mask;
			pos = Buffers.decodeRun(curBytes, pos, Buffers.readUnsigned());
		}

		// After the loop one more pair is added, for menu number count. Its offset is where the
		// language entries start and its mask of -1 enables every one of them. The same offset
		// also closes the last decoded menu's range.
		table[top++] = pos;
		table[top++] = -1;

		// Writes one entry byte per language name, as -1, -2 and so on: three languages give -1,
		// -2, -3 and an entry count of three.
		for (int i = 0; i < ResourceLoader.languageNames.length; i++)
			curBytes[pos++] = (byte) (-1 - i);

		// A closing offset ends the language menu's range. table[45] keeps the first free byte of
		// curBytes, and table[46] keeps the first free table slot, which every screen here resets
		// top to before it creates items.
		table[top++] = pos;
		table[45] = pos;
		table[46] = top;
		// The frame stack starts at slot 65 with menu 0, heading 0, entry 0 selected and cursor y
		// 152 in the fifth field. enterSubMenu pushes further frames five shorts apart.
		table[64] = 65;
		table[65] = 0;
		table[66] = 0;
		table[67] = 0;
		table[69] = 152;
	}

	
	/**
	 * Builds a text page in Canvas's buffer: pages 0 to 7 show one game's counters and page 8
	 * shows a play summary. The text goes out through LoadScreen.showPage under the page title,
	 * and menuState 1 then lets handleInput turn pages.
	 */
	private static final void drawStatsPage(int page)
	{
		top = table[46];
		itemCount = 0;
		Buffers.graphics = backBuffer;
		clearScreen();
		Buffers.graphics = null;
		// The language code picks the decimal separator and the date layout used below.
		String language = ResourceLoader.languageCodes[GameMain.selectedIndex];
		boolean de = language.equals("de");
		boolean es = language.startsWith("es");
		Canvas.clearText();
		int title;
		if (page < 8)
		{
			title = page + 55;
			int rounds = 0;
			// rounds adds the six grade counts at statValue offsets 0, 2, ..., 10. A zero total
			// means the game was never played, so only text 160 is shown.
			for (int grade = 0; grade < 6; grade++)
				rounds += ItemScreen.statValue(page, grade << 1);

			if (rounds == 0)
			{
				Canvas.appendChar('|');
				Canvas.appendChar('|');
				Canvas.appendChar('|');
				Canvas.appendText(160);
			}
			else
			{
				Canvas.appendText(146);
				Canvas.appendChar(' ');
				Canvas.appendText(page + 55);

				// A single round uses text 148 in place of the count and text 147.
				if (rounds > 1)
				{
					Canvas.appendChar(' ');
					Canvas.appendNumber(rounds);
					Canvas.appendText(147);
				}
				else
					Canvas.appendText(148);

				Canvas.appendChar('|');
				Canvas.appendChar('|');
				Canvas.appendText(149);
				Canvas.appendChar('|');

				// Only grades with a nonzero count get a line, labelled with texts 86 to 91.
				for (int grade = 0; grade < 6; grade++)
				{
					int count;
					if ((count = ItemScreen.statValue(page, grade << 1)) > 0)
					{
						Canvas.appendText(86 + grade);
						Canvas.appendChar(':');
						Canvas.appendChar(' ');
						Canvas.appendNumber(count);
						Canvas.appendChar('|');
					}
				}

				Canvas.appendChar('|');
				Canvas.appendText(150);
				Canvas.appendChar('|');

				for (int level = 0; level < 4; level++)
				{
					Canvas.appendText(51 + level);
					Canvas.appendChar('|');
					// Each level's best value is at statValue offset 20, 22, 24 or 26, and its
					// date comes from readStat offsets 28, 32 and 36 plus the level.
					int best = ItemScreen.statValue(page, 20 + (level << 1));
					int day = ItemScreen.readStat(page, 28 + level);
					int month = ItemScreen.readStat(page, 32 + level);
					int year = ItemScreen.readStat(page, 36 + level);
					if (level == 2) Canvas.appendChar(' ');

					if (best > 0)
					{
						// best is in tenths of a second: 123 prints as "12.3s", or "12,3s" in
						// German.
						Canvas.appendNumber(best / 10);
						Canvas.appendChar(de ? ',' : '.');
						Canvas.appendNumber(best % 10);
						Canvas.appendChar('s');
						Canvas.appendChar(' ');
						Canvas.appendChar('-');
						Canvas.appendChar(' ');
						Canvas.appendNumber(day);
						if (de) Canvas.appendChar('.');
						Canvas.appendChar(' ');
						Canvas.appendText(279 + month);
						Canvas.appendChar(' ');
						if (es) Canvas.appendText("de ");
						// year is an offset from 2000, and month selects a month text at 279 +
						// month.
						Canvas.appendNumber(2000 + year);
					}
					else
						Canvas.appendText(161);

					Canvas.appendChar('|');
				}

				// bestGrade is kept one above the grade index and 0 means none, so a stored 1 maps
				// back to text 86.
				int bestGrade = ItemScreen.readStat(page, 187);

				if (bestGrade > 0)
				{
					Canvas.appendText(158);
					Canvas.appendChar('|');
					Canvas.appendText(86 + bestGrade - 1);
				}
			}
		}
		else
		{
			// Summary page, shown as page 8.
			title = 151;
			Canvas.appendText(152);
			Canvas.appendChar('|');
			// Example: 3725000 ms gives 3725 s, which is hours 1, minutes (3725 - 3600) / 60 = 2
			// and seconds 3725 - 120 - 3600 = 5. Hours and minutes are left out when zero, but
			// seconds are always printed.
			int time = (int) (ItemScreen.playMillis / 1000);
			int hours = time / 3600;
			int minutes = (time - hours * 3600) / 60;
			int seconds = time - minutes * 60 - hours * 3600;

			if (hours > 0)
			{
				Canvas.appendNumber(hours);
				Canvas.appendText(157);
				Canvas.appendChar(' ');
			}

			if (minutes > 0)
			{
				Canvas.appendNumber(minutes);
				Canvas.appendText(155);
				Canvas.appendChar(' ');
			}

			Canvas.appendNumber(seconds);
			Canvas.appendText(156);
			Canvas.appendChar('|');
			Canvas.appendChar('|');
			Canvas.appendText(153);
			Canvas.appendChar('|');
			Canvas.appendNumber(ItemScreen.roundsFinished);
			Canvas.appendChar('|');
			Canvas.appendText(154);
			Canvas.appendChar('|');
			Canvas.appendNumber(ItemScreen.roundsLeft);
			Canvas.appendChar('|');
			Canvas.appendChar('|');

			// favourite is the game with the highest count at stat offset 184, and its title text
			// 55 + game is printed.
			int most = 0;
			short favourite = -1;

			for (short game = 0; game < 8; game++)
			{
				int played;
				// >= lets ties go to the higher index. The most != 0 check below skips the line
				// when every count is zero.
				if ((played = ItemScreen.statValue(game, 184)) >= most)
				{
					most = played;
					favourite = game;
				}
			}

			if (favourite != -1 && most != 0)
			{
				Canvas.appendText(162);
				Canvas.appendText(55 + favourite);
			}

			if (LightsScreen.bestRank > 0)
			{
				Canvas.appendChar('|');
				Canvas.appendChar('|');
				Canvas.appendText(159);
				Canvas.appendChar(' ');
				Canvas.appendNumber(LightsScreen.bestRank);
				// Example: rank 21 ends in 1 and takes text 96, while rank 12 is in the teens and
				// takes text 99.
				int suffix;
				// The suffix text is chosen from the last decimal digit of the rank; 11 to 13 take
				// the plain one.
				switch (LightsScreen.bestRank / 10 == 1 ? 0 : LightsScreen.bestRank % 10)
				{
				case 1: suffix = 96; break;
				case 2: suffix = 97; break;
				case 3: suffix = 98; break;
				default: suffix = 99;
				}
				Canvas.appendText(suffix);
			}
		}

		// After the text page, two sprite widgets are added at y 86: sprite 67 at x 81 and sprite
		// 66 at x 271. drawGraphPage draws the same sprites at the same points.
		present();
		LoadScreen.showPage(title, Short.MAX_VALUE, 98, 90);
		SaveScreen.createWidget(12, -32768, 67, 81, 86);
		SaveScreen.createWidget(12, -32768, 66, 271, 86);
		top = table[46];
		present();
		menuState = 1;
	}


	/**
	 * Draws one game's graph for graphLevel straight into backBuffer. It shows ten samples as a
	 * line chart, the level's best value as a red line, and up to six limit markers at x 85.
	 * menuState 2 then lets handleInput change the game and the level.
	 */
	private static final void drawGraphPage(int game)
	{
		top = table[46];
		itemCount = 0;
		Buffers.graphics = backBuffer;
		clearScreen();
		Drawer.drawSprite(12, 58, 176, 208);
		Drawer.drawSprite(12, 67, 81, 86);
		Drawer.drawSprite(12, 66, 271, 86);
		Drawer.drawSprite(12, 15, 176, 98);
		Canvas.setFont(2);
		// The title text is 55 + game, as on the stats page, and the level name is text 51 +
		// graphLevel.
		Canvas.drawTextBox(game + 55, 30, 75, 292, 1, 14);
		Canvas.drawText(51 + graphLevel, 176, 240, 1);
		Drawer.drawSprite(12, 14, 176, 268);
		Drawer.drawSprite(12, 13, 176, 238);
		// Same played test as drawStatsPage: with no rounds only text 160 is drawn.
		int rounds = 0;

		for (int grade = 0; grade < 6; grade++)
			rounds += ItemScreen.statValue(game, grade << 1);

		if (rounds == 0)
		{
			Canvas.setFont(1);
			Canvas.drawText(160, 176, 188, 1);
		}
		else
		{
			Drawer.drawSprite(12, 68, 184, 221);
			Canvas.setFont(1);
			Canvas.drawText(163, 176, 123, 1);
			int previous = 0;
			int level = graphLevel;
			// Each level (0..3) owns six values, 12 stat offsets apart (level 1 starts at 136). It
			// also owns ten samples, 20 apart (level 1 starts at 60).
			int limit0 = ItemScreen.statValue(game, 124 + (level * 6 << 1));
			int limit1 = ItemScreen.statValue(game, 126 + (level * 6 << 1));
			int limit2 = ItemScreen.statValue(game, 128 + (level * 6 << 1));
			int limit3 = ItemScreen.statValue(game, 130 + (level * 6 << 1));
			int limit4 = ItemScreen.statValue(game, 132 + (level * 6 << 1));
			int limit5 = ItemScreen.statValue(game, 134 + (level * 6 << 1));
			// offset is the first sample. For level 2 it is 40 + 40 = 80, and sample p is read at
			// offset + 2p.
			int offset = 40 + (level * 10 << 1);
			int max = 0;

			// max starts at 0, so when every sample and limit0 are zero the whole chart is
			// skipped.
			for (int point = 0; point < 10; point++)
			{
				int sample;
				if ((sample = ItemScreen.statValue(game, offset + (point << 1))) > max)
					max = sample;
			}

			// max is the largest sample or limit0. Values scale to 0..100 pixels below y = 110, and
			// max != 0 guards the divisions.
			if (max < limit0) max = limit0;
			int best = ItemScreen.statValue(game, 20 + (level << 1));

			if (max != 0)
			{
				// Example: max 200 and limit0 150 give y0 = 75, and the marker is drawn at y 180
				// (75 + 110 - 5). Only limit0 is folded into max, so the other limits can scale
				// above 100.
				int y0 = limit0 * 100 / max;
				int y1 = limit1 * 100 / max;
				int y2 = limit2 * 100 / max;
				int y3 = limit3 * 100 / max;
				int y4 = limit4 * 100 / max;
				int y5 = limit5 * 100 / max;
				int bestY = best * 100 / max;
				// A red reference line is drawn at best, the level's best time read from offset 20
				// + 2 * level.
				Buffers.graphics.setColor(0xFF0000);
				Buffers.graphics.drawLine(100, 110 + bestY, 220, 110 + bestY);
				Buffers.graphics.setColor(0x1F0000);

				for (int point = 0; point < 10; point++)
				{
					int sample = ItemScreen.statValue(game, offset + (point << 1));
					// previous holds the previous sample, starting at 0. A segment is drawn only when
					// the previous sample is positive, so there is no line into the first point.
					int fromY = previous * 100 / max;
					int toY = sample * 100 / max;
					previous = sample;

					if (fromY > 0)
					{
						// Each segment spans 12 pixels from x 100 + 12 * point. The second call,
						// one pixel to the right, draws it two pixels wide.
						Buffers.graphics.drawLine(100 + point * 12, 110 + fromY, 100 + 12 * (point + 1), 110 + toY);
						Buffers.graphics.drawLine(100 + point * 12 + 1, 110 + fromY, 100 + 12 * (point + 1) + 1, 110 + toY);
					}
				}

				// Dots go at x 100 + 12 * (point + 1), so point 0 sits at 112 and point 9 at 220,
				// the right end of the red line. Zero samples get no dot.
				for (int point = 0; point < 10; point++)
				{
					int sample;
					if ((sample = ItemScreen.statValue(game, offset + (point << 1))) > 0)
						Drawer.drawSprite(12, 96, 100 + 12 * (point + 1), 110 + sample * 100 / max);
				}

				Canvas.setFont(2);

				if (y0 < 115)
					Canvas.drawMarker(85, 85, y0 + 110 - 5);

				// The second and third labels are skipped when closer than lineHeight to the one
				// above, so labels don't overlap. Markers at 115 or more are not drawn.
				if (y1 < 115 && y1 - y0 > Canvas.lineHeight)
					Canvas.drawMarker(84, 85, y1 + 110 - 5);

				if (y2 < 115 && y2 - y1 > Canvas.lineHeight)
					Canvas.drawMarker(83, 85, y2 + 110 - 5);

				// The last three markers skip the spacing test and are drawn whenever their y is
				// under 115.
				if (y3 < 115)
					Canvas.drawMarker(82, 85, y3 + 110 - 5);

				if (y4 < 115)
					Canvas.drawMarker(81, 85, y4 + 110 - 5);

				if (y5 < 115)
					Canvas.drawMarker(80, 85, y5 + 110 - 5);
			}
		}

		Buffers.graphics = null;
		present();
		LoadScreen.createSoftKeys(98, 90);
		top = table[46];
		present();
		menuState = 2;
	}


	/**
	 * Rebuilds every main-menu item from table[46] and saves the handles in fixed slots. Slot 52
	 * holds the heading, 53 and 54 the scroll arrows, 55 the scrolling entry and 56 to 63 the
	 * eight rows. Slots 47 to 50 hold hidden dialogs and 51 the hint line. The frame stack is left
	 * as it is, so coming back from a page shows the same menu and entry the player left.
	 */
	public static final void showMainMenu()
	{
		// table[123] is menu 1's mask. Its entry 0 is enabled only while LightsScreen has a
		// current level or hint, and that is what entry 0 resumes in handleInput.
		if (LightsScreen.currentLevel == -1 && LightsScreen.hintIndex == -1)
			table[123] &= ~(1 << 0);
		else
			table[123] |= (1 << 0);

		top = table[46];
		itemCount = 0;
		Buffers.graphics = backBuffer;
		Drawer.drawSprite(12, 33, 176, 208);
		drawBox(176, 208);
		Drawer.drawSprite(12, 11, 176, 208);
		placeSpriteAt(118, 227, 9);
		Buffers.graphics = null;
		present();
		SaveScreen.drawWidget(4, 0, 0, true, 118, 227);
		SaveScreen.drawWidget(12, 3, 0, true, 118, 227);
		Canvas.setFont(2);
		table[52] = DialogScreen.addControl(148, 36, 120, 104, 2, 14, 1, -32768);
		SaveScreen.drawWidget(12, -32768, 15, false, 208, 133);
		short y = 142;

		// Rows are 25 pixels apart from y 142, the same step highlightEntry uses for the cursor
		// from 140.
		for (int row = 0; row < 8; row++)
		{
			table[top + 4] = -32743;
			Buffers.setBox(table, top, 159, y, 115, 25);
			table[top + 5] = -32768;
			table[top + 6] = 0;
			table[top + 7] = 0;
			table[56 + row] = (short) makeEntry(8);
			y += 25;
		}

		table[53] = SaveScreen.drawWidget(12, -32768, 13, false, 270, 142);
		table[54] = SaveScreen.drawWidget(12, -32768, 14, false, 270, 196 + 152);
		cursorSprite = SaveScreen.drawWidget(12, 7, 0, false, 152, 140);
		menuKeys = LoadScreen.createSoftKeys(88, 87);
		short frame = table[64];
		short menuOffset = table[120];
		// The scroll target is the top frame's stored y, but never less than 140 plus half a line.
		int scrollY = Math.max(140 + (Canvas.lineHeight >> 1), table[frame + 4]);
		table[top + 4] = -32746;
		Scroller.setScroll(0, menuOffset, 152, scrollY);
		Scroller.scrollStep();
		table[top + 5] = 0;
		table[top + 7] = 0;
		short barX = table[top + 20];
		short barY = table[top + 21];
		table[top + 22] = 12;
		table[top + 23] = 65;
		Buffers.setLine(table, top, 12, 65, barX, barY);
		Buffers.fillBlock(7, top + 24, 7, 0);
		Drawer.measureSprite(7, Drawer.spriteFrame(7, 7, 0), barX, barY, Buffers.block);
		Buffers.commit(top, Buffers.block);
		table[55] = (short) makeEntry(32);
		// The dialogs start hidden and handleInput shows them: 47 on backing out of menu 0, 48 on
		// a language change and 50 before restarting level select. Dialog 49 is made only when
		// moreGamesMode is 1, the only mode that shows it.
		table[47] = hideItem(LoadScreen.createDialog(109, 2, 88, 87));
		table[48] = hideItem(LoadScreen.createDialog(278, 2, 98, 98));
		table[50] = hideItem(LoadScreen.createDialog(111, 2, 88, 87));

		if (GameMain.moreGamesMode == 1)
			table[49] = hideItem(LoadScreen.createDialog(49, 1, 88, 87));

		table[top + 4] = (short) 32789;
		table[top + 5] = 1;
		table[top + 6] = 35;
		table[top + 7] = 392;
		table[top + 8] = 282;
		table[top + 9] = 28;
		Buffers.setBox(table, top, 35, 392, 282, 28);
		DialogScreen.setCaption(top, -32768);
		table[51] = hideItem(makeEntry(14));
		top = table[46];
		// updateSelection fills the rows before highlightEntry runs, because the cursor's row item
		// is read from table[56 + row].
		updateSelection();
		highlightEntry(true);
		present();
		menuState = 0;
	}


	/**
	 * Refills the eight row captions from the top frame's menu, first visible index and mask, and
	 * shows or hides the arrows. Example: mask 0b1011 with first visible 1 sets moreAbove for
	 * entry 0, puts entries 1 and 3 in rows 0 and 1, and blanks rows 2 to 7.
	 */
	private static final void updateSelection()
	{
		short frame = table[64];
		short menu = table[frame];
		// Rows are filled from the first visible index. moreAbove marks enabled entries above that
		// point, and moreBelow marks a ninth enabled entry below. Unused rows are blanked with
		// -32768.
		int pair = 120 + (menu << 1);
		short firstVisible = table[frame + 3];
		short enabled = table[pair + 1];
		short offset = table[pair];
		// The entry count comes from the next pair's offset, so every menu needs a following pair,
		// as buildMenuTable provides.
		int entryCount = table[pair + 2] - offset;
		int shown = table[table[52] + 12];

		// The heading control is only updated when its text differs from the frame's value.
		if (shown != table[frame + 1])
			eraseItem(DialogScreen.updateControl(table[52], table[frame + 1], 148, 36, 120, 104));

		LoadScreen.setRightKey(menuKeys, menu == 0 ? 87 : 90);
		int moreAbove = 0;
		int moreBelow = 0;
		int row = 0;

		for (int i = 0; i < entryCount; i++)
		{
			if ((enabled & (1 << i)) != 0)
			{
				if (i < firstVisible)
				{
					moreAbove = 1;
				}
				else
				{
					if (row == 8)
					{
						moreBelow = 1;
						break;
					}
					else
					{
						DialogScreen.setCaption(table[56 + row++], curBytes[offset + i]);
					}
				}
			}
		}

		while (row < 8)
		{
			DialogScreen.setCaption(table[row + 56], -32768);
			row++;
		}

		short up = table[53];
		short down = table[54];
		// Bit 8192 of an arrow's field 4 is checked so that showItem and hideItem run only on a
		// change. showItem runs when the bit is set and the arrow is needed, and hideItem when the
		// bit is clear and the arrow is not needed.
		int upClear = ((table[up + 4] & 8192) == 0) ? 1 : 0;
		int downClear = ((table[down + 4] & 8192) == 0) ? 1 : 0;

		if (moreBelow != 0 && downClear == 0)
			showItem(down);
		else if (moreBelow == 0 && downClear != 0)
			hideItem(down);

		if (moreAbove != 0 && upClear == 0)
			showItem(up);
		else if (moreAbove == 0 && upClear != 0)
			hideItem(up);
	}


	/**
	 * Pushes a frame five shorts above the current one. Its heading is the parent's selected entry
	 * byte, so a submenu is titled by the entry that opened it. The parent frame keeps its own
	 * selection and y, which the back key later restores.
	 */
	private static final void enterSubMenu(int menu)
	{
		KeyInput.keyState = 0;
		highlightEntry(false);
		short frame = table[64];
		int pair = 120 + (table[frame] << 1);
		int entry = table[frame + 2];
		short pos = table[pair];
		frame = table[64] += 5;
		table[frame] = (short) menu;
		table[frame + 1] = curBytes[pos + entry];
		short first = 0;
		short enabled = table[120 + (menu << 1) + 1];

		// Start on the first enabled entry.
		for (; (enabled & (1 << first)) == 0; first++);

		// Both the selection and the first visible index start at that entry, and the cursor y
		// starts at 152, as in the root frame.
		table[frame + 2] = first;
		table[frame + 3] = first;
		table[frame + 4] = 152;
		updateSelection();
		Scroller.setScroll(table[55], 152, 152, 300);
		highlightEntry(true);
	}


	/**
	 * Moves the cursor to the selected row and sets or clears bit 0 of that row item's field 6
	 * according to focus. Callers clear it before changing the frame or the selection and set it
	 * again afterwards. On menu 0 it also shows a hint chosen by the selected entry.
	 */
	private static final void highlightEntry(boolean focus)
	{
		short frame = table[64];
		short menu = table[frame];
		int pair = 120 + (menu << 1);
		short enabled = table[pair + 1];
		short selected = table[frame + 2];
		short firstVisible = table[frame + 3];
		int row = -1;

		// row is the row of the selection: enabled entries from the first visible index up to the
		// selected one, minus one. The cursor y matches the 25-pixel row spacing.
		for (int entry = firstVisible; entry <= selected; entry++)
			if ((enabled & (1 << entry)) != 0)
				row++;

		// Example: with first visible 0, mask 0b111 and entry 2 selected, row is 2 and the cursor
		// y is 190.
		SaveScreen.moveWidget(cursorSprite, 152, 140 + row * 25);
		int anim = 7;
		Canvas.setFont(2);
		short rowItem = table[row + 56];

		// Labels wider than 70 use cursor animation 0 instead of 7.
		if (Canvas.measureWidth(table[rowItem + 5]) > 70)
			anim = 0;

		SaveScreen.setAnimation(cursorSprite, 12, anim, 0, false);
		eraseItem(rowItem);
		table[rowItem + 6] = (short) (focus ? (table[rowItem + 6] | 1) : (table[rowItem + 6] & ~1));
		table[rowItem + 7] = 0;

		if (menu == 0)
		{
			// Hints use the entry byte, not its index: bytes 1 and 3 to 10 map to texts 268 to
			// 276, and any other byte hides the hint line.
			byte id = curBytes[table[pair] + selected];
			int hint = id == 1 ? 268 :
				id == 3 ? 269 :
					id == 4 ? 270 :
						id == 5 ? 271 :
							id == 6 ? 272 :
								id == 7 ? 273 :
									id == 8 ? 274 :
										id == 9 ? 275 :
											id == 10 ? 276 : -32768;

			if (hint != -32768)
			{
				showItem(DialogScreen.setCaption(table[51], hint));
			}
			else
				hideItem(table[51]);
		}
		else
			hideItem(table[51]);
	}


	public static final void draw()
	{
		step();
		flush();
	}


	/**
	 * Runs one input pass for the current menuState and returns true only after the quit dialog is
	 * confirmed. States: 0 menu, 1 stats, 2 graph, 3, 4, 6 and 9 pages, 5 quit, 7 more games, 8
	 * restart, 10 language change. Paths that return early skip the final present().
	 */
	public static final boolean handleInput()
	{
		boolean quit = false;

		switch (menuState)
		{
		case 0:
			LoadScreen.updateSoftKeys(menuKeys);
			short frame = table[64];
			short menu = table[frame];
			int pair = 120 + (menu << 1);
			short offset = table[pair];
			int entryCount = table[pair + 2] - offset;
			short enabled = table[pair + 1];

			// The 120100 mask gates all navigation, and a menu whose mask is 0 ignores input.
			if (enabled != 0 && KeyInput.isPressed(120100))
			{
				short selected = table[frame + 2];
				int step, parent;

				// 65536 backs out. On menu 0 it opens the quit dialog; in a submenu it pops one
				// frame and scrolls back to the parent's saved y.
				if (KeyInput.isPressed(65536))
				{
					if (menu == 0)
					{
						menuState = 5;
						showItem(table[47]);
						eraseItem(table[47]);
					}
					else
					{
						highlightEntry(false);
						parent = table[64] -= 5;
						updateSelection();
						Scroller.setScroll(table[55], 152, table[parent + 4], 300);
						highlightEntry(true);
					}
				}
				else if (KeyInput.isPressed(49184))
				{
					switch (menu)
					{
					case 0:
						int submenu = -1;
						// Menu 0 is handled by entry index, not by entry byte, so its entries must
						// stay in this order. Index 3 pushes state 16 and enters the credits
						// screen, returning before present().
						switch (selected)
						{
						case 0: submenu = 1; break;
						case 1: submenu = 2; break;
						case 2: submenu = 4; break;
						case 3: GameMain.pushState((byte) 16); CreditsScreen.enterState(0); return false;
						case 4: submenu = 5; break;
						case 5: submenu = 6; break;
						case 6: submenu = 7; break;

						// Index 7 shows a page made of texts 46 and 47 around the MIDlet-Version
						// application property.
						case 7:
							top = table[46];
							itemCount = 0;
							Buffers.graphics = backBuffer;
							clearScreen();
							Buffers.graphics = null;
							present();
							Canvas.clearText();
							Canvas.appendText(46);
							Canvas.appendText(GameMain.midlet.getAppProperty("MIDlet-Version"));
							Canvas.appendText(47);
							LoadScreen.showPage(9, Short.MAX_VALUE, 98, 90);
							top = table[46];
							present();
							menuState = 4;
							break;

						// When moreGamesMode is 1, index 8 asks in state 7 before opening the
						// link; otherwise it shows page 10 in state 6.
						case 8:
							if (GameMain.moreGamesMode == 1)
							{
								showItem(table[49]);
								eraseItem(table[49]);
								menuState = 7;
							}
							else
							{
								top = table[46];
								itemCount = 0;
								Buffers.graphics = backBuffer;
								clearScreen();
								Buffers.graphics = null;
								present();
								LoadScreen.showPage(10, 48, 98, 90);
								top = table[46];
								present();
								menuState = 6;
							}
						}

						if (submenu != -1) enterSubMenu(submenu);
						break;

					case 1:
						// Entry 0 resumes the current level, or else the hint screen. Entry 1
						// starts level select at once when nothing is in progress, or asks first
						// in state 8.
						switch (selected)
						{
						case 0:
							GameMain.pushState((byte) 15);
							if (LightsScreen.currentLevel != -1)
								LightsScreen.openLevel();
							else if (LightsScreen.hintIndex != -1)
								LightsScreen.showHintScreen();
							break;

						case 1:
							if (LightsScreen.currentLevel == -1 && LightsScreen.hintIndex == -1)
							{
								GameMain.pushState((byte) 15);
								LightsScreen.startLevelSelect();
							}
							else
							{
								menuState = 8;
								showItem(table[50]);
								eraseItem(table[50]);
							}

						}

						break;

					case 2:
						int levels = ItemScreen.readStat(validateIndex(selected), 192);
						// Enables the first levels entries of menu 3: levels = 3 gives mask 0b111.
						table[127] = (short) ((1 << levels) - 1);
						enterSubMenu(3);
						gameMode = 0;
						break;

					case 3:
						// Menu 3 acts on the game chosen in the parent frame (frame - 5).
						GameMain.handleCommand(validateIndex(table[frame - 5 + 2]), selected);
						break;

					case 4:
						// gameMode 4 sends the chosen game with argument 0, skipping the level
						// menu.
						gameMode = 4;
						GameMain.handleCommand(validateIndex(selected), 0);
						break;

					case 5:
						switch (selected)
						{
						case 0:
							statsPage = 8;
							drawStatsPage(statsPage);
							break;

						case 1:
							statsPage = 0;
							graphLevel = 0;
							drawGraphPage(statsPage);
						}

						break;

					case 6:
						// table[133] is menu 6's mask. A toggle flips both bits of its pair and
						// moves the selection onto the entry that is now enabled, so the selection
						// never rests on a disabled entry.
						short options = table[133];

						switch (selected)
						{
						case 0:
						case 1:
							GameMain.hero.soundOn = !GameMain.hero.soundOn;
							if (GameMain.hero.soundOn)
							{
								table[frame + 2] = 0;
								table[frame + 3] = 0;
								GameMain.hero.playTune(5, true);
							}
							else
							{
								table[frame + 2] = 1;
								table[frame + 3] = 1;
								GameMain.hero.stopTune();
							}
							options = (short) (options ^ (1 << 0));
							options = (short) (options ^ (1 << 1));
							break;

						case 2:
						case 3:
							GameMain.hero.vibrationOn = !GameMain.hero.vibrationOn;
							if (GameMain.hero.vibrationOn)
							{
								GameMain.hero.vibrate(300);
								table[frame + 2] = 2;
							}
							else
								table[frame + 2] = 3;
							options = (short) (options ^ (1 << 2));
							options = (short) (options ^ (1 << 3));
							break;

						// Entry 4 opens menu 8, the language list that buildMenuTable filled from
						// ResourceLoader.languageNames.
						case 4: enterSubMenu(8); return false;
						}

						table[133] = options;
						updateSelection();
						ItemScreen.refresh();
						break;

					case 7:
						top = table[46];
						itemCount = 0;
						Buffers.graphics = backBuffer;
						clearScreen();
						Buffers.graphics = null;
						present();
						// Each entry of menu 7 shows a page whose title and body are texts 24 and
						// 35 plus its index.
						LoadScreen.showPage(24 + selected, 35 + selected, 98, 90);
						top = table[46];
						present();
						menuState = 3;
						break;

					case 8:
						// Choosing the current language does nothing. Any other language asks
						// first, and state 10 applies it.
						if (GameMain.selectedIndex != selected)
						{
							showItem(table[48]);
							eraseItem(table[48]);
							menuState = 10;
						}
					}
				}
				else
				{
					// With a single entry there is nothing to move to.
					if (entryCount == 1) { KeyInput.keyState = 0; return false; }
					// The 1028 mask steps back and any other key steps forward. Example:
					// entryCount 5, selected 0 and step -1 give (0 + 5 - 1) % 5 = 4.
					step = KeyInput.isPressed(1028) ? -1 : 1;
					int firstVisible = table[frame + 3];
					highlightEntry(false);
					// Adding entryCount keeps the result non-negative when stepping back from 0.
					// Disabled entries are skipped; enabled != 0 above guarantees one exists.
					selected = (short) ((selected + entryCount + step) % entryCount);

					while ((enabled & (1 << selected)) == 0)
						selected = (short) ((selected + entryCount + step) % entryCount);

					table[frame + 2] = selected;
					boolean scrolled = false;
					int topEntry = firstVisible;
					int rows = 0;
					int y;

					// When the selection is at or below the first visible entry, enabled entries
					// are counted back up. If there are more than eight, the first visible index
					// moves down so that eight rows end at the selection.
					if (selected >= firstVisible)
					{
						// Scroll so that at most eight enabled entries are shown above the selection.
						for (int entry = selected; entry >= firstVisible; entry--)
							if ((enabled & (1 << entry)) != 0)
							{
								rows++;

								if (rows > 8)
								{
									rows--;
									scrolled = true;
									firstVisible = topEntry;
									break;
								}

								topEntry = entry;
							}

						// This is the center of the last row: rows = 3 gives 140 + 5 * 12 = 200.
						y = 140 + ((rows << 1) - 1) * 12;
					}
					else
					{
						// A selection above the view, such as a wrap to entry 0, becomes the top
						// row.
						firstVisible = selected;
						y = 140 + (Canvas.lineHeight >> 1);
						scrolled = true;
					}

					// Keeping y in the frame lets showMainMenu and the back key restore the cursor
					// position.
					table[frame + 4] = (short) y;
					Scroller.setScroll(table[55], 152, y, 300);

					if (scrolled)
					{
						table[frame + 3] = (short) firstVisible;
						updateSelection();
					}

					highlightEntry(true);
				}

				KeyInput.keyState = 0;
			}

			break;

		// In the more-games dialog, 32768 opens GameMain.moreGamesUri through platformRequest,
		// waits half a second and destroys the app. Any exception closes the dialog and sets
		// MenuScreen.errorCode to 3.
		case 7:
			if (KeyInput.isPressed(65536))
			{
				hideItem(table[49]);
				menuState = 0;
			}
			else if (KeyInput.isPressed(32768))
				try
				{
					GameMain.hero.stopTune();
					GameMain.midlet.platformRequest(GameMain.moreGamesUri);
					Thread.sleep(500L);
					Thread.yield();
					GameMain.midlet.destroyApp(true);
				}
				catch (Exception e)
				{
					hideItem(table[49]);
					menuState = 0;
					MenuScreen.errorCode = 3;
				}

			KeyInput.keyState = 0;
			break;

		// Stats pages cycle through 0 to 8, with page 8 being the summary.
		case 1:
			if (KeyInput.isPressed(65536))
			{
				showMainMenu();
				KeyInput.keyState = 0;
			}

			if (KeyInput.isPressed(2112))
			{
				if (statsPage < 8)
					statsPage++;
				else
					statsPage = 0;

				drawStatsPage(statsPage);
				KeyInput.keyState = 0;
			}

			if (KeyInput.isPressed(8208))
			{
				if (statsPage > 0)
					statsPage--;
				else
					statsPage = 8;

				drawStatsPage(statsPage);
				KeyInput.keyState = 0;
			}

			break;

		// Graph pages cycle games 0 to 7 with 2112 and 8208, resetting graphLevel to 0, and cycle
		// levels 0 to 3 with 4352 and 1028.
		case 2:
			if (KeyInput.isPressed(65536))
				showMainMenu();
			else if (KeyInput.isPressed(2112))
			{
				if (statsPage < 7)
					statsPage++;
				else
					statsPage = 0;

				graphLevel = 0;
				drawGraphPage(statsPage);
			}
			else if (KeyInput.isPressed(8208))
			{
				if (statsPage > 0)
					statsPage--;
				else
					statsPage = 7;

				graphLevel = 0;
				drawGraphPage(statsPage);
			}
			else if (KeyInput.isPressed(4352))
			{
				if (graphLevel < 3)
					graphLevel++;
				else
					graphLevel = 0;

				drawGraphPage(statsPage);
			}
			else if (KeyInput.isPressed(1028))
			{
				if (graphLevel > 0)
					graphLevel--;
				else
					graphLevel = 3;

				drawGraphPage(statsPage);
			}

			KeyInput.keyState = 0;
			break;

		// Text pages close with 65536; while one is open, each pass sets GameMain.scrollLimit to
		// 128.
		case 3:
		case 4:
			if (KeyInput.isPressed(65536))
			{
				KeyInput.keyState = 0;
				showMainMenu();
				return false;
			}

			GameMain.scrollLimit = 128;
			break;

		// State 9 closes with the 49184 mask instead.
		case 9:
			if (KeyInput.isPressed(49184))
			{
				KeyInput.keyState = 0;
				showMainMenu();
				return false;
			}

			GameMain.scrollLimit = 128;
			break;

		case 8:
			if (KeyInput.isPressed(65536))
			{
				menuState = 0;
				hideItem(table[50]);
			}
			else if (KeyInput.isPressed(32768))
			{
				GameMain.pushState((byte) 15);
				LightsScreen.startLevelSelect();
			}

			KeyInput.keyState = 0;
			break;

		// Confirming only sets quit, which the caller receives as the return value.
		case 5:
			if (KeyInput.isPressed(65536))
			{
				menuState = 0;
				hideItem(table[47]);
			}
			else if (KeyInput.isPressed(32768))
			{
				quit = true;
			}

			KeyInput.keyState = 0;
			break;

		case 6:
			if (KeyInput.isPressed(65536))
			{
				KeyInput.keyState = 0;
				showMainMenu();
				return false;
			}

			break;

		// No key is checked here. The pass after the language dialog was shown applies the top
		// frame's selection, which in menu 8 is the language index, then reloads data and returns
		// to state 0.
		case 10:
			GameMain.selectedIndex = table[table[64] + 2];
			GameMain.loadInitData();
			ItemScreen.refresh();
			hideItem(table[48]);
			menuState = 0;
			present();
		}

		present();
		return quit;
	}


	/**
	 * Passes 0 to 7 through unchanged and turns any other value into -1.
	 */
	private static final int validateIndex(int i)
	{
		switch (i)
		{
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		case 4: return 4;
		case 5: return 5;
		case 6: return 6;
		case 7: return 7;
		}

		return -1;
	}


	/**
	 * Widget handle of the menu cursor, which highlightEntry moves.
	 */
	private static int cursorSprite;
	private static int menuState;
	/**
	 * Soft key handle from showMainMenu, whose right key updateSelection relabels.
	 */
	private static short menuKeys;
	/**
	 * Level drawn by drawGraphPage, kept in 0 to 3.
	 */
	private static byte graphLevel = 0;
	/**
	 * Ranges over 0 to 8 on stats pages, where 8 is the summary, and over 0 to 7 on graph pages.
	 */
	private static byte statsPage;
}
