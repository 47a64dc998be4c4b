/*
 * Plain holder, filled through its setters, of a submenu row: family, model, menu code, submenu
 * code and one text per language. The codes and the texts are what the class gives back:
 * getCodiceCompleto joins the two codes into one key, and getDescription picks the text for a
 * language code. Fields never set stay null, so a row without a submenu code gives a key ending in
 * "null", and a known language without text gives null.
 */
package com.cyvaren.nfc.configurator.driver;

/**
 * One row of the submenus file: the submenu sottoCodice of menu codice, with its text in each
 * supported language.
 */
public class SubMenu {

    private int IdFamiglia;
    private String CodiceModello;
    private int IdModello;
    /**
     * Code of the parent menu, the part before the dot in getCodiceCompleto.
     */
    private String Codice;
    /**
     * Code of the submenu within its menu, the part after the dot.
     */
    private String SottoCodice;
    /**
     * Each field name equals the code that getDescription compares against.
     */
    private String it, en, fr, pl, es, ru, hr, cs, de, zh, tr, ro, pt, hu, el, in, th;

    public void setIdFamiglia(int idFamiglia) {
        IdFamiglia = idFamiglia;
    }

    public void setCodiceModello(String codiceModello) {
        CodiceModello = codiceModello;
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

    public String getSottoCodice() {
        return SottoCodice;
    }

    public void setSottoCodice(String sottoCodice) {
        SottoCodice = sottoCodice;
    }

    /**
     * The full code "menu.submenu", e.g. "03.01", the key of the submenu in Loader.
     */
    public String getCodiceCompleto() {
        // Plain concatenation with no padding: the codes are joined as they are, so "3" and "1"
        // give "3.1", not "03.01".
        return Codice + "." + SottoCodice;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public void setPl(String pl) {
        this.pl = pl;
    }

    public void setEs(String es) {
        this.es = es;
    }

    public void setRu(String ru) {
        this.ru = ru;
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
     * Same choice as Menu.getDescription: the language code is matched case-insensitively and any
     * other code falls back to English.
     */
    public String getDescription(String language) {
        // Branches are tried in order and matched ignoring case. For example, "FR" takes the fr
        // branch, while "fr-CA" matches none and falls to English; a null language throws
        // NullPointerException here.
        if (language.equalsIgnoreCase("it")) {
            return it;
        } else if (language.equalsIgnoreCase("EN")) {
            return en;
        } else if (language.equalsIgnoreCase("fr")) {
            return fr;
        } else if (language.equalsIgnoreCase("pl")) {
            return pl;
        } else if (language.equalsIgnoreCase("es")) {
            return es;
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
            // Unknown codes, including an empty one, get the English text.
            return en;
        }
    }
}
