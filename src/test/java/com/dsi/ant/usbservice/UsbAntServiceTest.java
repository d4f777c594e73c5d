/*
 * Checks UsbAntService and UsbAttachedActivity around the detector: how attach intents are
 * forwarded and handled, that binding reaches the service's own detector, and what stop, start and
 * destroy leave behind. setUp creates and binds a fresh service and starts its detector with
 * mReceiver, so chips found in a test are reported there.
 */
package com.dsi.ant.usbservice;

import static com.dsi.ant.usbservice.UsbSticks.answerPermission;
import static com.dsi.ant.usbservice.UsbSticks.stick;
import static com.dsi.ant.usbservice.UsbSticks.unplug;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Toast;

import com.dsi.ant.chip.AntChipBase;
import com.dsi.ant.chip.AntChipDetectorBase;
import com.dsi.ant.chip.usb.UsbAntChipDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsbAntServiceTest
{
   private final UsbSticks.Receiver mReceiver = new UsbSticks.Receiver();
   private ServiceController<UsbAntService> mService;
   private UsbAntChipDetector mDetector;

   @Before
   public void setUp()
   {
      mService = Robolectric.buildService(UsbAntService.class);
      mDetector = UsbSticks.startHost(mService, mReceiver);
   }

   @Test
   public void attachedActivityForwardsStickToServiceAndFinishes()
   {
      UsbDevice device = stick("/dev/bus/usb/001/002", 4104, false);
      Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
         .putExtra(UsbManager.EXTRA_DEVICE, device);

      UsbAttachedActivity activity =
         Robolectric.buildActivity(UsbAttachedActivity.class, attached).setup().get();

      // The activity only forwards the device: it starts the service with its own action and the
      // same device extra, then finishes at once.
      Intent started = shadowOf(activity).getNextStartedService();
      assertEquals(UsbAttachedActivity.ACTION_USB_DEVICE_ATTACHED, started.getAction());
      assertEquals(UsbAntService.class.getName(), started.getComponent().getClassName());
      assertEquals(device, started.getParcelableExtra(UsbManager.EXTRA_DEVICE));
      assertTrue(activity.isFinishing());
   }

   @Test
   public void attachIntentQueuesPermissionAndStopsServiceOtherIntentsGoToSuper()
   {
      // An intent without the attach action gets the Service default, START_STICKY, and the
      // service keeps running.
      assertEquals(Service.START_STICKY, mService.get().onStartCommand(new Intent("other"), 0, 1));
      assertFalse(shadowOf(mService.get()).isStoppedBySelf());

      UsbDevice device = stick("/dev/bus/usb/001/002", 4104, false);
      Intent attached = new Intent(UsbAttachedActivity.ACTION_USB_DEVICE_ATTACHED)
         .putExtra(UsbAttachedActivity.EXTRA_DEVICE, device);
      // The attach intent queues a permission request for its device and stops the service,
      // returning START_NOT_STICKY.
      assertEquals(Service.START_NOT_STICKY, mService.get().onStartCommand(attached, 0, 1));
      assertEquals(Arrays.asList(device), UsbSticks.PermissionRequests.sRequested);
      assertTrue(shadowOf(mService.get()).isStoppedBySelf());
   }

   @Test
   public void bindReachesTheServicesDetector()
   {
      AntChipDetectorBase.LocalBinder binder =
         (AntChipDetectorBase.LocalBinder)mService.get().onBind(new Intent());
      // mChipDetector is private, so reflection reads it to show the binder hands out that very
      // object.
      assertSame(ReflectionHelpers.getField(mService.get(), "mChipDetector"), binder.getDetector());
   }

   @Test
   public void stopReleasesChipsAndIgnoresLaterBroadcasts() throws Exception
   {
      UsbDevice first = stick("/dev/bus/usb/001/002", 4104, true);
      AntChipBase chip = mDetector.scanForNewChips()[0];
      UsbDevice queued = stick("/dev/bus/usb/001/003", 4105, false);
      // This scan sends a permission request for queued, so a grant for it is still pending when
      // stop runs.
      mDetector.scanForNewChips();

      mDetector.stop();

      assertFalse(chip.txMessage(new byte[] {0x4A, 0x00}));
      // Neither the grant nor the unplug after stop reaches the receiver, and the open chip no
      // longer sends.
      answerPermission(queued, true);
      unplug(first);
      assertTrue(mReceiver.mAdded.isEmpty());
      assertTrue(mReceiver.mRemoved.isEmpty());
   }

   @Test
   public void startAfterStopFindsSticksAndAsksPermissionAgain()
   {
      stick("/dev/bus/usb/001/002", 4104, true);
      UsbDevice queued = stick("/dev/bus/usb/001/003", 4105, false);
      mDetector.scanForNewChips();
      mDetector.stop();
      // The record is cleared so that the next assert sees only requests made after start.
      UsbSticks.PermissionRequests.sRequested.clear();

      mDetector.start(mReceiver);

      // After start, the permitted stick is opened again and queued is asked about again, so stop
      // forgot both the chips and the requests.
      assertEquals(1, mDetector.scanForNewChips().length);
      assertEquals(Arrays.asList(queued), UsbSticks.PermissionRequests.sRequested);
   }

   @Test
   public void destroyReleasesChipsAndClearsContextAndHandler()
   {
      UsbDevice device = stick("/dev/bus/usb/001/002", 4104, true);
      AntChipBase chip = mDetector.scanForNewChips()[0];

      mService.destroy();

      // Destroy releases open chips and clears the static context and handler, and a later unplug
      // is not reported.
      assertFalse(chip.txMessage(new byte[] {0x4A, 0x00}));
      assertNull(UsbAntService.getContext());
      assertNull(UsbAntService.getHandler());
      unplug(device);
      assertTrue(mReceiver.mRemoved.isEmpty());
   }

   @Test
   public void showToastShowsTextOnHandler()
   {
      UsbAntService.showToast("ANT stick ready", Toast.LENGTH_LONG);
      // showToast posts to the main looper, so the toast exists only after the looper runs.
      shadowOf(Looper.getMainLooper()).idle();

      assertEquals("ANT stick ready", ShadowToast.getTextOfLatestToast());
      assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
   }
}
