/*
 * Robolectric tests of the parameters page. After the sample device is read, each test follows the
 * page's link actions: menu click, submenu click, parameter click, save value and set all to max.
 * It then checks two things: the javascript the app sends to the web view and the raw numbers left
 * in the device's parameter buffer. Values are read back at the offset and length SampleDevice
 * gives for each code, so a test sees the bytes that would go to the tag. A row in a script is
 * code, description, shown value, format, options and access, ended by a semicolon.
 */
package com.cyvaren.nfc.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.stubs.SampleDevice;

import org.junit.Test;

import java.nio.charset.Charset;

public class ParametersTest extends AppTest {

    /** The sample device read and its parameters page open, as the device page's link opens it. */
    private void openParameters() {
        launch();
        tap(new SampleDevice().device());
        link("ACTION_OPEN_PARAMETERS_PAGE");
    }

    /**
     * Decodes a STR parameter from the device buffer as windows-1252 text, at the sample's offset
     * and length for that code.
     */
    private String text(String code) {
        return Utils.getStrData(lovato().getNfcDevice().getParametersBuf(), SampleDevice.position(code), SampleDevice.length(code),
                "STR", "STR", Charset.forName("windows-1252"));
    }

    /** The last two scripts: the rows sent again, the edited one among them, then its bold mark. */
    private void assertSavedAndBold(String code, String row) {
        // The two newest scripts are taken by index from the end. The rows script must begin with
        // two empty arguments, so a save that refreshed a particular menu id would not match.
        int count = web().scripts.size();
        assertEquals("javascript:setParameterBold('" + code + "')", web().scripts.get(count - 1));
        String rows = web().scripts.get(count - 2);
        assertTrue(rows, rows.startsWith("javascript:setParameters('','','") && rows.contains(row));
    }

    @Test
    public void browseShowsMenusSubmenusAndTheValuesDecodedFromTheDevice() {
        launch();
        tap(new SampleDevice().device());
        activity.findViewById(R.id.buttonParameters).performClick();
        idle();
        assertEquals("fake://parameters_page", lastPage());
        // The menu list is one string of id,code,name entries, each ended by a semicolon.
        assertTrue(web().scripts.contains("javascript:setMenu('01,M01,Settings;02,M02,Functions;')"));

        link("MENU_CLICK/01/Settings");
        // setSubMenu gets the clicked menu id first, then that menu's submenus in the same
        // id,code,name; form.
        assertEquals("javascript:setSubMenu('01','01,P01.01,Measures;02,P01.02,Options;')", lastScript());

        link("SUBMENU_CLICK/01.01/Measures");
        String rows = lastScript();
        // NUM values are divided by their scale and given a unit, so 2305 gives 230.5 V. Signed
        // values keep their sign, and COS shows a factor with IND. Some rows are matched only up
        // to the format field, so their options and access are not checked there.
        for (String row : new String[]{"P01.01.01,Delay,60 s,NUM,,RW;", "P01.01.02,Nominal voltage,230.5 V,NUM,,RW;",
                "P01.01.03,Temperature offset,-25 C,", "P01.01.04,Energy limit,123456 Wh,", "P01.01.05,Power offset,-5000 W,",
                "P01.01.06,Power factor,0.95 IND,COS,,RW;"})
            assertTrue(rows, rows.contains(row));

        link("SUBMENU_CLICK/01.02/Options");
        rows = lastScript();
        // IP is shown dotted, and ENU and ENUGIF show the label of the stored code. CKB shows the
        // raw number and then the labels of its set bits: 5 is bits 0 and 2, so Alarm A and Alarm
        // C.
        for (String row : new String[]{"P01.02.01,IP address,192.168.1.100,IP,", "P01.02.02,Mode,Low,ENU,",
                "P01.02.03,Wiring,Single-phase,ENUGIF,", "P01.02.04,Alarms,5,CKB,Alarm A|Alarm C|,RW;", "P01.02.05,Device name,PUMP 1,STR,"})
            assertTrue(rows, rows.contains(row));

        link("MENU_CLICK/02/Functions");
        rows = lastScript();
        // Functions has no submenus, so its rows come straight from the menu click. Special
        // formats show a word such as AUT, OFF or POT in place of a number, and a literal percent
        // sign is sent escaped as %25.
        for (String row : new String[]{"P02.01,Start delay,AUT,AUTL,", "P02.02,Pump speed,50 %25,ONH,", "P02.03,Standby time,OFF,OFFH,",
                "P02.04,Restart delay,10 s,OFFL,", "P02.05,Retries,OFF,OFFLONH,", "P02.06,Speed setpoint,POT,POTL,",
                "P02.07,Operating hours,1500 h,NUM,,RO;", "P02.08,Password enable,Disabled,ENU,,RW;"})
            assertTrue(rows, rows.contains(row));
    }

    @Test
    public void readOnlyRowOpensNoPopup() {
        openParameters();
        link("MENU_CLICK/02/Functions");
        // A read-only row must send no script at all, which is why the script count is compared. A
        // writable row opens the popup, with its code as the first JSON field.
        int count = web().scripts.size();
        link("PARAMETER_CLICK/P02.07");
        assertEquals(count, web().scripts.size());
        link("PARAMETER_CLICK/P02.06");
        assertTrue(lastScript().startsWith("javascript:showPopup('{\"codParametro\":\"P02.06\""));
    }

    @Test
    public void editOfEachFormatLandsInTheDeviceBufferAndMarksTheRowBold() {
        openParameters();
        link("MENU_CLICK/01/Settings");
        link("SUBMENU_CLICK/01.01/Measures");
        link("PARAMETER_CLICK/P01.01.02");
        String popup = lastScript();
        // The popup already divides the default, the limits and the current value by the scale of
        // 10: raw 2300, 1000, 6000 and 2305.
        assertTrue(popup, popup.contains("\"defaultValue\":\"230.0\"") && popup.contains("\"minValue\":\"100.0\"")
                && popup.contains("\"maxValue\":\"600.0\"") && popup.contains("\"previousValue\":\"230.5\""));

        // 231.2 times the scale of 10 is stored as 2312, and the row is sent again with the new
        // value.
        link("SAVE_VALUE/P01.01.02/231.2");
        assertEquals(2312, value("P01.01.02"));
        assertSavedAndBold("P01.01.02", "P01.01.02,Nominal voltage,231.2 V,");

        // 0.95 CAP: the page sends COS as 200 - 0.95 * scala
        link("SAVE_VALUE/P01.01.06/105");
        // 105 = 200 - 0.95 * 100, so the scale here is 100. The raw number is stored unchanged and
        // decodes back as 0.95 CAP.
        assertEquals(105, value("P01.01.06"));
        assertSavedAndBold("P01.01.06", "P01.01.06,Power factor,0.95 CAP,");

        link("SUBMENU_CLICK/01.02/Options");
        link("PARAMETER_CLICK/P01.02.02");
        // An ENU popup lists every code with its label. Saving code 2 stores 2, and the row shows
        // High.
        assertTrue(lastScript(), lastScript().contains("\"enumeration\":[{ \"code\":\"0\" ,  \"descr\":\"Off\" },"
                + "{ \"code\":\"1\" ,  \"descr\":\"Low\" },{ \"code\":\"2\" ,  \"descr\":\"High\" }]"));
        link("SAVE_VALUE/P01.02.02/2");
        assertEquals(2, value("P01.02.02"));
        assertSavedAndBold("P01.02.02", "P01.02.02,Mode,High,ENU,");

        // bits 1 and 3 ticked
        link("SAVE_VALUE/P01.02.04/10");
        // 2 + 8 = 10 is stored as the raw bit mask and shown as Alarm B and Alarm D.
        assertEquals(10, value("P01.02.04"));
        assertSavedAndBold("P01.02.04", "P01.02.04,Alarms,10,CKB,Alarm B|Alarm D|,");

        // The value arrives URL-encoded. %20 must become a space before the text is written,
        // padded into the buffer, and read back as PUMP 2.
        link("SAVE_VALUE/P01.02.05/PUMP%202");
        assertEquals("PUMP 2", text("P01.02.05"));
        assertSavedAndBold("P01.02.05", "P01.02.05,Device name,PUMP 2,STR,");
    }

    @Test
    public void aValuePastItsLimitsIsStoredAsTheLimit() {
        openParameters();
        link("MENU_CLICK/01/Settings");
        link("SUBMENU_CLICK/01.01/Measures");
        // 700 is past the 600.0 maximum, so the raw maximum 6000 is stored and the row shows 600.0
        // V.
        link("SAVE_VALUE/P01.01.02/700");
        assertEquals(6000, value("P01.01.02"));
        assertSavedAndBold("P01.01.02", "P01.01.02,Nominal voltage,600.0 V,");
        link("SAVE_VALUE/P01.01.03/-200");
        // -200 is below the lower limit of P01.01.03, and the limit -100 is stored, read back as a
        // signed SI value.
        assertEquals(-100, value("P01.01.03", "SI"));
    }

    @Test
    public void aDecimalValueIsStoredRoundedToTheScale() throws Exception {
        // The driver line of P01.01.02 is changed so its scale is 100 instead of 10. The change
        // comes before openParameters launches the app, so the loaded driver has it.
        editDriver("par.txt", "\tUI\t\t10\t1000\t6000\t2300\t", "\tUI\t\t100\t1000\t6000\t2300\t");
        openParameters();
        link("MENU_CLICK/01/Settings");
        link("SUBMENU_CLICK/01.01/Measures");
        // 10.03 * 100 is 1002.9999999999999 in floating point
        link("SAVE_VALUE/P01.01.02/10.03");
        // 1003, not 1002, shows that the product is rounded rather than truncated.
        assertEquals(1003, value("P01.01.02"));
    }

    @Test
    public void setAllToMaxSetsEveryNumberToItsMaximumAndShowsTheParametersPage() {
        openParameters();
        link("MENU_CLICK/01/Settings");
        link("SUBMENU_CLICK/01.01/Measures");
        // The page count is taken before SET_ALL_TO_MAX, so exactly one reload of the parameters
        // page must follow it.
        int pages = web().pages.size();
        link("SET_ALL_TO_MAX");
        assertEquals(6000, value("P01.01.02"));
        // Each numeric parameter checked is set to its raw maximum: 6000, 99999999 and 3600. The
        // STR name keeps PUMP 1.
        assertEquals(99999999, value("P01.01.04"));
        assertEquals(3600, value("P01.01.01"));
        assertEquals("PUMP 1", text("P01.02.05"));
        assertEquals(pages + 1, web().pages.size());
        assertEquals("fake://parameters_page", lastPage());
    }
}
