/*
 * Gives the secondary version of the bubble tab strip. It keeps all of the parent's behaviour and
 * only changes the default style attribute, which makes the parent build its tabs with the sub tab
 * style.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

import com.velrovia.teamup.R;

public class BubbleSubPageIndicator extends BubbleTabPageIndicator {

  public BubbleSubPageIndicator(Context context) {
    this(context, null);
  }

  public BubbleSubPageIndicator(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BubbleSubPageIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle > 0 ? defStyle : R.attr.vpiSubBubbleTabPageIndicator);
  }

}
