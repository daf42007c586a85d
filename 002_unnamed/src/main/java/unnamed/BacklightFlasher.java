/*
 * Keeps the screen backlight lit by running as a timer task that fires at once and then every 10
 * 000 ms while enabled. When isNokia is set, each run calls DeviceControl.setLights(0, 90) and
 * returns. Otherwise it flashes the backlight of the MIDlet's Display for flashDurationMs.
 * setEnabled owns the single static timer and task pair.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BacklightFlasher extends TimerTask {
   private MIDlet midlet;
   private int flashDurationMs;
   private static Timer timer;
   private static BacklightFlasher flasher;
   public static boolean isNokia;

   public final void run() {
      if(isNokia) {
         DeviceControl.setLights(0, 90);
         return;
      }
      Display.getDisplay(this.midlet).flashBacklight(this.flashDurationMs);
   }

   /**
    * Passing false cancels and drops both the task and the timer, because a cancelled TimerTask
    * cannot be scheduled again. Passing true does nothing while a timer exists. Otherwise it
    * creates a timer and schedules the task from now at a 10 000 ms period. Any Throwable leaves
    * both fields null, so a later call can start over.
    */
   public static synchronized void setEnabled(boolean state) {

      try {
         if (!state) {
            if (flasher != null) {
               flasher.cancel();
            }

            if (timer != null) {
               timer.cancel();
            }
            flasher = null;
            timer = null;
            return;
         }

         if (timer != null) {
            return;
         }

         timer = new Timer();
         if (flasher == null) {
            flasher = new BacklightFlasher();
         }

         timer.schedule(flasher, new Date(), 10000L);
      } catch (Throwable var2) {
         flasher = null;
         timer = null;
      }

   }

   static {
      timer = null;
      flasher = null;
      // The check ignores case, so a platform name such as "NOKIA N95" sets the flag.
      isNokia = AppInfo.getPlatformName().toLowerCase().indexOf("nokia") >= 0;
   }

   public BacklightFlasher() {
      this.flashDurationMs = 50;
      this.midlet = ListCache.getInstance().midlet;

      isNokia=true;
   }
}
