package com.ralvero.app.viewmodel;

import dagger.internal.Factory;

public final class TeacherEvaluationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeacherEvaluationViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    // The factory has no state, so one instance is shared. The holder class creates it lazily on
    // first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeacherEvaluationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TeacherEvaluationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeacherEvaluationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
