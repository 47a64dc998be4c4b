/*
 * Holds one menu entry: family and model identifiers, a code, and a description in seventeen
 * languages. Each language text has a setter, but only it, en, fr, pl, es, ru and hr have getters.
 * The other ten are read back only through getDescription, which maps a language code to the
 * matching field and falls back to English.
 */
package com.cyvaren.nfc.configurator.driver;

public class Menu {

    private int IdFamiglia;
    private String CodiceModello;
    private int IdModello;
    private String Codice;
    /**
     * There is one description per language code, and each starts null. A language whose setter
     * was never called therefore yields null from getDescription, not the English text.
     */
    private String it, en, fr, pl, es, ru, hr, cs, de, zh, tr, ro, pt, hu, el, in, th;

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

    public String getCodice() {
        return Codice;
    }

    public void setCodice(String codice) {
        Codice = codice;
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
     * The setters from cs through th have no matching getters, so their values are visible only
     * through getDescription.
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
     * Compares the codes in a fixed order, ignoring case, so "DE", "de" and "De" all return de.
     * Any code not listed, such as "xx" or "en-US", reaches the final else and gets en. The
     * argument must not be null, because equalsIgnoreCase is called on it.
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
}
