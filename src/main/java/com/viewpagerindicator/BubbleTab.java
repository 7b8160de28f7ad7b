/*
 * Adds a tab title and an icon resource to the bubble count.
 */
package com.viewpagerindicator;

public interface BubbleTab extends Bubble {

  public abstract CharSequence getTitle();

  public abstract int getIconResId();

  public abstract void setTitle(CharSequence title);

  public abstract void setIconResId(int iconResId);

}
