/*
 * Declares the assisted factory that Hilt's WorkManager support uses to create UpdateCheckWorker
 * instances.
 */
package uk.co.beltebex.tripwire.data.update;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface UpdateCheckWorker_AssistedFactory extends WorkerAssistedFactory<UpdateCheckWorker> {
}
