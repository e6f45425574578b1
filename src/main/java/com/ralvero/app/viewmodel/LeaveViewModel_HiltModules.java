package com.ralvero.app.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LeaveViewModel_HiltModules {
  private LeaveViewModel_HiltModules() {
  }

  /**
   * Puts LeaveViewModel into the ViewModel map keyed by its class, for Hilt's ViewModel factory.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LeaveViewModel.class)
    public abstract ViewModel binds(LeaveViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned true only records LeaveViewModel in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(LeaveViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
