package com.prinovo.controller;

/** Calls the listener's onStringList: a list of strings. */
final class StringListTask implements Runnable {
  private final String[] stringList;

  StringListTask(String[] stringList) {
    this.stringList = stringList;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onStringList(stringList);
  }
}
