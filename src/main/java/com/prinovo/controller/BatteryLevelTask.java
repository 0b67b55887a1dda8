package com.prinovo.controller;

/** Calls the listener's onBatteryLevel: the reader's battery is low or critically low. */
final class BatteryLevelTask implements Runnable {
  private final BatteryLevel level;

  BatteryLevelTask(BatteryLevel level) {
    this.level = level;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onBatteryLevel(level);
  }
}
