package com.prinovo.controller;

/** Calls the listener's onRequestAmount: the reader asks for the amount; startTransaction answers it. */
final class AmountRequestTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onRequestAmount();
  }
}
