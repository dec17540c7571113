/*
 * Gathers single platform calls as static methods. These are MediaParser parameter setters and an
 * advance step for transport-stream parsing, construction of resource loaders and of providers
 * from a table, an in-memory file for arsc data, and opening a CloseGuard. The methods share no
 * state and need no call order; each one forwards directly to the platform.
 */
package com.google.android.exoplayer2.source.hls;

import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.media.MediaParser;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.CloseGuard;

import java.io.FileDescriptor;
import java.io.IOException;

/** Thin wrappers around platform APIs that might not exist on old platforms or devices. */
public abstract class PlatformApiWrappers {

  /**
   * Each setter passes the Boolean as given under MediaParser's named parameter key for the
   * transport-stream extractor.
   */
  public static void setIgnoreSpliceInfoStream(MediaParser mediaParser, Boolean newValue) {
    mediaParser.setParameter("android.media.mediaparser.ts.ignoreSpliceInfoStream", newValue);
  }

  public static void setIgnoreAacStream(MediaParser mediaParser, Boolean newValue) {
    mediaParser.setParameter("android.media.mediaparser.ts.ignoreAacStream", newValue);
  }

  /**
   * Returns an empty loader; providers are added to it separately.
   */
  public static ResourcesLoader newResourcesLoader() {
    return new ResourcesLoader();
  }

  public static ResourcesProvider loadResourcesProviderFromTable(ParcelFileDescriptor asset)
      throws IOException {
    // A null second argument loads the resource table without an assets provider.
    return ResourcesProvider.loadFromTable(asset, null);
  }

  public static FileDescriptor createArscMemoryFile() throws ErrnoException {
    // Flags of 0 request no close-on-exec and no sealing; the name is only a label and need not be
    // unique.
    return Os.memfd_create("temp.arsc", /* flags= */ 0);
  }

  public static void doNothing() {
    // Intentionally empty.
  }

  /**
   * Puts the transport-stream extractor into its HLS mode through the same parameter mechanism as
   * the setters.
   */
  public static void setHlsMode(MediaParser mediaParser) {
    mediaParser.setParameter("android.media.mediaparser.ts.mode", "hls");
  }

  public static void advance(MediaParser mediaParser, MediaParser.SeekableInputReader seekableInputReader)
      throws IOException {
    // IOException from the reader is passed on to the caller.
    mediaParser.advance(seekableInputReader);
  }

  /**
   * Unlike the ts.* keys, this key is not scoped to transport streams.
   */
  public static void setIgnoreTimestampOffset(MediaParser mediaParser, Boolean newValue) {
    mediaParser.setParameter("android.media.mediaparser.ignoreTimestampOffset", newValue);
  }

  public static void openResponseBodyCloseGuard(CloseGuard guard) {
    // Records the call expected to release the guarded resource, which is reported if the guard is
    // never closed.
    guard.open("response.body().close()");
  }
}
