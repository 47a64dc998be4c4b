package com.cyvaren.nfc.configurator.navdrawer;

/**
 * An entry of the navigation drawer.
 */
public interface NavDrawerItem {

    /**
     * Ids should be unique, since selectItem stops at the first match.
     */
    int getId();

    String getLabel();

    /**
     * True when choosing the entry makes its label the action bar title.
     */
    boolean updateActionBarTitle();
}
