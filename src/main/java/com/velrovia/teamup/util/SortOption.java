package com.velrovia.teamup.util;

import java.util.Comparator;

/**
 * Matches Enum.name(), so an enum implementing this interface needs no method of its own.
 */
public interface SortOption<Model> {

    /**
     * Returns the String resource id for localization.
     */
    int getI18nTitleResId();

    /**
     * Returns the actual comparator that can be used to sort a list. This could
     * either be a statically instantiated Comparator, an automatically
     * generated one or even an anonymous one.
     */
    Comparator<Model> getComparator();

    String name();

    HeaderFactory<Model> getHeaderFactory();

}
