/*
 * Shows one tab as an icon, an upper-cased title and a bubble count, all inflated from a layout. A
 * click is turned into a tab-selection callback plus a click on each child. The indicator creates
 * the tab, sets its index and listener, and later replaces its tab info to refresh the bubble.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrovia.teamup.R;

public class BubbleTabView extends LinearLayout {

  // top_bubble_tab_view.xml
  private ImageView mIconView;
  private TextView mTitleView;
  private BubbleView mBubbleView;

  private int mIndex;
  private BubbleTabInfo mBubbleTabInfo;

  private View.OnClickListener mClickListener;

  public BubbleTabView(Context context) {
    this(context, null, R.attr.vpiBubbleTabStyle);
  }

  public BubbleTabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    // Only the top-level tab style attribute gives the top layout; any other value gives the sub
    // layout. Both layouts must contain the three ids looked up below.
    if (defStyle == R.attr.vpiBubbleTabStyle) {
      inflate(getContext(), R.layout.top_bubble_tab_view, this);
    } else {
      inflate(getContext(), R.layout.sub_bubble_tab_view, this);
    }
    mIconView = findViewById(R.id.bubble_icon);
    mTitleView = findViewById(R.id.bubble_title);
    mBubbleView = findViewById(R.id.bubble_bubble);
  }

  public void setOnClickListener(View.OnClickListener onClickListener) {
    mClickListener = onClickListener;
    // The given listener is kept and a wrapper is installed, so a click also reaches the child
    // views.
    super.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        delegateClick();
      }
    });
  }

  private void delegateClick() {
    // All four actions are posted instead of run inline, so they run after the current click
    // dispatch returns.
    post(new Runnable() {
      public void run() {
        mClickListener.onClick(BubbleTabView.this);
      }
    });
    mIconView.post(new Runnable() {
      public void run() {
        mIconView.performClick();
      }
    });
    mTitleView.post(new Runnable() {
      public void run() {
        mTitleView.performClick();
      }
    });
    mBubbleView.post(new Runnable() {
      public void run() {
        mBubbleView.performClick();
      }
    });
  }

  public int getIndex() {
    return mIndex;
  }

  public BubbleTabView setIndex(int index) {
    mIndex = index;
    return this;

  }

  public BubbleTabInfo getBubbleTabInfo() {
    return mBubbleTabInfo;
  }

  public void setBubbleTabInfo(BubbleTabInfo bubbleTabInfo) {
    mBubbleTabInfo = bubbleTabInfo;
    if (mBubbleTabInfo != null) {
      // Upper-casing uses the default locale.
      mTitleView.setText(bubbleTabInfo.getTitle().toString().toUpperCase());
      mIconView.setImageResource(bubbleTabInfo.getIconResId());
      mBubbleView.setBubble(bubbleTabInfo.getBubble());
    } else {
      // Null info clears the tab: an empty title, no image and a zero bubble.
      mTitleView.setText("");
      mIconView.setImageResource(0);
      mBubbleView.setBubble(0);
    }
  }

}
