/*
 * Declares reading and writing of a tab's bubble count.
 */
package com.viewpagerindicator;

public interface Bubble {

  public abstract int getBubble();

  public abstract void setBubble(int bubble);

}
