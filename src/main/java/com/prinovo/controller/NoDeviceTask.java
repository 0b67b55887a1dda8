package com.prinovo.controller;

/** Calls the listener's onNoDevice: no reader is plugged in. */
final class NoDeviceTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onNoDevice();
  }
}
