package com.prinovo.controller;

/** Calls the listener's onPrompt: a prompt to show. */
final class PromptTask implements Runnable {
  private final String prompt;

  PromptTask(String prompt) {
    this.prompt = prompt;
  }

  @Override
  public void run() {
    PrinoVoController.listener.onPrompt(prompt);
  }
}
