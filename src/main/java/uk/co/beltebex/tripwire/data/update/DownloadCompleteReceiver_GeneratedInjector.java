/*
 * Declares a Hilt entry point in the singleton component through which a DownloadCompleteReceiver
 * gets its injected fields.
 */
package uk.co.beltebex.tripwire.data.update;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

@EntryPoint
@InstallIn(SingletonComponent.class)
public interface DownloadCompleteReceiver_GeneratedInjector {
  void injectDownloadCompleteReceiver(DownloadCompleteReceiver downloadCompleteReceiver);
}
