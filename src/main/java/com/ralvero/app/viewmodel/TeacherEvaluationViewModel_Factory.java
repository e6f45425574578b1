package com.ralvero.app.viewmodel;

import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds both providers and resolves them only in get(). Every call to get() builds a separate
 * TeacherEvaluationViewModel.
 */
public final class TeacherEvaluationViewModel_Factory implements Factory<TeacherEvaluationViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiClientProvider;

  public TeacherEvaluationViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public TeacherEvaluationViewModel get() {
    return newInstance(authRepositoryProvider.get(), apiClientProvider.get());
  }

  public static TeacherEvaluationViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider, Provider<QcmApiClient> apiClientProvider) {
    return new TeacherEvaluationViewModel_Factory(authRepositoryProvider, apiClientProvider);
  }

  /**
   * Creates the view model straight from instances, bypassing the providers entirely.
   */
  public static TeacherEvaluationViewModel newInstance(AuthRepository authRepository,
      QcmApiClient apiClient) {
    return new TeacherEvaluationViewModel(authRepository, apiClient);
  }
}
