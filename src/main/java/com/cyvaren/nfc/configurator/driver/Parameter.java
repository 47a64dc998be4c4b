/*
 * Models one configurable parameter. It holds identifiers, unit, type, address, length, format,
 * scale, limits, default, access level, write function and mask, plus a current value, a
 * seventeen-language description, a position in the NFC map and a psw bit field. setValue clamps
 * the numeric value into the range ValoreMin to ValoreMax, so the limits have to be set first;
 * until then both are 0 and every value is stored as 0. The psw field packs independent flags, and
 * isUserPwdprotected, isAdvPwdprotected and isReadOnly each test one of them with its own mask
 * from Constants.
 */
package com.cyvaren.nfc.configurator.driver;

import com.cyvaren.nfc.configurator.sam.Constants;

public class Parameter {

    private int IdModelloParametro;
    private int IdParametro;
    private int IdFamiglia;
    private int IdModello;
    private String CodiceModello;
    private int IdIndirizzoParametro;
    private int IdMenuParametro;
    private int IdMenuParametroCkb;
    private String UM;
    private String Tipo;
    private String CodiceParametro;
    private String IndirizzoModbus;
    /**
     * Lunghezza is a short, so a length above 32767 cannot be represented.
     */
    private short Lunghezza;
    private String Formato;
    private int IdParametroEnumeratore;
    /**
     * Scala is stored as an int, and setValue does not apply it.
     */
    private int Scala;
    /**
     * setValue uses these bounds. Both default to 0 and are not checked against each other, so
     * ValoreMin may be set above ValoreMax.
     */
    private long ValoreMin;
    private long ValoreMax;
    /**
     * ValoreDefault is a string, so this class neither clamps it nor converts it into value.
     */
    private String ValoreDefault;
    private String LivelloAccesso;
    private short FunzioneScrittura;
    private String Mask;
    private String it, en, fr, pl, es, ru, hr, cs, de, zh, tr, ro, pt, hu, el, in, th;
    /**
     * strValue and value are independent: setting one does not update the other, and only value is
     * clamped.
     */
    private String strValue;
    private long value;

    /**
     * field used to store position in NFC map of parameter
     */
    private int nfcMapPosition;

    /**
     * field used to store password protection and read-only flags
     */
    private int psw;


    public int getIdModelloParametro() {
        return IdModelloParametro;
    }

    public void setIdModelloParametro(int idModelloParametro) {
        IdModelloParametro = idModelloParametro;
    }

    public int getIdParametro() {
        return IdParametro;
    }

    public void setIdParametro(int idParametro) {
        IdParametro = idParametro;
    }

    public int getIdFamiglia() {
        return IdFamiglia;
    }

    public void setIdFamiglia(int idFamiglia) {
        IdFamiglia = idFamiglia;
    }

    public String getCodiceModello() {
        return CodiceModello;
    }

    public void setCodiceModello(String codiceModello) {
        CodiceModello = codiceModello;
    }

    public int getIdModello() {
        return IdModello;
    }

    public void setIdModello(int idModello) {
        IdModello = idModello;
    }

    public int getIdIndirizzoParametro() {
        return IdIndirizzoParametro;
    }

    public void setIdIndirizzoParametro(int idIndirizzoParametro) {
        IdIndirizzoParametro = idIndirizzoParametro;
    }

    public int getIdMenuParametro() {
        return IdMenuParametro;
    }

    public void setIdMenuParametro(int idMenuParametro) {
        IdMenuParametro = idMenuParametro;
    }

    public int getIdMenuParametroCkb() {
        return IdMenuParametroCkb;
    }

    public void setIdMenuParametroCkb(int idMenuParametroCkb) {
        IdMenuParametroCkb = idMenuParametroCkb;
    }

    public String getUM() {
        return UM;
    }

    public void setUM(String UM) {
        this.UM = UM;
    }

    public String getTipo() {
        return Tipo;
    }

    public void setTipo(String tipo) {
        Tipo = tipo;
    }

    public String getCodiceParametro() {
        return CodiceParametro;
    }

    public void setCodiceParametro(String codiceParametro) {
        CodiceParametro = codiceParametro;
    }

    public String getIndirizzoModbus() {
        return IndirizzoModbus;
    }

    public void setIndirizzoModbus(String indirizzoModbus) {
        IndirizzoModbus = indirizzoModbus;
    }

    public short getLunghezza() {
        return Lunghezza;
    }

    public void setLunghezza(short lunghezza) {
        Lunghezza = lunghezza;
    }

    public String getFormato() {
        return Formato;
    }

    public void setFormato(String formato) {
        Formato = formato;
    }

    public int getIdParametroEnumeratore() {
        return IdParametroEnumeratore;
    }

    public void setIdParametroEnumeratore(int idParametroEnumeratore) {
        IdParametroEnumeratore = idParametroEnumeratore;
    }

    public int getScala() {
        return Scala;
    }

    public void setScala(int scala) {
        Scala = scala;
    }

    public long getValoreMin() {
        return ValoreMin;
    }

    public void setValoreMin(long valoreMin) {
        ValoreMin = valoreMin;
    }

    public long getValoreMax() {
        return ValoreMax;
    }

    public void setValoreMax(long valoreMax) {
        ValoreMax = valoreMax;
    }

    public String getValoreDefault() {
        return ValoreDefault;
    }

    public void setValoreDefault(String valoreDefault) {
        ValoreDefault = valoreDefault;
    }

    public String getLivelloAccesso() {
        return LivelloAccesso;
    }

    public void setLivelloAccesso(String livelloAccesso) {
        LivelloAccesso = livelloAccesso;
    }

    public short getFunzioneScrittura() {
        return FunzioneScrittura;
    }

    public void setFunzioneScrittura(short funzioneScrittura) {
        FunzioneScrittura = funzioneScrittura;
    }

    public String getMask() {
        return Mask;
    }

    public void setMask(String mask) {
        Mask = mask;
    }

    public String getStrValue() {
        return strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the clamped value, or 0 if setValue was never called, even when ValoreMin is above
     * 0.
     */
    public long getValue() {
        return value;
    }

    /**
     * Clamps before storing. With ValoreMin 0 and ValoreMax 100, setValue(150) stores 100,
     * setValue(-5) stores 0 and setValue(42) stores 42. The limits are read at call time, so
     * changing them later leaves a stored value untouched.
     */
    public void setValue(long value) {
        if(value>ValoreMax){
            value = ValoreMax;
        }
        // The minimum check runs last, so it decides the result when ValoreMin exceeds ValoreMax.
        // With min 10 and max 5, setValue(7) becomes 5 and then 10.
        if(value<ValoreMin){
            value = ValoreMin;
        }
        this.value = value;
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

    /**
     * The texts from cs through th are write-only from outside, and getDescription is their only
     * reader.
     */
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
     * nfcMapPosition defaults to 0, so before the setter runs an unset position looks the same as
     * position 0.
     */
    public int getNfcMapPosition() {
        return nfcMapPosition;
    }

    public void setNfcMapPosition(int nfcMapPosition) {
        this.nfcMapPosition = nfcMapPosition;
    }

    /**
     * Looks up the code in a fixed order, ignoring case. Unmatched codes such as "jp" return en, a
     * language never set returns null, and a null argument throws NullPointerException.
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

    public int getPsw() {
        return psw;
    }

    /**
     * Stores the whole flag word with no mask applied. Bits outside the three tested masks are
     * kept but ignored by the checks below.
     */
    public void setPsw(int psw) {
        this.psw = psw;
    }

    /**
     * return user psw protection
     * @return true if the user password flag is set
     */
    public boolean isUserPwdprotected(){
        // Any bit shared by psw and the mask gives true, regardless of the other flags. A
        // parameter can therefore be user-protected, advanced-protected and read-only all at once.
        if ((psw & Constants.MASK_USER_PWD_PROTECTION) != 0) {
            return true;
        }
        return false;
    }

    /**
     * return adv psw protection
     * @return true if the advanced password flag is set
     */
    public boolean isAdvPwdprotected(){
        // This check is independent of the user flag, so a parameter with psw 0 reports neither
        // kind of protection.
        if ((psw & Constants.MASK_ADV_PWD_PROTECTION) != 0) {
            return true;
        }
        return false;
    }

    /**
     * return read-only flag
     * @return true if the read-only flag is set
     */
    public boolean isReadOnly(){
        // Only reports the flag: setValue and setStrValue do not consult it, so a read-only
        // parameter still accepts new values through them.
        if ((psw & Constants.MASK_PARAMETER_READ_ONLY) != 0) {
            return true;
        }
        return false;
    }
}
