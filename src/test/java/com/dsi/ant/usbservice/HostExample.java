/*
 * Walks a radio host through a whole session and prints each step: sticks present at start,
 * service creation and binding, a scan, a granted permission, a reset message written, a startup
 * message received, an unplug, a stick plugged in through UsbAttachedActivity, and service
 * destruction. The host lines come from mReceiver, which the detector calls as chips are added and
 * removed; the run asserts nothing. The steps depend on order: chips[0] from step 3 is used in
 * steps 5 to 7, and the request list read in step 3 is read again in step 8.
 */
package com.dsi.ant.usbservice;

import static com.dsi.ant.usbservice.UsbSticks.bytes;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dsi.ant.chip.AntChipBase;
import com.dsi.ant.chip.IAntChipDetectorEventReceiver;
import com.dsi.ant.chip.usb.UsbAntChip;
import com.dsi.ant.chip.usb.UsbAntChipDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start example: plays the radio host that binds to UsbAntService, with made-up sticks in
 * Robolectric's USB stand-in. Run alone with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
   /**
    * Casts to UsbAntChip, so this only works for chips this detector made.
    */
   private static String describe(AntChipBase chip)
   {
      return chip.getChipName() + " (" + ((UsbAntChip)chip).getDeviceName() + ")";
   }

   private final IAntChipDetectorEventReceiver mReceiver = new IAntChipDetectorEventReceiver()
   {
      @Override
      public boolean chipAdded(AntChipBase chip)
      {
         System.out.println("   host: chipAdded " + describe(chip));
         // Returning true keeps every chip the detector offers.
         return true;
      }

      @Override
      public boolean chipRemoved(AntChipBase chip)
      {
         System.out.println("   host: chipRemoved " + describe(chip));
         return true;
      }
   };

   @Test
   public void run() throws Exception
   {
      System.out.println("1. Sticks plugged in: an ANT USB2 stick with permission, an ANT USB-m stick"
         + " without, and a device of another vendor");
      UsbDevice permitted = UsbSticks.stick("/dev/bus/usb/001/002", 4104, true);
      UsbDevice unpermitted = UsbSticks.stick("/dev/bus/usb/001/003", 4105, false);
      // Vendor 0x046D is not ANT's 4047, so neither a chip nor a permission request is expected
      // for it.
      UsbSticks.add("/dev/bus/usb/001/004", 0x046D, 0xC52B, true, UsbConstants.USB_ENDPOINT_XFER_BULK);

      System.out.println("2. UsbAntService created and bound; the detector started through the binder");
      ServiceController<UsbAntService> service = Robolectric.buildService(UsbAntService.class);
      UsbAntChipDetector detector = UsbSticks.startHost(service, mReceiver);
      System.out.println("   detector: " + detector.getClass().getSimpleName());

      System.out.println("3. Scan");
      AntChipBase[] chips = detector.scanForNewChips();
      for(AntChipBase chip : chips)
      {
         System.out.println("   new chip: " + describe(chip));
      }
      List<UsbDevice> requested = UsbSticks.PermissionRequests.sRequested;
      for(UsbDevice device : requested)
      {
         System.out.println("   permission asked for " + device.getDeviceName());
      }

      System.out.println("4. The user grants permission for " + unpermitted.getDeviceName());
      // The grant broadcast makes the detector open the stick and call chipAdded, which prints it.
      UsbSticks.answerPermission(unpermitted, true);

      System.out.println("5. Reset message {0x4A, 0x00} sent through " + describe(chips[0]));
      boolean sent = chips[0].txMessage(bytes(0x4A, 0x00));
      // The expected bytes are A4 01 4A 00 EF: 01 is the content length without the id, and EF is
      // the XOR of the four bytes before it.
      System.out.println("   sent: " + sent + "; the stick got " + hex(UsbSticks.written(chips[0], 5)));

      System.out.println("6. The stick answers with its startup message, frame A4 01 6F 00 CA");
      LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();
      chips[0].setMessageReceiver(messages::add);
      // send pads the frame with zeros to one 64-byte packet, and readLoop skips the zeros while
      // looking for the next A4.
      UsbSticks.send(chips[0], bytes(0xA4, 0x01, 0x6F, 0x00, 0xCA));
      System.out.println("   host received: " + hex(messages.poll(5, TimeUnit.SECONDS)));

      System.out.println("7. " + describe(chips[0]) + " unplugged");
      UsbSticks.unplug(permitted);

      System.out.println("8. A development board plugged in: Android starts UsbAttachedActivity");
      UsbDevice plugged = UsbSticks.stick("/dev/bus/usb/001/005", 4102, false);
      UsbAttachedActivity activity = Robolectric.buildActivity(UsbAttachedActivity.class,
         new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, plugged))
         .setup().get();
      // Robolectric records started services instead of running them, so the intent is delivered
      // by hand below.
      Intent started = shadowOf(activity).getNextStartedService();
      System.out.println("   activity started the service with " + started.getAction()
         + "; finishing: " + activity.isFinishing());
      // requested is the same live list as in step 3, so its last entry is the request this attach
      // intent caused.
      int result = service.get().onStartCommand(started, 0, 1);
      System.out.println("   service returned START_NOT_STICKY: " + (result == Service.START_NOT_STICKY)
         + "; permission asked for " + requested.get(requested.size() - 1).getDeviceName());
      System.out.println("   the user grants it");
      UsbSticks.answerPermission(plugged, true);

      System.out.println("9. UsbAntService destroyed");
      // getContext is expected to print null after destroy, as UsbAntServiceTest checks.
      service.destroy();
      System.out.println("   context after destroy: " + UsbAntService.getContext());
   }

   private static String hex(byte[] bytes)
   {
      StringBuilder text = new StringBuilder();
      for(byte b : bytes)
      {
         // %X prints a byte as its unsigned value, so (byte)0xA4 gives A4 rather than a negative
         // number.
         text.append(String.format("%02X ", b));
      }
      return text.toString().trim();
   }
}
