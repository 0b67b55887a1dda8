package com.prinovo.controller;

/** Calls the listener's onCodeWithMessage: a notice code with its message. */
final class CodeMessageTask implements Runnable {
  private final NoticeCode code;
  private final String message;

  CodeMessageTask(NoticeCode code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onCodeWithMessage(code, message);
  }
}
