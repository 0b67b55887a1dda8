package com.prinovo.controller;

import java.util.ArrayList;

/** Calls the listener's onList: a list from the reader. */
final class ListTask implements Runnable {
  private final ArrayList list;

  ListTask(ArrayList list) {
    this.list = list;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onList(list);
  }
}
