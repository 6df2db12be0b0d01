/*
 * Builds ZoneRepository objects from a ZoneDao, an EventDao and AppPrefs. Each comes from its
 * provider only when get() is called and is handed positionally to the constructor through
 * newInstance. create() only wraps the providers without resolving them, so no database or
 * preference object is touched before the first get(). No instance is kept between calls.
 */
package uk.co.beltebex.tripwire.data.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.local.AppPrefs;
import uk.co.beltebex.tripwire.data.local.EventDao;
import uk.co.beltebex.tripwire.data.local.ZoneDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ZoneRepository_Factory implements Factory<ZoneRepository> {
  private final Provider<ZoneDao> zoneDaoProvider;

  private final Provider<EventDao> eventDaoProvider;

  private final Provider<AppPrefs> prefsProvider;

  public ZoneRepository_Factory(Provider<ZoneDao> zoneDaoProvider,
      Provider<EventDao> eventDaoProvider, Provider<AppPrefs> prefsProvider) {
    this.zoneDaoProvider = zoneDaoProvider;
    this.eventDaoProvider = eventDaoProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public ZoneRepository get() {
    // A fresh round of provider lookups happens per call, so two calls may yield two repositories
    // unless the binding is scoped elsewhere.
    return newInstance(zoneDaoProvider.get(), eventDaoProvider.get(), prefsProvider.get());
  }

  public static ZoneRepository_Factory create(Provider<ZoneDao> zoneDaoProvider,
      Provider<EventDao> eventDaoProvider, Provider<AppPrefs> prefsProvider) {
    return new ZoneRepository_Factory(zoneDaoProvider, eventDaoProvider, prefsProvider);
  }

  public static ZoneRepository newInstance(ZoneDao zoneDao, EventDao eventDao, AppPrefs prefs) {
    return new ZoneRepository(zoneDao, eventDao, prefs);
  }
}
