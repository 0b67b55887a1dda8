package com.prinovo.controller;

import android.bluetooth.BluetoothDevice;

/** Calls the listener's onDeviceConnected: the reader is connected over Bluetooth v2. */
final class DeviceConnectedTask implements Runnable {
  private final BluetoothDevice device;

  DeviceConnectedTask(BluetoothDevice device) {
    this.device = device;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onDeviceConnected(device);
  }
}
