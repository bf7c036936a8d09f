package com.taltavia.xml.dsig;

/** This exception is used to report errors arising during signature validation.
 */
public class SignatureVerifyException extends Exception{

  public SignatureVerifyException()
  {
    super();
  }

  public SignatureVerifyException(String mes)
  {
    super(mes);
  }

  public SignatureVerifyException(String mes, Throwable cause)
  {
    super(mes,cause);
  }

}
