package com.prinovo.controller;

/** Calls the listener's onPinData: PIN data. */
final class PinDataTask implements Runnable {
  private final String data;

  PinDataTask(String data) {
    this.data = data;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onPinData(data);
  }
}
