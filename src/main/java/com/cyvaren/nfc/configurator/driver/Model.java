/*
 * Describes one device model: identifiers, revision bounds, event and reboot settings held as
 * strings, read-function and IR-port bytes, three password strings, payload position and code
 * fields, font settings, the device character set and a seventeen-language description. Everything
 * is filled through setters. The only logic is the constructor, which sets four payload-related
 * fields to -1 before any setter runs, and getDescription, which picks a language text and falls
 * back to English. FPosPayload gets no such initialisation and starts at 0.
 */
package com.cyvaren.nfc.configurator.driver;

import java.nio.charset.Charset;

public class Model {

    private int IdModello;
    private String CodiceModello;
    /**
     * RevisioneDa and RevisioneA are independent ints that both start at 0, and nothing checks
     * that one is below the other.
     */
    private int RevisioneDa;
    private int RevisioneA;
    private int IdFamiglia;
    /**
     * The event, reboot and address values are kept as raw strings, and this class neither parses
     * nor validates them.
     */
    private String PuntatoreEventi;
    private String ContatoriEventi;
    private String ComandoReboot;
    private String ValoreReboot;
    private String IndirizzoModbusParametro;
    private String EventiMax;
    private String EventiLength;
    private String Codice;
    /**
     * Language texts start null, and cs to th can be read only through getDescription.
     */
    private String it, en, fr, pl, es, ru, hr, cs, de, zh, tr, ro, pt, hu, el, in, th;
    /**
     * Byte fields are signed. A value such as 200 has to be cast to byte before the setter, is
     * held as -56, and reads back as 200 only after masking with 0xFF.
     */
    private byte FunzioneLettura;
    private byte IRPort;
    /**
     * IdComandoResetEventi is a plain int that starts at 0 and is separate from the string event
     * fields above.
     */
    private int IdComandoResetEventi;
    /**
     * DownloadEventi is a short that starts at 0 and is stored exactly as given.
     */
    private short DownloadEventi;
    /**
     * The three password values are held as plain Strings and returned unchanged by their getters.
     */
    private String PswEn;
    private String PswUser;
    private String PswAdv;
    /**
     * familyCode, customerCode, fcPosPayload and ccPosPayload are set to -1 by the constructor.
     * FPosPayload, declared below, keeps Java's default of 0, so 0 there cannot be told apart from
     * an explicit 0.
     */
    private int familyCode;
    private int customerCode;
    private int fcPosPayload;
    private int ccPosPayload;
    /**
     * This is false until setStringParametersEditable is called, and its getter uses the get
     * prefix, not is.
     */
    private boolean stringParametersEditable;
    private int FPosPayload;
    /**
     * SupportedFont is a string and ActualFont an int, and this class enforces no link between
     * them.
     */
    private String SupportedFont;
    private int ActualFont;

    /**
     * This is null until setDevice_encoding runs, because the class supplies no default charset.
     */
    private Charset device_encoding; // character set used by the device

    public int getIdModello() {
        return IdModello;
    }

    public void setIdModello(int idModello) {
        IdModello = idModello;
    }

    public String getCodiceModello() {
        return CodiceModello;
    }

    public void setCodiceModello(String codiceModello) {
        CodiceModello = codiceModello;
    }

    public int getRevisioneDa() {
        return RevisioneDa;
    }

    public void setRevisioneDa(int revisioneDa) {
        RevisioneDa = revisioneDa;
    }

    public int getRevisioneA() {
        return RevisioneA;
    }

    public void setRevisioneA(int revisioneA) {
        RevisioneA = revisioneA;
    }

    public int getIdFamiglia() {
        return IdFamiglia;
    }

    public void setIdFamiglia(int idFamiglia) {
        IdFamiglia = idFamiglia;
    }

    public String getPuntatoreEventi() {
        return PuntatoreEventi;
    }

    public void setPuntatoreEventi(String puntatoreEventi) {
        PuntatoreEventi = puntatoreEventi;
    }

    public String getContatoriEventi() {
        return ContatoriEventi;
    }

    public void setContatoriEventi(String contatoriEventi) {
        ContatoriEventi = contatoriEventi;
    }

    public String getComandoReboot() {
        return ComandoReboot;
    }

    public void setComandoReboot(String comandoReboot) {
        ComandoReboot = comandoReboot;
    }

    public String getValoreReboot() {
        return ValoreReboot;
    }

    public void setValoreReboot(String valoreReboot) {
        ValoreReboot = valoreReboot;
    }

    public short getDownloadEventi() {
        return DownloadEventi;
    }

    public void setDownloadEventi(short downloadEventi) {
        DownloadEventi = downloadEventi;
    }

    public String getIndirizzoModbusParametro() {
        return IndirizzoModbusParametro;
    }

    public void setIndirizzoModbusParametro(String indirizzoModbusParametro) {
        IndirizzoModbusParametro = indirizzoModbusParametro;
    }

    public String getCodice() {
        return Codice;
    }

    public void setCodice(String codice) {
        Codice = codice;
    }

    public byte getFunzioneLettura() {
        return FunzioneLettura;
    }

    public void setFunzioneLettura(byte funzioneLettura) {
        FunzioneLettura = funzioneLettura;
    }

    public String getEventiMax() {
        return EventiMax;
    }

    public void setEventiMax(String eventiMax) {
        EventiMax = eventiMax;
    }

    public String getEventiLength() {
        return EventiLength;
    }

    public void setEventiLength(String eventiLength) {
        EventiLength = eventiLength;
    }

    public byte getIRPort() {
        return IRPort;
    }

    /**
     * The parameter has the same name as the field, so this.IRPort is needed on the left.
     */
    public void setIRPort(byte IRPort) {
        this.IRPort = IRPort;
    }

    public int getIdComandoResetEventi() {
        return IdComandoResetEventi;
    }

    public void setIdComandoResetEventi(int idComandoResetEventi) {
        IdComandoResetEventi = idComandoResetEventi;
    }

    public String getIt() {
        return it;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getPl() {
        return pl;
    }

    public void setPl(String pl) {
        this.pl = pl;
    }

    public String getEs() {
        return es;
    }

    public void setEs(String es) {
        this.es = es;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public void setTr(String tr) {
        this.tr = tr;
    }

    public void setRo(String ro) {
        this.ro = ro;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setHu(String hu) {
        this.hu = hu;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public void setTh(String th) {
        this.th = th;
    }

    /**
     * Uses the same lookup as Menu and MenuParameterCkb. It matches seventeen codes ignoring case,
     * returns en for any other code and null for a language never set, and throws
     * NullPointerException for a null argument.
     */
    public String getDescription(String language) {
        if (language.equalsIgnoreCase("it")) {
            return it;
        } else if (language.equalsIgnoreCase("EN")) {
            return en;
        } else if (language.equalsIgnoreCase("fr")) {
            return  fr;
        } else if (language.equalsIgnoreCase("es")) {
            return  es;
        } else if (language.equalsIgnoreCase("pl")) {
            return pl;
        } else if (language.equalsIgnoreCase("ru")) {
            return ru;
        } else if (language.equalsIgnoreCase("hr")) {
            return hr;
        } else if (language.equalsIgnoreCase("cs")) {
            return cs;
        } else if (language.equalsIgnoreCase("de")) {
            return de;
        } else if (language.equalsIgnoreCase("zh")) {
            return zh;
        } else if (language.equalsIgnoreCase("tr")) {
            return tr;
        } else if (language.equalsIgnoreCase("ro")) {
            return ro;
        } else if (language.equalsIgnoreCase("pt")) {
            return pt;
        } else if (language.equalsIgnoreCase("hu")) {
            return hu;
        } else if (language.equalsIgnoreCase("el")) {
            return el;
        } else if (language.equalsIgnoreCase("in")) {
            return in;
        } else if (language.equalsIgnoreCase("th")) {
            return th;
        }else {
            return en;
        }
    }

    public String getPswEn() {
        return PswEn;
    }

    public void setPswEn(String pswEn) {
        PswEn = pswEn;
    }

    public String getPswUser() {
        return PswUser;
    }

    public void setPswUser(String pswUser) {
        PswUser = pswUser;
    }

    public String getPswAdv() {
        return PswAdv;
    }

    public void setPswAdv(String pswAdv) {
        PswAdv = pswAdv;
    }

    public int getFcPosPayload() {
        return fcPosPayload;
    }

    public void setFcPosPayload(int fcPosPayload) {
        this.fcPosPayload = fcPosPayload;
    }

    public int getCcPosPayload() {
        return ccPosPayload;
    }

    public void setCcPosPayload(int ccPosPayload) {
        this.ccPosPayload = ccPosPayload;
    }

    public int getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(int customerCode) {
        this.customerCode = customerCode;
    }

    public int getFamilyCode() {
        return familyCode;
    }

    public void setFamilyCode(int familyCode) {
        this.familyCode = familyCode;
    }

    public int getFPosPayload() {
        return FPosPayload;
    }

    public void setFPosPayload(int FPosPayload) {
        this.FPosPayload = FPosPayload;
    }

    public String getSupportedFont() {
        return SupportedFont;
    }

    public void setSupportedFont(String supportedFont) {
        SupportedFont = supportedFont;
    }

    public int getActualFont() {
        return ActualFont;
    }

    public void setActualFont(int actualFont) {
        ActualFont = actualFont;
    }

    /**
     * Returns null unless setDevice_encoding was called first.
     */
    public Charset getDevice_encoding() {
        return device_encoding;
    }

    public void setDevice_encoding(Charset device_encoding) {
        this.device_encoding = device_encoding;
    }

    public void setStringParametersEditable(boolean stringParametersEditable) {
        this.stringParametersEditable = stringParametersEditable;
    }

    public boolean getStringParametersEditable() {
        return stringParametersEditable;
    }
    /**
     * Payload positions and codes start unset (-1).
     */
    public Model(){
        // Because these four setters run in the constructor, every new Model starts with these
        // fields at -1 rather than 0. Later setter calls simply replace them.
        setFcPosPayload(-1);
        setCcPosPayload(-1);
        setCustomerCode(-1);
        setFamilyCode(-1);
    }



}
