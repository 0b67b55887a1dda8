package com.prinovo.controller;

/** Calls the listener's onQuery: a query code. */
final class QueryTask implements Runnable {
  private final QueryCode queryCode;

  QueryTask(QueryCode queryCode) {
    this.queryCode = queryCode;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onQuery(queryCode);
  }
}
