package com.prinovo.controller;

import java.util.Hashtable;

/** Calls the listener's onTableUpdate: an updated table. */
final class TableUpdateTask implements Runnable {
  private final Hashtable dataTable;

  TableUpdateTask(Hashtable dataTable) {
    this.dataTable = dataTable;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onTableUpdate(dataTable);
  }
}
