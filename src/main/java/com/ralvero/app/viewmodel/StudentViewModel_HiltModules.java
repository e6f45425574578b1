package com.ralvero.app.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StudentViewModel_HiltModules {
  private StudentViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StudentViewModel.class)
    public abstract ViewModel binds(StudentViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This entry only marks StudentViewModel as having a binding. Its value is always true and
     * carries no other meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(StudentViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
