/*
 * Holds one error code and passes it to the controller's static listener's onReturnError when run.
 */
package com.prinovo.controller;

/** Calls the listener's onReturnError: an error. */
final class ErrorTask implements Runnable {
  private final ErrorCode errorCode;

  ErrorTask(ErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  @Override
  public void run() {
    // The listener is read when the task runs, not when it is made.
    PrinoVoController.listener.onReturnError(errorCode);
  }
}
