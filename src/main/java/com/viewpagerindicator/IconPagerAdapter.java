package com.viewpagerindicator;

/**
 * A pager adapter that also has an icon for each page.
 */
public interface IconPagerAdapter {

  int getIconResId(int index);

  int getCount();

}
