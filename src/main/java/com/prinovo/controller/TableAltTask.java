/*
 * Holds one data table and, when run, passes that same table reference to the static listener's
 * onTableAlternate.
 */
package com.prinovo.controller;

import java.util.Hashtable;

/** Calls the listener's onTableAlternate: the alternate table. */
final class TableAltTask implements Runnable {
  private final Hashtable dataTable;

  TableAltTask(Hashtable dataTable) {
    this.dataTable = dataTable;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onTableAlternate(dataTable);
  }
}
