package com.prinovo.controller;

/** Calls the listener's onMessageText: a message text. */
final class MessageTextTask implements Runnable {
  private final String text;

  MessageTextTask(String text) {
    this.text = text;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onMessageText(text);
  }
}
