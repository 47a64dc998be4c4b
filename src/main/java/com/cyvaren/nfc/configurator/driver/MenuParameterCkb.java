/*
 * Holds one entry with an integer identifier, a short bit value and a description in seventeen
 * languages. Getters exist for only seven of the languages. The others are reached through
 * getDescription, which selects a field by case-insensitive language code and returns en for
 * anything it does not recognise.
 */
package com.cyvaren.nfc.configurator.driver;

public class MenuParameterCkb {

    private int idMenuParameterCkb;
    /**
     * The setter accepts any short, including negatives, with no range check.
     */
    private short bit;
    /**
     * All language texts default to null, and getDescription returns that null unchanged when the
     * chosen language was never set.
     */
    private String it, en, fr, pl, es, ru, hr, cs, de, zh, tr, ro, pt, hu, el, in, th;

    public int getIdMenuParameterCkb() {
        return idMenuParameterCkb;
    }

    public void setIdMenuParameterCkb(int idMenuParameterCkb) {
        this.idMenuParameterCkb = idMenuParameterCkb;
    }

    public short getBit() {
        return bit;
    }

    public void setBit(short bit) {
        this.bit = bit;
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
     * The texts from cs through th can be written here but read only through getDescription.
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
     * Checks the case-insensitive comparisons from top to bottom, and the first match wins. For
     * example, "TR" returns tr, while "tr_TR" matches nothing and returns en. A null argument
     * throws NullPointerException because the method is called on it.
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
        } else {
            // Every code outside the seventeen listed gets the English text.
            return en;
        }
    }

}
