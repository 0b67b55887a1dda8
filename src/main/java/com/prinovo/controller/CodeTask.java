package com.prinovo.controller;

/** Calls the listener's onCode: a notice code. */
final class CodeTask implements Runnable {
  private final NoticeCode code;

  CodeTask(NoticeCode code) {
    this.code = code;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onCode(code);
  }
}
