package com.prinovo.controller;

/** Calls the listener's onCardDetected: whether the reader detected a card. */
final class CardDetectedTask implements Runnable {
  private final boolean isDetected;

  CardDetectedTask(boolean isDetected) {
    this.isDetected = isDetected;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onCardDetected(isDetected);
  }
}
