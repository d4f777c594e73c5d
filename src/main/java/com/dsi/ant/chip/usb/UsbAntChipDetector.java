/*
 * Tracks attached USB devices that pass a vendor and product whitelist, wraps each one as a
 * UsbAntChip, and reports additions and removals to the event receiver supplied to start. Devices
 * found by scanForNewChips or forwarded by checkAntUsbDeviceAttached that lack USB permission go
 * through a queue: only one system permission request is outstanding at a time. The
 * permission-result broadcast creates the chip and then sends the next queued request. Detach
 * broadcasts drop the device from the queue and the known list. start must run first, because it
 * sets the UsbManager and registers the broadcast receiver that the other paths rely on.
 */
package com.dsi.ant.chip.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dsi.ant.chip.AntChipBase;
import com.dsi.ant.chip.AntChipDetectorBase;
import com.dsi.ant.chip.IAntChipDetectorEventReceiver;
import com.dsi.ant.usbservice.UsbAntService;
import com.dsi.ant.usbservice.UsbAttachedActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class UsbAntChipDetector extends AntChipDetectorBase
{
   private static final boolean DEBUG = false;
   private static final String TAG = UsbAntChipDetector.class.getSimpleName();
   
   /**
    * The pending intent and the receiver filter both use this action, so they must match for
    * permission results to reach mUsbStateReceiver.
    */
   private static final String ACTION_USB_PERMISSION = "com.dsi.ant.server.USB_PERMISSION";
   
   /**
    * Assigned only in start; scanForNewChips and sendUsbPermissionRequest dereference it.
    */
   private UsbManager mUsbManager;
   
   /**
    * Broadcast and handler callbacks read this field, and stop can clear it at any time, so the
    * notify methods copy it to a local before the null check.
    */
   private volatile IAntChipDetectorEventReceiver mEventReceiver;
   
   /**
    * Known chips are matched by device name, not object identity (see getAntChipFromKnownList).
    */
   private ArrayList<UsbAntChip> mDeviceList = new ArrayList<UsbAntChip>();
   //Used to synchronize addition/removal to mDeviceList
   private final Object mDeviceListChange_LOCK = new Object();
   
   /**
    * This is the single device whose permission request is outstanding. Other devices wait in FIFO
    * order in mUsbPermissionList: add appends, and pop takes the head.
    */
   private UsbDevice mPendingPermissionRequest = null;
   private LinkedList<UsbDevice> mUsbPermissionList = new LinkedList<UsbDevice>();
   private final Object mUsbPermissionStatusLock = new Object();
   
   /**
    * Returns true only for vendor 4047 with one of the four listed product IDs. For example,
    * vendor 4047 with product 4104 gives true. Vendor 4047 with product 4103 logs a warning and
    * gives false. Any other vendor, or null, gives false silently.
    */
   private boolean usbDeviceIsAnt(UsbDevice in_usbDev)
   {
      if(in_usbDev != null)
      {
         int vendorId = in_usbDev.getVendorId();
         int productId = in_usbDev.getProductId();
         if( 4047 == vendorId) 
         {
            switch(productId)
            {
               //These product IDs are valid ANT USB devices
               case 4102:
               case 4104:
               case 4105:
               case 4106:
                  return true;
                  
               default:
                  Log.w(TAG, "Device is not supported.");
                  break;
            }
         }
      }
      return false;
   }
   
   /**
    * If nothing is pending, this device becomes the pending one and its request goes out at once.
    * Otherwise it is queued, unless it is the pending device or already queued, so repeated attach
    * or scan events for one device send only one request.
    */
   private void getUsbPermissions(UsbDevice usbDev)
   {
      synchronized(mUsbPermissionStatusLock)
      {
         if(mPendingPermissionRequest == null) //< no pending request, request permissions
         {
            mPendingPermissionRequest = usbDev;
            sendUsbPermissionRequest(mPendingPermissionRequest);
         }
         //if a pending permission request already exists, add the new device to the list if it is not the
         //device already awaiting permissions and not already in the permissions list.
         else if(!mPendingPermissionRequest.equals(usbDev)
                  && !mUsbPermissionList.contains(usbDev))
         {
            mUsbPermissionList.add(usbDev);
         }
      }
   }
   
   /**
    * Only detach and permission-result broadcasts are registered here. Attach events arrive
    * instead through checkAntUsbDeviceAttached from the service's start command.
    */
   @Override
   public void start(IAntChipDetectorEventReceiver eventReceiver)
   {
      mEventReceiver = eventReceiver;
      
      Context context = UsbAntService.getContext();
      
      mUsbManager =
         (UsbManager)context.getSystemService(Context.USB_SERVICE);
      
      IntentFilter usbFilter = new IntentFilter();
      usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      usbFilter.addAction(UsbAntChipDetector.ACTION_USB_PERMISSION);
      
      context.registerReceiver(mUsbStateReceiver, usbFilter);
   }
   
   @Override
   public void stop()
   {
      Context context = UsbAntService.getContext();
      try
      {
         // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
         // for example when stop runs twice or without start.
         context.unregisterReceiver(mUsbStateReceiver);
      }
      catch (IllegalArgumentException e)
      {
      }
      
      synchronized (mDeviceListChange_LOCK)
      {
         //If mDeviceList has values, iterate through list and release any ANT USB devices
         if(!mDeviceList.isEmpty())
         {
            // Chips are released here without chipRemoved notifications.
            for(UsbAntChip usbAnt : mDeviceList)
            {
               usbAnt.release();
            }
            mDeviceList.clear();
         }
      }
      
      mEventReceiver = null;
      
      synchronized (mUsbPermissionStatusLock)
      {
         // Once the receiver is unregistered, no permission result will clear the pending device,
         // so it is reset here to let a later start send requests again.
         mPendingPermissionRequest = null;
         mUsbPermissionList.clear();
      }
   }

   /**
    * Returns true whenever the action is the attach action from UsbAttachedActivity, even if the
    * detector is not started or the extra is missing; the service uses that result to stop itself.
    * A permission request is made only while a receiver is set.
    */
   public boolean checkAntUsbDeviceAttached(Intent intent,
      int flags, int startId)
   {
      boolean attachedUsbAnt = false;
      
      String action = intent.getAction();
      
      if(UsbAttachedActivity.ACTION_USB_DEVICE_ATTACHED.equals(action))
      {
         //An ANT USB Device was attached. 
         attachedUsbAnt = true;
         if(mEventReceiver != null)
         {
            //Get the attached USB Device and request permissions for it
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            
            if(device != null)
            {
               getUsbPermissions(device);
            }
         }
      }
      
      return attachedUsbAnt;
   }
   
   /**
    * A chip reporting its own removal is handled on the service handler's thread rather than on
    * the caller's thread.
    */
   private final UsbAntChip.IChipRemovedNotifier mChipRemovedNotifier =
      new UsbAntChip.IChipRemovedNotifier()
   {
      @Override
      public void chipRemoved(final UsbAntChip dev)
      {
         UsbAntService.getHandler().post(new Runnable()
         {
            @Override
            public void run()
            {
               notifyChipRemoved(dev);
            }
         });
      }
   };

   private final BroadcastReceiver mUsbStateReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
         {
            UsbDevice usbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            usbDev.getDeviceName();
            // Detached devices that fail the whitelist are ignored.
            if(usbDeviceIsAnt(usbDev))
            {
               synchronized(mUsbPermissionStatusLock)
               {
                  //an ANT device was detached. Remove it from the permission list if it is in it.
                  if(mUsbPermissionList.contains(usbDev))
                  {
                     mUsbPermissionList.remove(usbDev);
                  }
               }
               
               synchronized (mDeviceListChange_LOCK)
               {
                  //If mDeviceList has values, iterate through list and remove disconnected ANT USB device
                  if(mDeviceList.isEmpty())
                  {
                     return;
                  }
                  
                  //Iterate through the list and find a matching device
                  for(UsbAntChip disconnectedDev : mDeviceList)
                  {
                     // Matching uses the device name, because the UsbDevice from the intent is
                     // compared against chips created earlier. The chip is released before
                     // receivers hear of it. The break is needed because the list is modified
                     // inside its own for-each loop, which would fail on the next iteration.
                     // removeChipFromKnownList reacquires the same lock, which is allowed because
                     // Java monitors are reentrant.
                     if(usbDev.getDeviceName().equals(disconnectedDev.getDeviceName()))
                     {
                        disconnectedDev.release();
                        notifyChipRemoved(disconnectedDev);
                        
                        removeChipFromKnownList(disconnectedDev);
                        
                        break;
                     }
                  }
               }
            }
         }
         else if(action.equals(ACTION_USB_PERMISSION))
         {
            UsbDevice usbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if(usbDev == null)
            {
               return;
            }
            // Permission counts only when the extra says so (it defaults to false if absent) and
            // the manager also confirms it.
            boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                  && mUsbManager != null && mUsbManager.hasPermission(usbDev);
            
            //Add the device if permission was granted and it is not already known
            if(permissionGranted &&
                  (getAntChipFromKnownList(usbDev) == null))
            {
               UsbAntChip newDev = createAntChip(usbDev);
               if(newDev != null)
               {
                  /* Add this device to the array list */
                  addChipToKnownList(newDev);
                  // If the receiver rejects the chip, notifyChipAdded releases it and removes it
                  // from the list.
                  notifyChipAdded(newDev);
               }
            }
            
            // The queue advances whether permission was granted or denied, so one refusal does not
            // stall the rest. For example, with A pending and [B, C] queued, A's result sends B's
            // request and leaves [C].
            synchronized(mUsbPermissionStatusLock)
            {
               //request permissions for the next queued device, if any.
               mPendingPermissionRequest = null;
               if(!mUsbPermissionList.isEmpty())
               {
                  mPendingPermissionRequest = mUsbPermissionList.pop();
                  sendUsbPermissionRequest(mPendingPermissionRequest);
               }
            }
         }
      }
   };

   /**
    * Returns only chips created during this call and does not notify the receiver itself. Devices
    * without permission are queued and reported later through notifyChipAdded instead. For
    * example, with two new whitelisted devices where only one has permission, the result has
    * length 1.
    */
   @Override
   public AntChipBase[] scanForNewChips()
   {
      //Iterate through USB device list and add connected ANT devices
      //to the Device List if they don't already exist.
      Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
      ArrayList<AntChipBase> newAntDevs = new ArrayList<AntChipBase>();
      while(deviceIterator.hasNext())
      {
         UsbDevice usbDevice = deviceIterator.next();
         
         if(    usbDeviceIsAnt(usbDevice)
               && (getAntChipFromKnownList(usbDevice) == null))
         {
            if(mUsbManager.hasPermission(usbDevice))
            {
               UsbAntChip newDev = createAntChip(usbDevice);
               if(newDev != null)
               {
                  /* Add this device to the array list */
                  addChipToKnownList(newDev);
                  newAntDevs.add(newDev);
               }
            }
            else //Attempt to obtain permissions for the new USB device
            {
               getUsbPermissions(usbDevice);
            }
         }
      }
      return newAntDevs.toArray(new AntChipBase[newAntDevs.size()]);
   }
   
   /**
    * Returns null when the device fails the whitelist or the UsbAntChip constructor throws
    * InstantiationException, which is logged.
    */
   private UsbAntChip createAntChip(UsbDevice usbDevice)
   {
      if(!usbDeviceIsAnt(usbDevice))
         return null;
      
      /* Try to initialize the device */
      UsbAntChip newDev = null;
      try
      {
         newDev = new UsbAntChip(mUsbManager, usbDevice, mChipRemovedNotifier);
      }
      catch (InstantiationException e)
      {
         Log.w(TAG, "ANT device init failed: " + e.getMessage());
      }
      
      return newDev;
   }
   
   private void addChipToKnownList(UsbAntChip chip)
   {
      synchronized(mDeviceListChange_LOCK)
      {
         mDeviceList.add(chip);
      }
   }
   
   private void removeChipFromKnownList(UsbAntChip chip)
   {
      synchronized(mDeviceListChange_LOCK)
      {
         mDeviceList.remove(chip);
      }
   }
   
   /**
    * Linear search by device name under the list lock; returns null when no chip matches.
    */
   private UsbAntChip getAntChipFromKnownList(UsbDevice usbDevice)
   {
      synchronized(mDeviceListChange_LOCK)
      {
         /* Check if it's already in our list */
         UsbAntChip existingDev = null;
         String newDeviceName = usbDevice.getDeviceName();
         for(UsbAntChip device : mDeviceList)
         {
            if(newDeviceName.equals(device.getDeviceName()))
            {
               existingDev = device;
               break;
            }
         }
         
         return existingDev;
      }
   }
   
   /**
    * Returns false when no receiver is set. In that case the chip stays in the known list and is
    * not released.
    */
   private boolean notifyChipAdded(UsbAntChip usbDev)
   {
      boolean success = false;
      IAntChipDetectorEventReceiver eventReceiver = mEventReceiver;
      if(eventReceiver != null)
      {
         success = eventReceiver.chipAdded(usbDev);
         if(!success)
         {
            usbDev.release();
            removeChipFromKnownList(usbDev);
         }
      }
      return success;
   }
   
   /**
    * Returns the receiver's answer, or false once stop has cleared the receiver.
    */
   private boolean notifyChipRemoved(UsbAntChip usbDev)
   {
      IAntChipDetectorEventReceiver eventReceiver = mEventReceiver;
      if(eventReceiver != null)
      {
         return eventReceiver.chipRemoved(usbDev);
      }
      else
      {
         return false;
      }
   }
   
   private void sendUsbPermissionRequest(UsbDevice usbDev)
   {
      Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
      // Setting the package limits the broadcast to this app, so it reaches the receiver
      // registered in start.
      permissionIntent.setPackage(UsbAntService.getContext().getPackageName());
      PendingIntent permissionPendingIntent = 
         PendingIntent.getBroadcast(UsbAntService.getContext(), 0, permissionIntent, 0);
      mUsbManager.requestPermission(usbDev, permissionPendingIntent);
   }
}
