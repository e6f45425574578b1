package com.ralvero.app.viewmodel;

import dagger.internal.Factory;

/**
 * Stateless, so one shared holder instance serves every create() call.
 */
public final class ForumViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ForumViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ForumViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazily created on first create(), with thread-safety given by class initialization.
   */
  private static final class InstanceHolder {
    private static final ForumViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ForumViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
