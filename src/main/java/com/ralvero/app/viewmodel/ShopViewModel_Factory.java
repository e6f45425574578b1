package com.ralvero.app.viewmodel;

import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new ShopViewModel per get(), with no caching. The ViewModel store decides instance
 * lifetime.
 */
public final class ShopViewModel_Factory implements Factory<ShopViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiClientProvider;

  public ShopViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public ShopViewModel get() {
    // Arguments follow constructor order. If the parameters change, get, create and newInstance
    // must change together.
    return newInstance(authRepositoryProvider.get(), apiClientProvider.get());
  }

  public static ShopViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider) {
    return new ShopViewModel_Factory(authRepositoryProvider, apiClientProvider);
  }

  public static ShopViewModel newInstance(AuthRepository authRepository, QcmApiClient apiClient) {
    return new ShopViewModel(authRepository, apiClient);
  }
}
