package com.ralvero.app.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OperationsViewModel_HiltModules {
  private OperationsViewModel_HiltModules() {
  }

  /**
   * Puts OperationsViewModel into the ViewModel map under its class key, so Hilt's ViewModel
   * factory can build it.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OperationsViewModel.class)
    public abstract ViewModel binds(OperationsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned true only records OperationsViewModel in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(OperationsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
