/*
 * Creates SettingsViewModel for Dagger from providers of the update repository, app prefs and
 * installer, none of which is resolved until get runs. create just stores the providers, and
 * newInstance is the only place the constructor is called.
 */
package uk.co.beltebex.tripwire.ui.settings;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.local.AppPrefs;
import uk.co.beltebex.tripwire.data.update.Installer;
import uk.co.beltebex.tripwire.data.update.UpdateRepository;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<UpdateRepository> updatesProvider;

  private final Provider<AppPrefs> prefsProvider;

  private final Provider<Installer> installerProvider;

  public SettingsViewModel_Factory(Provider<UpdateRepository> updatesProvider,
      Provider<AppPrefs> prefsProvider, Provider<Installer> installerProvider) {
    this.updatesProvider = updatesProvider;
    this.prefsProvider = prefsProvider;
    this.installerProvider = installerProvider;
  }

  /**
   * A new view model is built on each call, with every provider asked again. The argument order of
   * updates, prefs and installer follows the constructor.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(updatesProvider.get(), prefsProvider.get(), installerProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<UpdateRepository> updatesProvider,
      Provider<AppPrefs> prefsProvider, Provider<Installer> installerProvider) {
    return new SettingsViewModel_Factory(updatesProvider, prefsProvider, installerProvider);
  }

  public static SettingsViewModel newInstance(UpdateRepository updates, AppPrefs prefs,
      Installer installer) {
    return new SettingsViewModel(updates, prefs, installer);
  }
}
