// Stand-in for the shared ANT chip library (not served): only the members this app calls.
package com.dsi.ant.chip;

/**
 * Handed in by the radio host to AntChipDetectorBase.start(); told of each chip added or removed.
 */
public interface IAntChipDetectorEventReceiver
{
   /** Returns false when the host refuses the chip. */
   boolean chipAdded(AntChipBase chip);

   boolean chipRemoved(AntChipBase chip);
}
