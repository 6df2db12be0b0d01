/*
 * Dagger factory for EventLogViewModel that holds a ZoneRepository provider and reads it only when
 * get is called, so each get builds a new view model. newInstance builds one directly from a
 * repository.
 */
package uk.co.beltebex.tripwire.ui.log;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.sync.ZoneRepository;

public final class EventLogViewModel_Factory implements Factory<EventLogViewModel> {
  private final Provider<ZoneRepository> zonesProvider;

  public EventLogViewModel_Factory(Provider<ZoneRepository> zonesProvider) {
    this.zonesProvider = zonesProvider;
  }

  @Override
  public EventLogViewModel get() {
    return newInstance(zonesProvider.get());
  }

  public static EventLogViewModel_Factory create(Provider<ZoneRepository> zonesProvider) {
    return new EventLogViewModel_Factory(zonesProvider);
  }

  public static EventLogViewModel newInstance(ZoneRepository zones) {
    return new EventLogViewModel(zones);
  }
}
