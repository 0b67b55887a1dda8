package com.prinovo.controller;

/** Calls the listener's onReturnReversalData: the reader's reversal data. */
final class ReversalDataTask implements Runnable {
  private final String reversalData;

  ReversalDataTask(String reversalData) {
    this.reversalData = reversalData;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onReturnReversalData(reversalData);
  }
}
