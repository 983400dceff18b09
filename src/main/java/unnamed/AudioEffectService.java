/*
 * Defines a Binder contract of 26 calls for setting and querying audio effects and for reading
 * track, artist, preset and custom text, together with the Stub and Proxy that carry those calls
 * between processes. A client turns an IBinder into an AudioEffectService through
 * Stub.asInterface. It gets the local object when caller and service share a process, and a Proxy
 * otherwise. Each Proxy method writes the interface token and its arguments into a Parcel, sends
 * them under a fixed transaction code, and reads back an exception header and any result. On the
 * service side, Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service code extends Stub, and client code holds either that object or a Stub.Proxy, calling
 * both through this interface without needing to know which one it has.
 */
public interface AudioEffectService extends IInterface {

  // transact: 1
  void setBandLevel(int band, int level) throws RemoteException;

  // transact: 2
  void setBassBoostStrength(int strength) throws RemoteException;

  // transact: 3
  void setVirtualizerStrength(int strength) throws RemoteException;

  // transact: 4
  int getEqualizerPreset();

  // transact: 5
  void setEqualizerPreset(int preset) throws RemoteException;

  // transact: 6
  void setReverbPreset(int preset) throws RemoteException;

  // transact: 7
  boolean isEqualizerEnabled() throws RemoteException;

  // transact: 8
  boolean isVirtualizerEnabled() throws RemoteException;

  // transact: 9
  boolean isBassBoostEnabled() throws RemoteException;

  // transact: 10
  boolean isLoudnessEnabled() throws RemoteException;

  // transact: 11
  void releaseEffects() throws RemoteException;

  // transact: 12
  void setProfileName(String name) throws RemoteException;

  // transact: 13
  void setBassBoostEnabled(boolean enabled) throws RemoteException;

  // transact: 14
  void setVirtualizerEnabled(boolean enabled) throws RemoteException;

  // transact: 15
  void setEqualizerEnabled(boolean enabled) throws RemoteException;

  // transact: 16
  void setLoudnessEnabled(boolean enabled) throws RemoteException;

  // transact: 17
  String getCurrentPresetName() throws RemoteException;

  // transact: 18
  void setSpatialEnabled(boolean enabled) throws RemoteException;

  // transact: 19
  boolean isEffectActive();

  // transact: 20
  String getTrackName() throws RemoteException;

  // transact: 21
  String getArtistName() throws RemoteException;

  // transact: 22
  void setLoudnessGain(int gain) throws RemoteException;

  // transact: 23
  void setReverbEnabled(boolean enabled) throws RemoteException;

  // transact: 24
  void refresh() throws RemoteException;

  // transact: 25
  void setPresetIndex(int index) throws RemoteException;

  // transact: 26
  String getCustomValues() throws RemoteException;

  /**
   * Base for the service-side implementation: a subclass supplies the interface methods, and
   * incoming Binder calls reach onTransact, which unpacks each one and calls those methods.
   */
  public static abstract class Stub extends Binder implements AudioEffectService {

    @Override
    public IBinder asBinder() {
      // The stub is its own Binder, so the object handed to clients is this instance itself.
      return this;
    }

    public Stub() {
      // Registers this object under the descriptor so that queryLocalInterface on this Binder
      // returns it; asInterface depends on that to skip the Proxy for callers in the same process.
      attachInterface(this, "com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
    }
    public static AudioEffectService asInterface(IBinder obj) {
      // A null binder yields null rather than a Proxy wrapping nothing, so callers must check the
      // result before use.
      if (obj == null) return null;
      IInterface local = obj.queryLocalInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
      // Only an object registered in this process under this exact descriptor is returned as is;
      // the instanceof check also keeps the cast from failing if some other type was registered
      // under the same string.
      if ((local != null) && (local instanceof AudioEffectService))
        return (AudioEffectService)local;
      // Otherwise the binder is wrapped, and every call then goes through Parcel marshalling and
      // transact.
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply,
        int flags) throws RemoteException {
      // Case labels are the TRANSACTION_ constants below, the same fields the proxy passes to
      // transact, so both sides agree on each code by construction.
      switch (code) {
        case IBinder.INTERFACE_TRANSACTION: {
          // Answers the descriptor query with the same string that attachInterface,
          // enforceInterface and the proxy's writeInterfaceToken use.
          reply.writeString("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          return true;
        }
        case TRANSACTION_setBandLevel: {
          // enforceInterface consumes the token the proxy wrote first and throws if it names
          // another interface, which also leaves the read position at the first argument.
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Reads band first, then level, matching the proxy's write order. Swapping either side
          // silently swaps the two values.
          this.setBandLevel(data.readInt(), data.readInt());
          // Writes the header that the proxy's readException consumes; a void call sends nothing
          // after it.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setBassBoostStrength: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Reads exactly the one int the proxy wrote after the token, so a change to the proxy's
          // arguments needs the same change here.
          this.setBassBoostStrength(data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setVirtualizerStrength: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setVirtualizerStrength(data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getEqualizerPreset: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // The result is written only after the no-exception header, the order in which the proxy
          // reads the reply back.
          int result = this.getEqualizerPreset();
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_setEqualizerPreset: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setEqualizerPreset(data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setReverbPreset: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setReverbPreset(data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isEqualizerEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Booleans travel as ints, with 1 for true and 0 for false; the proxy turns them back
          // with != 0.
          int result = this.isEqualizerEnabled() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_isVirtualizerEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          int result = this.isVirtualizerEnabled() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_isBassBoostEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          int result = this.isBassBoostEnabled() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_isLoudnessEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          int result = this.isLoudnessEnabled() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_releaseEffects: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // No arguments and no result, so the reply carries only the exception header.
          this.releaseEffects();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setProfileName: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // readString yields null when the proxy wrote a null name, and that null reaches the
          // implementation unchanged.
          this.setProfileName(data.readString());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setBassBoostEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Any nonzero int decodes as true; for example, the proxy's 1 gives true and its 0 gives
          // false.
          this.setBassBoostEnabled(data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setVirtualizerEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setVirtualizerEnabled(data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setEqualizerEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setEqualizerEnabled(data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setLoudnessEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setLoudnessEnabled(data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getCurrentPresetName: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // A null preset name from the implementation is written as a null string and comes back
          // as null from the proxy's readString.
          String result = this.getCurrentPresetName();
          reply.writeNoException();
          reply.writeString(result);
          return true;
        }
        case TRANSACTION_setSpatialEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setSpatialEnabled(data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isEffectActive: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          int result = this.isEffectActive() ? 1 : 0;
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_getTrackName: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          String result = this.getTrackName();
          reply.writeNoException();
          reply.writeString(result);
          return true;
        }
        case TRANSACTION_getArtistName: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          String result = this.getArtistName();
          reply.writeNoException();
          reply.writeString(result);
          return true;
        }
        case TRANSACTION_setLoudnessGain: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // The gain is passed on exactly as received; no range is checked on this side.
          this.setLoudnessGain(data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setReverbEnabled: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setReverbEnabled(data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_refresh: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Takes no arguments, so only the interface token is checked before the call.
          this.refresh();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setPresetIndex: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          this.setPresetIndex(data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getCustomValues: {
          data.enforceInterface("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          String result = this.getCustomValues();
          reply.writeNoException();
          reply.writeString(result);
          return true;
        }
      }
      // Codes not matched above, including any beyond the last constant, go to Binder.onTransact,
      // which returns false for codes it does not recognize.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * FIRST_CALL_TRANSACTION is 1, so setBandLevel is 1 and getCustomValues is 26. The proxy
     * sends these too, so inserting or reordering a constant changes the codes on the wire.
     */
    static final int TRANSACTION_setBandLevel = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_setBassBoostStrength = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_setVirtualizerStrength = (IBinder.FIRST_CALL_TRANSACTION + 2);
    /**
     * Worked example: FIRST_CALL_TRANSACTION + 3 makes getEqualizerPreset code 4, which must match
     * its fourth place among the case labels and proxy calls.
     */
    static final int TRANSACTION_getEqualizerPreset = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_setEqualizerPreset = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setReverbPreset = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_isEqualizerEnabled = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_isVirtualizerEnabled = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_isBassBoostEnabled = (IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_isLoudnessEnabled = (IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_releaseEffects = (IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_setProfileName = (IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_setBassBoostEnabled = (IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_setVirtualizerEnabled = (IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_setEqualizerEnabled = (IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_setLoudnessEnabled = (IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_getCurrentPresetName = (IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_setSpatialEnabled = (IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_isEffectActive = (IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_getTrackName = (IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_getArtistName = (IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_setLoudnessGain = (IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_setReverbEnabled = (IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_refresh = (IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_setPresetIndex = (IBinder.FIRST_CALL_TRANSACTION + 24);
    /**
     * The highest code in use, 26; any higher code reaches super.onTransact.
     */
    static final int TRANSACTION_getCustomValues = (IBinder.FIRST_CALL_TRANSACTION + 25);


    /**
     * Returns the fallback that each Proxy method uses when transact reports a call as unhandled;
     * it stays null unless some code assigns Proxy.defaultImpl.
     */
    public static AudioEffectService getDefaultImpl() {
      return Proxy.defaultImpl;
    }

    /**
     * Client-side implementation that forwards each call over mRemote and keeps no other state of
     * its own.
     */
    public static class Proxy implements AudioEffectService {
      /**
       * Static, so one value is shared by all proxies; when set, it receives any call whose
       * transact returns false, with the same arguments.
       */
      public static AudioEffectService defaultImpl;
      /**
       * asBinder returns this binder, not the proxy, so passing the proxy on hands over the
       * underlying connection.
       */
      public IBinder mRemote;

      public Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void setBandLevel(int band, int level)
          throws RemoteException
      {
        // Parcels are taken from a pool and handed back in the finally block, so both are released
        // even if transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The token must come first, because onTransact's enforceInterface reads it before any
          // argument.
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(band);
          data.writeInt(level);
          // Flags 0 make the call synchronous: it blocks until the remote method returns and reply
          // is filled.
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setBandLevel, data, reply, 0);
          // transact returns false when the receiving side does not handle the code; in that case
          // a non-null default implementation gets the call and the reply is never read.
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setBandLevel(band, level);
            return;
          }
          // Rethrows an exception that the service reported in the reply; if there is none, the
          // void call just completes.
          reply.readException();
          return;
        }
        finally
        {
          // The finally block runs on every exit, including the early return after the default
          // implementation, so both Parcels always go back to the pool.
          reply.recycle();
          data.recycle();
        }
      }

      public void setBassBoostStrength(int value)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // One int follows the token, and the stub reads exactly one, so adding a parameter needs
          // the matching change in onTransact.
          data.writeInt(value);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setBassBoostStrength, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setBassBoostStrength(value);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setVirtualizerStrength(int value)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(value);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setVirtualizerStrength, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setVirtualizerStrength(value);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * The interface declares this method without RemoteException, so callers see remote failures
       * as a RuntimeException wrapping the cause; the default-implementation path returns its own
       * value directly.
       */
      public int getEqualizerPreset()
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_getEqualizerPreset, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().getEqualizerPreset();
          reply.readException();
          // readException must come before readInt because the stub writes the no-exception header
          // ahead of the result; reading the int first would return that header instead of the
          // preset.
          return reply.readInt();
        }
        catch (RemoteException e)
        {
          // the interface method declares no RemoteException
          throw new RuntimeException(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setEqualizerPreset(int value)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(value);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setEqualizerPreset, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setEqualizerPreset(value);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setReverbPreset(int value)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(value);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setReverbPreset, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setReverbPreset(value);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isEqualizerEnabled()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_isEqualizerEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().isEqualizerEnabled();
          reply.readException();
          int result = reply.readInt();
          // The stub sends 1 or 0, and any nonzero value counts as true; for example, 1 returns
          // true.
          return result != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isVirtualizerEnabled()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_isVirtualizerEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().isVirtualizerEnabled();
          reply.readException();
          int result = reply.readInt();
          return result != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isBassBoostEnabled()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_isBassBoostEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().isBassBoostEnabled();
          reply.readException();
          int result = reply.readInt();
          return result != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isLoudnessEnabled()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_isLoudnessEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().isLoudnessEnabled();
          reply.readException();
          int result = reply.readInt();
          return result != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void releaseEffects()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Only the token is sent, because this call takes no arguments.
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_releaseEffects, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().releaseEffects();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setProfileName(String name)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // writeString accepts null, so a null name crosses to the service as null instead of
          // failing here.
          data.writeString(name);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setProfileName, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setProfileName(name);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setBassBoostEnabled(boolean enabled)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Encodes the flag as 1 or 0, the form onTransact decodes with != 0.
          data.writeInt(enabled ? 1 : 0);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setBassBoostEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setBassBoostEnabled(enabled);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setVirtualizerEnabled(boolean enabled)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(enabled ? 1 : 0);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setVirtualizerEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setVirtualizerEnabled(enabled);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setEqualizerEnabled(boolean enabled)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(enabled ? 1 : 0);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setEqualizerEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setEqualizerEnabled(enabled);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setLoudnessEnabled(boolean enabled)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(enabled ? 1 : 0);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setLoudnessEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setLoudnessEnabled(enabled);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getCurrentPresetName()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_getCurrentPresetName, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().getCurrentPresetName();
          reply.readException();
          // Returns whatever string the service wrote after the header, which may be null.
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setSpatialEnabled(boolean enabled)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(enabled ? 1 : 0);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setSpatialEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setSpatialEnabled(enabled);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Also declared without RemoteException in the interface, so a remote failure surfaces here
       * as an unchecked RuntimeException.
       */
      public boolean isEffectActive()
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_isEffectActive, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().isEffectActive();
          reply.readException();
          int result = reply.readInt();
          // Any nonzero int returns true, matching the stub's 1 or 0 encoding.
          return result != 0;
        }
        catch (RemoteException e)
        {
          // the interface method declares no RemoteException
          throw new RuntimeException(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getTrackName()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_getTrackName, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().getTrackName();
          reply.readException();
          // A null track name written by the service is returned as null, so callers must allow
          // for it.
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getArtistName()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_getArtistName, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().getArtistName();
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setLoudnessGain(int value)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // The gain is sent unchanged; this side does not check its range.
          data.writeInt(value);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setLoudnessGain, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setLoudnessGain(value);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setReverbEnabled(boolean enabled)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          data.writeInt(enabled ? 1 : 0);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setReverbEnabled, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setReverbEnabled(enabled);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void refresh()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // Sends only the token; the service decides what a refresh does.
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_refresh, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().refresh();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setPresetIndex(int index)
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          // The index goes out as is; values outside the service's range are not rejected on this
          // side.
          data.writeInt(index);
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_setPresetIndex, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setPresetIndex(index);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getCustomValues()
          throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.music.tools.equalizer.bassbooster_v2.IAudioEffectService");
          boolean handled = this.mRemote.transact(Stub.TRANSACTION_getCustomValues, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
            return Stub.getDefaultImpl().getCustomValues();
          reply.readException();
          // The custom values come back as a single string, read only after readException has
          // cleared the header.
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
