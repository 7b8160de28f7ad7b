/*
 * Connects a list of bubble tab pages to a fragment pager. Each position yields that page's
 * fragment, title, icon and tab info, and indexes are taken modulo the list size, so any
 * non-negative index lands on a page.
 */
package com.viewpagerindicator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

public class BubbleTabPagerAdapter extends FragmentPagerAdapter implements BubblePagerAdapter {

  private final List<? extends BubbleTabPage> tabFragments;

  public BubbleTabPagerAdapter(FragmentManager fm, BubbleTabPage... tabFragments) {
    // Varargs are wrapped with Arrays.asList, which is backed by the array itself.
    this(fm, tabFragments != null ? Arrays.asList(tabFragments) : null);
  }

  public BubbleTabPagerAdapter(FragmentManager fm, List<? extends BubbleTabPage> tabFragments) {
    super(fm);
    this.tabFragments = tabFragments;
  }

  @Override
  public Fragment getItem(int position) {
    return tabFragments.get(position % tabFragments.size()).getPage();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return getTabInfo(position % tabFragments.size()).getTitle();
  }

  @Override
  public int getIconResId(int index) {
    return getTabInfo(index % tabFragments.size()).getIconResId();
  }

  @Override
  public BubbleTabInfo getTabInfo(int index) {
    // Index 5 with three pages reads page 2. An empty list makes the modulo throw
    // ArithmeticException.
    return tabFragments.get(index % tabFragments.size() % tabFragments.size()).getBubbleTabInfo();
  }

  @Override
  public int getCount() {
    return tabFragments.size();
  }

}
