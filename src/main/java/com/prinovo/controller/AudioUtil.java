package com.prinovo.controller;

import android.content.Context;
import android.media.AudioManager;

/** Whether an audio-jack reader can be there. */
final class AudioUtil {

  private AudioUtil() {
  }

  /**
   * Whether a headset is plugged in. Without a context of its own it asks through the
   * controller's.
   */
  static boolean isDevicePresent(Context context) {
    Context source = context != null ? context : PrinoVoController.context;
    AudioManager audioManager = (AudioManager) source.getSystemService(Context.AUDIO_SERVICE);
    return audioManager.isWiredHeadsetOn();
  }
}
