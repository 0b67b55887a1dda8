package com.prinovo.controller;

/** The kind of transaction that startTransaction asks the reader for. */
public enum TransactionType {
  GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
}
