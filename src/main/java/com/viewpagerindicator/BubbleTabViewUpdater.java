/*
 * Feeds bubble counts into an indicator's tabs through the LoaderManager. Construction starts one
 * loader for each page that offers an updater, using the page's list position as the loader id.
 * onCreateLoader asks that page for its loader, and each result is written into the tab at the
 * same position. The page list and the indicator's tabs must therefore be in the same order.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velrovia.teamup.util.L;

import java.util.List;

public class BubbleTabViewUpdater implements LoaderManager.LoaderCallbacks<Integer> {

  protected Context context;
  protected LoaderManager loaderManager;
  protected BubbleTabPageIndicator indicator;
  List<BubbleTabPage> pages;

  public BubbleTabViewUpdater(Context context, LoaderManager loaderManager, BubbleTabPageIndicator indicator, List<BubbleTabPage> pages) {
    this.context = context;
    this.loaderManager = loaderManager;
    this.indicator = indicator;
    this.pages = pages;

    initUpdaters();
  }

  private void initUpdaters() {
    if (pages != null) {
      L.v("Initializing pages, amount={0}", pages.size());
      int amount = pages.size();
      for (int i = 0; i < amount; i++) {
        // Pages that are null or return no updater get no loader, so their bubble is never updated
        // here.
        if (pages.get(i) != null && pages.get(i).getBubbleUpdater(context) != null) {
          loaderManager.initLoader(i, null, this);
          L.v("Initializing loader with id {0}", i);
        } else {
          L.v("Initializing loader for position {0} is skipped", i);
        }
      }
    } else {
      L.v("Initializing pages, amount=0");
    }
  }

  @Override
  public Loader<Integer> onCreateLoader(int id, Bundle args) {
    // The id is the page's list position; when there is no page there, null is returned.
    if (pages != null && pages.get(id) != null) {
      return pages.get(id).getBubbleUpdater(context);
    }
    L.w("Could not find BubbleTabPage (and therefore not the updater) for position/id {0}", id);
    return null;
  }

  @Override
  public void onLoadFinished(Loader<Integer> loader, Integer data) {
    // Null results are ignored instead of clearing the bubble.
    if (data == null) {
      L.w("data is null! A not null Integer is expected.");
      return;
    }
    if (pages == null) {
      L.w("pages is null!");
      return;
    }
    if (!(loader.getId() >= 0 && loader.getId() <= pages.size() || pages.get(loader.getId()).getBubbleUpdater(context) != null)) {
      L.w("Loader id ({0}) exceeds the size of all available loaders ({1})", loader.getId(), pages.size());
      return;
    }
    if (indicator == null) {
      L.w("indicator is null!");
      return;
    }
    // The count goes through setBubble, so a negative result shows as 0. The info is then set back
    // on the tab, which redraws its title, icon and bubble. For example, result 7 for loader 1
    // shows 7 on the second tab.
    BubbleTabView bubbleTab = indicator.getBubbleTabView(loader.getId());
    if (bubbleTab != null) {
      BubbleTabInfo tabInfo = bubbleTab.getBubbleTabInfo();
      if (tabInfo != null) {
        tabInfo.setBubble(data);
        indicator.setBubbleTabInfo(loader.getId(), tabInfo);
      } else {
        L.w("BubbleTabInfo was null!");
      }
    } else {
      L.w("The BubbleTabView was null at loader with id {0}", loader.getId());
    }
  }
  
  /**
   * A reset leaves the tab showing its last count.
   */
  @Override
  public void onLoaderReset(Loader<Integer> loader) {
  }

}
