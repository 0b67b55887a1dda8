package com.prinovo.controller;

/** Calls the listener's onReturnBatchData: the reader's batch data. */
final class BatchDataTask implements Runnable {
  private final String batchData;

  BatchDataTask(String batchData) {
    this.batchData = batchData;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onReturnBatchData(batchData);
  }
}
