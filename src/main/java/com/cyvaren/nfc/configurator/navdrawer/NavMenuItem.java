/*
 * Immutable once built: the constructor is private, create is the only way to make an item, and
 * there are no setters. The icons are drawable ids; NavDrawerAdapter shows iconOn for the checked
 * row and iconOff for the others.
 */
package com.cyvaren.nfc.configurator.navdrawer;

import android.content.Context;

/**
 * A drawer entry with a label and two icons: off when not chosen, on when chosen.
 */
public class NavMenuItem implements NavDrawerItem {

    private int id;
    private String label;
    private int iconOff;
    private int iconOn;
    private boolean updateActionBarTitle;

    private NavMenuItem() {
    }

    /**
     * The label is stored as it is given, so the caller resolves any string resource beforehand.
     */
    public static NavMenuItem create(int id, String label, int iconOff, int iconOn, boolean updateActionBarTitle, Context context) {
        NavMenuItem item = new NavMenuItem();
        item.id = id;
        item.label = label;
        item.iconOff = iconOff;
        item.iconOn = iconOn;
        item.updateActionBarTitle = updateActionBarTitle;

        return item;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean updateActionBarTitle() {
        return updateActionBarTitle;
    }

    public int getIconOff() {
        return iconOff;
    }

    public int getIconOn() {
        return iconOn;
    }
}
