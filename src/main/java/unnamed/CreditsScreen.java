package unnamed;

public final class CreditsScreen extends GameState {
    private static int unusedCounter;
    private static long seedTime;
    public static boolean retryFlag;

    public static void flushInt(int v) {
        unusedCounter = unusedCounter;
    }

    public static void enterState(int newState) {
        phase = 0x43;
        timer = 0;
        mode = 2;

        switch (newState) {

            case 0: {
                for (int i = 0; i < 8; i++) {
                    // Resets both per-row tallies, eight rows each: 0x33 onward for the first
                    // category and 0x3B onward for the second.
                    vars[0x33 + i] = 0;
                    vars[0x3B + i] = 0;
                }
                ProgressScreen.setMask(7, 0xA6);
                break;
            }

            case 1: {
                int sel = vars[0x2D];
                // This clears the first choice's bit from the three-bit mask, e.g. sel 1 gives
                // 0b101.
                ProgressScreen.setMask(7 & ~(1 << sel), 0xA7);
                break;
            }

            case 2: {
                seedTime = System.currentTimeMillis();
                ProgressScreen.drawHeader(0xA8, 0x59, 0x5A);
                refreshScreen();

                Canvas.setLayer(1);
                int y = 0x6C;

                for (int i = 0; i < 8; i++) {
                    // layoutRow returns the index of the row's record. Entry +3 is its bottom
                    // edge, and the next row starts 7 below it.
                    y = vars[DialogScreen.layoutRow(0x32, y, 0xFC,
                            Canvas.lineHeight << 1, 1, Canvas.lineHeight,
                            1, 0x37 + i) + 3] + 0x07;
                }

                // This is the vertical centre of row 0 plus 2, the same arithmetic update uses
                // when the highlight moves.
                int mid = (vars[0x4A] + vars[0x4C] >> 1) + 0x02;

                SaveScreen.drawSprite(0x0C, 1, 0, false,
                        vars[0x49] - 0x03, mid);
                SaveScreen.drawSprite(0x0C, 2, 0, false,
                        vars[0x4B] + 0x03, mid);

                vars[0x2F] = 0;
                break;
            }

            case 3:
            case 5: {
                ProgressScreen.drawHeader(-0x8000, 0x58, newState == 3 ? 0x5A : 0x57);

                Buffers.drawTarget = backBuffer;

                int idx = 0x3B + vars[newState == 3 ? 0x2D : 0x2E];

                // Called with a bounds array, this gets the object's extent at the origin; the
                // second call places it.
                Drawer.drawObject(0x0C, idx, 0, 0, Buffers.bounds);

                short bx = Buffers.bounds[0];
                short by = Buffers.bounds[1];
                int bh = Buffers.bounds[3] - by;
                int bw = Buffers.bounds[2] - bx;

                Canvas.setLayer(2);

                int promptId = newState == 3 ? 0xBE : 0xBF;

                int h0 = Canvas.measure(0xBA, 0x138, Canvas.lineHeight);
                int h1 = Canvas.measure(0x37 + vars[0x2F], 0x138, Canvas.lineHeight);
                int h2 = Canvas.measure(promptId, 0x138, Canvas.lineHeight);

                // Subtraction binds before the shift, so the free part of 0x19B is halved to
                // centre the block. For example, parts totalling 120 start at (411 - 120) >> 1 =
                // 145. The two 5-pixel gaps are not in the sum.
                int totalH = 0x19B - (h0 + h1 + bh + h2) >> 1;

                Canvas.drawImage(0xBA, 0x14, totalH, 0x138, 1, Canvas.lineHeight);
                totalH += h0;

                Canvas.drawImage(0x37 + vars[0x2F], 0x14, totalH, 0x138, 1, Canvas.lineHeight);
                totalH += h1 + 5;

                // 0xB0 is half of the 0x160 text width. Subtracting bx and half of bw centres the
                // object on it.
                Drawer.drawObject(0x0C, idx, 0xB0 - bx - (bw >> 1), totalH - by);
                totalH += bh + 5;

                Canvas.drawImage(promptId, 0x14, totalH, 0x138, 1, Canvas.lineHeight);

                Buffers.drawTarget = null;
                refreshScreen();
                break;
            }

            case 7: {
                int cellIdx = GameMain.gameAttrs[9][0x7C];
                // The header for the played row comes from table 9, starting at the offset held in
                // gameAttrs[9][0x7C].
                int headerId = (int) GameMain.gameData[9][cellIdx + vars[0x2F]];

                ProgressScreen.drawHeader(headerId, 0x59, 0x57);

                Buffers.drawTarget = backBuffer;

                int scoreA = vars[0x31];
                int scoreB = vars[0x32];

                Canvas.setLayer(2);

                // Equal scores add to neither tally and use the tie layout below.
                if (scoreA != scoreB) {
                    int topScore = scoreA;
                    int bottomScore = scoreB;
                    int cat = vars[0x2D];
                    int otherCat = vars[0x2E];

                    // Put the lower score on top
                    if (scoreA > scoreB) {
                        topScore = vars[0x32];
                        bottomScore = vars[0x31];
                        cat = vars[0x2E];
                        otherCat = vars[0x2D];
                        // The lower score takes the round. When A scored more, B's tally for this
                        // row goes up; otherwise A's does. The tally is raised while the screen is
                        // built, so each entry into state 7 counts once.
                        vars[0x3B + vars[0x2F]]++;
                    } else {
                        vars[0x33 + vars[0x2F]]++;
                    }

                    int idx = 0x3B + cat;

                    Drawer.drawObject(0x0C, idx, 0, 0, Buffers.bounds);
                    // Because + binds before >>, (b0 + b2) >> 1 is the bounds centre. Subtracting
                    // it from the target point centres the object there.
                    Drawer.drawObject(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) - 30,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) - 50 + 10);

                    Canvas.drawValue(topScore, 0xBA,
                            0x9E - (Canvas.lineHeight >> 1) + 10, 4);
                    Canvas.drawImage(0x8B + cat, 0, 0xD0 - (Canvas.lineHeight >> 1) + 10,
                            0x160, 1, Canvas.lineHeight);

                    idx = 0x3B + otherCat;

                    Drawer.drawObject(0x0C, idx, 0, 0, Buffers.bounds);
                    Drawer.drawObject(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) - 30,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) + 50 + 10);

                    Canvas.drawValue(bottomScore, 0xBA,
                            0x102 - (Canvas.lineHeight >> 1) + 10, 4);

                } else {
                    Canvas.drawImage(0xBC, 0, 0xD0 - (Canvas.lineHeight >> 1) - 40,
                            0x160, 1, Canvas.lineHeight);

                    int idx = 0x3B + vars[0x2D];

                    Drawer.drawObject(0x0C, idx, 0, 0, Buffers.bounds);
                    Drawer.drawObject(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) - 50,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) + 10);

                    idx = 0x3B + vars[0x2E];

                    Drawer.drawObject(0x0C, idx, 0, 0, Buffers.bounds);
                    Drawer.drawObject(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) + 50,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) + 10);

                    // On a tie only one score is shown, centred, since both are equal.
                    Canvas.drawValue(scoreA, 0xB0,
                            0xD0 - (Canvas.lineHeight >> 1) + 10, 1);
                }

                Buffers.drawTarget = null;
                refreshScreen();

                if (scoreA != scoreB) {
                    Audio.playMusic(0);
                    Effects.play(5, 1000, 0, 0xB0, 0xB2, 100, 0);
                }
                break;
            }

            case 8: {
                ProgressScreen.drawHeader(-0x8000, 0x58, 0x57);

                Buffers.drawTarget = backBuffer;

                int totalA = 0;
                int totalB = 0;

                for (int i = 0; i < 8; i++) {
                    totalA += vars[0x33 + i];
                    totalB += vars[0x3B + i];
                }

                int idx = 0x3B + vars[0x2D];

                Drawer.drawObject(0x0C, idx, 0, 0, Buffers.bounds);

                int cx = Buffers.bounds[0] + Buffers.bounds[2] >> 1;
                int cy = Buffers.bounds[1] + Buffers.bounds[3] >> 1;

                Drawer.drawObject(0x0C, idx, 0x2B - cx, 0x2B - cy);

                // The 0x50 marker goes only on the side with the strictly larger total. A tie
                // marks neither.
                if (totalA > totalB) {
                    Drawer.drawObject(0x0C, 0x50, 0x2B - cx, 0x2B - cy);
                }

                idx = 0x3B + vars[0x2E];

                Drawer.drawObject(0x0C, idx, 0, 0, Buffers.bounds);

                cx = Buffers.bounds[0] + Buffers.bounds[2] >> 1;
                cy = Buffers.bounds[1] + Buffers.bounds[3] >> 1;

                Drawer.drawObject(0x0C, idx, 0x135 - cx, 0x2B - cy);

                if (totalB > totalA) {
                    Drawer.drawObject(0x0C, 0x50, 0x135 - cx, 0x2B - cy);
                }

                Canvas.setLayer(2);
                Canvas.drawImage(0xBD, 0, 0x2B - (Canvas.lineHeight >> 1),
                        0x160, 1, Canvas.lineHeight);
                Drawer.drawObject(0x08, 0x42, 0xB0, 0x2B + (Canvas.lineHeight >> 1) + 4);

                Canvas.setLayer(1);

                int y = 0x43;
                int sumA = 0;
                int sumB = 0;

                for (int i = 0; i < 8; i++) {
                    Canvas.drawImage(0x37 + i, 0x32, y, 0xFC, 1, Canvas.lineHeight);

                    int h = Canvas.measure(0x37 + i, 0xFC, -0x8000);
                    // Centres a number of lineHeight height beside the label. For example, y 67, h
                    // 40 and lineHeight 20 give (67 + 67 + 40 - 20) >> 1 = 77.
                    int mid = (y + y + h - Canvas.lineHeight) >> 1;
                    y += h + 6;

                    int v1 = vars[0x33 + i];
                    sumA += v1;
                    Canvas.drawNumber(v1, 0x28, mid, 1);

                    int v2 = vars[0x3B + i];
                    sumB += v2;
                    Canvas.drawNumber(v2, 0x138, mid, 1);
                }

                Drawer.drawObject(0x08, 0x43, 0xB0, y);
                Canvas.drawImage(0xB0, 0x23, 0x126, 0x11A, 1, 0xA);

                Canvas.drawNumber(sumA, 0x6C, 0x126, 1);
                Canvas.drawNumber(sumB, 0xF4, 0x126, 1);

                Buffers.drawTarget = null;
                refreshScreen();

                showCell(LoadScreen.layout(0xC0, 0, 0x58, 0x57));
                break;
            }
        }

        phase = 0x43;
        present();
        state = newState;
        KeyInput.lastKey = 0;
    }

    public static void update() {
        switch (state) {

            case 0: {
                // 114720 is 65536 | 49184, so either key gets in. The inner 65536 test tells back
                // from confirm.
                if (KeyInput.isDown(114720)) {
                    if (KeyInput.isDown(65536)) {
                        GameMain.popState();
                        return;
                    }

                    vars[0x2D] = (short) ProgressScreen.selectedCell();
                    enterState(1);
                }
                break;
            }

            case 1: {
                if (KeyInput.isDown(114720)) {
                    if (KeyInput.isDown(65536)) {
                        enterState(0);
                        break;
                    }

                    vars[0x2E] = (short) ProgressScreen.selectedCell();

                    int total = 0;
                    for (int i = 0; i < 8; i++) {
                        total += vars[0x33 + i] + vars[0x3B + i];
                    }

                    // With no recorded rounds, the match goes straight to row selection instead of
                    // the summary.
                    enterState(total == 0 ? 2 : 8);
                }
                break;
            }

            case 2: {
                if (KeyInput.isDown(65536)) {
                    int total = 0;
                    for (int i = 0; i < 8; i++) {
                        total += vars[0x33 + i] + vars[0x3B + i];
                    }

                    // Backing out of selection shows the summary only if at least one round was
                    // recorded.
                    if (total > 0) {
                        enterState(8);
                    } else {
                        GameMain.popState();
                    }
                    KeyInput.lastKey = 0;
                    break;
                }

                if (KeyInput.isDown(49184)) {
                    enterState(3);
                    break;
                }

                if (KeyInput.isDown(5120)) {
                    int idx = vars[0x2F];

                    // Adding 7 and masking with 7 steps back one row with wraparound, e.g. row 0
                    // goes to row 7. Row 7 stepped forward goes to row 0.
                    if (KeyInput.isDown(1024)) {
                        idx += 7;
                    } else {
                        idx++;
                    }

                    // Row records start at 0x49 and are 14 shorts apart. Entries +1 and +3 give
                    // the row's vertical extent.
                    int base = 0x49 + (idx & 7) * 14;

                    short mid = (short) ((vars[base + 1] + vars[base + 3] >> 1) + 2);

                    clearCell(0xB9);
                    vars[0xC3] = (short) (vars[base] - 3);
                    vars[0xC4] = mid;
                    SaveScreen.drawSprite(0xB9, 0x0C, 1, 0, false);

                    clearCell(0xC5);
                    vars[0xCF] = (short) (vars[base + 2] + 3);
                    vars[0xD0] = mid;
                    SaveScreen.drawSprite(0xC5, 0x0C, 2, 0, false);

                    vars[0x2F] = (short) (idx & 7);
                    // Clearing the key makes one press move exactly one row.
                    KeyInput.lastKey = 0;
                }
                break;
            }

            case 3: {
                if (KeyInput.isDown(65536)) {
                    enterState(2);
                    break;
                }

                if (KeyInput.isDown(49184)) {
                    KeyInput.lastKey = 0;

                    retryFlag = true;
                    vars[0x30] = 4;

                    // Both rounds reseed with the time saved when the selection screen opened, so
                    // the second category plays the same random sequence as the first.
                    Buffers.random.setSeed(seedTime);
                    // The first category is passed as difficulty for this round; state 5 passes
                    // the second.
                    LightsScreen.difficulty = (byte) vars[0x2D];
                    GameMain.handleCommand(vars[0x2F], 0);
                }
                break;
            }

            case 4: {
                // While retryFlag is still set, no score is stored and play returns to row
                // selection. Only a cleared flag lets the score be recorded.
                if (retryFlag) {
                    enterState(2);
                    break;
                }

                // Score is kept in hundreds as a short, e.g. points 12345 stores 123.
                vars[0x31] = (short) (points / 100);
                vars[0x30] = 6;
                enterState(5);
                break;
            }

            case 5: {
                if (KeyInput.isDown(65536)) {
                    GameMain.popState();
                    return;
                }

                if (KeyInput.isDown(49184)) {
                    KeyInput.lastKey = 0;

                    retryFlag = true;
                    vars[0x30] = 6;

                    // Same seed as the first round, so both categories get identical random draws.
                    Buffers.random.setSeed(seedTime);
                    LightsScreen.difficulty = (byte) vars[0x2E];
                    GameMain.handleCommand(vars[0x2F], 0);
                }
                break;
            }

            case 6: {
                if (retryFlag) {
                    enterState(2);
                    break;
                }

                vars[0x32] = (short) (points / 100);
                enterState(7);
                break;
            }

            case 7: {
                if (KeyInput.isDown(65536)) {
                    GameMain.popState();
                    return;
                }

                if (KeyInput.isDown(49184)) {
                    enterState(8);
                }
                break;
            }

            case 8: {
                if (KeyInput.isDown(65536)) {
                    fillCell(0x49);
                    clearCell(0x49);

                    // State changes here without enterState, so the summary is not redrawn. In
                    // state 9, back shows cell 0x49 again.
                    state = 9;
                    KeyInput.lastKey = 0;
                    break;
                }

                if (KeyInput.isDown(49184)) {
                    enterState(2);
                }
                break;
            }

            case 9: {
                // 98304 is 65536 | 32768. Only the 65536 part returns to the summary; the other
                // leaves the screen.
                if (KeyInput.isDown(98304)) {
                    boolean back = KeyInput.isDown(65536);
                    KeyInput.lastKey = 0;

                    if (back) {
                        showCell(0x49);
                        state = 8;
                        break;
                    }
                    GameMain.popState();
                    return;
                }
                break;
            }
        }

        updateFrame();
    }
}
