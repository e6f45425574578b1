package com.ralvero.app.viewmodel;

import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;
import com.ralvero.app.realtime.RealtimeEventClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new LeaveViewModel on every get(). The ViewModel store, not this factory, keeps an
 * instance across configuration changes.
 */
public final class LeaveViewModel_Factory implements Factory<LeaveViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiProvider;

  private final Provider<RealtimeEventClient> realtimeProvider;

  public LeaveViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiProvider, Provider<RealtimeEventClient> realtimeProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiProvider = apiProvider;
    this.realtimeProvider = realtimeProvider;
  }

  @Override
  public LeaveViewModel get() {
    // Arguments follow constructor order. If the parameters are reordered, get, create and
    // newInstance must change together.
    return newInstance(authRepositoryProvider.get(), apiProvider.get(), realtimeProvider.get());
  }

  public static LeaveViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiProvider, Provider<RealtimeEventClient> realtimeProvider) {
    return new LeaveViewModel_Factory(authRepositoryProvider, apiProvider, realtimeProvider);
  }

  public static LeaveViewModel newInstance(AuthRepository authRepository, QcmApiClient api,
      RealtimeEventClient realtime) {
    return new LeaveViewModel(authRepository, api, realtime);
  }
}
