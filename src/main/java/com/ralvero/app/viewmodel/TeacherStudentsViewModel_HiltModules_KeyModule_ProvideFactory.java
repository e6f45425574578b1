package com.ralvero.app.viewmodel;

import dagger.internal.Factory;

public final class TeacherStudentsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeacherStudentsViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    // The factory has no state, so one instance is shared. The holder class creates it lazily on
    // first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeacherStudentsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TeacherStudentsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeacherStudentsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
