package uk.co.beltebex.tripwire.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.local.TripwireDb;
import uk.co.beltebex.tripwire.data.local.ZoneDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ZoneDaoFactory implements Factory<ZoneDao> {
  private final Provider<TripwireDb> dbProvider;

  public AppModule_ZoneDaoFactory(Provider<TripwireDb> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ZoneDao get() {
    return zoneDao(dbProvider.get());
  }

  public static AppModule_ZoneDaoFactory create(Provider<TripwireDb> dbProvider) {
    return new AppModule_ZoneDaoFactory(dbProvider);
  }

  public static ZoneDao zoneDao(TripwireDb db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.zoneDao(db));
  }
}
