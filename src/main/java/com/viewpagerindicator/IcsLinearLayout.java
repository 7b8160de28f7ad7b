package com.viewpagerindicator;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The LinearLayout holding the tabs of an indicator. Its default style, dividers included, comes
 * from the theme attribute given (0 for none).
 */
public class IcsLinearLayout extends LinearLayout {

  public IcsLinearLayout(Context context, int themeAttr) {
    super(context, null, themeAttr);
  }

}
