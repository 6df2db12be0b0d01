/*
 * Builds SyncRepository objects for Dagger. The three providers are only stored until get() runs.
 * get() then asks each provider once and passes the results, in constructor order, through
 * newInstance. Nothing is cached here, so whether repeated calls share a repository or its parts
 * depends on how the bound providers are scoped.
 */
package uk.co.beltebex.tripwire.data.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.link.BleClient;
import uk.co.beltebex.tripwire.data.link.SoftApSession;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SyncRepository_Factory implements Factory<SyncRepository> {
  private final Provider<BleClient> bleProvider;

  private final Provider<SoftApSession> softApProvider;

  private final Provider<ZoneRepository> zonesProvider;

  public SyncRepository_Factory(Provider<BleClient> bleProvider,
      Provider<SoftApSession> softApProvider, Provider<ZoneRepository> zonesProvider) {
    this.bleProvider = bleProvider;
    this.softApProvider = softApProvider;
    this.zonesProvider = zonesProvider;
  }

  @Override
  public SyncRepository get() {
    // The providers are resolved on every call, in the order BLE, soft AP, zones, so any work
    // those providers do happens in that sequence.
    return newInstance(bleProvider.get(), softApProvider.get(), zonesProvider.get());
  }

  public static SyncRepository_Factory create(Provider<BleClient> bleProvider,
      Provider<SoftApSession> softApProvider, Provider<ZoneRepository> zonesProvider) {
    return new SyncRepository_Factory(bleProvider, softApProvider, zonesProvider);
  }

  public static SyncRepository newInstance(BleClient ble, SoftApSession softAp,
      ZoneRepository zones) {
    return new SyncRepository(ble, softAp, zones);
  }
}
