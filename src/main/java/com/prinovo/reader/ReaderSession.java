package com.prinovo.reader;

import java.util.Hashtable;

/**
 * A payment session on the reader, which takes the controller's requests while a transaction is
 * in progress.
 */
public interface ReaderSession {

  /**
   * Takes "amount", "cashbackAmount", "currencyCode", "transactionType" and, when given,
   * "currencyCharacters".
   */
  boolean setAmount(Hashtable params);

  /** Takes "checkCardMode". */
  void checkCard(Hashtable params);

  void sendDeviceNumber(String deviceNumber);

  void setDisplayEnabled(boolean isEnabled);

  /** Takes "data", the hex string. */
  void sendEncryptedData(Hashtable params);

  void stopBluetoothV2();

  void stopBluetoothV4();
}
