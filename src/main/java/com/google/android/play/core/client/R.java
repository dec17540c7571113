package com.google.android.play.core.client;

/** Used to access application resources. */
public final class R {

  private R() {}

  /** Contains style attributes. */
  public static final class style {

    public static int Theme_PlayCore_Transparent = 2131886742; // @style/Theme.PlayCore.Transparent

    private style() {}
  }
}
