/*
 * Resolves a device model from tab-separated driver files in a folder, then loads the menus,
 * submenus, parameters, enumeration labels and checkbox bit labels that apply to it. The model
 * lookup runs first because every later loader keeps a row only when its family id, model code or
 * model id equals the one on the loaded model. There are two entry points. One matches by part
 * number, firmware release and codes held in a device payload. The other starts from a model id
 * and builds a payload that lets the same part-number lookup succeed. The filter methods then
 * serve subsets of the loaded maps keyed by codes, and each loader stores null in its field when
 * it finds nothing.
 */
package com.cyvaren.nfc.configurator.driver;

import android.content.Context;
import android.util.Log;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.sam.Constants;
import com.cyvaren.nfc.configurator.sam.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds the result of the most recent load in mutable fields and has no synchronisation, so a load
 * and the filter calls must not run at the same time.
 */
public class Loader {
    /**
     * Public, unlike the other file names; each file is read from driverFolder and split on tabs,
     * keeping trailing empty columns so column indexes stay fixed.
     */
    public static final String FILE_NAME_MODELS = "mod.txt";
    private static final String FILE_NAME_MENUS = "mnu.txt";
    private static final String FILE_NAME_SUBMENUS = "smnu.txt";
    private static final String FILE_NAME_PARAMETERS = "par.txt";
    private static final String FILE_NAME_PARAMETERENUMS = "paren.txt";
    private static final String FILE_NAME_MENU_PARAMETER_CKB = "mnuckb.txt";

    /**
     * When this is null, every loader returns at once, so load never finds a model and throws the
     * models error.
     */
    private final String driverFolder;
    private final String imagesFolder;
    private final Context context;
    /**
     * Locale text tested with contains, so a value such as "pl-PL" selects the Polish groups; it
     * picks label languages and, when the font is not defined, the string encoding.
     */
    private final String culture;

    /**
     * Null until a load finds a matching row; loadModel by part number resets it to null when it
     * fails.
     */
    private Model model;
    /**
     * Keyed by parameter code in file order; a repeated code replaces the earlier value but keeps
     * the first slot.
     */
    private LinkedHashMap<String, Parameter> parameters;
    private LinkedHashMap<String, Menu> menus;
    private LinkedHashMap<String, SubMenu> subMenus;
    /**
     * Keyed by enumerator id; each list keeps its rows in file order and may hold repeated values.
     */
    private LinkedHashMap<Integer, List<ParameterEnum>> parameterEnumerations;
    /**
     * Keyed as id, underscore, bit, for example "7_3".
     */
    private LinkedHashMap<String, MenuParameterCkb> menuParameterCkb;

    /**
     * Every derived field starts null, so the getters and filters return null or empty results
     * until load succeeds.
     */
    public Loader(String driverFolder, String imagesFolder, Context context, String culture) {
        model = null;
        parameters = null;
        menus = null;
        subMenus = null;
        parameterEnumerations = null;
        menuParameterCkb = null;

        this.driverFolder = driverFolder;
        this.imagesFolder = imagesFolder;
        this.context = context;
        this.culture = culture;
    }

    /**
     * Returns the held instance, not a copy, and it is null before a successful load.
     */
    public Model getModel() {

        return model;
    }

    public LinkedHashMap<String, Parameter> getParameters() {

        return parameters;
    }

    /**
     * The order matters: the model must be set before the other loaders, because they filter by it
     * and call its getters. The parameter map gives each kept parameter its NFC position; a null
     * map makes loadParameters compute the positions itself. If a step throws, the fields of the
     * steps not yet reached keep whatever an earlier call left in them.
     */
    public void load(String partNumber, int releaseMajor, byte[] parameterMap, byte[] payload) throws Exception {
        try {
            model = null;
            loadModel(partNumber, releaseMajor, payload);
            if (model == null) {

                // Reached when the driver folder is null or no row matched; the helper returns
                // without setting the model in those cases.
                throw new Exception(context.getString(R.string.error_loadingmodels));
            }

            // Menus and submenus come before parameters, but none of these three reads the others'
            // maps; only the model ties them together.
            loadMenus();
            loadSubMenus();
            loadParameters(parameterMap);
            loadParametersEnumeration();
            loadMenuParameterCkb();
        } catch(Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Used when the model id is known and no device payload is at hand, so parameters always get
     * sequentially computed NFC positions.
     */
    public void load(int modelId) throws Exception {
        try {
            model = null;
            loadModel(modelId);
            if (model == null) {

                throw new Exception(context.getString(R.string.error_loadingmodels));
            }

            loadMenus();
            loadSubMenus();
            loadParameters(null);
            loadParametersEnumeration();
            loadMenuParameterCkb();
        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Looks up the first row whose column 0 equals modelId and takes its lower release bound and
     * part number. It then calls the part-number lookup with that release and a payload built to
     * pass its code checks. Passing the lower bound makes the release test succeed whenever the
     * row's upper bound is at least its lower bound: with columns 2 and 3 set to 4 and 7, release
     * 4 lies in 4..7.
     */
    private void loadModel(int modelId) throws Exception {
        BufferedReader reader = null;
        try {
            if (driverFolder == null) {

                return;
            }

            // mod.txt is read with FileReader, so it uses the platform default charset.
            File file = new File(driverFolder, FILE_NAME_MODELS);
            reader = new BufferedReader(new FileReader(file));
            // A value of -1 marks that no row matched, and a null part number means the same; both
            // cases return without a model.
            int rev = -1;
            String d = null;
            int ccPosPayload =0;
            int fcPosPayload = 0;
            int famCode = 0;
            int custCode = 0;
            int fPosPayload = 0;
            // Only the first row with this id is used, because of the break; a row needs at least
            // 41 columns, or the index throws and the whole lookup fails.
            for (String str; (str = reader.readLine()) != null; ) {
                String[] fields = str.split("\t", -1);
                int modId = Integer.parseInt(fields[0]);
                if (!(modId == modelId)) {

                    continue;
                }

                // A blank column 2 or 11 on the matching row throws or yields an empty part
                // number; parsing errors are wrapped below as the models error.
                rev = Integer.parseInt(fields[2]);
                d = fields[11];
                ccPosPayload = (fields[37].isEmpty())? -1 : Integer.parseInt(fields[37]);
                fcPosPayload = (fields[38].isEmpty())? -1 :Integer.parseInt(fields[38]);
                famCode = (fields[40].isEmpty())? -1 :Integer.parseInt(fields[40]);
                custCode = (fields[39].isEmpty())? -1 :Integer.parseInt(fields[39]);
                // The font position, read as the part-number lookup reads it, so that the fake
                // payload below reaches it.
                fPosPayload = (fields.length < 43 || fields[41].isEmpty())? 0 : Integer.parseInt(fields[41]);
                break;
            }
            // The finally block closes again; a second close of a BufferedReader has no effect.
            reader.close();
            if (rev == -1 || d == null) {

                return;
            }

            // With no payload codes defined, any payload matches. A zeroed buffer of 30 bytes, or
            // up to the font position, is enough for the lookup.
            if (ccPosPayload < 0 && fcPosPayload < 0 && custCode < 0 && famCode < 0) {
                byte[] payload = new byte[Math.max(30, fPosPayload)];
                loadModel(d, rev, payload);

                return;
            }

            // build a fake payload carrying the family and customer codes so the model matches;
            // it also reaches the font position, which the lookup reads
            int size = Math.max(Math.max(fcPosPayload, ccPosPayload), fPosPayload);
            // Example: family position 5, customer position 6 and font position 0 give 6 bytes,
            // with the family code in byte index 4 and the customer code in index 5, because
            // positions are 1-based. A position of 0 or -1 writes nothing.
            byte[] payload = new byte[size];
            // The cast keeps only the low 8 bits of the code. The lookup reads the payload byte
            // back unsigned, so a code above 127 still matches.
            if (fcPosPayload > 0)
                payload[fcPosPayload - 1] = (byte) famCode;
            if (ccPosPayload > 0)
                payload[ccPosPayload - 1] = (byte) custCode;
            // The delegated lookup re-reads mod.txt and applies all of its own filters to this
            // part number, release and payload.
            loadModel(d, rev, payload);
        } catch(Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
            throw new Exception(context.getString(R.string.error_loadingmodels), e);
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    // finds the model by part number, firmware release range and the codes stored in the payload
    private void loadModel(String partNumber, int releaseMajor, byte[] payload) throws Exception {
        // Every row is parsed up to column 40 before the part-number test. A row with too few
        // columns, or a non-numeric release or code column, therefore aborts the whole lookup even
        // when its part number differs.
        BufferedReader reader = null;
        try {
            if (driverFolder == null) {

                return;
            }

            File file = new File(driverFolder, FILE_NAME_MODELS);
            reader = new BufferedReader(new FileReader(file));
            for (String str; (str = reader.readLine()) != null; ) {
                String[] fields = str.split("\t", -1);
                String d = fields[11];
                int rd = Integer.parseInt(fields[2]);
                int ra = Integer.parseInt(fields[3]);
                int ccPosPayload = (fields[37].isEmpty())? -1 :Integer.parseInt(fields[37]);
                int fcPosPayload = (fields[38].isEmpty())? -1 :Integer.parseInt(fields[38]);
                int custCode = (fields[39].isEmpty())? -1 :Integer.parseInt(fields[39]);
                int famCode = (fields[40].isEmpty())? -1 :Integer.parseInt(fields[40]);
                // The part number comparison ignores case, so "ab12" matches a row holding "AB12".
                if (!d.equalsIgnoreCase(partNumber)) {

                    continue;
                }

                // The release range is inclusive at both ends: a row with 2 and 4 accepts releases
                // 2, 3 and 4 and skips 5.
                if (rd > releaseMajor || ra < releaseMajor) {

                    continue;
                }

                // If any one of the four code columns is set, each code that has its position set
                // is checked there. The payload byte is read unsigned, as the codes are written.
                if (!(ccPosPayload < 0) || !(fcPosPayload < 0) || !(custCode < 0) || !(famCode < 0)) {
                    // Example: with family position 10 and family code 200, payload byte index 9
                    // must hold 0xC8; as a signed Java byte that is -56, and -56 & 0xFF is 200. A
                    // payload shorter than a position throws, which clears the model and fails the
                    // lookup.
                    if ((fcPosPayload > 0 && famCode >= 0 && !((payload[fcPosPayload - 1] & 0xFF) == famCode)) ||
                            (ccPosPayload > 0 && custCode >= 0 && !((payload[ccPosPayload - 1] & 0xFF) == custCode))) {

                        continue;
                    }

                }

                // A new Model replaces any candidate from an earlier matching row. The loop stops
                // only at the break below, so a row that is not stopped there can be overwritten by
                // a later match.
                model = new Model();
                // Column 0 is parsed without a blank check, so it must hold a number on every row
                // that reaches this point.
                model.setIdModello(Integer.parseInt(fields[0]));
                if (!fields[1].equals("")) {
                    model.setCodiceModello(fields[1]);
                }
                if (!fields[2].equals("")) {
                    model.setRevisioneDa(Integer.parseInt(fields[2]));
                }
                if (!fields[3].equals("")) {
                    model.setRevisioneA(Integer.parseInt(fields[3]));
                }
                if (!fields[4].equals("")) {
                    model.setIdFamiglia(Integer.parseInt(fields[4]));
                }
                if (!fields[5].equals("")) {
                    model.setPuntatoreEventi(fields[5]);
                }
                if (!fields[6].equals("")) {
                    model.setContatoriEventi(fields[6]);
                }
                if (!fields[7].equals("")) {
                    model.setComandoReboot(fields[7]);
                }
                if (!fields[8].equals("")) {
                    model.setValoreReboot(fields[8]);
                }
                if (!fields[9].equals("")) {
                    model.setDownloadEventi(Short.parseShort(fields[9]));
                }
                if (!fields[10].equals("")) {
                    model.setIndirizzoModbusParametro(fields[10]);
                }
                if (!fields[11].equals("")) {
                    model.setCodice(fields[11]);
                }
                if (!fields[12].equals("")) {
                    model.setFunzioneLettura(Byte.parseByte(fields[12]));
                }
                if (!fields[13].equals("")) {
                    model.setEventiMax(fields[13]);
                }
                if (!fields[14].equals("")) {
                    model.setEventiLength(fields[14]);
                }
                if (!fields[15].equals("")) {
                    model.setIdComandoResetEventi(Integer.parseInt(fields[15]));
                }
                if (!fields[16].equals("")) {
                    model.setIt(fields[16]);
                }
                if (!fields[17].equals("")) {
                    model.setEn(fields[17]);
                }
                if (!fields[18].equals("")) {
                    model.setFr(fields[18]);
                }
                if (!fields[19].equals("")) {
                    model.setPl(fields[19]);
                }
                if (!fields[20].equals("")) {
                    model.setEs(fields[20]);
                }
                if (!fields[21].equals("")) {
                    model.setRu(fields[21]);
                }
                if (!fields[22].equals("")) {
                    model.setHr(fields[22]);
                }
                if (!fields[23].equals("")) {
                    model.setCs(fields[23]);
                }
                if (!fields[24].equals("")) {
                    model.setDe(fields[24]);
                }
                if (!fields[25].equals("")) {
                    model.setZh(fields[25]);
                }
                if (!fields[26].equals("")) {
                    model.setTr(fields[26]);
                }
                if (!fields[27].equals("")) {
                    model.setRo(fields[27]);
                }
                if (!fields[28].equals("")) {
                    model.setPt(fields[28]);
                }
                if (!fields[29].equals("")) {
                    model.setHu(fields[29]);
                }
                if (!fields[30].equals("")) {
                    model.setEl(fields[30]);
                }
                if (!fields[31].equals("")) {
                    model.setIn(fields[31]);
                }
                if (!fields[32].equals("")) {
                    model.setTh(fields[32]);
                }
                if (!fields[33].equals("")) {
                    model.setIRPort(Byte.parseByte(fields[33]));
                }
                // Passwords, payload positions and codes are copied only when the customer
                // position and both codes are set; the family position is not part of this test.
                // Otherwise the Model keeps whatever defaults it has for them.
                if (!(ccPosPayload < 0) && !(custCode < 0) && !(famCode < 0)) {
                    if (!fields[34].equals("")) {
                        model.setPswEn(fields[34]);
                    }
                    if (!fields[35].equals("")) {
                        model.setPswUser(fields[35]);
                    }
                    if (!fields[36].equals("")) {
                        model.setPswAdv(fields[36]);
                    }
                    if (!fields[37].equals("")) {
                        model.setCcPosPayload(Integer.parseInt(fields[37]));
                    }
                    if (!fields[38].equals("")) {
                        model.setFcPosPayload(Integer.parseInt(fields[38]));
                    }
                    if (!fields[39].equals("")) {
                        model.setCustomerCode(Integer.parseInt(fields[39]));
                    }
                    if (!fields[40].equals("")) {
                        model.setFamilyCode(Integer.parseInt(fields[40]));
                    }
                }

                // Rows with fewer than 43 columns get font position 0 and the supported font list
                // "1,2,3", which the encoding and editing checks read as text.
                if (fields.length >= 43) {
                    if (!fields[41].equals("")) {
                        model.setFPosPayload(Integer.parseInt(fields[41]));
                    }

                    if (!fields[42].equals("")) {
                        model.setSupportedFont(fields[42]);
                    }

                } else {
                    model.setFPosPayload(0);
                    model.setSupportedFont("1,2,3");
                }

                // A font position of 0 means the payload holds no font byte, so the actual font is
                // set to 0. Otherwise the byte at that 1-based position is used as it is, without
                // the 0xFF mask used for the code checks.
                if (model.getFPosPayload() == 0) {
                    model.setActualFont(0);
                } else {
                    model.setActualFont(payload[model.getFPosPayload() - 1]);
                }

                // Both helpers read the font fields set just above, so these two calls must stay
                // after them.
                model.setDevice_encoding(getDeviceStringEncoding());
                model.setStringParametersEditable(stringEditingAllowed());
                // A match with the customer position and both codes set ends the search. A match
                // without them is kept, but the scan goes on and a later match replaces it.
                if (ccPosPayload >= 0 && custCode >= 0 && famCode >= 0) {
                    Log.d("cyvaren.nfc", "[Loader][loadModel()] found model: " + model.getCodiceModello() + " fw: " + releaseMajor + ", f.pos: " + model.getFPosPayload() + ", fonts: " + model.getSupportedFont() + ", actual: " + model.getActualFont() + ", " + model.getDevice_encoding() + ", s-edit: " + model.getStringParametersEditable());

                    break;
                }
            }
        } catch(Exception e) {
            // Clears any partly filled model so that callers never see a half-built result after
            // an error.
            this.model = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);

            throw new Exception(context.getString(R.string.error_loadingmodels), e);
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Keeps a row when any one of its family id, model code or model id equals the model's. A
     * blank id column becomes -1, so a row that gives only a family id applies to every model of
     * that family.
     */
    private void loadMenus() throws Exception {
        try {
            if (driverFolder == null) {

                return;
            }

            // A new map is built on each call, so menus from an earlier load are dropped.
            menus = new LinkedHashMap<>();
            File file = new File(driverFolder, FILE_NAME_MENUS);
            // This reader has no finally block, so it is closed only when the loop finishes
            // without an exception.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String str; (str = reader.readLine()) != null; ) {
                String[] fields = str.split("\t", -1);
                Menu m = new Menu();
                String c = fields[3];
                int idFamiglia = (!fields[0].equals("")) ? Integer.parseInt(fields[0]) : -1;
                String codModello = fields[1];
                int idModello = (!fields[2].equals("")) ? Integer.parseInt(fields[2]) : -1;
                if (!(model.getIdFamiglia() == idFamiglia) && !model.getCodiceModello().equalsIgnoreCase(codModello) &&
                        !(model.getIdModello() == idModello)) {

                    continue;
                }

                if (!fields[0].equals("")) {
                    m.setIdFamiglia(Integer.parseInt(fields[0]));
                }
                if (!fields[1].equals("")) {
                    m.setCodiceModello(fields[1]);
                }
                if (!fields[2].equals("")) {
                    m.setIdModello(Integer.parseInt(fields[2]));
                }
                // Column 3 is stored with no blank check, and it is parsed as a number further
                // down, so it must be numeric on every kept row.
                m.setCodice(c);
                if (!fields[4].equals("")) {
                    m.setIt(fields[4]);
                }
                if (!fields[5].equals("")) {
                    m.setEn(fields[5]);
                }
                if (!fields[6].equals("")) {
                    m.setFr(fields[6]);
                }
                if (!fields[7].equals("")) {
                    m.setPl(fields[7]);
                }
                if (!fields[8].equals("")) {
                    m.setEs(fields[8]);
                }
                if (!fields[9].equals("")) {
                    m.setRu(fields[9]);
                }
                if (!fields[10].equals("")) {
                    m.setHr(fields[10]);
                }
                if (!fields[11].equals("")) {
                    m.setCs(fields[11]);
                }
                if (!fields[12].equals("")) {
                    m.setDe(fields[12]);
                }
                if (!fields[13].equals("")) {
                    m.setZh(fields[13]);
                }
                if (!fields[14].equals("")) {
                    m.setTr(fields[14]);
                }
                if (!fields[15].equals("")) {
                    m.setRo(fields[15]);
                }
                if (!fields[16].equals("")) {
                    m.setPt(fields[16]);
                }
                if (!fields[17].equals("")) {
                    m.setHu(fields[17]);
                }
                if (!fields[18].equals("")) {
                    m.setEl(fields[18]);
                }
                if (!fields[19].equals("")) {
                    m.setIn(fields[19]);
                }
                if (!fields[20].equals("")) {
                    m.setTh(fields[20]);
                }

                // Menus whose numeric code is at or above FIRST_MENU_MODEM are read but not kept;
                // loadParameters applies the same limit to the menu part of parameter codes.
                if (Integer.parseInt(c) < Constants.FIRST_MENU_MODEM) {
                    menus.put(c, m);
                }
            }
            reader.close();
            // An empty result is stored as null, so filterMenus hands callers null rather than an
            // empty map.
            if (menus.isEmpty()) {
                menus = null;
            }
        } catch(Exception e) {
            // Any failure, including a bad number in a row, drops all menus and raises the menu
            // error.
            menus = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);

            throw new Exception(context.getString(R.string.error_loadingmenu), e);
        }
    }

    /**
     * Uses the same model filter as loadMenus, on columns 0 to 2, but keeps every menu code,
     * because there is no FIRST_MENU_MODEM limit here.
     */
    private void loadSubMenus() throws Exception {
        try {
            if (driverFolder == null) {

                return;
            }

            subMenus = new LinkedHashMap<>();
            File file = new File(driverFolder, FILE_NAME_SUBMENUS);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String str; (str = reader.readLine()) != null; ) {
                String[] fields = str.split("\t", -1);
                // The key joins the menu and submenu codes with a dot, for example "12" and "3"
                // give "12.3". A row with fewer than 5 columns throws here, outside the inner try,
                // and fails the whole load.
                String c = fields[3] + "." + fields[4];
                int idFamiglia = (!fields[0].equals("")) ? Integer.parseInt(fields[0]) : -1;
                String codModello = fields[1];
                int idModello = (!fields[2].equals("")) ? Integer.parseInt(fields[2]) : -1;

                if (!(model.getIdFamiglia() == idFamiglia) && !model.getCodiceModello().equalsIgnoreCase(codModello) &&
                        !(model.getIdModello() == idModello)) {

                    continue;
                }

                SubMenu m = new SubMenu();
                // The inner catch skips only rows that have at least 5 columns but fewer than 22;
                // the log line can safely read columns 0 to 4.
                try {
                    if (!fields[0].equals("")) {
                        m.setIdFamiglia(Integer.parseInt(fields[0]));
                    }
                    if (!fields[1].equals("")) {
                        m.setCodiceModello(fields[1]);
                    }
                    if (!fields[2].equals("")) {
                        m.setIdModello(Integer.parseInt(fields[2]));
                    }
                    m.setCodice(fields[3]);
                    m.setSottoCodice(fields[4]);
                    if (!fields[5].equals("")) {
                        m.setIt(fields[5]);
                    }
                    if (!fields[6].equals("")) {
                        m.setEn(fields[6]);
                    }
                    if (!fields[7].equals("")) {
                        m.setFr(fields[7]);
                    }
                    if (!fields[8].equals("")) {
                        m.setPl(fields[8]);
                    }
                    if (!fields[9].equals("")) {
                        m.setEs(fields[9]);
                    }
                    if (!fields[10].equals("")) {
                        m.setRu(fields[10]);
                    }
                    if (!fields[11].equals("")) {
                        m.setHr(fields[11]);
                    }
                    if (!fields[12].equals("")) {
                        m.setCs(fields[12]);
                    }
                    if (!fields[13].equals("")) {
                        m.setDe(fields[13]);
                    }
                    if (!fields[14].equals("")) {
                        m.setZh(fields[14]);
                    }
                    if (!fields[15].equals("")) {
                        m.setTr(fields[15]);
                    }
                    if (!fields[16].equals("")) {
                        m.setRo(fields[16]);
                    }
                    if (!fields[17].equals("")) {
                        m.setPt(fields[17]);
                    }
                    if (!fields[18].equals("")) {
                        m.setHu(fields[18]);
                    }
                    if (!fields[19].equals("")) {
                        m.setEl(fields[19]);
                    }
                    if (!fields[20].equals("")) {
                        m.setIn(fields[20]);
                    }
                    if (!fields[21].equals("")) {
                        m.setTh(fields[21]);
                    }
                    subMenus.put(c, m);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Only the log records the skipped row; loading goes on with the next line.
                    Log.e("cyvaren.nfc", "submenu malformato, id:" + fields[0] + " " + fields[1] + " " + fields[2] + " " + fields[3] + " " + fields[4]);
                }
            }
            reader.close();
            if (subMenus.isEmpty()) {
                subMenus = null;
            }
        } catch (Exception e) {
            subMenus = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);

            throw new Exception(context.getString(R.string.error_loadingmenu), e);
        }
    }

    /**
     * Reads every row with no model filter. Unlike the other loaders, an empty result stays as an
     * empty map rather than null.
     */
    private void loadParametersEnumeration() throws Exception {
        try {
            if (driverFolder == null) {

                return;
            }

            parameterEnumerations = new LinkedHashMap<>();
            File file = new File(driverFolder, FILE_NAME_PARAMETERENUMS);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String str; (str = reader.readLine()) != null; ) {
                String[] fields = str.split("\t", -1);
                // Parsed outside the inner try, so a non-numeric id fails the whole load instead
                // of skipping the row.
                int id = Integer.parseInt(fields[0]);
                List<ParameterEnum> ps = parameterEnumerations.get(id);
                ParameterEnum p = new ParameterEnum();
                // Column 1 must be numeric, because a NumberFormatException is not caught by the
                // inner handler. Label columns are stored even when they are blank.
                try {
                    p.setValore(Integer.parseInt(fields[1]));
                    p.setIt(fields[2]);
                    p.setEn(fields[3]);
                    p.setFr(fields[4]);
                    p.setPl(fields[5]);
                    p.setEs(fields[6]);
                    p.setRu(fields[7]);
                    p.setHr(fields[8]);
                    p.setCs(fields[9]);
                    p.setDe(fields[10]);
                    p.setZh(fields[11]);
                    p.setTr(fields[12]);
                    p.setRo(fields[13]);
                    p.setPt(fields[14]);
                    p.setHu(fields[15]);
                    p.setEl(fields[16]);
                    p.setIn(fields[17]);
                    p.setTh(fields[18]);
                    // The entry is added only after every column is read, so a row that is too
                    // short never leaves a partial entry in a list.
                    if (ps == null) {
                        ps = new ArrayList<>();
                    }
                    ps.add(p);
                    // Putting the same list again each time is harmless; it creates the map entry
                    // on the first value for an id.
                    parameterEnumerations.put(id, ps);
                } catch(ArrayIndexOutOfBoundsException e) {
                    Log.e("cyvaren.nfc", "Parametro enumeratore malformato, id:" + id + " valore:" + fields[1]);
                }
            }
            reader.close();
        } catch(Exception e) {
            parameterEnumerations = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);

            throw new Exception(context.getString(R.string.error_loadingparamtersenumerations), e);
        }
    }

    /**
     * Reads all rows without filtering by model; filterMenuParameterCkb later selects rows by id
     * and bit range.
     */
    private void loadMenuParameterCkb() throws Exception {
        try {
            if (driverFolder == null) {

                return;
            }

            menuParameterCkb = new LinkedHashMap<>();
            File file = new File(driverFolder, FILE_NAME_MENU_PARAMETER_CKB);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String str; (str = reader.readLine()) != null; ) {
                String[] fields = str.split("\t", -1);
                MenuParameterCkb m = new MenuParameterCkb();

                if (!fields[0].equals("")) {
                    m.setIdMenuParameterCkb(Integer.parseInt(fields[0]));
                }
                if (!fields[1].equals("")) {
                    m.setBit(Short.parseShort(fields[1]));
                }
                if (!fields[2].equals("")) {
                    m.setIt(fields[2]);
                }
                if (!fields[3].equals("")) {
                    m.setEn(fields[3]);
                }
                if (!fields[4].equals("")) {
                    m.setFr(fields[4]);
                }
                if (!fields[5].equals("")) {
                    m.setPl(fields[5]);
                }
                if (!fields[6].equals("")) {
                    m.setEs(fields[6]);
                }
                if (!fields[7].equals("")) {
                    m.setRu(fields[7]);
                }
                if (!fields[8].equals("")) {
                    m.setHr(fields[8]);
                }
                if (!fields[9].equals("")) {
                    m.setCs(fields[9]);
                }
                if (!fields[10].equals("")) {
                    m.setDe(fields[10]);
                }
                if (!fields[11].equals("")) {
                    m.setZh(fields[11]);
                }
                if (!fields[12].equals("")) {
                    m.setTr(fields[12]);
                }
                if (!fields[13].equals("")) {
                    m.setRo(fields[13]);
                }
                if (!fields[14].equals("")) {
                    m.setPt(fields[14]);
                }
                if (!fields[15].equals("")) {
                    m.setHu(fields[15]);
                }
                if (!fields[16].equals("")) {
                    m.setEl(fields[16]);
                }
                if (!fields[17].equals("")) {
                    m.setIn(fields[17]);
                }
                if (!fields[18].equals("")) {
                    m.setTh(fields[18]);
                }

                // A blank id or bit leaves the object's default in place, and that default then
                // forms part of the key; a repeated id and bit keeps only the last row.
                menuParameterCkb.put(m.getIdMenuParameterCkb() + "_" + m.getBit(), m);
            }
            reader.close();
            if (menuParameterCkb.isEmpty()) {
                menuParameterCkb = null;
            }
        } catch (Exception e) {
            menuParameterCkb = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);

            throw new Exception(context.getString(R.string.error_loadingmenu), e);
        }
    }

    /**
     * Builds the parameter map for the model and gives each kept parameter an NFC map position.
     * With a map, the k-th kept parameter reads the 16-bit entry at bytes 2k and 2k+1. Without
     * one, positions are running totals of the NFC lengths.
     */
    private void loadParameters(byte[] parameterMap) throws Exception {
        BufferedReader reader = null;
        try {
            if (driverFolder == null) {

                return;
            }

            parameters = new LinkedHashMap<>();
            File file = new File(driverFolder, FILE_NAME_PARAMETERS);
            reader = new BufferedReader(new FileReader(file));
            // Advances only for parameters that are kept, so rows skipped by the model filter or
            // the modem-menu limit take no position.
            int address = 0;
            for (String str; (str = reader.readLine()) != null; ) {
                String[] fields = str.split("\t", -1);
                Parameter p = new Parameter();

                // Same model filter as the menu loaders, but on columns 2, 3 and 4; column 1 is
                // parsed without a blank check and must be numeric.
                int idFamiglia = (!fields[2].equals("")) ? Integer.parseInt(fields[2]) : -1;
                String codModello = fields[3];
                int idModello = (!fields[4].equals("")) ? Integer.parseInt(fields[4]) : -1;
                if (!(model.getIdFamiglia() == idFamiglia) && !model.getCodiceModello().equalsIgnoreCase(codModello) &&
                        !(model.getIdModello() == idModello)) {

                    continue;
                }

                if (!fields[0].equals("")) {
                    p.setIdModelloParametro(Integer.parseInt(fields[0]));
                }
                p.setIdParametro(Integer.parseInt(fields[1]));
                if (!fields[2].equals("")) {
                    p.setIdFamiglia(Integer.parseInt(fields[2]));
                }
                if (!fields[3].equals("")) {
                    p.setCodiceModello(fields[3]);
                }
                if (!fields[4].equals("")) {
                    p.setIdModello(Integer.parseInt(fields[4]));
                }
                if (!fields[5].equals("")) {
                    p.setIdIndirizzoParametro(Integer.parseInt(fields[5]));
                }
                if (!fields[6].equals("")) {
                    p.setIdMenuParametro(Integer.parseInt(fields[6]));
                }
                if (!fields[7].equals("")) {
                    p.setIdMenuParametroCkb(Integer.parseInt(fields[7]));
                }
                if (!fields[8].equals("")) {
                    p.setUM(fields[8]);
                }
                if (!fields[9].equals("")) {
                    p.setTipo(fields[9]);
                }
                if (!fields[10].equals("")) {
                    p.setCodiceParametro(fields[10]);
                }
                if (!fields[11].equals("")) {
                    p.setIndirizzoModbus(fields[11]);
                }
                if (!fields[12].equals("")) {
                    p.setLunghezza(Short.parseShort(fields[12]));
                }
                if (!fields[13].equals("")) {
                    p.setFormato(fields[13]);
                }
                if (!fields[14].equals("")) {
                    p.setIdParametroEnumeratore(Integer.parseInt(fields[14]));
                }
                if (!fields[15].equals("")) {
                    p.setScala(Integer.parseInt(fields[15]));
                }
                if (!fields[16].equals("")) {
                    p.setValoreMin(Long.parseLong(fields[16]));
                }
                if (!fields[17].equals("")) {
                    p.setValoreMax(Long.parseLong(fields[17]));
                }
                if (!fields[18].equals("")) {
                    p.setValoreDefault(fields[18]);
                }
                if (!fields[19].equals("")) {
                    p.setLivelloAccesso(fields[19]);
                }
                if (!fields[20].equals("")) {
                    p.setFunzioneScrittura(Short.parseShort(fields[20]));
                }
                if (!fields[21].equals("")) {
                    p.setMask(fields[21]);
                }
                if (!fields[22].equals("")) {
                    p.setIt(fields[22]);
                }
                if (!fields[23].equals("")) {
                    p.setEn(fields[23]);
                }
                if (!fields[24].equals("")) {
                    p.setFr(fields[24]);
                }
                if (!fields[25].equals("")) {
                    p.setPl(fields[25]);
                }
                if (!fields[26].equals("")) {
                    p.setEs(fields[26]);
                }
                if (!fields[27].equals("")) {
                    p.setRu(fields[27]);
                }
                if (!fields[28].equals("")) {
                    p.setHr(fields[28]);
                }
                if (!fields[29].equals("")) {
                    p.setCs(fields[29]);
                }
                if (!fields[30].equals("")) {
                    p.setDe(fields[30]);
                }
                if (!fields[31].equals("")) {
                    p.setZh(fields[31]);
                }
                if (!fields[32].equals("")) {
                    p.setTr(fields[32]);
                }
                if (!fields[33].equals("")) {
                    p.setRo(fields[33]);
                }
                if (!fields[34].equals("")) {
                    p.setPt(fields[34]);
                }
                if (!fields[35].equals("")) {
                    p.setHu(fields[35]);
                }
                if (!fields[36].equals("")) {
                    p.setEl(fields[36]);
                }
                if (!fields[37].equals("")) {
                    p.setIn(fields[37]);
                }
                if (!fields[38].equals("")) {
                    p.setTh(fields[38]);
                }

                // A row with 40 or more columns and a blank column 39 keeps the Parameter's
                // default password mask; only shorter rows get MASK_ADV_PWD_PROTECTION.
                if(fields.length >= 40) {
                    if(!fields[39].equals("")) {
                        p.setPsw(Integer.parseInt(fields[39]));
                    }
                }
                else{
                    p.setPsw(Constants.MASK_ADV_PWD_PROTECTION);
                }

                // Characters 1 and 2 of the parameter code are taken as the menu number: for
                // "A12034", substring(1, 3) is "12", which gives 12. A code shorter than 3
                // characters or not numeric there fails the whole load.
                if (Integer.parseInt(p.getCodiceParametro().substring(1, 3)) < Constants.FIRST_MENU_MODEM) {
                    if (parameterMap == null) {
                        // Example: if the first two kept parameters have NFC lengths 2 and 4, they
                        // get positions 0 and 2, and the third gets 6.
                        p.setNfcMapPosition(address);
                        address += Utils.getNfcParameterLength(p.getFormato(), p.getLunghezza(), p.getValoreMax());
                    } else {
                        // For a map of 4 bytes, addresses 0 and 2 pass this test and 4 does not.
                        // Parameters after that keep their default position, but they are still
                        // added to the map.
                        if (address + 1 < parameterMap.length) {
                            // The entries are big-endian and unsigned: the bytes 0x01 and 0x2C
                            // give 0x012C, which is 300.
                            int h = (parameterMap[address] & 0xFF) << 8;
                            int l = parameterMap[address + 1] & 0xFF;
                            int n = h | l;
                            p.setNfcMapPosition(n);
                            address += 2;
                        }
                    }
                    // Keyed by the full parameter code; a repeated code replaces the earlier value
                    // but keeps its first slot. Its NFC position has already taken an address, so
                    // the counter has moved on for the parameters that follow.
                    parameters.put(p.getCodiceParametro(), p);
                }
            }
            // Stored as null when empty, so filterParameter and filterParameters return null and
            // getParameters returns null.
            if (parameters.isEmpty()) {
                parameters = null;
            }
        } catch (Exception e) {
            parameters = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);

            throw new Exception(context.getString(R.string.error_loadingparameters), e);
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Applies no filter: it returns the loaded map itself, or null when there are no menus or no
     * load has run.
     */
    public LinkedHashMap<String, Menu> filterMenus() {

        return menus;
    }

    /**
     * Returns the submenus whose menu code equals codiceMenu exactly, in load order, or null when
     * there are none, nothing is loaded, or an error occurs.
     */
    public LinkedHashMap<String, SubMenu> filterSubMenus(String codiceMenu) {
        LinkedHashMap<String, SubMenu> subMenusOut = null;
        try {
            if (subMenus == null) {

                return null;
            }

            subMenusOut = new LinkedHashMap<>();
            for (SubMenu submenu : subMenus.values()) {
                if (submenu.getCodice().equals(codiceMenu)) {
                    // The result is keyed by getCodiceCompleto, not by the key used in the loaded
                    // map.
                    subMenusOut.put(submenu.getCodiceCompleto(), submenu);
                }
            }
            if (subMenusOut.isEmpty()) {
                subMenusOut = null;
            }
        } catch (Exception e) {
            subMenusOut = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }

        return subMenusOut;
    }

    /**
     * Returns the parameters whose menu part of the code equals codiceMenu, or null when there are
     * none or on an error.
     */
    public LinkedHashMap<String, Parameter> filterParameters(String codiceMenu) {
        LinkedHashMap<String, Parameter> parametersOut = null;
        try {
            if (parameters == null) {

                return null;
            }

            parametersOut = new LinkedHashMap<>();
            for (Parameter parameter : parameters.values()) {
                String codParam = parameter.getCodiceParametro();
                // Keeps characters 1 to length minus 3: for "A12034" that is "12". A code of 3
                // characters or fewer throws, and the whole call then returns null.
                codParam = codParam.substring(1, codParam.length() - 3);
                if (codParam.equals(codiceMenu)) {
                    parametersOut.put(parameter.getCodiceParametro(), parameter);
                }
            }
            if (parametersOut.isEmpty()) {
                parametersOut = null;
            }
        } catch (Exception e) {
            parametersOut = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }

        return parametersOut;
    }

    /**
     * Returns null when parameters are not loaded or the code is unknown.
     */
    public Parameter filterParameter(String codiceParametro) {
        Parameter parameterOut = null;
        try {
            if (parameters != null) {
                parameterOut = parameters.get(codiceParametro);
            }
        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }

        return parameterOut;
    }

    /**
     * Returns value-to-label pairs for the parameter's enumerator within the inclusive range
     * minimo..massimo. The result is empty, not null, when there are no enumerations or no list
     * for the id. An unknown code or unloaded parameters throw inside the try, so the method
     * returns null.
     */
    public LinkedHashMap<Integer, String> filterParameterEnum(String codiceParametro, long minimo, long massimo) {
        LinkedHashMap<Integer, String> parametersEnumOut = new LinkedHashMap<>();
        try {
            if (parameterEnumerations != null) {
                int idParametroEnumeratore = parameters.get(codiceParametro).getIdParametroEnumeratore();
                List<ParameterEnum> ps = parameterEnumerations.get(idParametroEnumeratore);
                if (ps != null) {
                    for (ParameterEnum pe : ps) {
                        // Example: with minimo 1 and massimo 3, the values 0 and 4 are left out
                        // and 1, 2 and 3 are kept; a repeated value keeps the label of its last
                        // row.
                        if (pe.getValore() >= minimo && pe.getValore() <= massimo) {
                            parametersEnumOut.put(pe.getValore(), pe.getDescription(culture));
                        }
                    }
                }
            }
        } catch (Exception e) {
            parametersEnumOut = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }

        return parametersEnumOut;
    }

    /**
     * Like filterParameterEnum, but a value is kept only when its image file exists. The value
     * maps to its label and a base64 data URI of the GIF.
     */
    public LinkedHashMap<Integer, String[]> filterParameterGifEnum(String codiceParametro, long minimo, long massimo) {
        LinkedHashMap<Integer, String[]> parametersGifEnumOut = new LinkedHashMap<>();
        try {
            if (parameterEnumerations != null) {
                int idParametroEnumeratore = parameters.get(codiceParametro).getIdParametroEnumeratore();
                List<ParameterEnum> ps = parameterEnumerations.get(idParametroEnumeratore);
                if (ps != null) {
                    for (ParameterEnum pe : ps) {
                        if (pe.getValore() >= minimo && pe.getValore() <= massimo) {
                            // The name is the enumerator id as at least 4 upper-case hex digits
                            // and the value as at least 2: id 26 and value 3 give "Ex001A03.gif".
                            // A value of 300 gives three digits, "12C".
                            File f = new File(imagesFolder, String.format("Ex%04X%02X.gif", parameters.get(codiceParametro).getIdParametroEnumeratore(), pe.getValore()));
                            if (f.exists()) {
                                // The image is converted on each call, so a large enumeration
                                // reads every matching file again each time the method runs.
                                parametersGifEnumOut.put(pe.getValore(), new String[]{pe.getDescription(culture), "data:image/gif;base64," + Utils.convertFileToBase64(f.getAbsolutePath())});
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            parametersGifEnumOut = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }

        return parametersGifEnumOut;
    }

    /**
     * Returns the bit labels for one checkbox group whose bit weight fits below valoreMax, or null
     * when there are none, nothing is loaded, or an error occurs.
     */
    public LinkedHashMap<String, MenuParameterCkb> filterMenuParameterCkb(int idMenuParameterCkb, long valoreMax) {
        LinkedHashMap<String, MenuParameterCkb> menuParameterCkbOut = null;
        try {
            if (menuParameterCkb == null) {

                return null;
            }

            menuParameterCkbOut = new LinkedHashMap<>();
            for (MenuParameterCkb menuParametroCkb : menuParameterCkb.values()) {
                if (menuParametroCkb.getIdMenuParameterCkb() == idMenuParameterCkb) {
                    double t = Math.pow(2, menuParametroCkb.getBit());
                    // A strict test: valoreMax 255 keeps bits 0 to 7, because 128 is below 255 and
                    // 256 is not. valoreMax 256 also keeps only bits 0 to 7.
                    if (t < valoreMax) {
                        menuParameterCkbOut.put(menuParametroCkb.getIdMenuParameterCkb() + "_" + menuParametroCkb.getBit(), menuParametroCkb);
                    }
                }
            }
            if (menuParameterCkbOut.isEmpty()) {
                menuParameterCkbOut = null;
            }
        } catch (Exception e) {
            menuParameterCkbOut = null;
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }

        return menuParameterCkbOut;
    }

    /**
     * Picks the Windows code page used for device strings, from the model's actual font or, when
     * that is FONT_NOT_DEFINED, from the culture and the supported font list.
     */
    private Charset getDeviceStringEncoding()
    {
        // The starting value is also the result for any actual font that no branch below names.
        Charset enc = Charset.forName("windows-1252");

        int actual_font = model.getActualFont();
        String supported_font = model.getSupportedFont();


        // With no actual font, the culture decides and the groups are tried in order: central
        // European languages, then Russian, Greek and Turkish. Each group applies only if the
        // supported font list text contains that font's number.
        if(actual_font == Constants.FONT_NOT_DEFINED) {

            // Example: culture "pl-PL" with a supported list that contains the central-European
            // font number gives windows-1250; without that number the Russian, Greek and Turkish
            // tests also fail, so windows-1252 is used.
            if ((culture.contains("pl") || culture.contains("cs") || culture.contains("hr") || culture.contains("ro") || culture.contains("hu")) && supported_font.contains(String.valueOf(Constants.FONT_CENTRAL_EUROPE))) {
                enc = Charset.forName("windows-1250");
            }
            else {
                if (culture.contains("ru") && supported_font.contains(String.valueOf(Constants.FONT_CIRILLICO))) {
                    enc = Charset.forName("windows-1251");
                } else {
                    if (culture.contains("el") && supported_font.contains(String.valueOf(Constants.FONT_GRECO))) {
                        enc = Charset.forName("windows-1253");
                    } else {
                        if (culture.contains("tr") && supported_font.contains(String.valueOf(Constants.FONT_TURCO))) {
                            enc = Charset.forName("windows-1254");
                        } else {
                            enc = Charset.forName("windows-1252");
                        }
                    }
                }
            }

        }else{
            // With a defined actual font, the font alone decides and the culture is ignored.
            if(actual_font == Constants.FONT_WESTERN_EUROPE){
                enc = Charset.forName("windows-1252");
            }else{
                if(actual_font == Constants.FONT_CIRILLICO){
                    enc = Charset.forName("windows-1251");
                }else{
                    if(actual_font == Constants.FONT_CENTRAL_EUROPE){
                        enc = Charset.forName("windows-1250");
                    }else{
                        if(actual_font == Constants.FONT_TURCO){
                            enc =Charset.forName("windows-1254");
                        }else{
                            // The Chinese and Thai fonts both map to windows-1252 here, the same
                            // as the default.
                            if(actual_font == Constants.FONT_CINESE){
                                enc = Charset.forName("windows-1252");
                            }else{
                                if(actual_font == Constants.FONT_GRECO){
                                    enc =Charset.forName("windows-1253");
                                }else{
                                    if(actual_font == Constants.FONT_THAI){
                                        enc = Charset.forName("windows-1252");
                                    }
                                }
                            }
                        }
                    }
                }

            }


        }

        return enc;
    }

    /**
     * Decides whether string parameters may be edited, from the culture and supported fonts when
     * the payload has no font position, and otherwise from the actual font.
     */
    private boolean stringEditingAllowed()
    {


        String supported_font = model.getSupportedFont();
        // This branch tests the font position, not FONT_NOT_DEFINED as the encoding helper does,
        // so the two helpers can take different paths for the same model.
        if(model.getFPosPayload() ==0){

            // The western group includes "id" and "pt" but not "zh" or "th", so cultures outside
            // the groups listed fall through to false.
            if(culture.contains("it") || culture.contains("en") || culture.contains("de") || culture.contains("fr") || culture.contains("es") || culture.contains("id") || culture.contains("pt") ){
                if(supported_font.contains(String.valueOf(Constants.FONT_WESTERN_EUROPE))) {
                    return true;
                }
            }
            if(culture.contains("pl") || culture.contains("cs") || culture.contains("hr") || culture.contains("ro") || culture.contains("hu") ){
                if(supported_font.contains(String.valueOf(Constants.FONT_CENTRAL_EUROPE))) {
                    return true;
                }
            }
            if(culture.contains("ru") ) {
                if(supported_font.contains(String.valueOf(Constants.FONT_CIRILLICO))) {
                    return true;
                }
            }
            if(culture.contains("el") ) {
                if(supported_font.contains(String.valueOf(Constants.FONT_GRECO))) {
                    return true;
                }
            }
            if(culture.contains("tr") ) {
                if(supported_font.contains(String.valueOf(Constants.FONT_TURCO))) {
                    return true;
                }
            }



        }else{
            // Example: supported list "1,2,3" and actual font 2 give true; actual font 5 gives
            // false.
            if(supported_font.contains(String.valueOf(model.getActualFont()))) {
                return true;
            }
        }

        // Reached when no culture group with its font matched, or the actual font is missing from
        // the supported list.
        return false;
    }
}
