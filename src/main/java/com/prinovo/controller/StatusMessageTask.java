package com.prinovo.controller;

/** Calls the listener's onStatusWithMessage: a status code with its message. */
final class StatusMessageTask implements Runnable {
  private final StatusCode statusCode;
  private final String message;

  StatusMessageTask(StatusCode statusCode, String message) {
    this.statusCode = statusCode;
    this.message = message;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onStatusWithMessage(statusCode, message);
  }
}
