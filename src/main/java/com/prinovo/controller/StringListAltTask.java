package com.prinovo.controller;

/** Calls the listener's onStringListAlternate: the alternate list of strings. */
final class StringListAltTask implements Runnable {
  private final String[] stringList;

  StringListAltTask(String[] stringList) {
    this.stringList = stringList;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onStringListAlternate(stringList);
  }
}
