/*
 * Holds one pair of a URL regex and a target. GSTabConfig.getTarget returns the target of the
 * first entry whose non-empty regex finds a case-insensitive match.
 */
package com.syvalia.glossyshell.gsmanager;

/**
 * Represents a URL regex target.
 */

public class GSTabUrlTarget {

    private String mRegex;
    private String mTarget;

    public GSTabUrlTarget() {
        // Do nothing
    }

    public String getRegex() {
        return mRegex;
    }

    public void setRegex(String regex) {
        mRegex = regex;
    }

    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }
}
