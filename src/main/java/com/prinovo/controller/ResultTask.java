package com.prinovo.controller;

/** Calls the listener's onResult: a result code with its message. */
final class ResultTask implements Runnable {
  private final ResultCode resultCode;
  private final String message;

  ResultTask(ResultCode resultCode, String message) {
    this.resultCode = resultCode;
    this.message = message;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onResult(resultCode, message);
  }
}
