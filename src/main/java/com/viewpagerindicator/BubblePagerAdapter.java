/*
 * Adds a lookup of tab info by position to an icon pager adapter.
 */
package com.viewpagerindicator;

public interface BubblePagerAdapter extends IconPagerAdapter {

  BubbleTabInfo getTabInfo(int index);

}
