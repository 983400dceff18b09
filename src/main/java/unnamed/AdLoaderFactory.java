/*
 * Builds one AdRequestManager from the context, ad size info, unit id, optional native options and
 * the two shared parsers, then passes that same manager to every AdLoaderImpl and AdRequestBuilder
 * it creates.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.internal.util.zzbb;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class AdLoaderFactory {
  public final AdRequestManager grpcApiService;

  public AdLoaderFactory(
      Context context,
      AdSizeInfo adSizeInfo,
      String adUnitId,
      @Nullable NativeAdOptions nativeAdOptions) {
    // The static parsers are initialized when the class loads, before any constructor can run, so
    // both are non-null here even though they are declared further down.
    this.grpcApiService =
        new AdRequestManager(
            context,
            adSizeInfo,
            adUnitId,
            firstParser,
            secondParser,
            nativeAdOptions);
  }

  public AdLoader createAdapter(
      String adUnitId,
      AdListener adListener,
      AdCallback adCallback) {
    return new AdLoaderImpl(grpcApiService, adUnitId, adListener, adCallback);
  }

  public AdRequestBuilder createHelper() {
    return new AdRequestBuilder(grpcApiService);
  }

  public static final zzbb firstParser = new PrimaryParser();
  public static final zzbb secondParser = new SecondaryParser();
}
