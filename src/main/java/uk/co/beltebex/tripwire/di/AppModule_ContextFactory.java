package uk.co.beltebex.tripwire.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ContextFactory implements Factory<Context> {
  private final Provider<Context> contextProvider;

  public AppModule_ContextFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Context get() {
    return context(contextProvider.get());
  }

  public static AppModule_ContextFactory create(Provider<Context> contextProvider) {
    return new AppModule_ContextFactory(contextProvider);
  }

  public static Context context(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.context(context));
  }
}
