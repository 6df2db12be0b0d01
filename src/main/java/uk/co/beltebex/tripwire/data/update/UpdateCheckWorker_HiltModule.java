/*
 * Registers the UpdateCheckWorker assisted factory in a string-keyed map in the singleton
 * component. A lookup by the worker's fully qualified class name then finds the factory that
 * builds it.
 */
package uk.co.beltebex.tripwire.data.update;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
@InstallIn(SingletonComponent.class)
public interface UpdateCheckWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("uk.co.beltebex.tripwire.data.update.UpdateCheckWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(UpdateCheckWorker_AssistedFactory factory);
}
