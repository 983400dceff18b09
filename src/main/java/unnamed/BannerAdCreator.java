/*
 * Supplies the three ways an AdClientTask can produce a banner ad object, each built from the same
 * context, size, unit id and adapter creator, which are held in final fields.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzaw;
import com.google.android.gms.ads.internal.client.zzce;
import com.google.android.gms.ads.internal.client.zzew;
import com.google.android.gms.ads.internal.client.zzq;

public final class BannerAdCreator extends AdClientTask {
  public final zzaw client;
  public final Context context;
  public final zzq adSize;
  public final String adUnitId;
  public final AdapterCreator adapterCreator;

  public BannerAdCreator(zzaw client, Context context, zzq adSize, String adUnitId, AdapterCreator adapterCreator) {
    this.client = client;
    this.context = context;
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    this.adapterCreator = adapterCreator;
  }

  @Override
  public final Object createFallback() {
    zzaw.i(this.context, "banner");
    return new zzew();
  }

  @Override
  public final Object createWithClientApi(zzce clientApi) {
    // The context is wrapped with ObjectWrapper before it is passed to the client API; the other
    // arguments and the constant 231700000 are passed unchanged.
    return clientApi.zzd(ObjectWrapper.wrap(this.context), this.adSize, this.adUnitId, this.adapterCreator, 231700000);
  }

  @Override
  public final Object createRemotely() {
    // Works through the object that zzaw.b returns for the stored client, and passes 1 as the last
    // argument.
    return zzaw.b(this.client).zza(this.context, this.adSize, this.adUnitId, this.adapterCreator, 1);
  }
}
