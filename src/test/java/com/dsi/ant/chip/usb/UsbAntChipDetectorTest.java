/*
 * Drives UsbAntChipDetector as a radio host would, using made-up sticks from UsbSticks. The tests
 * check which sticks become chips, the order of permission requests, what a chip writes and hands
 * on, and what happens on refusal, unplugging and a dead stick. setUp starts a fresh service and
 * detector before each test. startHost empties the shared permission record, so each test's
 * expectations on mRequested count only its own requests.
 */
package com.dsi.ant.chip.usb;

import static com.dsi.ant.usbservice.UsbSticks.answerPermission;
import static com.dsi.ant.usbservice.UsbSticks.bytes;
import static com.dsi.ant.usbservice.UsbSticks.stick;
import static com.dsi.ant.usbservice.UsbSticks.unplug;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.dsi.ant.chip.AntChipBase;
import com.dsi.ant.usbservice.R;
import com.dsi.ant.usbservice.UsbAntService;
import com.dsi.ant.usbservice.UsbAttachedActivity;
import com.dsi.ant.usbservice.UsbSticks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UsbAntChipDetectorTest
{
   private final UsbSticks.Receiver mReceiver = new UsbSticks.Receiver();
   /**
    * This is the same static list that PermissionRequests fills, held by reference, so the asserts
    * see every request made so far.
    */
   private final List<UsbDevice> mRequested = UsbSticks.PermissionRequests.sRequested;
   private UsbAntChipDetector mDetector;

   @Before
   public void setUp()
   {
      mDetector = UsbSticks.startHost(Robolectric.buildService(UsbAntService.class), mReceiver);
   }

   /**
    * Hands the detector the attach intent directly, skipping the service, as if the stick had just
    * been plugged in.
    */
   private void attach(UsbDevice device)
   {
      mDetector.checkAntUsbDeviceAttached(new Intent(UsbAttachedActivity.ACTION_USB_DEVICE_ATTACHED)
         .putExtra(UsbManager.EXTRA_DEVICE, device), 0, 1);
   }

   @Test
   public void scanOpensPermittedAntSticksAndAsksPermissionForTheRest()
   {
      UsbDevice permitted = stick("/dev/bus/usb/001/002", 4104, true);
      // Vendor 1234 is not ANT's 4047, so this device is expected to be neither opened nor asked
      // about.
      UsbSticks.add("/dev/bus/usb/001/003", 1234, 4104, true, UsbConstants.USB_ENDPOINT_XFER_BULK);
      UsbDevice unpermitted = stick("/dev/bus/usb/001/004", 4105, false);

      AntChipBase[] chips = mDetector.scanForNewChips();

      assertEquals(1, chips.length);
      assertEquals(permitted.getDeviceName(), ((UsbAntChip)chips[0]).getDeviceName());
      assertEquals(Arrays.asList(unpermitted), mRequested);
      // A second scan opens nothing and asks nothing again, because the open stick and the pending
      // request are both still known.
      assertEquals(0, mDetector.scanForNewChips().length);
      assertEquals(Arrays.asList(unpermitted), mRequested);
   }

   @Test
   public void permissionRequestsGoOutOneAtATimeFirstInFirstOutWithoutDuplicates()
   {
      UsbDevice first = stick("/dev/bus/usb/001/002", 4104, false);
      UsbDevice second = stick("/dev/bus/usb/001/003", 4105, false);
      UsbDevice third = stick("/dev/bus/usb/001/004", 4106, false);
      // Five attaches, two of them repeats: only one request is out at a time, and the repeats add
      // nothing, so the queue ends as first, second, third.
      for(UsbDevice device : Arrays.asList(first, second, third, second, first))
      {
         attach(device);
      }
      assertEquals(Arrays.asList(first), mRequested);

      // Denying the head of the queue sends the next request out, makes no chip, and does not ask
      // for first again.
      answerPermission(first, false);
      assertEquals(Arrays.asList(first, second), mRequested);
      assertTrue(mReceiver.mAdded.isEmpty());

      answerPermission(second, true);
      // A repeated grant for the same device makes no second chip and does not stop third from
      // being asked next.
      answerPermission(second, true);
      assertEquals(1, mReceiver.mAdded.size());
      assertEquals(second.getDeviceName(), ((UsbAntChip)mReceiver.mAdded.get(0)).getDeviceName());
      assertEquals(Arrays.asList(first, second, third), mRequested);
   }

   @Test
   public void chipRefusedByReceiverIsReleasedAndDropped()
   {
      UsbDevice device = stick("/dev/bus/usb/001/002", 4104, false);
      // With mAccept false the receiver's chipAdded returns false; the refused chip is expected to
      // be released, so its txMessage fails.
      mReceiver.mAccept = false;
      answerPermission(device, true);
      AntChipBase refused = mReceiver.mAdded.get(0);

      assertFalse(refused.txMessage(bytes(0x4A, 0x00)));
      mReceiver.mAccept = true;
      // A later grant for the same device opens a new chip, so the refused one was not kept.
      answerPermission(device, true);
      assertEquals(2, mReceiver.mAdded.size());
   }

   @Test
   public void detachReleasesChipTellsReceiverAndDropsItAndItsPermissionRequest()
   {
      UsbDevice device = stick("/dev/bus/usb/001/002", 4104, true);
      AntChipBase chip = mDetector.scanForNewChips()[0];
      UsbDevice pending = stick("/dev/bus/usb/001/003", 4105, false);
      UsbDevice queued = stick("/dev/bus/usb/001/004", 4106, false);
      // pending's request goes out first; queued waits behind it.
      attach(pending);
      attach(queued);

      // Unplugging queued before its turn drops it from the queue, so denying pending leads to no
      // further request.
      unplug(queued);
      answerPermission(pending, false);
      assertEquals(Arrays.asList(pending), mRequested);

      // Unplugging an open stick releases its chip and passes that same chip to chipRemoved.
      unplug(device);
      assertEquals(Arrays.asList(chip), mReceiver.mRemoved);
      assertFalse(chip.txMessage(bytes(0x4A, 0x00)));
      // A stick at the same path scans as new, so the detector has dropped the unplugged one.
      stick(device.getDeviceName(), 4104, true);
      assertEquals(1, mDetector.scanForNewChips().length);
   }

   @Test
   public void chipThatLosesItsStickTellsReceiverOnServiceHandler() throws Exception
   {
      stick("/dev/bus/usb/001/002", 4104, true);
      final AntChipBase chip = mDetector.scanForNewChips()[0];

      // Data fed from a thread that then ends leaves the stand-in's pipe dead: the next read fails.
      Thread stick = new Thread(() -> UsbSticks.send(chip, bytes(0x00)));
      stick.start();
      stick.join();
      ShadowLooper looper = shadowOf(Looper.getMainLooper());
      // Waits up to 500 × 10 ms for the reader thread's failed read to post work to the main
      // looper; the receiver must not have heard of the removal before that work runs.
      for(int i = 0; i < 500 && looper.isIdle(); i++)
      {
         Thread.sleep(10);
      }
      assertTrue(mReceiver.mRemoved.isEmpty());
      // Running the posted work is what reports the removal, and the closed chip then fails to
      // send.
      looper.idle();

      assertEquals(Arrays.asList(chip), mReceiver.mRemoved);
      assertFalse(chip.txMessage(bytes(0x4A, 0x00)));
   }

   @Test
   public void chipNamesItselfWritesFramesAndHandsOnGoodMessages() throws Exception
   {
      int[][] names = {{4102, R.string.devname_devboard}, {4104, R.string.devname_usb2},
         {4105, R.string.devname_usb_m}, {4106, R.string.devname_usb_3rd_party}};
      for(int[] name : names)
      {
         // Each stick gets a new path and the earlier ones are already open, so each scan returns
         // only the stick just added.
         stick("/dev/bus/usb/002/" + name[0], name[0], true);
         assertEquals(UsbAntService.getContext().getString(name[1]),
            mDetector.scanForNewChips()[0].getChipName());
      }

      stick("/dev/bus/usb/001/002", 4104, true);
      AntChipBase chip = mDetector.scanForNewChips()[0];
      assertTrue(chip.txMessage(bytes(0x4A, 0x00)));
      // Checksum trace: A4 ^ 01 = A5, A5 ^ 4A = EF, EF ^ 00 = EF, so the OUT endpoint gets A4 01
      // 4A 00 EF.
      assertArrayEquals(bytes(0xA4, 0x01, 0x4A, 0x00, 0xEF), UsbSticks.written(chip, 5));

      LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();
      chip.setMessageReceiver(messages::add);
      // A frame with a wrong checksum, then a good one split across two packets.
      byte[] data = new byte[2 * UsbSticks.PACKET_SIZE];
      // The bytes A4 01 6F 07 CA XOR to A5, CA, CD and then 07, which is not 0. readLoop therefore
      // steps one byte past that sync and scans on to the next A4, skipping the leading 00 the
      // same way.
      System.arraycopy(bytes(0x00, 0xA4, 0x01, 0x6F, 0x07, 0xCA), 0, data, 0, 6);
      // The good frame starts two bytes before the end of the first packet, so only A4 01 has
      // arrived, short of its 5-byte length. readLoop keeps those two bytes and completes the
      // frame from the second packet; it XORs to 0, so 6F 00 is handed on.
      System.arraycopy(bytes(0xA4, 0x01, 0x6F, 0x00, 0xCA), 0, data, UsbSticks.PACKET_SIZE - 2, 5);
      UsbSticks.send(chip, data);
      assertArrayEquals(bytes(0x6F, 0x00), messages.poll(5, TimeUnit.SECONDS));
   }

   @Test
   public void stickWithoutBulkEndpointsMakesNoChip()
   {
      // With interrupt endpoints, UsbAntChip finds no interface with bulk IN and OUT, so its
      // constructor throws and the scan yields no chip.
      UsbSticks.add("/dev/bus/usb/001/002", 4047, 4104, true, UsbConstants.USB_ENDPOINT_XFER_INT);
      assertEquals(0, mDetector.scanForNewChips().length);
   }
}
