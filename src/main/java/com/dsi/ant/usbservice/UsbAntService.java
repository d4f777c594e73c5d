/*
 * Android service that hosts the USB chip detector and publishes its context and main-thread
 * handler as statics, which the detector and showToast read. Start commands are forwarded to the
 * detector; an attach intent makes the service stop itself and return START_NOT_STICKY. Binding
 * returns the detector's binder. The statics are valid only between onCreate and onDestroy.
 */
package com.dsi.ant.usbservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.dsi.ant.chip.usb.UsbAntChipDetector;

public class UsbAntService extends Service
{
   private static final boolean DEBUG = false;
   private static final String TAG = UsbAntService.class.getSimpleName();

   private UsbAntChipDetector mChipDetector;

   private static volatile Context sContext;
   private static Handler sHandler;

   @Override
   public void onCreate()
   {
      super.onCreate();
      setContext(this);
      // Created in onCreate, this Handler uses the main looper, so posts from the chip notifier
      // and showToast run on the main thread.
      setHandler(new Handler());
      mChipDetector = new UsbAntChipDetector();
   }

   @Override
   public void onDestroy()
   {
      mChipDetector.destroy();
      mChipDetector = null;
      setHandler(null);
      setContext(null);

      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return mChipDetector.getBinder(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // stopSelf only requests the stop; a bound service keeps running until its clients unbind.
      if(mChipDetector.checkAntUsbDeviceAttached(intent, flags, startId))
      {
         // Tell Android to do not restart service if we have been killed
         stopSelf();
         return START_NOT_STICKY;
      }

      return super.onStartCommand(intent, flags, startId);
   }

   public static final Context getContext()
   {
      return sContext;
   }

   private static final void setContext(Context c)
   {
      sContext = c;
   }

   public static final Handler getHandler()
   {
      return sHandler;
   }

   private static final void setHandler(Handler h)
   {
      sHandler = h;
   }

   /**
    * Posting lets any thread show a toast; sHandler must be non-null, so this works only while the
    * service exists.
    */
   public static void showToast(final String toastText, final int duration)
   {
      sHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            Toast.makeText(getContext(), toastText, duration).show();
         }
      });
   }
}
