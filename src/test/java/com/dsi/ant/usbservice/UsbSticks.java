package com.dsi.ant.usbservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.dsi.ant.chip.AntChipBase;
import com.dsi.ant.chip.AntChipDetectorBase;
import com.dsi.ant.chip.IAntChipDetectorEventReceiver;
import com.dsi.ant.chip.usb.UsbAntChipDetector;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helpers: made-up sticks in Robolectric's USB stand-in, the stick's end of a chip's
 * connection, and the radio host's part (service bound, detector started with a receiver).
 */
public final class UsbSticks
{
   public static final int PACKET_SIZE = 64;

   /** Records each permission request, which Robolectric's UsbManager otherwise drops. */
   @Implements(UsbManager.class)
   public static class PermissionRequests extends ShadowUsbManager
   {
      public static final List<UsbDevice> sRequested = new ArrayList<UsbDevice>();

      @Implementation
      protected void requestPermission(UsbDevice device, PendingIntent pi)
      {
         sRequested.add(device);
      }
   }

   /** Tells of chips added and removed; refuses added chips while mAccept is false. */
   public static class Receiver implements IAntChipDetectorEventReceiver
   {
      public final List<AntChipBase> mAdded = new ArrayList<AntChipBase>();
      public final List<AntChipBase> mRemoved = new ArrayList<AntChipBase>();
      public boolean mAccept = true;

      @Override
      public boolean chipAdded(AntChipBase chip)
      {
         mAdded.add(chip);
         return mAccept;
      }

      @Override
      public boolean chipRemoved(AntChipBase chip)
      {
         mRemoved.add(chip);
         return true;
      }
   }

   private static UsbManager usbManager()
   {
      return (UsbManager)RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
   }

   /** Creates the service, binds and starts its detector with the receiver, as the host does. */
   public static UsbAntChipDetector startHost(ServiceController<UsbAntService> service,
      IAntChipDetectorEventReceiver receiver)
   {
      PermissionRequests.sRequested.clear();
      AntChipDetectorBase.LocalBinder binder =
         (AntChipDetectorBase.LocalBinder)service.create().get().onBind(new Intent());
      UsbAntChipDetector detector = (UsbAntChipDetector)binder.getDetector();
      detector.start(receiver);
      return detector;
   }

   /** Adds a device with one interface holding an IN and an OUT endpoint of the given type. */
   public static UsbDevice add(String name, int vendorId, int productId, boolean permission,
      int endpointType)
   {
      UsbInterface usbInterface = new UsbInterface(0, 0, null, 255, 0, 0);
      usbInterface.setEndpoints(new Parcelable[] {
         new UsbEndpoint(0x81, endpointType, PACKET_SIZE, 0),
         new UsbEndpoint(0x01, endpointType, PACKET_SIZE, 0)});
      UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
      configuration.setInterfaces(new Parcelable[] {usbInterface});
      UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
         new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
         .build(new IUsbSerialReader.Default());
      shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
      return device;
   }

   /** An ANT stick (vendor 4047) with bulk endpoints. */
   public static UsbDevice stick(String name, int productId, boolean permission)
   {
      return add(name, 4047, productId, permission, UsbConstants.USB_ENDPOINT_XFER_BULK);
   }

   /** Sends the broadcast Android sends when the user answers a permission request. */
   public static void answerPermission(UsbDevice device, boolean granted)
   {
      shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dsi.ant.server.USB_PERMISSION")
         .putExtra(UsbManager.EXTRA_DEVICE, device)
         .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Sends the broadcast Android sends when a device is unplugged. */
   public static void unplug(UsbDevice device)
   {
      shadowOf(usbManager()).removeUsbDevice(device);
      RuntimeEnvironment.getApplication().sendBroadcast(
         new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static ShadowUsbDeviceConnection connection(AntChipBase chip)
   {
      return shadowOf((UsbDeviceConnection)ReflectionHelpers.getField(chip, "mConnection"));
   }

   /** The stick sends bytes, padded with zeros to whole packets. */
   public static void send(AntChipBase chip, byte... bytes)
   {
      int packets = Math.max(1, (bytes.length + PACKET_SIZE - 1) / PACKET_SIZE);
      connection(chip).writeIncomingData(Arrays.copyOf(bytes, packets * PACKET_SIZE));
   }

   /** The first length bytes that the app wrote to the stick. */
   public static byte[] written(AntChipBase chip, int length) throws IOException
   {
      byte[] bytes = new byte[length];
      new DataInputStream(connection(chip).getOutgoingDataStream()).readFully(bytes);
      return bytes;
   }

   public static byte[] bytes(int... values)
   {
      byte[] bytes = new byte[values.length];
      for(int i = 0; i < values.length; i++)
      {
         bytes[i] = (byte)values[i];
      }
      return bytes;
   }
}
