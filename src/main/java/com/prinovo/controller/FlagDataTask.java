package com.prinovo.controller;

import java.util.Hashtable;

/** Calls the listener's onFlagWithData: a flag with its data. */
final class FlagDataTask implements Runnable {
  private final boolean flag;
  private final Hashtable dataTable;

  FlagDataTask(boolean flag, Hashtable dataTable) {
    this.flag = flag;
    this.dataTable = dataTable;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onFlagWithData(flag, dataTable);
  }
}
