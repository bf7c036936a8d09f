package com.taltavia.isd.sksj.api;

/**
 * Description of a key card in the reader: its handle, name, serial number and the tries left for
 * its user PIN.
 */
public interface ICardInfo {
   int getHandle();

   String getName();

   String getSerial();

   int getPinTriesLeft();
}
