/*
 * Holds a single text label, set once through the constructor.
 */
package com.velrovia.teamup.util;

public class Header {

    private String label;

    public Header(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
