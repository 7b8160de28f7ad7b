/*
 * Describes one pager page: its tab info, an optional loader that supplies its bubble count, and
 * its fragment.
 */
package com.viewpagerindicator;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

public interface BubbleTabPage {

  BubbleTabInfo getBubbleTabInfo();

  Loader<Integer> getBubbleUpdater(Context context);

  Fragment getPage();

}
