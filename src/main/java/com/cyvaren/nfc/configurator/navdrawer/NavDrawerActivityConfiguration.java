/*
 * Plain settings holder that an NfcActivity subclass fills and returns from
 * getNavDrawerConfiguration, and that onCreate reads. The int fields are resource ids: a layout,
 * view ids for the drawer layout, its list and the toolbar, a drawable for the shadow and two
 * strings for the toggle's accessibility text. An int that is never set stays 0, which is not a
 * valid resource id, so each must be set before onCreate runs.
 */
package com.cyvaren.nfc.configurator.navdrawer;

import android.widget.BaseAdapter;

/**
 * What an activity with the navigation drawer is built from: its layout, the ids of the drawer,
 * its list and the toolbar, the drawer shadow, the open/close descriptions and the list adapter.
 */
public class NavDrawerActivityConfiguration {

    private int mainLayout;
    private int drawerLayoutId;
    /**
     * Id of the ListView inside the drawer; NfcActivity both fills that list and closes the drawer
     * through it.
     */
    private int leftDrawerId;
    /**
     * Drawable drawn as the shadow at the drawer's start edge.
     */
    private int drawerShadow;
    private int toolbarId;
    private int drawerOpenDesc;
    private int drawerCloseDesc;
    /**
     * Every item in it must implement NavDrawerItem, because NfcActivity casts each item it reads.
     */
    private BaseAdapter baseAdapter;

    public int getMainLayout() {
        return mainLayout;
    }

    public void setMainLayout(int mainLayout) {
        this.mainLayout = mainLayout;
    }

    public int getDrawerLayoutId() {
        return drawerLayoutId;
    }

    public void setDrawerLayoutId(int drawerLayoutId) {
        this.drawerLayoutId = drawerLayoutId;
    }

    public int getLeftDrawerId() {
        return leftDrawerId;
    }

    public void setLeftDrawerId(int leftDrawerId) {
        this.leftDrawerId = leftDrawerId;
    }

    public int getDrawerShadow() {
        return drawerShadow;
    }

    public void setDrawerShadow(int drawerShadow) {
        this.drawerShadow = drawerShadow;
    }

    public int getToolbarId() {
        return toolbarId;
    }

    public void setToolbarId(int toolbarId) {
        this.toolbarId = toolbarId;
    }

    public int getDrawerOpenDesc() {
        return drawerOpenDesc;
    }

    public void setDrawerOpenDesc(int drawerOpenDesc) {
        this.drawerOpenDesc = drawerOpenDesc;
    }

    public int getDrawerCloseDesc() {
        return drawerCloseDesc;
    }

    public void setDrawerCloseDesc(int drawerCloseDesc) {
        this.drawerCloseDesc = drawerCloseDesc;
    }

    public BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }

    public void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }
}
