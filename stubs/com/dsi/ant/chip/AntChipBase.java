// Stand-in for the shared ANT chip library (not served): only the members this app calls.
package com.dsi.ant.chip;

/**
 * One ANT chip as the radio host sees it: a name, a way to send an ANT message and a receiver for
 * the messages the chip gets. A message is its id followed by its content.
 */
public abstract class AntChipBase
{
   public interface IAntChipMessageReceiver
   {
      void messageReceived(byte[] message);
   }

   private volatile IAntChipMessageReceiver mMessageReceiver;

   public abstract String getChipName();

   /** Returns true when the whole message was sent to the chip. */
   public abstract boolean txMessage(byte[] message);

   public void setMessageReceiver(IAntChipMessageReceiver receiver)
   {
      mMessageReceiver = receiver;
   }

   /** Hands a message the chip received to the host's receiver, if one is set. */
   protected void messageReceived(byte[] message)
   {
      IAntChipMessageReceiver receiver = mMessageReceiver;
      if(receiver != null)
      {
         receiver.messageReceived(message);
      }
   }
}
