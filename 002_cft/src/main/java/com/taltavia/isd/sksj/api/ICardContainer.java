/*
 * Read-only view of one card container: its id and name, and for RSA and GOST the sign and crypt
 * certificates as strings, with a flag for whether each key is present.
 */
package com.taltavia.isd.sksj.api;

public interface ICardContainer {
   int getId();

   String getRSASignCert();

   String getRSACryptCert();

   String getGOSTSignCert();

   String getGOSTCryptCert();

   boolean getRSASignKeyPresent();

   boolean getRSACryptKeyPresent();

   boolean getGOSTSignKeyPresent();

   boolean getGOSTCryptKeyPresent();

   String getName();
}
