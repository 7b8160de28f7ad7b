/*
 * Holds one tab's bubble count, title and icon resource. Every value is cleaned on write, so
 * readers never see a null title or a negative number.
 */
package com.viewpagerindicator;

public class BubbleTabInfo implements BubbleTab {

  static final CharSequence EMPTY_TITLE = "";
  
  int mBubble;
  CharSequence mTitle;
  int mIconResId;

  public BubbleTabInfo() {
    this(0, EMPTY_TITLE, 0);
  }

  /**
   * Fields get defaults first, then pass through the setters, so constructor input is cleaned the
   * same way as later updates.
   */
  public BubbleTabInfo(int bubble, CharSequence title, int iconResId) {
    mBubble = 0;
    mTitle = EMPTY_TITLE;
    mIconResId = 0;
    setBubble(bubble);
    setTitle(title);
    setIconResId(iconResId);
  }

  public void set(int bubble, CharSequence title, int iconResId) {
    setBubble(bubble);
    setTitle(title);
    setIconResId(iconResId);
  }

  public CharSequence getTitle() {
    return mTitle;
  }

  public int getIconResId() {
    return mIconResId;
  }

  public int getBubble() {
    return mBubble;
  }
  
  public void setTitle(CharSequence title) {
    mTitle = title != null ? title : EMPTY_TITLE;
  }

  public void setIconResId(int iconResId) {
    // Negative ids become 0, which is the same value the tab view passes for no icon.
    mIconResId = iconResId >= 0 ? iconResId : 0;
  }

  public void setBubble(int bubble) {
    // Counts are clamped the same way: setBubble(-3) stores 0.
    mBubble = bubble >= 0 ? bubble : 0;
  }

  @Override
  public String toString() {
    return "BubbleTabInfo{" + "mBubble=" + mBubble + ", mTitle=" + mTitle + ", mIconResId=" + mIconResId + '}';
  }

}
