package com.prinovo.controller;

/** Calls the listener's onDetail: a detail code. */
final class DetailTask implements Runnable {
  private final DetailCode detail;

  DetailTask(DetailCode detail) {
    this.detail = detail;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onDetail(detail);
  }
}
