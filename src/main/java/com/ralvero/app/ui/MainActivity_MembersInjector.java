package com.ralvero.app.ui;

import com.ralvero.app.realtime.RealtimeEventClient;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects fields after MainActivity exists, because Android rather than Dagger constructs
 * activities.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<RealtimeEventClient> realtimeEventClientProvider;

  public MainActivity_MembersInjector(Provider<RealtimeEventClient> realtimeEventClientProvider) {
    this.realtimeEventClientProvider = realtimeEventClientProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<RealtimeEventClient> realtimeEventClientProvider) {
    return new MainActivity_MembersInjector(realtimeEventClientProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectRealtimeEventClient(instance, realtimeEventClientProvider.get());
  }

  public static void injectRealtimeEventClient(MainActivity instance,
      RealtimeEventClient realtimeEventClient) {
    // The field is assigned directly, so realtimeEventClient must stay non-private and non-final
    // in MainActivity.
    instance.realtimeEventClient = realtimeEventClient;
  }
}
