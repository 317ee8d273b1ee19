/*
 * Generates the game's binary resources: texts in two languages, font metrics with glyph strips,
 * sprite frame tables, a light mask, level and menu data, and placeholder sheet PNGs. Buf writes
 * bytes, big-endian shorts and 7-bit varints, and container wraps chunks behind a size header;
 * every writer builds on these two. main calls each generator in turn and saves its output under
 * out. mfa depends on the static iconRow being set before each sheet call that reads it.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources/. Run from the repo root:
 * java -Djava.awt.headless=true tools/DataGen.java
 * Art is placeholder only: every sheet PNG is one flat colour, only frame sizes matter.
 * Non-ASCII letters in the texts are written as unicode escapes so the source compiles in any locale.
 */
public class DataGen {
   /**
    * Output directory; main replaces it with its first argument and adds a trailing slash if
    * needed.
    */
   static String out = "src/main/resources/";

   /** Byte sink: b = byte, s = big-endian uint16, v = varint (7 bits a byte, most significant first). */
   static class Buf extends ByteArrayOutputStream {
      /**
       * write keeps only the low 8 bits, so s emits x >> 8 and then the low byte.
       */
      Buf b(int x) { write(x); return this; }
      Buf s(int x) { write(x >> 8); write(x); return this; }
      Buf a(byte[] d) { write(d, 0, d.length); return this; }
      Buf v(int x) {
         // n counts the 7-bit groups needed, at most 5 for 32 bits; for example 300 = 2 * 128 + 44
         // takes n = 2 and is written 0x82 0x2C, and 0 is a single 0 byte.
         int n = 1;
         while (n < 5 && (x >>> (7 * n)) != 0) n++;
         for (int i = n - 1; i >= 0; i--) write(((x >>> (7 * i)) & 127) | (i > 0 ? 128 : 0));
         return this;
      }
   }

   /** Container: count byte, 0, little-endian uint16 sizes, then the chunks. */
   static byte[] container(byte[]... ch) {
      // The count byte keeps only the low 8 bits of the chunk count; 8 chunks give an 18-byte
      // header, which LoaderTest checks.
      Buf o = new Buf().b(ch.length).b(0);
      for (byte[] c : ch) {
         if (c.length > 65535) throw new IllegalStateException("chunk too big: " + c.length);
         // Each size is written low byte first, unlike Buf.s.
         o.b(c.length).b(c.length >> 8);
      }
      for (byte[] c : ch) o.a(c);
      return o.toByteArray();
   }

   static void save(String name, byte[] d) throws IOException {
      Files.write(Path.of(out + name), d);
      System.out.printf("%-12s %7d bytes%n", name, d.length);
   }

   static byte[] png(BufferedImage img) throws IOException {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      ImageIO.write(img, "png", o);
      return o.toByteArray();
   }

   static byte[] flat(int w, int h, int rgb) throws IOException {
      // TYPE_INT_RGB has no alpha channel, so the fill covers the whole image.
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, w, h);
      // A grey strip is drawn at rows 416 to 475; it lands in the image only when the height is
      // over 416, which main arranges for some sheets.
      g.setColor(new Color(0xB0B8C8));
      g.fillRect(0, 416, w, 60);
      g.dispose();
      return png(img);
   }

   // ---------------------------------------------------------------- texts: id~English~German
   static final String TEXTS = """
      0~Lights and Eight Timed Games~Lichter und acht Spiele auf Zeit
      1~Lights~Lichter
      2~Summary~\u00dcbersicht
      3~Practice~Training
      4~Quick play~Schnelles Spiel
      5~Versus~Duell
      6~Statistics~Statistik
      7~Options~Optionen
      8~Help~Hilfe
      9~About~Info
      10~More games~Mehr Spiele
      11~Continue~Weiter
      12~New calendar~Neuer Kalender
      13~Records~Rekorde
      14~Graphs~Diagramme
      15~Sound: on~Ton: an
      16~Sound: off~Ton: aus
      17~Vibration: on~Vibration: an
      18~Vibration: off~Vibration: aus
      19~Language~Sprache
      23~Paused~Pause
      24~How to play~Spielanleitung
      33~Lights calendar~Lichterkalender
      34~Versus~Duell
      35~The round shows digits.|Key them in with the number keys|as fast as you can.|A wrong key adds one second.|The back key leaves the round.~Die Runde zeigt Ziffern.|Tippe sie mit den Zifferntasten|so schnell wie m\u00f6glich ein.|Eine falsche Taste kostet|eine Sekunde. Mit Zur\u00fcck|verl\u00e4sst du die Runde.
      36~All eight games play the same|round: key in the digits shown,|in order, as fast as you can.|A wrong key adds one second.~Alle acht Spiele haben dieselbe|Runde: Tippe die gezeigten|Ziffern der Reihe nach so|schnell wie m\u00f6glich ein.|Eine falsche Taste kostet|eine Sekunde.
      44~The calendar has 16 lights.|Each light starts a game.|Then 8 hints follow.|At the end you get a rank|from 1 to 40.~Der Kalender hat 16 Lichter.|Jedes Licht startet ein Spiel.|Danach folgen 8 Hinweise.|Am Ende erh\u00e4ltst du einen|Rang von 1 bis 40.
      45~Two players pick their levels.|They play the same game in turn.|The lower time wins the row.~Zwei Spieler w\u00e4hlen ihre|Stufe und spielen nacheinander|dasselbe Spiel. Die k\u00fcrzere|Zeit gewinnt die Reihe.
      46~Version\s~Version\s
      47~ |A collection of eight|timed mini-games.~ |Eine Sammlung von acht|Minispielen auf Zeit.
      48~Find more games|on our web page.~Weitere Spiele findest du|auf unserer Webseite.
      49~Visit our web page|for more games?|The game will close.~Unsere Webseite f\u00fcr mehr|Spiele besuchen?|Das Spiel wird beendet.
      55~Numbers~Zahlen
      56~Memory~Ged\u00e4chtnis
      57~Speed~Tempo
      58~Sums~Summen
      59~Words~W\u00f6rter
      60~Colours~Farben
      61~Shapes~Formen
      62~Sequence~Folge
      86~Perfect~Perfekt
      87~Excellent~Ausgezeichnet
      88~Good~Gut
      89~Fair~Befriedigend
      90~Poor~Schwach
      91~Slow~Langsam
      94~Rank~Rang
      96~st~.
      97~nd~.
      98~rd~.
      99~th~.
      109~Do you really want to quit?~Wirklich beenden?
      110~Enable sound?~Ton einschalten?
      111~Start a new calendar?|Your progress will be lost.~Neuen Kalender beginnen?|Dein Fortschritt geht verloren.
      114~Yes~Ja
      115~No~Nein
      117~New Year~Neujahr
      118~Spring light~Fr\u00fchlingslicht
      119~Summer sun~Sommersonne
      120~Harvest moon~Erntemond
      121~Autumn fire~Herbstfeuer
      122~First snow~Erster Schnee
      123~Winter star~Winterstern
      124~January~Januar
      125~February~Februar
      126~March~M\u00e4rz
      127~April~April
      128~May~Mai
      129~June~Juni
      130~July~Juli
      131~August~August
      132~September~September
      133~October~Oktober
      134~November~November
      135~December~Dezember
      136~Easy~Leicht
      137~Medium~Mittel
      138~Hard~Schwer
      139~Easy player~Anf\u00e4nger
      140~Medium player~Fortgeschritten
      141~Hard player~Profi
      142~Choose difficulty~Schwierigkeit w\u00e4hlen
      146~You played~Gespielt:
      147~ times.~ Mal.
      148~ once.~ einmal.
      149~Grades:~Noten:
      150~Best times:~Bestzeiten:
      151~Overall~Gesamt
      152~Time played:~Spielzeit:
      153~Rounds finished:~Runden beendet:
      154~Rounds left:~Runden \u00fcbrig:
      155~min~min
      156~s~s
      157~h~h
      158~Best grade:~Beste Note:
      159~Best rank:~Bester Rang:
      160~Not played yet.~Noch nicht gespielt.
      161~no time yet~noch keine Zeit
      162~Most played:\s~Meist gespielt:\s
      163~Times~Zeiten
      166~Player 1: choose your level~Spieler 1: w\u00e4hle deine Stufe
      167~Player 2: choose your level~Spieler 2: w\u00e4hle deine Stufe
      168~Choose a game~W\u00e4hle ein Spiel
      169~You start the calendar at level\s~Du beginnst den Kalender auf Stufe\s
      170~. Each light opens a game.~. Jedes Licht \u00f6ffnet ein Spiel.
      171~ calendar done! Now the hints.~ geschafft! Nun die Hinweise.
      172~All lights are lit. Your grades:~Alle Lichter leuchten. Noten:
      173~Top rank! You mastered the level~Spitzenrang! Stufe gemeistert:
      174~You are the master of~Du bist Meister von
      176~Total~Summe
      177~to go~offen
      178~light~Licht
      179~lights~Lichter
      180~You finished the calendar on~Kalender beendet am
      181~and earned the rank~mit dem Rang
      182~Thank you for playing~Danke f\u00fcrs Spielen
      183~Done~Fertig
      184~Brilliant!~Brillant!
      186~Round for~Runde f\u00fcr
      188~Tie!~Unentschieden!
      189~Results~Ergebnisse
      190~Player 1, get ready!~Spieler 1, mach dich bereit!
      191~Player 2, get ready!~Spieler 2, mach dich bereit!
      192~Play another row?~Noch eine Reihe spielen?
      266~Light the calendar: play the|game of each light in time.~Entz\u00fcnde den Kalender: spiele|das Spiel jedes Lichts|rechtzeitig.
      267~Eight hints follow, one game each.~Es folgen acht Hinweise,|je ein Spiel.
      268~Light up the calendar of a year.~Erleuchte den Jahreskalender.
      269~Any game at a level you have opened.~Jedes Spiel auf einer ge\u00f6ffneten Stufe.
      270~Pick any game; it starts at level 1.~W\u00e4hle ein Spiel; es beginnt auf Stufe 1.
      271~Two players, one phone.~Zwei Spieler, ein Telefon.
      272~Your times and grades.~Deine Zeiten und Noten.
      273~Sound, vibration and language.~Ton, Vibration und Sprache.
      274~How the games work.~So funktionieren die Spiele.
      275~About this game.~\u00dcber dieses Spiel.
      276~Find more games.~Weitere Spiele finden.
      278~Loading language...~Sprache wird geladen...
      """;

   static String[][] texts() {
      String[][] t = new String[2][300];
      for (String line : TEXTS.split("\n")) {
         if (line.isBlank()) continue;
         // The limit -1 keeps empty fields, so an empty German text still gives p[2].
         String[] p = line.split("~", -1);
         int id = Integer.parseInt(p[0]);
         t[0][id] = p[1];
         t[1][id] = p[2];
      }
      for (int l = 0; l < 2; l++) {
         for (int i = 0; i < 8; i++) t[l][25 + i] = t[l][55 + i];   // help titles of the games
         for (int i = 1; i < 8; i++) t[l][36 + i] = t[l][36];       // one round serves all eight
         // Ids 51 to 54 become Level 1 to 4 (Stufe in German), 80 to 85 the letters -, E, D, C, B,
         // A, and 260 to 265 the letters A to F.
         for (int i = 0; i < 4; i++) t[l][51 + i] = (l == 0 ? "Level " : "Stufe ") + (i + 1);
         for (int i = 0; i < 6; i++) t[l][80 + i] = "-EDCBA".substring(i, i + 1);
         for (int i = 0; i < 6; i++) t[l][260 + i] = "ABCDEF".substring(i, i + 1);
         // Ids 279 to 290 repeat the twelve month names from 124 to 135.
         for (int i = 0; i < 12; i++) t[l][279 + i] = t[l][124 + i];
      }
      return t;
   }

   /** One section: offsets chunk (151 big-endian uint16) and the concatenated UTF-8 texts. */
   static byte[][] section(String[] t, int first) {
      Buf off = new Buf(), txt = new Buf();
      // Each offset is written before the text's bytes are added, so text i occupies bytes off[i]
      // to off[i + 1]; a missing id gives an empty text with equal offsets.
      for (int i = first; i < first + 150; i++) {
         off.s(txt.size());
         txt.a((t[i] == null ? "" : t[i]).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
      // The closing offset makes 151 entries and gives the last text's end.
      off.s(txt.size());
      return new byte[][] {off.toByteArray(), txt.toByteArray()};
   }

   // ---------------------------------------------------------------- fonts
   /** Returns {metrics, png}: line height, 224 advances of chars 32..255, one row of white glyphs. */
   static byte[][] font(String file, int px) throws Exception {
      // The font file is read from a fixed DejaVu directory and scaled to px points.
      Font f = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + file)).deriveFont((float) px);
      Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      FontMetrics fm = g.getFontMetrics(f);
      int h = fm.getHeight(), total = 0;
      // met[0] holds the line height and met[c - 31] the advance of char c, so 224 advances fill
      // indices 1 to 224.
      byte[] met = new byte[225];
      met[0] = (byte) h;
      for (int c = 32; c < 256; c++) {
         int w = c >= 127 && c < 160 ? 0 : fm.charWidth((char) c);   // control chars get no glyph
         met[c - 31] = (byte) w;
         // The strip's width is the sum of all advances, and glyphs lie side by side in char order
         // with no gaps.
         total += w;
      }
      BufferedImage img = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
      g = img.createGraphics();
      g.setFont(f);
      g.setColor(Color.WHITE);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      // x moves by the unsigned advance (& 255), because an advance above 127 is stored as a
      // negative byte.
      for (int c = 32, x = 0; c < 256; x += met[c - 31] & 255, c++) {
         // Zero-width chars take up no columns and are not drawn.
         if (met[c - 31] == 0) continue;
         g.setClip(x, 0, met[c - 31] & 255, h);   // a glyph never bleeds into its neighbour
         g.drawString(String.valueOf((char) c), x, fm.getAscent());
      }
      g.dispose();
      return new byte[][] {met, png(img)};
   }

   static byte[] rgb(int r, int g, int b) { return new byte[] {(byte) r, (byte) g, (byte) b}; }

   // ---------------------------------------------------------------- sprite tables
   /** frames: {id,w,h} centred or {id,w,h,ox,oy}; anims: {anim, frame ids...}; other anims are [0]. */
   /** Where small frames (60x60 at most) take their pixels: the light strip below a sheet's 416 rows. */
   static int iconRow;

   static short[] sheet(int count, int[][] frames, int[][] anims) {
      // At least 8 animation slots are made, or more if an animation id is 8 or higher.
      int a = 8;
      for (int[] an : anims) a = Math.max(a, an[0] + 1);
      int[][] list = new int[a][];
      for (int[] an : anims) list[an[0]] = java.util.Arrays.copyOfRange(an, 1, an.length);
      // Size: a count, 6 shorts per frame, an animation count, a index shorts, then a length and
      // ids for each list; with one frame and no animations this gives 1 + 6 + 1 + 8 + 8 * 2 = 32.
      int n = 1 + 6 * count + 1 + a;
      for (int i = 0; i < a; i++) n += 1 + (list[i] == null ? 1 : list[i].length);
      short[] t = new short[n];
      t[0] = (short) count;
      for (int[] f : frames) {
         // Frame id f[0] picks its 6-short record; the record's first short is never written and
         // stays 0.
         int p = 1 + 6 * f[0];
         // A frame at most 60 by 60 takes its source row from iconRow; larger frames start at row
         // 0.
         t[p + 1] = (short) (f[1] <= 60 && f[2] <= 60 ? iconRow : 0);
         t[p + 2] = (short) f[1];
         t[p + 3] = (short) f[2];
         // Without explicit offsets the frame is centred: a 20x20 frame gets -10, -10.
         t[p + 4] = (short) (f.length > 3 ? f[3] : -f[1] / 2);
         t[p + 5] = (short) (f.length > 3 ? f[4] : -f[2] / 2);
      }
      int p = 1 + 6 * count, q = p + 1 + a;
      t[p] = (short) a;
      for (int i = 0; i < a; i++) {
         // A missing animation becomes the one-frame list holding frame 0.
         int[] l = list[i] == null ? new int[] {0} : list[i];
         // The index slot stores the absolute position of the list within t.
         t[p + 1 + i] = (short) q;
         t[q++] = (short) l.length;
         for (int id : l) t[q++] = (short) id;
      }
      return t;
   }

   static byte[] mfa() {
      int[][] bar = {{0, 300, 60}}, none = {};
      short[][] s = new short[16][];
      // All 16 sheet slots are filled before writing, because the loop below reads t.length for
      // each of them.
      for (int i : new int[] {0, 1, 2, 3, 5, 6, 9, 11, 13}) s[i] = sheet(1, bar, none);
      s[4] = sheet(1, new int[][] {{0, 20, 20}}, none);
      s[7] = sheet(1, new int[][] {{0, 130, 3, -65, 13}}, new int[][] {{7, 0}});
      // iconRow is 416 only while sheets 8, 10 and 12 are built, so their small frames sample the
      // grey strip that flat draws below row 416.
      iconRow = 416;
      s[8] = sheet(70, new int[][] {{44, 200, 2}, {66, 300, 2}, {67, 300, 2}}, none);
      s[10] = sheet(40, new int[][] {{0, 352, 416}, {1, 352, 416}, {2, 352, 416}, {3, 352, 416},
            {27, 12, 12}, {28, 12, 12}, {33, 12, 12}, {29, 160, 180}, {30, 200, 200}},
            new int[][] {{2, 30, 29}, {3, 29, 30}, {4, 33}, {5, 33}, {6, 33}});
      s[12] = sheet(100, new int[][] {{0, 300, 200}, {11, 240, 290}, {13, 16, 10}, {14, 16, 10},
            {15, 200, 4}, {16, 352, 40, -176, -40}, {20, 10, 20}, {21, 8, 16}, {33, 352, 416},
            {58, 320, 380}, {59, 40, 40}, {60, 40, 40}, {61, 40, 40}, {66, 12, 16}, {67, 12, 16},
            {69, 40, 40}, {70, 40, 40}, {77, 60, 40}, {78, 300, 300}, {80, 30, 30},
            {87, 50, 20, 0, -10}, {88, 50, 20, 0, -10}, {89, 50, 20, 0, -10}, {90, 50, 20, 0, -10},
            {95, 352, 20, -176, 0}, {96, 4, 4}},
            new int[][] {{0, 20}, {1, 67}, {2, 66}, {3, 9}, {7, 21}});
      // Sheets built after this reset take small frames from row 0 again.
      iconRow = 0;
      s[14] = sheet(2, new int[][] {{0, 240, 120, 0, 0}, {1, 240, 120, 0, 0}}, none);
      s[15] = sheet(2, new int[][] {{0, 352, 416, 0, 0}, {1, 352, 416, 0, 0}}, none);
      Buf o = new Buf();
      for (short[] t : s) {
         // Each sheet is written as its short count followed by its shorts, all big-endian.
         o.s(t.length);
         for (short v : t) o.s(v);
      }
      return o.toByteArray();
   }

   // ---------------------------------------------------------------- light mask
   static int glow(int x, int y) {
      int best = 0;
      for (int[] c : new int[][] {{176, 140}, {90, 300}, {262, 300}})
         best = Math.max(best, (int) (255 - 2 * Math.hypot(x - c[0], y - c[1])));
      return best;
   }

   static byte[] mask() {
      int w = 352, h = 416;
      // The header is width then height as shorts, followed only by lit runs.
      Buf o = new Buf().s(w).s(h);
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; ) {
            if (glow(x, y) == 0) { x++; continue; }
            int start = x;
            while (x < w && glow(x, y) > 0) x++;
            start = Math.min(start, 255);   // the start column is one raw byte
            // Each run records its start column, its row as a varint and its length, then one
            // varint of brightness per pixel.
            o.b(start).v(y).v(x - start);
            for (int i = start; i < x; i++) o.v(glow(i, y));
         }
      }
      return o.toByteArray();
   }

   // ---------------------------------------------------------------- init.bin
   /** 4 levels x 6 grade limits in tenths of a second, scaled per level and per game. */
   static byte[] limits(int game) {
      int[] base = {30, 40, 50, 65, 80, 100};
      Buf o = new Buf();
      for (int l = 0; l < 4; l++)
         for (int b : base) o.s((int) Math.round(b * (1 - 0.1 * l) * (0.9 + 0.04 * game)));
      return o.toByteArray();
   }

   /**
    * 48 is the byte length of the 24 limits that follow it.
    */
   static Buf game(Buf o, int g) { return o.s(0).v(48).a(limits(g)); }

   static byte[] init() {
      // The leading 2 counts the two blocks, each of which is written with a short length in
      // front.
      Buf o = new Buf().b(2);
      for (int l = 0; l < 2; l++) {
         byte[] blk = new Buf().v(48).a(limits(4)).toByteArray();   // its size is the game's header
         o.s(blk.length).a(blk);
      }
      int[][] menus = {{1, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 12}, {55, 56, 57, 58, 59, 60, 61, 62},
            {51, 52, 53, 54}, {55, 56, 57, 58, 59, 60, 61, 62}, {13, 14}, {15, 16, 17, 18, 19},
            {24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34}};
      // Each menu is written as a varint count and then one byte per text id; every id listed is
      // below 256.
      o.v(0).v(menus.length);
      for (int[] m : menus) {
         o.v(m.length);
         for (int id : m) o.b(id);
      }
      game(o, 3);
      game(o, 6);
      // Games are written in the order 3, 6, 0, 5, 7, 2, 1; game 0 has no length varint before its
      // limits, and it and games 7 and 2 carry extra fields.
      o.s(0).a(limits(0)).a(new byte[89]).v(0).v(0).v(0);   // game 0
      game(o, 5);
      game(o, 7).v(0).v(0);
      o.s(0).v(24).a(limits(2)).v(0).v(0).v(0);              // game 2
      game(o, 1);
      // lights: day, month, title for 16 lights in calendar order
      int[] when = {1, 0, 0, 14, 1, 6, 21, 2, 1, 10, 3, 1, 1, 4, 1, 21, 5, 2, 15, 6, 2, 8, 7, 2,
            22, 8, 3, 5, 9, 3, 15, 9, 4, 2, 10, 4, 25, 10, 5, 6, 11, 5, 21, 11, 6, 28, 11, 6};
      int[] kinds = {0, 1, 2, 3, 4, 5, 6, 7, 1, 0, 3, 2, 5, 4, 7, 6};
      o.s(0).v(16);
      // Each light is five bytes: kind, group i * 3 / 16 (lights 0 to 5 give 0, 6 to 10 give 1, 11
      // to 15 give 2), title, day and month, taken from the triples in when.
      for (int i = 0; i < 16; i++) o.b(kinds[i]).b(i * 3 / 16).b(when[3 * i + 2]).b(when[3 * i]).b(when[3 * i + 1]);
      o.v(8);
      for (int i = 0; i < 8; i++) o.b(i).b(i % 3);
      // effects: r, g, b, speed, gravity
      int[][] fx = {{255, 255, 255, 60, 100}, {255, 80, 80, 80, 150}, {80, 255, 120, 70, 120},
            {90, 160, 255, 70, 120}, {200, 120, 255, 50, 80}, {255, 240, 120, 120, 100},
            {255, 200, 60, 20, -20}, {255, 255, 255, 30, 10}, {255, 170, 200, 35, 30}, {240, 140, 40, 40, 50}};
      o.v(fx.length);
      // Red fills a whole short, green and blue share the next short, and a negative gravity such
      // as -20 is stored as a two's-complement short.
      for (int[] e : fx) o.s(e[0]).s(e[1] << 8 | e[2]).s(e[3]).s(e[4]);
      return o.toByteArray();
   }

   public static void main(String[] args) throws Exception {
      // Headless mode lets the AWT font and image code run without a display.
      System.setProperty("java.awt.headless", "true");
      if (args.length > 0) out = args[0].endsWith("/") ? args[0] : args[0] + "/";
      Files.createDirectories(Path.of(out));

      // base.bin holds a language count, then each language's code and name as length-prefixed
      // UTF-8.
      Buf base = new Buf().b(2);
      for (String[] l : new String[][] {{"en", "English"}, {"de", "Deutsch"}})
         for (String s : l) {
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            base.b(b.length).a(b);
         }
      save("base.bin", container(base.toByteArray()));

      String[][] t = texts();
      byte[][] ch = new byte[8][];
      // Chunk 4 * l + 2 * sec holds the offsets and the chunk after it holds the texts, so each
      // language covers ids 0 to 299 in four chunks.
      for (int l = 0; l < 2; l++)
         for (int sec = 0; sec < 2; sec++) {
            byte[][] p = section(t[l], 150 * sec);
            ch[4 * l + 2 * sec] = p[0];
            ch[4 * l + 2 * sec + 1] = p[1];
         }
      save("strings.bin", container(ch));

      byte[][] a = font("DejaVuSans.ttf", 11), b = font("DejaVuSans-Bold.ttf", 17), c = font("DejaVuSansCondensed.ttf", 13);
      // The three metric chunks come first, followed by each font's glyph PNG and two RGB triples.
      save("fonts.bin", container(a[0], b[0], c[0], a[1], rgb(255, 220, 64), rgb(190, 190, 190),
            b[1], rgb(255, 220, 64), rgb(140, 200, 255), c[1], rgb(120, 230, 120), rgb(255, 170, 60)));

      save("mfa.bin", mfa());
      save("lights.msk", mask());
      save("init.bin", init());

      // sheet images: {index, w, h, colour}
      int[][] pngs = {{0, 300, 60, 0x782828}, {1, 300, 60, 0x28642a}, {2, 300, 60, 0x2a2a78},
            {3, 300, 60, 0x645014}, {4, 20, 20, 0x643c14}, {5, 300, 60, 0x5a1e5a}, {6, 300, 60, 0x145a6e},
            {7, 130, 24, 0x006464}, {8, 300, 2, 0x5a5a5a}, {9, 300, 60, 0x6e3214}, {10, 352, 416, 0x141e5a},
            {11, 300, 60, 0x3c3c6e}, {12, 352, 416, 0x283040}, {13, 300, 60, 0x465a28},
            {14, 240, 120, 0x502020}, {15, 352, 416, 0x1e3c28}, {16, 100, 60, 0x3c2850}, {17, 352, 416, 0x19192d}};
      // 416-high sheets with an even index are 60 rows taller to hold the strip below row 416:
      // sheet 10 becomes 352 by 476, while sheets 15 and 17 stay 416 high.
      for (int[] p : pngs) save(p[0] + ".png", flat(p[1], p[2] + (p[2] == 416 && p[0] % 2 == 0 ? 60 : 0), p[3]));
   }
}
