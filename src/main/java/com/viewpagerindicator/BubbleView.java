package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The count badge of a tab. It shows its count, and is hidden while the count is 0.
 */
public class BubbleView extends TextView implements Bubble {

  private int mBubble;

  public BubbleView(Context context) {
    this(context, null);
  }

  public BubbleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BubbleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setBubble(0);
  }

  public int getBubble() {
    return mBubble;
  }

  /**
   * Negative counts are shown as 0, that is, not at all.
   */
  public void setBubble(int bubble) {
    mBubble = bubble >= 0 ? bubble : 0;
    setText(String.valueOf(mBubble));
    setVisibility(mBubble > 0 ? VISIBLE : GONE);
  }

}
