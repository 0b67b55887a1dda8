package com.prinovo.controller;

/** Calls the listener's onMessage: a message code with its text. */
final class MessageTask implements Runnable {
  private final MessageCode messageCode;
  private final String message;

  MessageTask(MessageCode messageCode, String message) {
    this.messageCode = messageCode;
    this.message = message;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onMessage(messageCode, message);
  }
}
