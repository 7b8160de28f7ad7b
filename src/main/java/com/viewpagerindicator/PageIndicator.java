package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * An indicator bound to a ViewPager. It is the pager's page change listener and passes the page
 * events on to its own listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

  void setViewPager(ViewPager view);

  void setViewPager(ViewPager view, int initialPosition);

  void setCurrentItem(int item);

  void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

  /**
   * Rebuilds the indicator from the pager's adapter.
   */
  void notifyDataSetChanged();

}
