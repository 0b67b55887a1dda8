package com.prinovo.controller;

import java.util.Hashtable;

/** Calls the listener's onInfo: an info code with its data. */
final class InfoTask implements Runnable {
  private final InfoCode infoCode;
  private final Hashtable dataTable;

  InfoTask(InfoCode infoCode, Hashtable dataTable) {
    this.infoCode = infoCode;
    this.dataTable = dataTable;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onInfo(infoCode, dataTable);
  }
}
