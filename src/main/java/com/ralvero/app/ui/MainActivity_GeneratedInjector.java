package com.ralvero.app.ui;

/**
 * Hilt entry point through which the activity component fills MainActivity's injected fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
