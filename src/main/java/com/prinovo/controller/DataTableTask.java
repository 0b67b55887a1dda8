package com.prinovo.controller;

import java.util.Hashtable;

/** Calls the listener's onDataTable: a table of data from the reader. */
final class DataTableTask implements Runnable {
  private final Hashtable dataTable;

  DataTableTask(Hashtable dataTable) {
    this.dataTable = dataTable;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onDataTable(dataTable);
  }
}
