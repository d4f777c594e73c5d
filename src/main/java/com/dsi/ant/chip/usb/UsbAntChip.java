package com.dsi.ant.chip.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.dsi.ant.chip.AntChipBase;
import com.dsi.ant.usbservice.R;
import com.dsi.ant.usbservice.UsbAntService;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One ANT USB stick opened as a chip. ANT messages go out as frames on the bulk OUT endpoint, and a
 * reader thread hands each frame read from the bulk IN endpoint to the host.
 * A frame is: sync 0xA4, content length, message id, content, XOR checksum of every byte before it.
 */
public class UsbAntChip extends AntChipBase
{
   private static final byte SYNC = (byte)0xA4;
   private static final int MAX_FRAME_LENGTH = 255 + 4;
   private static final int TX_TIMEOUT_MS = 1000;

   public interface IChipRemovedNotifier
   {
      void chipRemoved(UsbAntChip dev);
   }

   private final UsbDevice mUsbDevice;
   private final IChipRemovedNotifier mChipRemovedNotifier;
   private UsbInterface mInterface;
   private UsbEndpoint mEndpointIn;
   private UsbEndpoint mEndpointOut;
   private final UsbDeviceConnection mConnection;
   private final UsbRequest mReadRequest = new UsbRequest();
   private final AtomicBoolean mReleased = new AtomicBoolean(false);

   public UsbAntChip(UsbManager usbManager, UsbDevice usbDevice, IChipRemovedNotifier notifier)
      throws InstantiationException
   {
      mUsbDevice = usbDevice;
      mChipRemovedNotifier = notifier;

      for(int i = 0; i < usbDevice.getInterfaceCount() && mInterface == null; i++)
      {
         UsbInterface usbInterface = usbDevice.getInterface(i);
         mEndpointIn = null;
         mEndpointOut = null;
         for(int j = 0; j < usbInterface.getEndpointCount(); j++)
         {
            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
            if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
               if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
               {
                  mEndpointIn = endpoint;
               }
               else
               {
                  mEndpointOut = endpoint;
               }
            }
         }
         if(mEndpointIn != null && mEndpointOut != null)
         {
            mInterface = usbInterface;
         }
      }
      if(mInterface == null)
      {
         throw new InstantiationException("No interface with bulk IN and OUT endpoints");
      }

      mConnection = usbManager.openDevice(usbDevice);
      if(mConnection == null)
      {
         throw new InstantiationException("Could not open the device");
      }
      if(!mConnection.claimInterface(mInterface, true) || !mReadRequest.initialize(mConnection, mEndpointIn))
      {
         mConnection.releaseInterface(mInterface);
         mConnection.close();
         throw new InstantiationException("Could not claim the interface or start reading");
      }

      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            readLoop();
         }
      }, "UsbAntChip " + usbDevice.getDeviceName()).start();
   }

   public String getDeviceName()
   {
      return mUsbDevice.getDeviceName();
   }

   @Override
   public String getChipName()
   {
      Context context = UsbAntService.getContext();
      switch(mUsbDevice.getProductId())
      {
         case 4102:
            return context.getString(R.string.devname_devboard);
         case 4104:
            return context.getString(R.string.devname_usb2);
         case 4105:
            return context.getString(R.string.devname_usb_m);
         case 4106:
            return context.getString(R.string.devname_usb_3rd_party);
         default:
            return context.getString(R.string.devname_unknown);
      }
   }

   @Override
   public boolean txMessage(byte[] message)
   {
      byte[] frame = new byte[message.length + 3];
      frame[0] = SYNC;
      frame[1] = (byte)(message.length - 1);
      System.arraycopy(message, 0, frame, 2, message.length);
      for(int i = 0; i < frame.length - 1; i++)
      {
         frame[frame.length - 1] ^= frame[i];
      }
      return mConnection.bulkTransfer(mEndpointOut, frame, frame.length, TX_TIMEOUT_MS) == frame.length;
   }

   /**
    * Stops the reader, releases the interface and closes the connection. Later calls do nothing,
    * and the notifier is never called from here.
    */
   public void release()
   {
      close();
   }

   /** Returns true only for the call that actually closed the chip. */
   private boolean close()
   {
      if(!mReleased.compareAndSet(false, true))
      {
         return false;
      }
      mReadRequest.close();
      mConnection.releaseInterface(mInterface);
      mConnection.close();
      return true;
   }

   /**
    * Reads a packet at a time, joins frames across packets and hands on each frame whose checksum
    * holds. A read that fails while the chip is open means the stick is gone.
    */
   private void readLoop()
   {
      int packetSize = mEndpointIn.getMaxPacketSize();
      ByteBuffer packet = ByteBuffer.allocate(packetSize);
      byte[] rx = new byte[MAX_FRAME_LENGTH + packetSize];
      int count = 0;
      while(mReadRequest.queue(packet, packetSize) && mConnection.requestWait() == mReadRequest)
      {
         System.arraycopy(packet.array(), 0, rx, count, packet.position());
         count += packet.position();
         packet.clear();

         int start = 0;
         while(true)
         {
            while(start < count && rx[start] != SYNC)
            {
               start++;
            }
            // Wait for more bytes until the length byte and then the whole frame are in.
            if(count - start < 2)
            {
               break;
            }
            int frameLength = (rx[start + 1] & 0xFF) + 4;
            if(count - start < frameLength)
            {
               break;
            }
            byte checksum = 0;
            for(int i = start; i < start + frameLength; i++)
            {
               checksum ^= rx[i];
            }
            if(checksum == 0)
            {
               messageReceived(Arrays.copyOfRange(rx, start + 2, start + frameLength - 1));
               start += frameLength;
            }
            else
            {
               start++;
            }
         }
         System.arraycopy(rx, start, rx, 0, count - start);
         count -= start;
      }

      if(close())
      {
         mChipRemovedNotifier.chipRemoved(this);
      }
   }
}
