// Stand-in for the shared ANT chip library (not served): only the members this app calls.
package com.dsi.ant.chip;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Finds ANT chips for a radio host. The host binds to the service that owns the detector and, in
 * the same process, reaches the detector through the returned binder.
 */
public abstract class AntChipDetectorBase
{
   public class LocalBinder extends Binder
   {
      public AntChipDetectorBase getDetector()
      {
         return AntChipDetectorBase.this;
      }
   }

   private final LocalBinder mBinder = new LocalBinder();

   public abstract void start(IAntChipDetectorEventReceiver eventReceiver);

   public abstract void stop();

   public abstract AntChipBase[] scanForNewChips();

   public IBinder getBinder(Intent intent)
   {
      return mBinder;
   }

   public void destroy()
   {
      stop();
   }
}
