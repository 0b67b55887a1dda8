package com.prinovo.controller;

/** Calls the listener's onRequestOnlineProcess: the reader asks for online processing of its data. */
final class OnlineProcessTask implements Runnable {
  private final String tlvData;

  OnlineProcessTask(String tlvData) {
    this.tlvData = tlvData;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onRequestOnlineProcess(tlvData);
  }
}
