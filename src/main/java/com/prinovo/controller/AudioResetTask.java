package com.prinovo.controller;

/** Calls the listener's onAudioReset: the audio link was reset. */
final class AudioResetTask implements Runnable {

  @Override
  public void run() {
    PrinoVoController.listener.onAudioReset();
  }
}
