package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameState
{


	public static void init(int unused)
	{
	}


	public static final void buildMenuTable() throws IOException
	{	
		// The menu table starts at index 120. Each menu gets a pair: its offset into curBytes,
		// then a bit mask of its enabled entries. Menu m's pair is at 120 + 2m. Its entry count is
		// the next menu's offset minus its own.
		short crc = (short) Buffers.decodeRun(curBytes, (short) 0, Buffers.readUnsigned());
		top = (short) 120;
		int count = Buffers.readUnsigned();

		// Each menu stores its data offset followed by a mask of its enabled entries.
		for (int i = 0; i < count; i++)
		{
			table[top++] = (short) crc;
			short flag = -1;
			// Menu 6 keeps only one of entries 0/1, by soundOn, and one of entries 2/3, by vibrationOn.
			// handleInput later flips both bits of a pair together, so exactly one stays enabled.
			if (i == 6)
			{
				flag = (short) (flag & ~(1 << (GameMain.hero.soundOn ? 1 : 0)));
				flag = (short) (flag & ~(1 << (GameMain.hero.vibrationOn ? 3 : 2)));
				
				// The language entry (bit 4) is only offered when there are at least two
				// languages.
				if (ResourceLoader.languageNames.length < 2)
					flag = (short) (flag & ~(1 << 4));
			}
			else if (i == 0 && GameMain.moreGamesMode == 0)
				flag = (short) (flag & ~(1 << 8));
			
			table[top++] = (short) flag;
			crc = (short) Buffers.decodeRun(curBytes, (short) crc, Buffers.readUnsigned());
		}

		// This closing pair is the language menu. Its mask is -1, so every language entry is
		// enabled.
		table[top++] = (short) crc;
		table[top++] = (short) -1;

		// Language entries are stored as -1 - i (0 becomes -1, 1 becomes -2), which keeps them
		// negative.
		for (int i = 0; i < ResourceLoader.languageNames.length; i++)
			curBytes[crc++] = (byte) (-1 - i);

		// This trailing offset lets the last menu's entry count be computed like the others.
		table[top++] = (short) crc;
		// table[46] is the first free slot after the menu tables. Screens reset top to it so each
		// redraw starts from the same base.
		table[45] = (short) crc;
		table[46] = (short) top;
		// The menu stack pointer starts at 65. Each frame is 5 shorts: menu id, parent entry byte,
		// selected index, first visible index and scroll y. This sets up the root frame: menu 0,
		// scroll 152.
		table[64] = (short) 65;
		table[65] = (short) 0;
		table[66] = (short) 0;
		table[67] = (short) 0;
		table[69] = (short) 152;
	}

	
	private static final void drawStatsPage(int d)
	{
		top = table[46];
		itemCount = 0;
		Buffers.graphics = backBuffer;
		clearScreen();
		Buffers.graphics = null;
		String str = ResourceLoader.languageCodes[GameMain.selectedIndex];
		boolean de = str.equals("de");
		boolean es = str.startsWith("es");
		Canvas.clearText();
		int id;
		if (d < 8)
		{
			// Pages 0..7 are per-item, and page 8 is the overall summary. If all six counters are
			// zero, only text 160 is shown.
			id = d + 55;
			int i = 0;
			for (int val = 0; val < 6; val++)
				i += ItemScreen.statValue(d, 0 + (val << 1));

			if (i == 0)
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
				Canvas.appendText(d + 55);

				if (i > 1)
				{
					Canvas.appendChar(' ');
					Canvas.appendNumber(i);
					Canvas.appendText(147);
				}
				else
					Canvas.appendText(148);

				Canvas.appendChar('|');
				Canvas.appendChar('|');
				Canvas.appendText(149);
				Canvas.appendChar('|');

				for (int val = 0; val < 6; val++)
				{
					int s;
					if ((s = ItemScreen.statValue(d, 0 + (val << 1))) > 0)
					{
						Canvas.appendText(86 + val);
						Canvas.appendChar(':');
						Canvas.appendChar(' ');
						Canvas.appendNumber(s);
						Canvas.appendChar('|');
					}
				}

				Canvas.appendChar('|');
				Canvas.appendText(150);
				Canvas.appendChar('|');

				for (int val = 0; val < 4; val++)
				{
					Canvas.appendText(51 + val);
					Canvas.appendChar('|');
					int n = ItemScreen.statValue(d, 20 + (val << 1));
					int u = ItemScreen.readStat(d, 28 + val);
					int r = ItemScreen.readStat(d, 32 + val);
					int z = ItemScreen.readStat(d, 36 + val);
					if (val == 2) Canvas.appendChar(' ');

					if (n > 0)
					{
						// n is in tenths of a second: 123 prints as "12.3s", or "12,3s" in German.
						Canvas.appendNumber(n / 10);
						Canvas.appendChar(de ? ',' : '.');
						Canvas.appendNumber(n % 10);
						Canvas.appendChar('s');
						Canvas.appendChar(' ');
						Canvas.appendChar('-');
						Canvas.appendChar(' ');
						Canvas.appendNumber(u);
						if (de) Canvas.appendChar('.');
						Canvas.appendChar(' ');
						Canvas.appendText(279 + r);
						Canvas.appendChar(' ');
						if (es) Canvas.appendText("de ");
						// z is a year offset from 2000, and r selects a month text at 279 + r.
						Canvas.appendNumber(2000 + z);
					}
					else
						Canvas.appendText(161);

					Canvas.appendChar('|');
				}

				int n = ItemScreen.readStat(d, 187);

				if (n > 0)
				{
					Canvas.appendText(158);
					Canvas.appendChar('|');
					Canvas.appendText(86 + n - 1);
				}
			}
		}
		else
		{
			id = 151;
			Canvas.appendText(152);
			Canvas.appendChar('|');
			// Whole seconds split into hours, minutes and seconds: 3725000 ms gives 1 h, 2 min, 5
			// s. Hours and minutes are omitted when zero.
			int u = (int) (ItemScreen.playMillis / 1000);
			int z = u / 3600;
			int r = (u - z * 3600) / 60;
			int n = u - r * 60 - z * 3600;

			if (z > 0)
			{
				Canvas.appendNumber(z);
				Canvas.appendText(157);
				Canvas.appendChar(' ');
			}

			if (r > 0)
			{
				Canvas.appendNumber(r);
				Canvas.appendText(155);
				Canvas.appendChar(' ');
			}

			Canvas.appendNumber(n);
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

			n = 0;
			short e = -1;

			for (short i = 0; i < 8; i++)
			{
				int s;
				// >= lets ties go to the higher index. The n != 0 check below skips the line when
				// every count is zero.
				if ((s = ItemScreen.statValue(i, 184)) >= n)
				{
					n = s;
					e = i;
				}
			}

			if (e != -1 && n != 0)
			{
				Canvas.appendText(162);
				Canvas.appendText(55 + e);
			}

			if (LightsScreen.bestRank > 0)
			{
				Canvas.appendChar('|');
				Canvas.appendChar('|');
				Canvas.appendText(159);
				Canvas.appendChar(' ');
				Canvas.appendNumber(LightsScreen.bestRank);
				int a;
				// The suffix text is chosen only from the last decimal digit of the rank.
				switch (LightsScreen.bestRank % 10)
				{
				case 1: a = 96; break;
				case 2: a = 97; break;
				case 3: a = 98; break;
				default: a = 99;
				}
				Canvas.appendText(a);
			}
		}

		present();
		LoadScreen.showPage(id, Short.MAX_VALUE, 98, 90);
		SaveScreen.createWidget(12, -32768, 67, 81, 86);
		SaveScreen.createWidget(12, -32768, 66, 271, 86);
		top = table[46];
		present();
		menuState = 1;
	}


	private static final void drawGraphPage(int d)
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
		Canvas.drawTextBox(d + 55, 30, 75, 292, 1, 14);
		Canvas.drawText(51 + graphPage, 176, 240, 1);
		Drawer.drawSprite(12, 14, 176, 268);
		Drawer.drawSprite(12, 13, 176, 238);
		int i = 0;

		for (int n = 0; n < 6; n++)
			i += ItemScreen.statValue(d, 0 + (n << 1));

		if (i == 0)
		{
			Canvas.setFont(1);
			Canvas.drawText(160, 176, 188, 1);
		}
		else
		{
			Drawer.drawSprite(12, 68, 184, 221);
			Canvas.setFont(1);
			Canvas.drawText(163, 176, 123, 1);
			i = 0;
			int o = graphPage;
			// Each graph page (0..3) owns six values, 12 stat offsets apart (page 1 starts at
			// 136). It also owns ten samples, 20 apart (page 1 starts at 60).
			int n = ItemScreen.statValue(d, 124 + (o * 6 << 1));
			int u = ItemScreen.statValue(d, 126 + (o * 6 << 1));
			int r = ItemScreen.statValue(d, 128 + (o * 6 << 1));
			int z = ItemScreen.statValue(d, 130 + (o * 6 << 1));
			int q = ItemScreen.statValue(d, 132 + (o * 6 << 1));
			int yy = ItemScreen.statValue(d, 134 + (o * 6 << 1));
			int offset = 40 + (o * 10 << 1);
			int hi = 0;

			for (int val = 0; val < 10; val++)
			{
				int s;
				if ((s = ItemScreen.statValue(d, offset + (val << 1))) > hi)
					hi = s;
			}

			// hi is the largest sample or n. Values scale to 0..100 pixels below y = 110, and hi
			// != 0 guards the divisions.
			if (hi < n) hi = n;
			int c = ItemScreen.statValue(d, 20 + (o << 1));

			if (hi != 0)
			{
				int p = n * 100 / hi;
				int px = u * 100 / hi;
				int cx = r * 100 / hi;
				int px2 = z * 100 / hi;
				int sp = q * 100 / hi;
				int sr = yy * 100 / hi;
				int t = c * 100 / hi;
				// A red reference line is drawn at c, the page's value read from offset 20 + 2 *
				// page.
				Buffers.graphics.setColor(16711680);
				Buffers.graphics.drawLine(100, 110 + t, 220, 110 + t);
				Buffers.graphics.setColor(2031616);

				for (o = 0; o < 10; o++)
				{
					int s = ItemScreen.statValue(d, offset + (o << 1));
					// i holds the previous sample, starting at 0. A segment is drawn only when the
					// previous sample is positive, so there is no line into the first point.
					int s2 = i * 100 / hi;
					int s3 = s * 100 / hi;
					i = s;

					if (s2 > 0)
					{
						Buffers.graphics.drawLine(100 + o * 12, 110 + s2, 100 + 12 * (o + 1), 110 + s3);
						Buffers.graphics.drawLine(100 + o * 12 + 1, 110 + s2, 100 + 12 * (o + 1) + 1, 110 + s3);
					}
				}

				for (o = 0; o < 10; o++)
				{
					int s;
					if ((s = ItemScreen.statValue(d, offset + (o << 1))) > 0)
						Drawer.drawSprite(12, 96, 100 + 12 * (o + 1), 110 + s * 100 / hi);
				}

				Canvas.setFont(2);

				if (p < 115)
					Canvas.drawMarker(85, 85, p + 110 - 5);

				// The second and third labels are skipped when closer than lineSpacing to the one
				// above, so labels don't overlap. Markers at 115 or lower are not drawn.
				if (px < 115 && px - p > Canvas.lineHeight)
					Canvas.drawMarker(84, 85, px + 110 - 5);

				if (cx < 115 && cx - px > Canvas.lineHeight)
					Canvas.drawMarker(83, 85, cx + 110 - 5);

				if (px2 < 115)
					Canvas.drawMarker(82, 85, px2 + 110 - 5);

				if (sp < 115)
					Canvas.drawMarker(81, 85, sp + 110 - 5);

				if (sr < 115)
					Canvas.drawMarker(80, 85, sr + 110 - 5);
			}
		}

		Buffers.graphics = null;
		present();
		LoadScreen.createSoftKeys(98, 90);
		top = table[46];
		present();
		menuState = 2;
	}


	public static final void showMainMenu()
	{
		// Entry 0 of menu 1 is enabled only while a level or hint is in progress.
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
		table[52] = (short) DialogScreen.addControl(148, 36, 120, 104, 2, 14, 1, -32768);
		SaveScreen.drawWidget(12, -32768, 15, false, 208, 133);
		short y = 142;

		// These are eight reusable rows, 25 pixels apart from y = 142. updateSelection fills them
		// from table[56..63].
		for (int ix = 0; ix < 8; ix++)
		{
			table[top + 4] = (short) -32743;
			Buffers.setBox(table, top, 159, y, 115, 25);
			table[top + 5] = (short) -32768;
			table[top + 6] = (short) 0;
			table[top + 7] = (short) 0;
			table[56 + ix] = (short) makeEntry((short) 8);
			y += 25;
		}

		table[53] = (short) SaveScreen.drawWidget(12, -32768, 13, false, 270, 142);
		table[54] = (short) SaveScreen.drawWidget(12, -32768, 14, false, 270, 196 + 152);
		cursorSprite = SaveScreen.drawWidget(12, 7, 0, false, 152, 140);
		menuKeys = LoadScreen.createSoftKeys(88, 87);
		short e = table[64];
		short c = (short) table[120];
		// The scroll restores the root frame's saved y, but never above the first row's center.
		int i = Math.max(140 + (Canvas.lineHeight >> 1), table[e + 4]);
		table[top + 4] = (short) -32746;
		Scroller.setScroll(0, c, 152, i);
		Scroller.scrollStep();
		table[top + 5] = (short) 0;
		table[top + 7] = (short) 0;
		short wx = table[top + 20];
		short wy = table[top + 21];
		table[top + 22] = (short) 12;
		table[top + 23] = (short) 65;
		Buffers.setLine(table, top, 12, 65, wx, wy);
		Buffers.fillBlock(7, top + 24, 7, 0);
		Drawer.measureSprite(7, Drawer.spriteFrame(7, 7, 0), wx, wy, Buffers.block);
		Buffers.commit(top, Buffers.block);
		table[55] = (short) makeEntry((short) 32);
		table[47] = (short) hideItem(LoadScreen.createDialog(109, 2, 88, 87));
		table[48] = (short) hideItem(LoadScreen.createDialog(278, 2, 98, 98));
		table[50] = (short) hideItem(LoadScreen.createDialog(111, 2, 88, 87));

		if (GameMain.moreGamesMode == 1)
			table[49] = (short) hideItem(LoadScreen.createDialog(49, 1, 88, 87));

		table[top + 4] = (short) 32789;
		table[top + 5] = (short) 1;
		table[top + 6] = (short) 35;
		table[top + 7] = (short) 392;
		table[top + 8] = (short) 282;
		table[top + 9] = (short) 28;
		Buffers.setBox(table, top, 35, 392, 282, 28);
		DialogScreen.setCaption(top, -32768);
		table[51] = (short) hideItem(makeEntry((short) 14));
		top = (short) table[46];
		updateSelection();
		highlightEntry(true);
		present();
		menuState = 0;
	}


	private static final void updateSelection()
	{
		short e = table[64];
		short g = table[e];
		// Rows are filled from the first visible index. h marks enabled entries above that point,
		// and k marks a ninth enabled entry below. Unused rows are blanked with -32768.
		int p = 120 + (g << 1);
		short s = table[e + 3];
		short t = table[p + 1];
		short o = table[p];
		int g2 = table[p + 2] - o;
		short u = (short) table[52];
		int val = table[u + 12];

		// The slider is only repositioned when it disagrees with the frame's value.
		if (val != table[e + 1])
			eraseItem(DialogScreen.updateControl(table[52], table[e + 1], 148, 36, 120, 104));

		LoadScreen.setRightKey(menuKeys, (short) (g == 0 ? 87 : 90));
		int h = 0;
		int k = 0;
		int n = 0;
		short entry;

		for (int o2 = 0; o2 < g2; o2++)
		{
			if ((t & (1 << o2)) != 0)
			{
				if (o2 < s)
				{
					h = 1;
				}
				else
				{
					if (n == 8)
					{
						k = 1;
						break;
					}
					else
					{
						entry = (short) curBytes[o + o2];
						DialogScreen.setCaption(table[56 + n++], entry);
					}
				}
			}
		}

		while (n < 8)
		{
			DialogScreen.setCaption(table[n + 56], -32768);
			n++;
		}

		u = (short) table[53];
		entry = (short) table[54];
		int upClear = ((table[u + 4] & 8192) == 0) ? 1 : 0;
		int downClear = ((table[entry + 4] & 8192) == 0) ? 1 : 0;

		// The up and down arrows are switched only when their state (bit 8192) must change.
		if (k != 0 && downClear == 0)
			showItem(entry);
		else if (k == 0 && downClear != 0)
			hideItem(entry);

		if (h != 0 && upClear == 0)
			showItem(u);
		else if (h == 0 && upClear != 0)
			hideItem(u);
	}


	private static final void enterSubMenu(int m)
	{
		KeyInput.keyState = 0;
		highlightEntry(false);
		int ba = 0;
		short ent = table[64];
		// This pushes a new 5-short frame, recording the chosen parent entry's byte as the frame
		// value.
		int o = 120 + (table[ent] << 1);
		ba = table[ent + 2];
		short pos = table[o];
		ent = table[64] += 5;
		table[ent] = (short) m;
		table[ent + 1] = (short) curBytes[pos + ba];
		short na = 0;
		short o2 = table[120 + (m << 1) + 1];

		// Start on the first enabled entry.
		for (; (o2 & (1 << na)) == 0; na++);

		table[ent + 2] = (short) na;
		table[ent + 3] = (short) na;
		table[ent + 4] = (short) 152;
		updateSelection();
		Scroller.setScroll(table[55], 152, 152, 300);
		highlightEntry(true);
	}


	private static final void highlightEntry(boolean focus)
	{
		short h = table[64];
		short temp = table[h];
		int b = 120 + (temp << 1);
		short o2 = table[b + 1];
		short ba = table[h + 2];
		short bb = table[h + 3];
		int i = -1;

		// i is the row of the selection: enabled entries from the first visible index up to the
		// selected one, minus one. The cursor y matches the 25-pixel row spacing.
		for (int ii = bb; ii <= ba; ii++)
			if ((o2 & (1 << ii)) != 0)
				i++;

		SaveScreen.moveWidget(cursorSprite, 152, 140 + i * 25);
		int y = 7;
		Canvas.setFont(2);
		short r = (short) table[i + 56];

		// Labels wider than 70 use cursor frame 0 instead of 7.
		if (Canvas.measureWidth(table[r + 5]) > 70)
			y = 0;

		SaveScreen.setAnimation(cursorSprite, 12, y, 0, false);
		eraseItem(r);
		table[r + 6] = (short) (focus ? (table[r + 6] | 1) : (table[r + 6] & ~1));
		table[r + 7] = (short) 0;

		if (temp == 0)
		{
			byte a = curBytes[table[b] + ba];
			int d = a == 1 ? 268 :
				a == 3 ? 269 :
					a == 4 ? 270 :
						a == 5 ? 271 :
							a == 6 ? 272 :
								a == 7 ? 273 :
									a == 8 ? 274 :
										a == 9 ? 275 :
											a == 10 ? 276 : -32768;

			if (d != -32768)
			{
				short s = (short) table[51];
				s = (short) DialogScreen.setCaption(s, d);
				showItem(s);
			}
			else
				hideItem((short) table[51]);
		}
		else
			hideItem((short) table[51]);
	}


	public static final void cleanup()
	{
		step();
		flush();
	}


	public static final boolean handleInput()
	{
		boolean rc = false;

		switch (menuState)
		{
		case 0:
			LoadScreen.updateSoftKeys(menuKeys);
			short r = table[64];
			short g = table[r];
			int o2 = 120 + (g << 1);
			short o = table[o2];
			int g2 = table[o2 + 2] - o;
			short t = table[o2 + 1];

			if (t != 0 && KeyInput.isPressed(120100))
			{
				short bb = table[r + 2];
				int i, u;

				if (KeyInput.isPressed(65536))
				{
					// Back at the root menu asks for exit confirmation (state 5). In a submenu it
					// pops one frame and restores that frame's scroll.
					if (g == 0)
					{
						menuState = 5;
						showItem((short) table[47]);
						eraseItem((short) table[47]);
					}
					else
					{
						highlightEntry(false);
						u = table[64] -= 5;
						updateSelection();
						Scroller.setScroll((short) table[55], 152, (short) table[u + 4], 300);
						highlightEntry(true);
					}
				}
				else if (KeyInput.isPressed(49184))
				{
					switch (g)
					{
					case 0:
						int param = -1;
						switch (bb)
						{
						case 0: param = 1; break;
						case 1: param = 2; break;
						case 2: param = 4; break;
						case 3: GameMain.pushState((byte) 16); CreditsScreen.enterState(0); return false;
						case 4: param = 5; break;
						case 5: param = 6; break;
						case 6: param = 7; break;

						case 7:
							top = table[46];
							itemCount = 0;
							Buffers.graphics = backBuffer;
							clearScreen();
							Buffers.graphics = null;
							present();
							Canvas.clearText();
							Canvas.appendText(46);
							Canvas.appendText(((MIDlet) GameMain.midlet).getAppProperty("MIDlet-Version"));
							Canvas.appendText(47);
							LoadScreen.showPage(9, Short.MAX_VALUE, 98, 90);
							top = table[46];
							present();
							menuState = 4;
							break;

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

						if (param != -1) enterSubMenu(param);
						break;

					case 1:
						switch (bb)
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
								showItem((short) table[50]);
								eraseItem((short) table[50]);
							}

						}

						break;

					case 2:
						g2 = validateIndex(bb);
						int y = ItemScreen.readStat(g2, 192);
						// Enables the first y entries of menu 3: y = 3 gives mask 0b111.
						table[127] = (short) ((1 << y) - 1);
						enterSubMenu(3);
						gameMode = 0;
						break;

					case 3:
						// Menu 3 acts on the item chosen in the parent frame (r - 5).
						GameMain.handleCommand(validateIndex(table[r - 5 + 2]), bb);
						break;

					case 4:
						gameMode = 4;
						GameMain.handleCommand(validateIndex(bb), 0);
						break;

					case 5:
						switch (bb)
						{
						case 0:
							menuIndex = 8;
							drawStatsPage(menuIndex);
							break;

						case 1:
							menuIndex = 0;
							graphPage = 0;
							drawGraphPage(menuIndex);
						}

						break;

					case 6:
						short flag = table[133];

						switch (bb)
						{
						case 0:
						case 1:
							GameMain.hero.soundOn = !GameMain.hero.soundOn;
							if (GameMain.hero.soundOn)
							{
								// The selected index moves to whichever entry of the pair is now
								// enabled.
								table[r + 2] = (short) 0;
								table[r + 3] = (short) 0;
								GameMain.hero.playTune(5, true);
							}
							else
							{
								table[r + 2] = (short) 1;
								table[r + 3] = (short) 1;
								GameMain.hero.stopTune();
							}
							flag = (short) (flag ^ (1 << 0));
							flag = (short) (flag ^ (1 << 1));
							break;

						case 2:
						case 3:
							GameMain.hero.vibrationOn = !GameMain.hero.vibrationOn;
							if (GameMain.hero.vibrationOn)
							{
								GameMain.hero.vibrate(300);
								table[r + 2] = (short) 2;
							}
							else
								table[r + 2] = (short) 3;
							flag = (short) (flag ^ (1 << 2));
							flag = (short) (flag ^ (1 << 3));
							break;

						case 4: enterSubMenu(8); return false;
						}

						table[133] = (short) flag;
						updateSelection();
						ItemScreen.refresh();
						break;

					case 7:
						int idxp = bb;
						idxp += 35;
						int idxp2 = bb;
						idxp2 += 24;
						top = (short) table[46];
						itemCount = 0;
						Buffers.graphics = backBuffer;
						clearScreen();
						Buffers.graphics = null;
						present();
						LoadScreen.showPage((short) idxp2, (short) idxp, 98, 90);
						top = (short) table[46];
						present();
						menuState = 3;
						break;

					case 8:
						if (GameMain.selectedIndex != bb)
						{
							showItem((short) table[48]);
							eraseItem((short) table[48]);
							menuState = 10;
						}
					}
				}
				else
				{
					// With a single entry there is nothing to move to.
					if (g2 == 1) { KeyInput.keyState = 0; return false; }
					i = KeyInput.isPressed(1028) ? -1 : 1;
					int h = table[r + 3];
					highlightEntry(false);
					// Adding g2 keeps the result non-negative when stepping back from 0. Disabled
					// entries are skipped; t != 0 above guarantees one exists.
					bb = (short) ((bb + g2 + i) % g2);

					while ((t & (1 << bb)) == 0)
						bb = (short) ((bb + g2 + i) % g2);

					table[r + 2] = (short) bb;
					boolean ka = false;
					int m = h;
					int m2 = 0;
					int j;

					if (bb >= h)
					{
						// Scroll so that at most eight enabled entries are shown above the selection.
						for (j = bb; j >= h; j--)
							if ((t & (1 << j)) != 0)
							{
								m2++;

								if (m2 > 8)
								{
									m2--;
									ka = true;
									h = m;
									break;
								}

								m = j;
							}

						// This is the center of row m2: m2 = 3 gives 140 + 5 * 12 = 200.
						j = 140 + ((m2 << 1) - 1) * 12;
					}
					else
					{
						// Moving above the first visible entry makes the selection the new top
						// row.
						h = bb;
						j = 140 + (Canvas.lineHeight >> 1);
						ka = true;
					}

					table[r + 4] = (short) j;
					Scroller.setScroll((short) table[55], 152, (short) j, 300);

					if (ka)
					{
						table[r + 3] = (short) h;
						updateSelection();
					}

					highlightEntry(true);
				}

				KeyInput.keyState = 0;
			}

			break;

		case 7:
			if (KeyInput.isPressed(65536))
			{
				hideItem((short) table[49]);
				menuState = 0;
			}
			else if (KeyInput.isPressed(32768))
				try
				{
					GameMain.hero.stopTune();
					((MIDlet) GameMain.midlet).platformRequest(GameMain.moreGamesUri);
					Thread.sleep(500L);
					Thread.yield();
					GameMain.midlet.destroyApp(true);
				}
				catch (Exception e)
				{
					hideItem((short) table[49]);
					menuState = 0;
					MenuScreen.errorCode = 3;
				}

			KeyInput.keyState = 0;
			break;

		case 1:
			if (KeyInput.isPressed(65536))
			{
				showMainMenu();
				KeyInput.keyState = 0;
			}

			if (KeyInput.isPressed(2112))
			{
				// Stats pages wrap over 0..8, including the summary. Graph pages below wrap over
				// 0..7 only.
				if (menuIndex < 8)
					menuIndex++;
				else
					menuIndex = 0;

				drawStatsPage(menuIndex);
				KeyInput.keyState = 0;
			}

			if (KeyInput.isPressed(8208))
			{
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = 8;

				drawStatsPage(menuIndex);
				KeyInput.keyState = 0;
			}

			break;

		case 2:
			if (KeyInput.isPressed(65536))
				showMainMenu();
			else if (KeyInput.isPressed(2112))
			{
				if (menuIndex < 7)
					menuIndex++;
				else
					menuIndex = 0;

				graphPage = 0;
				drawGraphPage(menuIndex);
			}
			else if (KeyInput.isPressed(8208))
			{
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = 7;

				graphPage = 0;
				drawGraphPage(menuIndex);
			}
			else if (KeyInput.isPressed(4352))
			{
				if (graphPage < 3)
					graphPage++;
				else
					graphPage = 0;

				drawGraphPage(menuIndex);
			}
			else if (KeyInput.isPressed(1028))
			{
				if (graphPage > 0)
					graphPage--;
				else
					graphPage = 3;

				drawGraphPage(menuIndex);
			}

			KeyInput.keyState = 0;
			break;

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
				hideItem((short) table[50]);
			}
			else if (KeyInput.isPressed(32768))
			{
				GameMain.pushState((byte) 15);
				LightsScreen.startLevelSelect();
			}

			KeyInput.keyState = 0;
			break;

		case 5:
			if (KeyInput.isPressed(65536))
			{
				menuState = 0;
				hideItem((short) table[47]);
			}
			else if (KeyInput.isPressed(32768))
			{
				rc = true;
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

		case 10:
			// The new language is the selected index of the current frame; game data is reloaded
			// for it.
			GameMain.selectedIndex = table[table[64] + 2];
			GameMain.loadInitData();
			ItemScreen.refresh();
			hideItem((short) table[48]);
			menuState = 0;
			present();
		}

		present();
		return rc;
	}


	/**
	 * Maps 0..7 to themselves and anything else to -1.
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


	private static int cursorSprite;
	private static int menuState;
	private static short menuKeys;
	private static byte graphPage = 0;
	private static byte menuIndex;
}
