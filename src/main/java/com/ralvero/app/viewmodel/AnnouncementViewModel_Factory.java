package com.ralvero.app.viewmodel;

import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;
import com.ralvero.app.realtime.RealtimeEventClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds AnnouncementViewModel anew on every get(). Keeping one alive across configuration changes
 * is the ViewModel store's job, not this factory's.
 */
public final class AnnouncementViewModel_Factory implements Factory<AnnouncementViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiProvider;

  private final Provider<RealtimeEventClient> realtimeProvider;

  public AnnouncementViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiProvider, Provider<RealtimeEventClient> realtimeProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiProvider = apiProvider;
    this.realtimeProvider = realtimeProvider;
  }

  @Override
  public AnnouncementViewModel get() {
    // Arguments follow the constructor's parameter order. If the constructor is reordered, this
    // call, newInstance and create must change together.
    return newInstance(authRepositoryProvider.get(), apiProvider.get(), realtimeProvider.get());
  }

  public static AnnouncementViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider, Provider<QcmApiClient> apiProvider,
      Provider<RealtimeEventClient> realtimeProvider) {
    return new AnnouncementViewModel_Factory(authRepositoryProvider, apiProvider, realtimeProvider);
  }

  public static AnnouncementViewModel newInstance(AuthRepository authRepository,
      QcmApiClient api, RealtimeEventClient realtime) {
    return new AnnouncementViewModel(authRepository, api, realtime);
  }
}
