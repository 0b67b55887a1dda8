/*
 * Holds one progress value and passes it to the static listener's onProgress when run.
 */
package com.prinovo.controller;

/** Calls the listener's onProgress: progress. */
final class ProgressTask implements Runnable {
  private final int progress;

  ProgressTask(int progress) {
    this.progress = progress;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onProgress(progress);
  }
}
