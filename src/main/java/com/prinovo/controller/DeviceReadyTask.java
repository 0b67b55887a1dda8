package com.prinovo.controller;

/** Calls the listener's onDeviceReady: the reader is ready over Bluetooth LE. */
final class DeviceReadyTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onDeviceReady();
  }
}
