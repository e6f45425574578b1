package com.ralvero.app.realtime;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a new RealtimeEventClient on each get(), with no caching here.
 */
public final class RealtimeEventClient_Factory implements Factory<RealtimeEventClient> {
  private final Provider<Context> contextProvider;

  public RealtimeEventClient_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RealtimeEventClient get() {
    // The Context is first requested here; create() and the constructor only store the provider.
    return newInstance(contextProvider.get());
  }

  public static RealtimeEventClient_Factory create(Provider<Context> contextProvider) {
    return new RealtimeEventClient_Factory(contextProvider);
  }

  public static RealtimeEventClient newInstance(Context context) {
    return new RealtimeEventClient(context);
  }
}
