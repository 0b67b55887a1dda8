package com.prinovo.reader;

/** The reader session's transaction types, one for each of the controller's. */
public enum ReaderTransactionType {
  GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
}
