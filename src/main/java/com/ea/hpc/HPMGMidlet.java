/*
 * MIDlet entry point: the first start stores this MIDlet and its Display in GameMain and builds
 * the menu. Every start shows that menu, and destroy sets the menu's running flag to false.
 */
package com.ea.hpc;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;
import unnamed.MenuScreen;

public class HPMGMidlet extends MIDlet {
   protected void startApp() {
      if (GameMain.menu == null) {
         GameMain.midlet = this;
         GameMain.display = Display.getDisplay(this);
         GameMain.menu = new MenuScreen();
      }

      GameMain.display.setCurrent(GameMain.menu);
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      GameMain.menu.running = false;
      notifyDestroyed();
   }
}
