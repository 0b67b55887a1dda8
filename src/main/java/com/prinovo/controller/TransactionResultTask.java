package com.prinovo.controller;

import java.util.Hashtable;

/** Calls the listener's onTransactionResult: a transaction result with its data. */
final class TransactionResultTask implements Runnable {
  private final TransactionResult result;
  private final Hashtable dataTable;

  TransactionResultTask(TransactionResult result, Hashtable dataTable) {
    this.result = result;
    this.dataTable = dataTable;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onTransactionResult(result, dataTable);
  }
}
