// Ad-service stand-in: the maker's ad library is not rebuilt here, and it shows no ads.
package com.lafonapps.common;

import android.content.Context;

/**
 * Its init ignores the Context and does nothing.
 */
public class CommonLib {

  /** The real library starts its ad services here; the stand-in starts none. */
  public static void init(Context context) {
  }
}
