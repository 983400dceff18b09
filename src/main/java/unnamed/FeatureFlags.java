package unnamed;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * App-wide flags. Reached as FeatureFlags.getInstance() or FeatureFlags.instance. "Open" is the
 * ten-band mode the service has synced to; init restores it from the saved setting.
 */
public final class FeatureFlags {
  public static final FeatureFlags instance = new FeatureFlags();

  private volatile boolean debug;
  private volatile boolean open;
  private volatile boolean enabled;

  private FeatureFlags() {}

  public static FeatureFlags getInstance() {
    return instance;
  }

  /** Reads the debuggable flag, the application's feature switch and the saved band mode. */
  public void init(Application application) {
    debug = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    enabled = application instanceof AppConfigProvider
        && ((AppConfigProvider) application).isFeatureEnabled();
    open = EqPrefs.isSlaveMode(application);
    ModeSwitcher.forMode(open).commit();
  }

  public boolean isDebug() {
    return debug;
  }

  public boolean isOpen() {
    return open;
  }

  public void setOpen(boolean open) {
    this.open = open;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
