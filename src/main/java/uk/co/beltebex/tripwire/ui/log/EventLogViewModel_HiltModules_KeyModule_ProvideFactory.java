package uk.co.beltebex.tripwire.ui.log;

import dagger.internal.Factory;

public final class EventLogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EventLogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EventLogViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final EventLogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EventLogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
