package com.prinovo.controller;

/** Calls the listener's onTrackData: track data. */
final class TrackDataTask implements Runnable {
  private final String data;

  TrackDataTask(String data) {
    this.data = data;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onTrackData(data);
  }
}
