package unnamed;

/** Sound cues and tunes, played while the sound is on. */
public final class Audio {
   public static void init(int unused) {
   }

   /** One short tone; the cue number picks its pitch. */
   public static void playCue(int cue) {
      if (GameMain.hero != null && GameMain.hero.soundOn) {
         HeroState.tone(60 + cue % 24, 120);
      }
   }

   public static void playMusic(int track) {
      GameMain.hero.playTune(track, false);
   }
}
