/*
 * Runs a two-side match screen as a state machine: enterState draws the screen for a state into
 * shared table slots and the back buffer, and update reads keys on each call and moves between
 * states. The two picks live in table[0x2D] and table[0x2E], the chosen row in table[0x2F], the
 * two scores in table[0x31] and table[0x32], and per-row win tallies in the eight slots from 0x33
 * and the eight from 0x3B. A row is played once for each side through GameMain.handleCommand, with
 * table[0x30] set to 4 or 6; update cases 4 and 6 then record that side's score. The lower score
 * wins the row, and a tally summary closes the match.
 */
package unnamed;

public final class CreditsScreen extends GameState {
    /**
     * Captured when the row list is entered and passed to Buffers.random.setSeed before each
     * side's turn, so both turns start from the same seed.
     */
    private static long seedTime;
    /**
     * Set true just before a turn starts; while it is true, update cases 4 and 6 return to the row
     * list instead of recording a score.
     */
    public static boolean retryFlag;

    public static void init(int unused) {
    }

    /**
     * Each case draws the screen for newState, and the common tail then resets top, presents,
     * stores newState and clears keyState. States 4, 6 and 9 have no case and only run the tail.
     */
    public static void enterState(int newState) {
        top = 0x43;
        itemCount = 0;
        gameMode = 2;

        switch (newState) {

            case 0: {
                // Both eight-row tallies are zeroed so a new match starts empty; mask 7 lets the
                // chooser offer every cell.
                for (int i = 0; i < 8; i++) {
                    table[0x33 + i] = 0;
                    table[0x3B + i] = 0;
                }
                ProgressScreen.showChooser(7, 0xA6);
                break;
            }

            case 1: {
                int sel = table[0x2D];
                // Clearing the first pick's bit stops the same cell from being chosen twice, e.g.
                // sel 1 gives 7 & ~2 = 5.
                ProgressScreen.showChooser(7 & ~(1 << sel), 0xA7);
                break;
            }

            case 2: {
                seedTime = System.currentTimeMillis();
                ProgressScreen.drawHeader(0xA8, 0x59, 0x5A);
                present();

                Canvas.setFont(1);
                int y = 0x6C;

                for (int i = 0; i < 8; i++) {
                    // addControl returns the index of the row's record. Entry +3 is its bottom
                    // edge, and the next row starts 7 below it.
                    y = table[DialogScreen.addControl(0x32, y, 0xFC,
                            Canvas.lineHeight << 1, 1, Canvas.lineHeight,
                            1, 0x37 + i) + 3] + 0x07;
                }

                // + binds tighter than >>, so this is the vertical middle of row 0 from its top
                // (0x4A) and bottom (0x4C), plus 2; e.g. 0x6C and 0x80 give 0x76 + 2.
                int mid = (table[0x4A] + table[0x4C] >> 1) + 0x02;

                // The widgets bracket row 0, 3 pixels left of its left edge (0x49) and 3 right of
                // its right edge (0x4B); update moves them with the same math when the selection
                // changes.
                SaveScreen.drawWidget(0x0C, 1, 0, false,
                        table[0x49] - 0x03, mid);
                SaveScreen.drawWidget(0x0C, 2, 0, false,
                        table[0x4B] + 0x03, mid);

                // The selection starts on row 0, where the widgets were just drawn.
                table[0x2F] = 0;
                break;
            }

            case 3:
            case 5: {
                // States 3 and 5 share one layout and differ only in header text, prompt text and
                // which pick's sprite shows: the first pick for 3, the second for 5.
                ProgressScreen.drawHeader(-0x8000, 0x58, newState == 3 ? 0x5A : 0x57);

                Buffers.graphics = backBuffer;

                int idx = 0x3B + table[newState == 3 ? 0x2D : 0x2E];

                Drawer.measureSprite(0x0C, idx, 0, 0, Buffers.bounds);

                short bx = Buffers.bounds[0];
                short by = Buffers.bounds[1];
                int bh = Buffers.bounds[3] - by;
                int bw = Buffers.bounds[2] - bx;

                Canvas.setFont(2);

                int promptId = newState == 3 ? 0xBE : 0xBF;

                int h0 = Canvas.measureText(0xBA, 0x138, Canvas.lineHeight);
                int h1 = Canvas.measureText(0x37 + table[0x2F], 0x138, Canvas.lineHeight);
                int h2 = Canvas.measureText(promptId, 0x138, Canvas.lineHeight);

                // Centres the stacked parts in 0x19B pixels as (0x19B - sum) >> 1, e.g. a sum of
                // 155 gives (411 - 155) / 2 = 128 as the top y; the two 5-pixel gaps added below
                // are not in the sum.
                int totalH = 0x19B - (h0 + h1 + bh + h2) >> 1;

                Canvas.drawTextBox(0xBA, 0x14, totalH, 0x138, 1, Canvas.lineHeight);
                totalH += h0;

                Canvas.drawTextBox(0x37 + table[0x2F], 0x14, totalH, 0x138, 1, Canvas.lineHeight);
                totalH += h1 + 5;

                // Subtracting bx and half of bw centres the sprite's bounds on x 0xB0, half the
                // 0x160 width; subtracting by puts its top edge at totalH.
                Drawer.drawSprite(0x0C, idx, 0xB0 - bx - (bw >> 1), totalH - by);
                totalH += bh + 5;

                Canvas.drawTextBox(promptId, 0x14, totalH, 0x138, 1, Canvas.lineHeight);

                Buffers.graphics = null;
                present();
                break;
            }

            case 7: {
                int cellIdx = GameMain.sectionAttrs[9][0x7C];
                // The header for the played row comes from table 9, starting at the offset held in
                // sectionAttrs[9][0x7C].
                int headerId = GameMain.sectionData[9][cellIdx + table[0x2F]];

                ProgressScreen.drawHeader(headerId, 0x59, 0x57);

                Buffers.graphics = backBuffer;

                int scoreA = table[0x31];
                int scoreB = table[0x32];

                Canvas.setFont(2);

                // Equal scores change no tally and show a single shared number.
                if (scoreA != scoreB) {
                    int topScore = scoreA;
                    int bottomScore = scoreB;
                    int cat = table[0x2D];
                    int otherCat = table[0x2E];

                    // Put the lower score on top
                    if (scoreA > scoreB) {
                        topScore = table[0x32];
                        bottomScore = table[0x31];
                        cat = table[0x2E];
                        otherCat = table[0x2D];
                        // Lower score wins the row: if A is higher, B's tally at 0x3B plus the row
                        // gains one, otherwise A's at 0x33 does. Example: A 120, B 95 shows 95 on
                        // top beside table[0x2E]'s sprite and raises table[0x3B + row].
                        table[0x3B + table[0x2F]]++;
                    } else {
                        table[0x33 + table[0x2F]]++;
                    }

                    int idx = 0x3B + cat;

                    Drawer.measureSprite(0x0C, idx, 0, 0, Buffers.bounds);
                    // Each sprite's bounds centre lands 30 left of x 0xB0 and 40 above or 60 below
                    // y 0xD0, with its score at x 0xBA beside it.
                    Drawer.drawSprite(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) - 30,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) - 50 + 10);

                    Canvas.drawNumber(topScore, 0xBA,
                            0x9E - (Canvas.lineHeight >> 1) + 10, 4);
                    // Only the winning side's label, 0x8B + cat, is drawn, centred across the
                    // 0x160 width.
                    Canvas.drawTextBox(0x8B + cat, 0, 0xD0 - (Canvas.lineHeight >> 1) + 10,
                            0x160, 1, Canvas.lineHeight);

                    idx = 0x3B + otherCat;

                    Drawer.measureSprite(0x0C, idx, 0, 0, Buffers.bounds);
                    Drawer.drawSprite(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) - 30,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) + 50 + 10);

                    Canvas.drawNumber(bottomScore, 0xBA,
                            0x102 - (Canvas.lineHeight >> 1) + 10, 4);

                } else {
                    Canvas.drawTextBox(0xBC, 0, 0xD0 - (Canvas.lineHeight >> 1) - 40,
                            0x160, 1, Canvas.lineHeight);

                    int idx = 0x3B + table[0x2D];

                    Drawer.measureSprite(0x0C, idx, 0, 0, Buffers.bounds);
                    Drawer.drawSprite(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) - 50,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) + 10);

                    idx = 0x3B + table[0x2E];

                    Drawer.measureSprite(0x0C, idx, 0, 0, Buffers.bounds);
                    Drawer.drawSprite(0x0C, idx,
                            0xB0 - (Buffers.bounds[0] + Buffers.bounds[2] >> 1) + 50,
                            0xD0 - (Buffers.bounds[1] + Buffers.bounds[3] >> 1) + 10);

                    Canvas.drawNumber(scoreA, 0xB0,
                            0xD0 - (Canvas.lineHeight >> 1) + 10, 1);
                }

                Buffers.graphics = null;
                present();

                // Music and the effect start only for a decided row, after the frame is presented.
                if (scoreA != scoreB) {
                    Audio.playMusic(0);
                    Effects.playEffect(5, 1000, 0, 0xB0, 0xB2, 100, 0);
                }
                break;
            }

            case 8: {
                ProgressScreen.drawHeader(-0x8000, 0x58, 0x57);

                Buffers.graphics = backBuffer;

                int totalA = 0;
                int totalB = 0;

                // These totals decide which side gets the 0x50 marker; on a tie neither does.
                for (int i = 0; i < 8; i++) {
                    totalA += table[0x33 + i];
                    totalB += table[0x3B + i];
                }

                int idx = 0x3B + table[0x2D];

                Drawer.measureSprite(0x0C, idx, 0, 0, Buffers.bounds);

                // cx and cy are the bounds centre, so subtracting them centres each sprite on y
                // 0x2B at x 0x2B on the left or 0x135 on the right.
                int cx = Buffers.bounds[0] + Buffers.bounds[2] >> 1;
                int cy = Buffers.bounds[1] + Buffers.bounds[3] >> 1;

                Drawer.drawSprite(0x0C, idx, 0x2B - cx, 0x2B - cy);

                if (totalA > totalB) {
                    Drawer.drawSprite(0x0C, 0x50, 0x2B - cx, 0x2B - cy);
                }

                idx = 0x3B + table[0x2E];

                Drawer.measureSprite(0x0C, idx, 0, 0, Buffers.bounds);

                cx = Buffers.bounds[0] + Buffers.bounds[2] >> 1;
                cy = Buffers.bounds[1] + Buffers.bounds[3] >> 1;

                Drawer.drawSprite(0x0C, idx, 0x135 - cx, 0x2B - cy);

                if (totalB > totalA) {
                    Drawer.drawSprite(0x0C, 0x50, 0x135 - cx, 0x2B - cy);
                }

                Canvas.setFont(2);
                Canvas.drawTextBox(0xBD, 0, 0x2B - (Canvas.lineHeight >> 1),
                        0x160, 1, Canvas.lineHeight);
                Drawer.drawSprite(0x08, 0x42, 0xB0, 0x2B + (Canvas.lineHeight >> 1) + 4);

                Canvas.setFont(1);

                int y = 0x43;
                int sumA = 0;
                int sumB = 0;

                for (int i = 0; i < 8; i++) {
                    Canvas.drawTextBox(0x37 + i, 0x32, y, 0xFC, 1, Canvas.lineHeight);

                    int h = Canvas.measureText(0x37 + i, 0xFC, -0x8000);
                    // Centres a one-line number against row text of height h, e.g. y 67, h 40 and
                    // lineHeight 20 give (67 + 67 + 40 - 20) >> 1 = 77; the next row starts 6
                    // below this one.
                    int mid = (y + y + h - Canvas.lineHeight) >> 1;
                    y += h + 6;

                    int v1 = table[0x33 + i];
                    sumA += v1;
                    Canvas.drawNumber(v1, 0x28, mid, 1);

                    int v2 = table[0x3B + i];
                    sumB += v2;
                    Canvas.drawNumber(v2, 0x138, mid, 1);
                }

                Drawer.drawSprite(0x08, 0x43, 0xB0, y);
                Canvas.drawTextBox(0xB0, 0x23, 0x126, 0x11A, 1, 0xA);

                // Column totals sit at x 0x6C and 0xF4 on the footer line y 0x126.
                Canvas.drawNumber(sumA, 0x6C, 0x126, 1);
                Canvas.drawNumber(sumB, 0xF4, 0x126, 1);

                Buffers.graphics = null;
                present();

                // The dialog stays shown while in state 8; update case 8 hides item 0x49 to move
                // to state 9.
                showItem(LoadScreen.createDialog(0xC0, 0, 0x58, 0x57));
                break;
            }
        }

        top = 0x43;
        present();
        // state changes only after drawing, so while a case draws, state still holds the previous
        // value.
        state = newState;
        // Clearing keyState keeps the key that caused this switch from being read again by the new
        // state.
        KeyInput.keyState = 0;
    }

    /**
     * Checks keys with isPressed masks for the current state and ends with present(); branches
     * that call GameMain.popState return early and skip it.
     */
    public static void update() {
        switch (state) {

            case 0: {
                // 114720 holds the bits of both 65536 and 49184, so either key acts here, and the
                // inner check treats 65536 as going back.
                if (KeyInput.isPressed(114720)) {
                    if (KeyInput.isPressed(65536)) {
                        GameMain.popState();
                        return;
                    }

                    table[0x2D] = (short) ProgressScreen.selectedCell();
                    enterState(1);
                }
                break;
            }

            case 1: {
                if (KeyInput.isPressed(114720)) {
                    if (KeyInput.isPressed(65536)) {
                        enterState(0);
                        break;
                    }

                    table[0x2E] = (short) ProgressScreen.selectedCell();

                    int total = 0;
                    for (int i = 0; i < 8; i++) {
                        total += table[0x33 + i] + table[0x3B + i];
                    }

                    // With no wins recorded yet the match goes straight to the row list; otherwise
                    // the summary shows first.
                    enterState(total == 0 ? 2 : 8);
                }
                break;
            }

            case 2: {
                // Back goes to the summary if any row has been played, otherwise it leaves the
                // screen.
                if (KeyInput.isPressed(65536)) {
                    int total = 0;
                    for (int i = 0; i < 8; i++) {
                        total += table[0x33 + i] + table[0x3B + i];
                    }

                    if (total > 0) {
                        enterState(8);
                    } else {
                        GameMain.popState();
                    }
                    KeyInput.keyState = 0;
                    break;
                }

                if (KeyInput.isPressed(49184)) {
                    enterState(3);
                    break;
                }

                // 5120 holds bits 4096 and 1024; adding 7 steps back modulo 8, so row 0 goes to 7
                // & 7 = 7, and row 7 stepping forward goes to 8 & 7 = 0.
                if (KeyInput.isPressed(5120)) {
                    int idx = table[0x2F];

                    if (KeyInput.isPressed(1024)) {
                        idx += 7;
                    } else {
                        idx++;
                    }

                    // Row records are 14 slots apart from 0x49: base is the left edge, base+1 the
                    // top, base+2 the right and base+3 the bottom.
                    int base = 0x49 + (idx & 7) * 14;

                    short mid = (short) ((table[base + 1] + table[base + 3] >> 1) + 2);

                    // Each widget item is erased, moved by writing the slots 10 and 11 past its
                    // index (0xC3/0xC4 for 0xB9, 0xCF/0xD0 for 0xC5) and restarted, matching
                    // enterState case 2.
                    eraseItem(0xB9);
                    table[0xC3] = (short) (table[base] - 3);
                    table[0xC4] = mid;
                    SaveScreen.setAnimation(0xB9, 0x0C, 1, 0, false);

                    eraseItem(0xC5);
                    table[0xCF] = (short) (table[base + 2] + 3);
                    table[0xD0] = mid;
                    SaveScreen.setAnimation(0xC5, 0x0C, 2, 0, false);

                    table[0x2F] = (short) (idx & 7);
                    KeyInput.keyState = 0;
                }
                break;
            }

            case 3: {
                if (KeyInput.isPressed(65536)) {
                    enterState(2);
                    break;
                }

                if (KeyInput.isPressed(49184)) {
                    KeyInput.keyState = 0;

                    // retryFlag and table[0x30] are set before handleCommand runs the chosen row,
                    // with the first pick as difficulty.
                    retryFlag = true;
                    table[0x30] = 4;

                    Buffers.random.setSeed(seedTime);
                    LightsScreen.difficulty = (byte) table[0x2D];
                    GameMain.handleCommand(table[0x2F], 0);
                }
                break;
            }

            case 4: {
                if (retryFlag) {
                    enterState(2);
                    break;
                }

                // Score is kept in hundreds as a short, e.g. roundTime 12345 stores 123.
                table[0x31] = (short) (roundTime / 100);
                // Once A's score is stored, the next screen is the second side's prompt.
                table[0x30] = 6;
                enterState(5);
                break;
            }

            case 5: {
                if (KeyInput.isPressed(65536)) {
                    GameMain.popState();
                    return;
                }

                if (KeyInput.isPressed(49184)) {
                    KeyInput.keyState = 0;

                    retryFlag = true;
                    table[0x30] = 6;

                    Buffers.random.setSeed(seedTime);
                    // The second side plays the same row from the same seed, with its own pick as
                    // difficulty.
                    LightsScreen.difficulty = (byte) table[0x2E];
                    GameMain.handleCommand(table[0x2F], 0);
                }
                break;
            }

            case 6: {
                if (retryFlag) {
                    enterState(2);
                    break;
                }

                // Uses the same hundreds scaling as A's score in case 4.
                table[0x32] = (short) (roundTime / 100);
                enterState(7);
                break;
            }

            case 7: {
                if (KeyInput.isPressed(65536)) {
                    GameMain.popState();
                    return;
                }

                if (KeyInput.isPressed(49184)) {
                    enterState(8);
                }
                break;
            }

            case 8: {
                if (KeyInput.isPressed(65536)) {
                    hideItem(0x49);
                    eraseItem(0x49);

                    // Moving to 9 without enterState keeps the drawn summary on screen and only
                    // removes the dialog.
                    state = 9;
                    KeyInput.keyState = 0;
                    break;
                }

                if (KeyInput.isPressed(49184)) {
                    enterState(2);
                }
                break;
            }

            case 9: {
                // 98304 holds bits 65536 and 32768; keyState is cleared first, then 65536 restores
                // the dialog and returns to 8 while the other bit leaves the screen.
                if (KeyInput.isPressed(98304)) {
                    boolean back = KeyInput.isPressed(65536);
                    KeyInput.keyState = 0;

                    if (back) {
                        showItem(0x49);
                        state = 8;
                        break;
                    }
                    GameMain.popState();
                    return;
                }
                break;
            }
        }

        present();
    }
}
