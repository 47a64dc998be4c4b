/*
 * Carries one request to the UI handler. The type is fixed at construction, and every other field
 * is an optional payload that the sender sets for that type. A field the sender left unset keeps
 * its Java default of null, false or zero, and that default is what the receiver reads.
 */
package com.cyvaren.nfc.configurator.entity;

import com.cyvaren.nfc.configurator.driver.Loader;
import com.cyvaren.nfc.configurator.driver.Model;
import com.cyvaren.nfc.configurator.driver.Parameter;

import java.util.LinkedHashMap;

/**
 * Message posted to UIThreadHandler: its type says what to do, the other fields carry what that
 * action needs.
 */
public class Token {

    /**
     * The action the token asks for; the receiver decides which payload fields it reads for each
     * value.
     */
    public enum TOKEN_TYPE {
        START,
        STOP,
        ACTIVITY_FOREGROUND,
        KEEP_ALIVE,
        LOG_DEBUG,
        IS_BUSY,
        PASSWORD_SAVED,
        DOWNLOAD_DRIVERS,
        SHARE,
        MENU_CLICK,
        SUBMENU_CLICK,
        PARAMETER_CLICK,
        MEASURE_CLICK,
        SAVE_VALUE,
        SEND_COMMAND,
        SEND_PARAMETERS,
        SEND_PARAMETERS_ALL,
        SET_ALL_TO_MAX,
        SET_ALL_TO_DEFAULT,
        EVENT_LOG_LOAD_MORE,
        EVENT_LOG_RESET,
        EVENT_LOG_SAVE,
        IMPORT_FILE_PARAMETERS,
        SAVE_FILE_PARAMETERS,
        PARAMETERS_SAVED,
        UPDATE_NFC_TAG,
        UPDATE_READ_PARAMETERS,
        LOAD_HOME_PAGE,
        LOAD_WAIT_PAGE,
        LOAD_LOGIN_PAGE,
        LOAD_INFO_PAGE,
        LOAD_DEVICE_DETAILS,
        LOAD_PARAMETERS_PAGE,
        LOAD_PARAMETERS_OFFLINE,
        OPEN_PARAMETERS_PAGE
    }

    /**
     * Final and set only by the constructor, so a token keeps its type after it is posted.
     */
    private final TOKEN_TYPE tokenType;
    private String text;
    private String text2;
    private boolean bool;
    /**
     * Integer payload, 0 when unset.
     */
    private int interval;
    /**
     * pwd payload stored as a long, 0 when unset.
     */
    private long pwd;
    /**
     * Keeps its insertion order. The setter stores the map reference itself, so changes the sender
     * makes afterwards show through to the receiver.
     */
    private LinkedHashMap<String, Parameter> parameters;
    private Model model;
    private Loader driverLoader;

    /**
     * Only the type is required here; the payload fields are set afterwards through the setters.
     */
    public Token(TOKEN_TYPE tokenType) {
        this.tokenType = tokenType;
    }

    public TOKEN_TYPE getTokenType() {
        return tokenType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public boolean isBool() {
        return bool;
    }

    public void setBool(boolean bool) {
        this.bool = bool;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public long getPwd() {
        return pwd;
    }

    public void setPwd(long pwd) {
        this.pwd = pwd;
    }

    public LinkedHashMap<String, Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(LinkedHashMap<String, Parameter> parameters) {
        this.parameters = parameters;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public Loader getDriverLoader() {
        return driverLoader;
    }

    public void setDriverLoader(Loader driverLoader) {
        this.driverLoader = driverLoader;
    }
}
