package uk.co.beltebex.tripwire.data.update;

public interface DownloadCompleteReceiver_GeneratedInjector {
  void injectDownloadCompleteReceiver(DownloadCompleteReceiver downloadCompleteReceiver);
}
