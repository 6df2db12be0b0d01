/*
 * Assembles UpdateRepository from a Context, AppPrefs, an Installer and an UpdateNotifier. Each is
 * taken from its provider when get() runs and is passed positionally through newInstance.
 * UpdateNotifier also needs an Installer, so building one repository can resolve the Installer
 * binding twice. Unless that binding is scoped, the repository and its notifier hold separate
 * Installer objects.
 */
package uk.co.beltebex.tripwire.data.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.local.AppPrefs;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UpdateRepository_Factory implements Factory<UpdateRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<AppPrefs> prefsProvider;

  private final Provider<Installer> installerProvider;

  private final Provider<UpdateNotifier> notifierProvider;

  public UpdateRepository_Factory(Provider<Context> contextProvider,
      Provider<AppPrefs> prefsProvider, Provider<Installer> installerProvider,
      Provider<UpdateNotifier> notifierProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.installerProvider = installerProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public UpdateRepository get() {
    // The providers are called left to right, so the notifier and its own Installer lookup are
    // resolved last.
    return newInstance(contextProvider.get(), prefsProvider.get(), installerProvider.get(), notifierProvider.get());
  }

  public static UpdateRepository_Factory create(Provider<Context> contextProvider,
      Provider<AppPrefs> prefsProvider, Provider<Installer> installerProvider,
      Provider<UpdateNotifier> notifierProvider) {
    return new UpdateRepository_Factory(contextProvider, prefsProvider, installerProvider, notifierProvider);
  }

  public static UpdateRepository newInstance(Context context, AppPrefs prefs, Installer installer,
      UpdateNotifier notifier) {
    return new UpdateRepository(context, prefs, installer, notifier);
  }
}
