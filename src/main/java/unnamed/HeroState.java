package unnamed;

import javax.microedition.media.Manager;

/**
 * The player's settings that act on the phone: sound and vibration. There are no sound files:
 * tunes are tones of javax.microedition.media.Manager, played by their own thread.
 */
public final class HeroState implements Runnable {
   /** Tunes as MIDI note and length in 1/100 s pairs: 0 the fanfare, 1 the menu tune. */
   private static final byte[][] TUNES = {
      {72, 15, 76, 15, 79, 15, 84, 40},
      {60, 30, 64, 30, 67, 30, 64, 30, 62, 30, 65, 30, 69, 30, 65, 30, 0, 60}
   };
   public boolean soundOn;
   public boolean vibrationOn;
   private volatile int track = -1;
   private boolean loop;
   private Thread player;

   public static void init(int unused) {
   }

   static void tone(int note, int ms) {
      try {
         Manager.playTone(note, ms, 80);
      } catch (Exception e) {
      }
   }

   /** Plays a tune (5 the menu tune, any other the fanfare) while the sound is on. */
   public synchronized void playTune(int tune, boolean repeat) {
      track = tune;
      loop = repeat;
      if (soundOn && player == null) {
         player = new Thread(this);
         player.start();
      }
   }

   public void stopTune() {
      track = -1;
   }

   public void vibrate(int ms) {
      if (vibrationOn) {
         GameMain.display.vibrate(ms);
      }
   }

   public void run() {
      int playing = -1;
      int pos = 0;
      while(soundOn && track >= 0) {
         if (track != playing) {
            playing = track;
            pos = 0;
         }

         byte[] tune = TUNES[playing == 5 ? 1 : 0];
         if (pos >= tune.length) {
            if (!loop) {
               break;
            }

            pos = 0;
         }

         if (tune[pos] != 0) {
            tone(tune[pos], tune[pos + 1] * 10);
         }

         try {
            Thread.sleep(tune[pos + 1] * 10);
         } catch (InterruptedException e) {
         }

         pos += 2;
      }

      synchronized(this) {
         player = null;
         track = -1;
      }
   }
}
