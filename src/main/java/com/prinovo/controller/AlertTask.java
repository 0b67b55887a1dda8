package com.prinovo.controller;

/** Calls the listener's onAlert: an alert from the reader. */
final class AlertTask implements Runnable {
  private final AlertCode alert;

  AlertTask(AlertCode alert) {
    this.alert = alert;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onAlert(alert);
  }
}
