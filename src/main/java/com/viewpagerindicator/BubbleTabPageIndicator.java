/*
 * Shows a horizontally scrolling strip of bubble tabs that stays in step with a ViewPager.
 * setViewPager registers the strip as the pager's page-change listener and builds one tab view for
 * each adapter position from that position's tab info. Clicking a tab moves the pager. Pager
 * selections come back through onPageSelected, which marks the matching tab and centres it with a
 * posted scroll. Page events are passed on to a listener set through setOnPageChangeListener, and
 * tab info can be read or replaced by position.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.teamup.R;
import com.velrovia.teamup.util.L;

public class BubbleTabPageIndicator extends HorizontalScrollView implements PageIndicator {

  /**
   * Called when the user clicks the tab whose page is already current.
   */
  public interface OnTabReselectedListener {

    void onTabReselected(int position);
  }

  public interface BubbleTabUpdateListener {

    public void onUpdateBubbleTab(BubbleTabInfo bubbleTab);
  }

  /**
   * The pending centring scroll. It is non-null only between posting and running, so attaching and
   * detaching can re-post or cancel it.
   */
  private Runnable mTabSelector;


  private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
    public void onClick(View view) {
      BubbleTabView tabView = (BubbleTabView) view;
      // The current item is read before the pager moves, so a click on the tab that is already
      // selected can be told apart from a switch.
      final int oldSelected = mViewPager.getCurrentItem();
      final int newSelected = tabView.getIndex();
      mViewPager.setCurrentItem(newSelected);
      if (oldSelected == newSelected && mTabReselectedListener != null) {
        mTabReselectedListener.onTabReselected(newSelected);
      }
    }
  };

  private final IcsLinearLayout mTabLayout;

  private ViewPager mViewPager;
  private ViewPager.OnPageChangeListener mListener;

  private int mMaxTabWidth;
  private int mSelectedTabIndex;
  private int mStyleId;

  private OnTabReselectedListener mTabReselectedListener;

  public BubbleTabPageIndicator(Context context) {
    this(context, null);
  }

  public BubbleTabPageIndicator(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BubbleTabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    // notifyDataSetChanged picks the tab style from this value: the top-level attribute gives top
    // tabs, and any other value gives sub tabs.
    mStyleId = defStyle > 0 ? defStyle : R.attr.vpiBubbleTabPageIndicator;
    mTabLayout = new IcsLinearLayout(context, 0);
    addView(mTabLayout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public void setOnTabReselectedListener(OnTabReselectedListener listener) {
    mTabReselectedListener = listener;
  }

  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // An exact width makes the content fill the viewport, so the weighted tabs stretch across it.
    final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
    setFillViewport(lockedExpanded);

    final int childCount = mTabLayout.getChildCount();
    // With two or more tabs and a bounded width, the cap is 40% of the width for three or more
    // tabs and half for two tabs. For example, 1000 px with four tabs gives 400. Otherwise the
    // value is -1.
    if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
      if (childCount > 2) {
        mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4F);
      } else {
        mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
      }
    } else {
      mMaxTabWidth = -1;
    }

    final int oldWidth = getMeasuredWidth();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int newWidth = getMeasuredWidth();

    if (lockedExpanded && oldWidth != newWidth) {
      // Recenter the tab display if we're at a new (scrollable) size.
      setCurrentItem(mSelectedTabIndex);
    }
  }

  private void animateToTab(final int position) {
    final View tabView = mTabLayout.getChildAt(position);
    // Only the newest request remains; an older pending scroll is cancelled.
    if (mTabSelector != null) {
      removeCallbacks(mTabSelector);
    }
    mTabSelector = new Runnable() {
      public void run() {
        // Centres the tab: left 600, tab width 200 and strip width 500 give 600 - (500 - 200) / 2
        // = 450. The work is posted so that the positions are read after layout.
        final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
        smoothScrollTo(scrollPos, 0);
        mTabSelector = null;
      }
    };
    post(mTabSelector);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (mTabSelector != null) {
      // Re-post the selector we saved
      post(mTabSelector);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (mTabSelector != null) {
      removeCallbacks(mTabSelector);
    }
  }

  public void onPageScrollStateChanged(int state) {
    if (mListener != null) {
      mListener.onPageScrollStateChanged(state);
    }
  }

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (mListener != null) {
      mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  public void onPageSelected(int position) {
    setCurrentItem(position);
    if (mListener != null) {
      mListener.onPageSelected(position);
    }
  }

  public void setViewPager(ViewPager view) {
    // Rebinding the same pager does nothing. Otherwise the old pager stops reporting to this
    // strip.
    if (mViewPager == view) {
      return;
    }
    if (mViewPager != null) {
      mViewPager.setOnPageChangeListener(null);
    }
    final PagerAdapter adapter = view.getAdapter();
    // The pager must have an adapter, because the tabs are built from it right away.
    if (adapter == null) {
      throw new IllegalStateException("ViewPager does not have adapter instance.");
    }
    mViewPager = view;
    view.setOnPageChangeListener(this);
    notifyDataSetChanged();
  }

  public void notifyDataSetChanged() {
    mTabLayout.removeAllViews();
    // The cast requires the pager's adapter to be a BubbleTabPagerAdapter.
    BubbleTabPagerAdapter adapter = (BubbleTabPagerAdapter) mViewPager.getAdapter();
    final int count = adapter.getCount();
    final int defStyleAttr = mStyleId == R.attr.vpiBubbleTabPageIndicator ? R.attr.vpiBubbleTabStyle : R.attr.vpiSubBubbleTabStyle;
    for (int i = 0; i < count; i++) {
      BubbleTabInfo bubbleTabInfo = adapter.getTabInfo(i);
      BubbleTabView tabView = new BubbleTabView(getContext(), null, defStyleAttr);
      tabView.setBubbleTabInfo(bubbleTabInfo);
      tabView.setIndex(i);
      tabView.setOnClickListener(mTabClickListener);
      // Zero width with weight 1, and a weight sum equal to the count, gives every tab an equal
      // share.
      mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
    }
    mTabLayout.setWeightSum(adapter.getCount());
    // Keeps the selection in range after the tabs shrink: index 4 with three tabs becomes 2.
    if (mSelectedTabIndex >= count) {
      mSelectedTabIndex = count - 1;
    }
    setCurrentItem(mSelectedTabIndex);
    requestLayout();
  }

  public void setViewPager(ViewPager view, int initialPosition) {
    setViewPager(view);
    setCurrentItem(initialPosition);
  }

  public void setCurrentItem(int item) {
    if (mViewPager == null) {
      throw new IllegalStateException("ViewPager has not been bound.");
    }
    // Moving the pager can call back into this method through onPageSelected.
    mSelectedTabIndex = item;
    mViewPager.setCurrentItem(item);

    final int tabCount = mTabLayout.getChildCount();
    for (int i = 0; i < tabCount; i++) {
      final View child = mTabLayout.getChildAt(i);
      // Only the matching child is selected and scrolled to. An index outside the tabs leaves
      // every tab unselected.
      final boolean isSelected = i == item;
      child.setSelected(isSelected);
      if (isSelected) {
        animateToTab(item);
      }
    }
  }

  public void setDividerDrawable(Drawable drawable) {
    if (mTabLayout != null) {
      mTabLayout.setDividerDrawable(drawable);
      // Dividers between tabs are shown only on API 11 and later; older versions only get the
      // drawable.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        mTabLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
      }
    }
  }
  
  public int getSelectedIndex() {
    return mSelectedTabIndex;
  }
  
  public BubbleTabView getBubbleTabView(int position) {
    if (mTabLayout == null) {
      L.w("mTabLayout is null");
      return null;
    }
    // Logs a warning and returns null for an index outside the tabs or for a child of another
    // type.
    if (position >= 0 && position <= mTabLayout.getChildCount() - 1) {
      if (mTabLayout.getChildAt(position) instanceof BubbleTabView) {
        return (BubbleTabView) mTabLayout.getChildAt(position);
      } else {
        String simpleName = mTabLayout.getChildAt(position).getClass().getSimpleName();
        L.w("The View at position {0} is not an instance of BubbleTabView, but is a {1}", position, simpleName);
        return null;
      }
    } else {
      L.w("There is no BubbleTabView at position {0}", position);
      return null;
    }
  }
  
  public BubbleTabInfo getBubbleTabInfo(int position) {
    BubbleTabView tab = getBubbleTabView(position);
    return tab != null ? tab.getBubbleTabInfo() : null;
  }
  
  public void setBubbleTabInfo(int index, BubbleTabInfo bubbleTab) {
    if (mTabLayout != null && index >= 0 && index <= mTabLayout.getChildCount() - 1) {
      View childAt = mTabLayout.getChildAt(index);
      // A null tab info is rejected here, while BubbleTabView.setBubbleTabInfo clears the tab when
      // given null.
      if (childAt != null && childAt instanceof BubbleTabView && bubbleTab != null) {
        ((BubbleTabView) childAt).setBubbleTabInfo(bubbleTab);
        L.v("Updated tab at position {0} to new BubbleTabInfo: {1}", index, bubbleTab);
      } else {
        L.w("Could not find BubbleTabView or was not of type BubbleTabView!");
      }
    } else {
      L.w("mTabLayout is null");
    }
  }
  
  @Override
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    mListener = listener;
  }

}
