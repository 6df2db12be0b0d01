/*
 * Produces UpdateNotifier objects for Dagger. Each get() fetches a Context and an Installer from
 * their providers and passes them, in that order, to the constructor through newInstance.
 */
package uk.co.beltebex.tripwire.data.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UpdateNotifier_Factory implements Factory<UpdateNotifier> {
  private final Provider<Context> contextProvider;

  private final Provider<Installer> installerProvider;

  public UpdateNotifier_Factory(Provider<Context> contextProvider,
      Provider<Installer> installerProvider) {
    this.contextProvider = contextProvider;
    this.installerProvider = installerProvider;
  }

  @Override
  public UpdateNotifier get() {
    // The Installer is taken from its own provider here. Whether this notifier and other users
    // share one Installer depends on how that binding is scoped.
    return newInstance(contextProvider.get(), installerProvider.get());
  }

  public static UpdateNotifier_Factory create(Provider<Context> contextProvider,
      Provider<Installer> installerProvider) {
    return new UpdateNotifier_Factory(contextProvider, installerProvider);
  }

  public static UpdateNotifier newInstance(Context context, Installer installer) {
    return new UpdateNotifier(context, installer);
  }
}
