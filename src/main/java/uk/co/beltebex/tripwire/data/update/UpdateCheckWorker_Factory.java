/*
 * Creates UpdateCheckWorker objects from two kinds of input. The Context and WorkerParameters are
 * passed in per call, while the UpdateRepository and AppPrefs come from injected providers. It
 * does not implement Factory, since get() needs those two runtime arguments.
 */
package uk.co.beltebex.tripwire.data.update;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import uk.co.beltebex.tripwire.data.local.AppPrefs;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UpdateCheckWorker_Factory {
  private final Provider<UpdateRepository> updatesProvider;

  private final Provider<AppPrefs> prefsProvider;

  public UpdateCheckWorker_Factory(Provider<UpdateRepository> updatesProvider,
      Provider<AppPrefs> prefsProvider) {
    this.updatesProvider = updatesProvider;
    this.prefsProvider = prefsProvider;
  }

  // Both providers are queried on every call, so each worker gets whatever instances they hand out
  // at that moment.
  public UpdateCheckWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, updatesProvider.get(), prefsProvider.get());
  }

  public static UpdateCheckWorker_Factory create(Provider<UpdateRepository> updatesProvider,
      Provider<AppPrefs> prefsProvider) {
    return new UpdateCheckWorker_Factory(updatesProvider, prefsProvider);
  }

  public static UpdateCheckWorker newInstance(Context context, WorkerParameters params,
      UpdateRepository updates, AppPrefs prefs) {
    return new UpdateCheckWorker(context, params, updates, prefs);
  }
}
