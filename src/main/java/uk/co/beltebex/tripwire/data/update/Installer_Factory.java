/*
 * Supplies Installer objects for Dagger by fetching a Context from the held provider at each get()
 * and passing it to the Installer constructor through newInstance; nothing is cached between
 * calls.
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
public final class Installer_Factory implements Factory<Installer> {
  private final Provider<Context> contextProvider;

  public Installer_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Installer get() {
    return newInstance(contextProvider.get());
  }

  public static Installer_Factory create(Provider<Context> contextProvider) {
    return new Installer_Factory(contextProvider);
  }

  public static Installer newInstance(Context context) {
    return new Installer(context);
  }
}
