/*
 * Fills the updates field of a DownloadCompleteReceiver that already exists rather than
 * constructing one. injectMembers pulls an UpdateRepository from the provider on each call and
 * hands it to injectUpdates, which writes the field.
 */
package uk.co.beltebex.tripwire.data.update;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DownloadCompleteReceiver_MembersInjector implements MembersInjector<DownloadCompleteReceiver> {
  private final Provider<UpdateRepository> updatesProvider;

  public DownloadCompleteReceiver_MembersInjector(Provider<UpdateRepository> updatesProvider) {
    this.updatesProvider = updatesProvider;
  }

  public static MembersInjector<DownloadCompleteReceiver> create(
      Provider<UpdateRepository> updatesProvider) {
    return new DownloadCompleteReceiver_MembersInjector(updatesProvider);
  }

  @Override
  public void injectMembers(DownloadCompleteReceiver instance) {
    injectUpdates(instance, updatesProvider.get());
  }

  // Assigns the field directly with no check, so the field cannot be private and a null argument
  // is stored as given.
  public static void injectUpdates(DownloadCompleteReceiver instance, UpdateRepository updates) {
    instance.updates = updates;
  }
}
