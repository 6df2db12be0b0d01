/*
 * Builds DeviceViewModel instances for Dagger. It holds one provider for each of the four
 * constructor dependencies and resolves them only when get is called. create stores the providers
 * without calling them, and newInstance is the one place that calls the constructor.
 */
package uk.co.beltebex.tripwire.ui.device;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.link.BleClient;
import uk.co.beltebex.tripwire.data.local.AppPrefs;
import uk.co.beltebex.tripwire.data.sync.SyncRepository;
import uk.co.beltebex.tripwire.data.update.UpdateRepository;

public final class DeviceViewModel_Factory implements Factory<DeviceViewModel> {
  private final Provider<BleClient> bleProvider;

  private final Provider<SyncRepository> syncProvider;

  private final Provider<AppPrefs> prefsProvider;

  private final Provider<UpdateRepository> updatesProvider;

  public DeviceViewModel_Factory(Provider<BleClient> bleProvider,
      Provider<SyncRepository> syncProvider, Provider<AppPrefs> prefsProvider,
      Provider<UpdateRepository> updatesProvider) {
    this.bleProvider = bleProvider;
    this.syncProvider = syncProvider;
    this.prefsProvider = prefsProvider;
    this.updatesProvider = updatesProvider;
  }

  /**
   * Each call asks every provider again and builds a new view model, so this factory never hands
   * back an earlier instance. The arguments follow the constructor's order: BLE client, sync,
   * prefs, updates.
   */
  @Override
  public DeviceViewModel get() {
    return newInstance(bleProvider.get(), syncProvider.get(), prefsProvider.get(), updatesProvider.get());
  }

  public static DeviceViewModel_Factory create(Provider<BleClient> bleProvider,
      Provider<SyncRepository> syncProvider, Provider<AppPrefs> prefsProvider,
      Provider<UpdateRepository> updatesProvider) {
    return new DeviceViewModel_Factory(bleProvider, syncProvider, prefsProvider, updatesProvider);
  }

  public static DeviceViewModel newInstance(BleClient ble, SyncRepository sync, AppPrefs prefs,
      UpdateRepository updates) {
    return new DeviceViewModel(ble, sync, prefs, updates);
  }
}
