package com.prinovo.controller;

/** Calls the listener's onText: a text. */
final class TextTask implements Runnable {
  private final String text;

  TextTask(String text) {
    this.text = text;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onText(text);
  }
}
