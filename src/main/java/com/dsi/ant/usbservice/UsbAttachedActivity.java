/*
 * Activity launched by the system USB attach intent. It waits until the first running process
 * reports foreground importance, giving up after RETRY_MAX polls. It then forwards the device to
 * UsbAntService under its own attach action and finishes at once.
 */
package com.dsi.ant.usbservice;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Separate activity to monitor for ANT devices.
 */
public class UsbAttachedActivity extends Activity
{

   public static final String EXTRA_DEVICE = "device";
   public static final String ACTION_USB_DEVICE_ATTACHED = "com.dsi.ant.chip.usb.action.USB_DEVICE_ATTACHED";

   private static final int RETRY_MAX = 50;
   /**
    * The limit is 50 polls of 100 ms each, so onResume blocks for about 5 seconds at most.
    */
   private static final long RETRY_DELAY = 100;
   
   /**
    * Starts as an empty intent and is replaced by the launch intent in onCreate.
    */
   private Intent startIntent = new Intent();
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      startIntent = getIntent();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      String action = startIntent.getAction();
      
      int loop = 0;

      ActivityManager mgr =
         (ActivityManager) getSystemService(ACTIVITY_SERVICE);
      // Wait until the process is in the foreground before starting the service
      while(mgr.getRunningAppProcesses().get(0).importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
      {
         loop++;
         try
         {
            Thread.sleep(RETRY_DELAY);
         }
         catch (InterruptedException e)
         {
            // The interrupt flag is restored here. Any later sleep then throws immediately, so the
            // loop just counts up to RETRY_MAX.
            Thread.currentThread().interrupt();
         }

         if (loop >= RETRY_MAX)
            break;
      }
      
      if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
      {
         Intent attached = new Intent(ACTION_USB_DEVICE_ATTACHED);
         attached.setClass(getApplicationContext(), UsbAntService.class);
         // The extra is copied under the key "device", the same value as UsbManager.EXTRA_DEVICE,
         // which is the key checkAntUsbDeviceAttached reads.
         attached.putExtra(EXTRA_DEVICE, startIntent.<Parcelable> getParcelableExtra(
             EXTRA_DEVICE));
         startService(attached);
      }
      
      // The activity finishes for every action, including non-attach ones that are not forwarded.
      finish();
   }
}
