package com.prinovo.controller;

import java.util.Hashtable;

/** Calls the listener's onStatus: a status code with its data. */
final class StatusTask implements Runnable {
  private final StatusCode statusCode;
  private final Hashtable dataTable;

  StatusTask(StatusCode statusCode, Hashtable dataTable) {
    this.statusCode = statusCode;
    this.dataTable = dataTable;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onStatus(statusCode, dataTable);
  }
}
