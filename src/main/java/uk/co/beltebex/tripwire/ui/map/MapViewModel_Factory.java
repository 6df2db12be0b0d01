/*
 * Supplies MapViewModel to Dagger from three providers that stay unresolved until get runs. create
 * only stores them, and newInstance is the one constructor call, which can be used without
 * providers.
 */
package uk.co.beltebex.tripwire.ui.map;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.link.BleClient;
import uk.co.beltebex.tripwire.data.local.AppPrefs;
import uk.co.beltebex.tripwire.data.sync.ZoneRepository;

public final class MapViewModel_Factory implements Factory<MapViewModel> {
  private final Provider<ZoneRepository> zonesProvider;

  private final Provider<AppPrefs> prefsProvider;

  private final Provider<BleClient> bleProvider;

  public MapViewModel_Factory(Provider<ZoneRepository> zonesProvider,
      Provider<AppPrefs> prefsProvider, Provider<BleClient> bleProvider) {
    this.zonesProvider = zonesProvider;
    this.prefsProvider = prefsProvider;
    this.bleProvider = bleProvider;
  }

  /**
   * Every call resolves all three providers again and returns a new view model. The argument order
   * of zones, prefs and BLE client must match the constructor's parameter order.
   */
  @Override
  public MapViewModel get() {
    return newInstance(zonesProvider.get(), prefsProvider.get(), bleProvider.get());
  }

  public static MapViewModel_Factory create(Provider<ZoneRepository> zonesProvider,
      Provider<AppPrefs> prefsProvider, Provider<BleClient> bleProvider) {
    return new MapViewModel_Factory(zonesProvider, prefsProvider, bleProvider);
  }

  public static MapViewModel newInstance(ZoneRepository zones, AppPrefs prefs, BleClient ble) {
    return new MapViewModel(zones, prefs, ble);
  }
}
