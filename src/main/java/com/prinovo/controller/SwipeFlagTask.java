package com.prinovo.controller;

/** Calls the listener's onSwipeFlag: the swipe flag. */
final class SwipeFlagTask implements Runnable {
  private final boolean flag;

  SwipeFlagTask(boolean flag) {
    this.flag = flag;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onSwipeFlag(flag);
  }
}
