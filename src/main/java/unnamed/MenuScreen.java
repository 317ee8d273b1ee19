/*
 * Runs the game loop on its own thread. After GameMain.initialize, each pass stores the
 * milliseconds since the previous pass in GameMain.frameTicks, runs the game tick, drops keys
 * released since the previous pass, then repaints synchronously and sleeps. Key events only set
 * bits in KeyInput.keyState. A release is held back until the next pass, so a quick tap is still
 * seen by one tick.
 */
package unnamed;

/**
 * The one full-screen Canvas. Its thread runs the frame loop: GameMain.updateTick() then a
 * repaint, whose paint hands its Graphics to GameMain.render().
 */
public final class MenuScreen extends javax.microedition.lcdui.Canvas implements Runnable {
   public static int errorCode;
   /**
    * Clearing this ends the loop after the current pass.
    */
   public volatile boolean running = true;
   private int released;

   public MenuScreen() {
      setFullScreenMode(true);
      new Thread(this).start();
   }

   public void run() {
      GameMain.initialize();
      long last = System.currentTimeMillis();

      while(running) {
         long now = System.currentTimeMillis();
         GameMain.frameTicks = (int)(now - last);
         last = now;
         // A true tick result destroys the MIDlet and ends the thread.
         if (GameMain.updateTick()) {
            GameMain.midlet.destroyApp(true);
            return;
         }

         // A key let go since the last frame still counts on this one.
         KeyInput.keyState &= ~released;
         released = 0;
         repaint();
         serviceRepaints();

         try {
            // Aims at 40 ms per frame with a floor of 10 ms: 15 ms of work sleeps 25 ms, and 35 ms
            // of work sleeps 10 ms.
            Thread.sleep(Math.max(10L, 40L - (System.currentTimeMillis() - now)));
         } catch (InterruptedException e) {
         }
      }
   }

   protected void paint(javax.microedition.lcdui.Graphics g) {
      // Before the state stack exists there is nothing to draw.
      if (GameMain.stateStack == null) {
         return;
      }

      Buffers.graphics = g;
      GameMain.render();
      Buffers.graphics = null;
   }

   protected void keyPressed(int keyCode) {
      KeyInput.keyState |= keyBit(keyCode);
   }

   protected void keyReleased(int keyCode) {
      released |= keyBit(keyCode);
   }

   protected void hideNotify() {
      byte s = GameMain.stateStack == null ? 0 : GameMain.stateStack[GameMain.stackTop];
      // Going to the background pushes state 18 over any state from 6 up, unless 18 is already on
      // top.
      if (s >= 6 && s != 18) {
         GameMain.stateStack[++GameMain.stackTop] = 18;
      }
   }

   private int keyBit(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1 << (keyCode - KEY_NUM0);
      } else if (keyCode == -6) {
         return 32768;
      } else if (keyCode == -7) {
         return 65536;
      }

      // Other keys go through their game action. Anything unmapped gives 0, so it sets no bit.
      switch(getGameAction(keyCode)) {
      case UP:
         return 1024;
      case RIGHT:
         return 2048;
      case DOWN:
         return 4096;
      case LEFT:
         return 8192;
      case FIRE:
         return 16384;
      default:
         return 0;
      }
   }
}
