package uk.co.beltebex.tripwire.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.local.EventDao;
import uk.co.beltebex.tripwire.data.local.TripwireDb;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_EventDaoFactory implements Factory<EventDao> {
  private final Provider<TripwireDb> dbProvider;

  public AppModule_EventDaoFactory(Provider<TripwireDb> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public EventDao get() {
    return eventDao(dbProvider.get());
  }

  public static AppModule_EventDaoFactory create(Provider<TripwireDb> dbProvider) {
    return new AppModule_EventDaoFactory(dbProvider);
  }

  public static EventDao eventDao(TripwireDb db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.eventDao(db));
  }
}
