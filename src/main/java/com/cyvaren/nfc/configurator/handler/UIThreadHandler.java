/*
 * Turns tokens posted to the main looper into updates of a WebView-based editor for device
 * parameters that are stored in the byte buffers of an NFC tag image. handleMessage takes the
 * Token from each Message and switches on its type. Page actions render HTML from HtmlCreator into
 * the WebView and then push data to it through javascript: URLs, some of them queued on
 * CustomWebViewClient to run once the page has finished loading. An edited value flows from a page
 * token into a Parameter object, then into the device's parameters buffer and protection buffer,
 * and is sent back to the page as a comma- and semicolon-delimited list. Three pieces of state
 * carry across messages: the last token, driverLoader (set by doStart or by an offline token), and
 * the list of edited parameter codes that keeps rows bold until a write, a save or a file export
 * clears it.
 */
package com.cyvaren.nfc.configurator.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.activity.Sam1Activity;
import com.cyvaren.nfc.configurator.driver.Loader;
import com.cyvaren.nfc.configurator.driver.Menu;
import com.cyvaren.nfc.configurator.driver.MenuParameterCkb;
import com.cyvaren.nfc.configurator.driver.Model;
import com.cyvaren.nfc.configurator.driver.Parameter;
import com.cyvaren.nfc.configurator.driver.SubMenu;
import com.cyvaren.nfc.configurator.entity.Token;
import com.cyvaren.nfc.configurator.entity.Token.TOKEN_TYPE;
import com.cyvaren.nfc.configurator.filedialog.FileDialog;
import com.cyvaren.nfc.configurator.html.CustomWebChromeClient;
import com.cyvaren.nfc.configurator.html.CustomWebViewClient;
import com.cyvaren.nfc.configurator.html.HtmlCreator;
import com.cyvaren.nfc.configurator.nfc.NDEFLovatoMessage;
import com.cyvaren.nfc.configurator.sam.Constants;
import com.cyvaren.nfc.configurator.sam.LovatoApplication;
import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.thread.DownloaderAsync;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler built on the activity's main looper, so each token is handled on the UI thread, where
 * the WebView, the progress bars and the AlertDialogs may be touched directly.
 */
public class UIThreadHandler extends Handler {
    /**
     * Codes of parameters changed through SAVE_VALUE since the last clear; doSaveParameterValue
     * appends without checking for duplicates. UPDATE_READ_PARAMETERS, PARAMETERS_SAVED and a
     * successful file export empty it.
     */
    private final ArrayList<String> codiciParametroModificati;
    private final LovatoApplication lovatoApplication;
    private final WebView webView;
    private final Sam1Activity activity;
    private final Context context;
    /**
     * Last token received; handleMessage assigns it before dispatch because updateNfcParametersBuf
     * reads its type and text to decide whether to show the completion dialog.
     */
    private Token token = null;
    /**
     * Null until a START, PASSWORD_SAVED or LOAD_PARAMETERS_OFFLINE token arrives
     * (doLoadDeviceDetails also creates it on demand); menu, parameter and file handlers call it
     * without their own null test, so one of those tokens has to come first.
     */
    private Loader driverLoader = null;
    /**
     * Kept as a field because page-loading methods queue JavaScript on it, keyed by the same base
     * URL they pass to loadDataWithBaseURL.
     */
    private final CustomWebViewClient customWebViewClient;

    /**
     * Returns true when no edited parameter codes are pending, i.e. every change made since the
     * last clear has been written to the tag or saved to a file.
     */
    public boolean isParamSaved() {
        return this.codiciParametroModificati.isEmpty();
    }

    public UIThreadHandler(Sam1Activity activity, Context context) {
        // Passing the activity's main looper binds message handling to the UI thread whatever
        // thread posts the token.
        super(activity.getMainLooper());
        this.activity = activity;
        this.context = context;
        codiciParametroModificati = new ArrayList<>();

        lovatoApplication = (LovatoApplication)activity.getApplication();

        // The client gets this handler and the application object, and it holds the snippets that
        // addJsOnPageFinished queues for each base URL.
        customWebViewClient = new CustomWebViewClient(context, this, lovatoApplication);

        CustomWebChromeClient customWebChromeClient = new CustomWebChromeClient(context);

        webView = activity.findViewById(R.id.webView);
        webView.setWebViewClient(customWebViewClient);
        webView.setWebChromeClient(customWebChromeClient);

        // No cache and JavaScript on: every page is loaded from a generated HTML string, and every
        // data update after that arrives as a javascript: URL, so scripts must be able to run.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Pauses the UI thread for 5 ms before each token is processed.
            Thread.sleep(5);
            // A message whose obj is null, or whose token has no type, returns without effect.
            token = ((Token)msg.obj);
            if (token == null)
                return;

            TOKEN_TYPE tokenType = token.getTokenType();
            if (tokenType == null)
                return;

            Log.d("cyvaren.nfc", "[UIThreadHandler][handleMessage()] Token: " + token.getTokenType().toString());

            switch (tokenType) {
                // Both types rebuild the driver loader and show the home page.
                case START:
                case PASSWORD_SAVED:
                    doStart();
                    break;
                case LOG_DEBUG:
                    doLogDebug(token.getText());
                    break;
                case MENU_CLICK:
                    doMenuClick(token.getText(),token.getText2());
                    break;
                case SUBMENU_CLICK:
                    doSubmenuClick(token.getText(),token.getText2());
                    break;
                case LOAD_DEVICE_DETAILS:
                        doLoadDeviceDetails();
                    break;
                case SEND_PARAMETERS:
                    doSendParameters();
                    break;
                case SAVE_VALUE:
                    doSaveParameterValue(token.getText(),token.getText2());
                    break;
                case PARAMETER_CLICK:
                    doParameterClick(token.getText());
                    break;
                case DOWNLOAD_DRIVERS:
                    doDownloadDrivers();
                    break;
                // Writes every parameter held by the application into the NFC parameters buffer,
                // creating a device object first if none exists, then renders the parameters page.
                case SEND_PARAMETERS_ALL:
                    updateNfcParametersBuf(lovatoApplication.getParameters());
                    doLoadParametersPage();
                    break;
                case LOAD_HOME_PAGE:
                    doLoadHomePage();
                    break;
                case LOAD_WAIT_PAGE:
                    doLoadWaitPage();
                    break;
                case LOAD_PARAMETERS_PAGE:
                    doLoadParametersPage();
                    break;
                case UPDATE_NFC_TAG:
                    activity.tryUpdateNfcTag(token.getPwd());
                    break;
                case LOAD_INFO_PAGE:
                    doLoadInfoPage();
                    break;
                case LOAD_LOGIN_PAGE:
                    doLoadLoginPage();
                    break;
                // The offline token brings its own loader and parameter map; the loader replaces
                // the current one before the buffer is filled, so later menu and parameter lookups
                // use the offline driver.
                case LOAD_PARAMETERS_OFFLINE:
                    driverLoader = token.getDriverLoader();
                    updateNfcParametersBuf(token.getParameters());
                    doLoadParametersPage();
                    break;
                case IS_BUSY:
                    // The text field carries "true" to ask for the progress bars to be shown with
                    // the given value; any other text leaves them as they are while busy.
                    doIsBusy(token.isBool(), token.getText().equals("true"), token.getInterval());
                    break;
                case IMPORT_FILE_PARAMETERS:
                    doImportFileParameters();
                    break;
                case SAVE_FILE_PARAMETERS:
                    doSaveFileParameters();
                    break;
                case SHARE:
                    doSendFileByMail();
                    break;
                // After the values change, the activity is asked to select the parameters
                // navigation item so the page is rebuilt from the updated buffer.
                case SET_ALL_TO_MAX:
                    doSetAllParametersToMaxValue();
                    activity.selectItem(Constants.NAV_PARAMETER, false);
                    break;
                case SET_ALL_TO_DEFAULT:
                    doSetAllParametersToDefaultValue();
                    //chiedo di tornare alla pagina dei parametri
                    activity.selectItem(Constants.NAV_PARAMETER, false);
                    break;
                case UPDATE_READ_PARAMETERS: //i parametri presenti nel buffer sono stati scritti
                    // The buffer has been written to the tag, so pending edits are forgotten
                    // before the activity rereads the parameters from it.
                    codiciParametroModificati.clear();
                    activity.readParametersFromNfcBuffer();
                    break;
                case PARAMETERS_SAVED: //i parametri presenti nel buffer sono stati salvati
                    codiciParametroModificati.clear();
                    webView.loadUrl("javascript:clearParameterBold()");
                break;
                case OPEN_PARAMETERS_PAGE: //chiedo di tornare alla pagina dei parametri
                    activity.selectItem(Constants.NAV_PARAMETER, true);
                break;

            }
        } catch (Exception ex) {
            // Exceptions from any branch end here and are only logged, so the handler keeps
            // processing the next messages.
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    private  void doWiFiInternet() {
        Log.d(this.getClass().getSimpleName(), "doWiFiInternet");
        try {
            webView.loadDataWithBaseURL("fake://" + "doWiFiInternet", HtmlCreator.getHome(context), "text/html", "UTF-8", null);
            if (lovatoApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('Wi-Fi internet available!')");
            }
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Needs both the general and the location permission checks to pass; the location one is tied
     * to reading the Wi-Fi connection info that selects the download source.
     */
    private void doDownloadDrivers() {
        try {
            if (activity.checkSelfPermission(TOKEN_TYPE.DOWNLOAD_DRIVERS) && activity.checkSelfPermissionLocation(TOKEN_TYPE.DOWNLOAD_DRIVERS)) {

                WifiManager wifiManager = (WifiManager)(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                WifiInfo info = null;

                if (wifiManager != null) {
                    info = wifiManager.getConnectionInfo();
                }

                // When the connected SSID contains a fixed substring, the internal-URL preference
                // is used, otherwise the public one; each falls back to its built-in default when
                // the preference is unset.
                String downloadUrl = (info != null && info.getSSID() != null && info.getSSID().contains("Lovato-Inside")) ?
                        Utils.getPreference(context, "downloadDriverInternalUrl", "http://drivers-internal.example:94/WebDriver/default.aspx?v=1") :
                        Utils.getPreference(context, "downloadDriverUrl", "https://drivers.example/WebDriver/Default.aspx?v=1");

                // The chosen URL is used as a format string with the stored driver version
                // (default "0") as its argument, so the version appears only if the URL holds a %s
                // placeholder; the built-in defaults have none.
                String url = String.format(downloadUrl, Utils.getPreference(context, "driverVersion", "0"));
                URL[] urls = new URL[1];
                urls[0] = new URL(url);
                // DownloaderAsync receives the driver, temp and image folders and is started with
                // a single URL.
                DownloaderAsync downloaderAsync = new DownloaderAsync(activity, lovatoApplication.getDriverFolder(), lovatoApplication.getTmpFolder(), lovatoApplication.getImagesFolder());
                downloaderAsync.execute(urls);
            }
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Opens the file picker for importing a parameter file; the result comes back to the
     * activity's onActivityResult under FILEDIALOG_IMPORT_FILE_PARAMETERS. Nothing happens while
     * busy.
     */
    private void doImportFileParameters() {
        if (lovatoApplication.getIsBusy()) return;

        try {
            if (lovatoApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('Open import file dialog')");
            }

            //indico al threadController che non bisogna chiudere i servizi quando questa activity viene messa in pausa
            lovatoApplication.setCloseThreadsOnPause(false);

            // Copies the loader's current parameters into the application before leaving, so the
            // values the user has edited are still there when the import result is handled.
            lovatoApplication.setParameters(driverLoader.getParameters()); //salvo i parametri modificati

            // Create new Intent
            Intent intent = new Intent(context, FileDialog.class);
            // The picker is fixed to the data folder, cannot change directory or pick folders, and
            // shows only .txt files; SELECTION_MODE 1 is passed through as FileDialog expects it.
            intent.putExtra("CAN_NAVIGATE_PATH", false);
            intent.putExtra("START_PATH", lovatoApplication.getDataFolder());
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("SELECTION_MODE", 1);
            intent.putExtra("FORMAT_FILTER", new String[] { "txt" });

            activity.startActivityForResult(intent, Constants.FILEDIALOG_IMPORT_FILE_PARAMETERS);

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Loads the driver model for the connected device and shows its details page; any exception
     * falls through to a message page titled with the device-unknown string and the exception
     * text.
     */
    private void doLoadDeviceDetails() {
        try {
            if (!activity.checkSelfPermission(TOKEN_TYPE.LOAD_DEVICE_DETAILS))
                return;

            // The loader is created here when no START token has arrived yet, because the model
            // lookup below needs it.
            if (driverLoader == null) //mi servono i driver per il dispositivo
                doStart();

            if (lovatoApplication.getNfcDevice() != null) {
                // A present NFC device means live editing: the connection flag is set and offline
                // editing is turned off, which lets doLoadParametersPage skip its dialogs.
                lovatoApplication.setWiFiCX02Available(true);
                lovatoApplication.setIsOfflineEdit(false);
                byte slaveIdBuf[] = lovatoApplication.getNfcDevice().getSlaveId();
                byte snBuf[] = lovatoApplication.getNfcDevice().getSerialNumberBuf();

                // Byte 0 of the slave id selects the driver and byte 1 is the version; masking
                // with 0xFF keeps a byte such as (byte)0x9C printing as "0x9c" instead of
                // "0xffffff9c".
                String slaveIdHex = String.format("0x%02x", slaveIdBuf[0] & 0xFF);
                byte version = slaveIdBuf[1];
                driverLoader.load(slaveIdHex, version, lovatoApplication.getNfcDevice().getParametersMap(), lovatoApplication.getNfcDevice().getSlaveId()); //carico il modello

                Model model = driverLoader.getModel();

                // With no matching model the device page is not loaded and nothing else changes on
                // screen.
                if (model != null) {
                    // The page is requested first; the scripts queued below for the same base URL
                    // run only after it finishes, so setDevice, setVersion and the rest find their
                    // elements.
                    webView.loadDataWithBaseURL("fake://" + "doLoadDeviceDetails", HtmlCreator.getDevice(context), "text/html", "UTF-8", null);

                    lovatoApplication.setModel(model);

                    //imposto alcuni dati della pagina
                    customWebViewClient.addJsOnPageFinished("fake://" + "doLoadDeviceDetails", "javascript:setDevice('" + Utils.jsEncode(model.getDescription(lovatoApplication.getCulture())) + "')");
                    customWebViewClient.addJsOnPageFinished("fake://" + "doLoadDeviceDetails", "javascript:setVersion('" + version + "')");

                    if (snBuf != null)
                        customWebViewClient.addJsOnPageFinished("fake://" + "doLoadDeviceDetails", "javascript:setSerialNumber('" + Utils.convertToLong(0, snBuf, snBuf.length) + "')");

                    //cerco l'immagine di cui ho bisogno
                    File imgFileName = null;
                    // Image name: slave id, then two-digit family and customer codes, e.g. "0x1a"
                    // with family 5 and customer 12 gives "0x1a0512.gif"; a negative code gives
                    // "0x1axxxx.gif" instead.
                    if (model.getFamilyCode() >= 0 && model.getCustomerCode() >= 0) {
                        imgFileName = new File(lovatoApplication.getImagesFolder(), String.format(Locale.getDefault(), "%s%02d%02d.gif", slaveIdHex, model.getFamilyCode(), model.getCustomerCode()));
                    } else {
                        imgFileName = new File(lovatoApplication.getImagesFolder(), String.format("%sxxxx.gif", slaveIdHex));
                    }

                    if (imgFileName.exists()) {
                        // The image is inlined as a base64 data URI, so the page never needs file
                        // access to the images folder.
                        customWebViewClient.addJsOnPageFinished("fake://" + "doLoadDeviceDetails", "javascript:setImage('data:image/gif;base64," + Utils.convertFileToBase64(imgFileName.getAbsolutePath()) + "')");

                    } else {
                        // Second choice: a generic image named after the slave id alone, e.g.
                        // "0x1a.gif"; if that is missing too, no setImage call is queued.
                        imgFileName = new File(lovatoApplication.getImagesFolder(), String.format("%s.gif", slaveIdHex));

                        if (imgFileName.exists()) {
                            customWebViewClient.addJsOnPageFinished("fake://" + "doLoadDeviceDetails", "javascript:setImage('data:image/gif;base64," + Utils.convertFileToBase64(imgFileName.getAbsolutePath()) + "')");
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
            doLoadMessagePage(context.getString(R.string.device_unknown), ex.getMessage());
        }
    }

    /**
     * Stores the busy flag that other handlers check before acting, then updates the progress
     * bars; exceptions here are ignored without logging.
     */
    private void doIsBusy(boolean isBusy, boolean fillProgressBar, int progressValue) {
        //indico al applicazione che lo stato è occupato
        try {
            lovatoApplication.setIsBusy(isBusy);
            setProgressBar(isBusy, fillProgressBar, progressValue);
        } catch (Exception ex) {

        }
    }

    /**
     * Renders a message page from the given type and description; doLoadDeviceDetails uses it to
     * report failures.
     */
    private void doLoadMessagePage(String type, String description) {
        try {
            webView.loadDataWithBaseURL("fake://" + "doLoadMessagePage", HtmlCreator.getMessage(context, type, description), "text/html", "UTF-8", null);
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    private void doLoadHomePage() {
        try {
            // While busy the current page stays, so an ongoing read or write keeps its progress
            // view.
            if (lovatoApplication.getIsBusy()) return;
            webView.loadDataWithBaseURL("fake://" + "doLoadHomePage", HtmlCreator.getHome(context), "text/html", "UTF-8", null);
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    private void doLoadLoginPage() {
        try {
            webView.loadDataWithBaseURL("fake://" + "doLoadLoginPage", HtmlCreator.getLogin(context), "text/html", "UTF-8", null);
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Renders the top-level menu list of the parameters page, or a dialog when there is neither a
     * connected device nor an offline model to edit.
     */
    private void doLoadParametersPage() {
        StringBuilder menuItems = new StringBuilder();
        try {
            if (lovatoApplication.getIsBusy()) return;

            // Offline editing bypasses both checks, so a driver loaded from
            // LOAD_PARAMETERS_OFFLINE can be edited without a device or model.
            if (!lovatoApplication.isWiFiCX02Available() && !lovatoApplication.isOfflineEdit()) {
                //chiedo all'utente se vuole attivare la WiFi CX.02
                activity.showMaterialDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
                return;
            }

            if (lovatoApplication.getModel() == null && !lovatoApplication.isOfflineEdit()) {
                //chiedo all'utente se vuole creare un modello offline
                activity.showMaterialDialog(Constants.DIALOG_DEVICE_UNKNOWN);
                return;
            }

            // Each menu becomes "code,Mcode,description;", e.g. code "01" with description
            // "General" gives "01,M01,General;", in the order the loader's LinkedHashMap returns
            // them.
            LinkedHashMap<String, Menu> menus = driverLoader.filterMenus();

            for (Menu currentMenu : menus.values()) {
                /* Codice,MCodice,descrizione; */
                menuItems.append(currentMenu.getCodice())
                        .append(",")
                        .append("M").append(currentMenu.getCodice())
                        .append(",")
                        .append(currentMenu.getDescription(lovatoApplication.getCulture()))
                        .append(";");
            }

            // With no menus the page is not loaded at all, leaving the previous page on screen.
            if (!menuItems.toString().equals("")) {
                // setMenu is queued before the load call so that it is in place when the page
                // reports it has finished.
                customWebViewClient.addJsOnPageFinished("fake://parameters_page", "javascript:setMenu('" + Utils.jsEncode(menuItems.toString()) + "')");
                Log.d("cyvaren.nfc" + this.getClass().getSimpleName(), Utils.jsEncode(menuItems.toString()));
                webView.loadDataWithBaseURL("fake://parameters_page", HtmlCreator.getParameters(context), "text/html", "UTF-8", null);
            }

            // This call runs right away, not through the page-finished queue.
            if (lovatoApplication.isDebugEnabled())
                webView.loadUrl("javascript:enableDebug()");

            } catch (Exception ex) {
                Log.e("cyvaren.nfc", ex.getMessage(), ex);
            }
        }

    private void doLoadInfoPage() {
        try {
            webView.loadDataWithBaseURL("fake://" + "doLoadInfoPage", HtmlCreator.getInfo(context), "text/html", "UTF-8", null);
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    private void doLoadWaitPage() {
        try {
            webView.loadDataWithBaseURL("fake://" + "doLoadWaitPage", HtmlCreator.getWait(context), "text/html", "UTF-8", null);
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Writes a line to the page's debug panel when debug is on; otherwise it sends disableDebug,
     * so the panel follows the current setting on every LOG_DEBUG token.
     */
    private void doLogDebug(String message) {
        try {
            if (lovatoApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('" + Utils.jsEncode(message) + "')");
            } else {
                webView.loadUrl("javascript:disableDebug()");
            }
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Fills the page with either the submenus of the clicked menu or, if it has none, its
     * parameters, and in the parameter case reads their current values from the NFC buffer.
     */
    private void doMenuClick(String codiceMenu, String description) {
        StringBuilder subMenuItems = new StringBuilder();
        StringBuilder parameters = new StringBuilder();
        try {
            LinkedHashMap<String, SubMenu> submenus = driverLoader.filterSubMenus(codiceMenu);
            LinkedHashMap<String, Parameter> parametersHash = null;

            boolean isMenuClick = false;

            if (submenus != null) {
                // Submenu rows are "subcode,Pcode.subcode,description;", e.g. code "2" with
                // subcode "F2" gives "F2,P2.F2,description;"; the second field is the id the page
                // sends back on a submenu click.
                for (SubMenu currentSubMenu : submenus.values()) {
                /* F2,Sensore Sicurezza,; */
                    subMenuItems.append(currentSubMenu.getSottoCodice())
                            .append(",")
                            .append("P").append(currentSubMenu.getCodice()).append(".").append(currentSubMenu.getSottoCodice())
                            .append(",")
                            .append(currentSubMenu.getDescription(lovatoApplication.getCulture()))
                            .append(";");
                }
            } else {
                // The busy check applies only to the parameter branch; submenus are still listed
                // while busy.
                if (lovatoApplication.getIsBusy()) return;
                //menu legato a parametri
                parametersHash = driverLoader.filterParameters(codiceMenu);
                if (parametersHash != null) {
                    for (Parameter currentParam : parametersHash.values()) {
                /* key,desc,tipo?; */
                        parameters.append(currentParam.getCodiceParametro())
                                .append(",")
                                .append(currentParam.getCodiceParametro())
                                .append(",")
                                .append(currentParam.getDescription(lovatoApplication.getCulture()))
                                .append(",")
                                .append(";");
                    }
                }
                isMenuClick = true;
            }

            // The filtered set replaces the application's parameter map, so a later SAVE_VALUE can
            // only find parameters of the menu now shown.
            if (parametersHash != null)
                lovatoApplication.setParameters(parametersHash);

            if (!subMenuItems.toString().equals("")) {
                Log.d("cyvaren.nfc", "[UIThreadHandler][doMenuClick] SubMenus: " + Utils.jsEncode(subMenuItems.toString()));
                // Menu code and list are encoded with Utils.jsEncode because they are embedded
                // inside single-quoted JavaScript string literals.
                webView.loadUrl("javascript:setSubMenu('" + Utils.jsEncode(codiceMenu) + "','" + Utils.jsEncode(subMenuItems.toString()) + "')");
            } else if (!parameters.toString().equals("")) {
                Log.d("cyvaren.nfc", "[UIThreadHandler][doMenuClick] Parameters: " + Utils.jsEncode(parameters.toString()));
                webView.loadUrl("javascript:setParameters('" + Utils.jsEncode(codiceMenu) + "','" + Utils.jsEncode(description) + "','" + Utils.jsEncode(parameters.toString()) + "')");
            }

            // Values are read only when the click led to parameters, not submenus;
            // doReadParameters then sends a second setParameters with the values filled in.
            if (isMenuClick && parametersHash != null) //leggo i parametri che sono stati filtrati per menu
                doReadParameters(parametersHash);

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Builds the JSON for the edit popup of one parameter; nothing happens when busy, when the
     * code is unknown, or when the parameter is read-only.
     */
    private void doParameterClick(String codiceParametro) {
        if (lovatoApplication.getIsBusy()) return;

        String idioma = lovatoApplication.getCulture();
        String strPreviousValue = "";

        try {
            Parameter param = driverLoader.filterParameter(codiceParametro);
            if (param == null || param.isReadOnly()) return;

            JSONObject jsonParam = new JSONObject();

            jsonParam.put("codParametro", param.getCodiceParametro());
            jsonParam.put("descParametro", param.getDescription(idioma));
            jsonParam.put("tipo", param.getTipo());
            jsonParam.put("um", param.getUM());
            jsonParam.put("defaultValue",param.getValoreDefault());
            // The scale is sent as a string so the page can convert user input back to raw units
            // the same way doSaveParameterValue does.
            jsonParam.put("scala", String.valueOf(param.getScala())); //scala
            if (param.getTipo().equals("CKB")) { //carico tutti gli elementi da mettere sulle check
                // The all-bits overload lists every check description, giving the popup the full
                // set of bits to offer.
                jsonParam.put("alarmsBitsMenu", getArrayBitsCkb(param.getIdMenuParametroCkb(), param.getValoreMax()));
            }

            if (param.getTipo().equals("COS")) {
                // Raw 0..100 is inductive and larger raw values are capacitive, mirrored around
                // 200: with scale 100, raw 95 gives "0.95" IND and raw 105 gives 200-105=95, also
                // "0.95" CAP.
                if (param.getValue() >= 0 && param.getValue() < 101) {
                    jsonParam.put("cosType", "IND");
                    strPreviousValue = Double.toString(((double)param.getValue())/param.getScala());
                } else {
                    jsonParam.put("cosType", "CAP");
                    strPreviousValue = Double.toString(((double)(200-param.getValue()))/param.getScala());
                }

                jsonParam.put("previousValue", strPreviousValue);

                //valore minimo
                jsonParam.put("minValue", param.getValoreMin());

                //valore masssimo
                jsonParam.put("maxValue", param.getValoreMax());
            } else {
                // String formats send the stored text and no limits; IP values are shown in dotted
                // form through Utils.long2ip.
                if (param.getFormato().equals("STR") || param.getFormato().equals("STROFF")) {
                    jsonParam.put("previousValue", param.getStrValue());
                } else if (param.getTipo().equals("IP")) { /* previousValue IP */
                    strPreviousValue = Utils.long2ip(param.getValue());
                    jsonParam.put("previousValue", strPreviousValue);
                } else { /* previousValue and others */
                    String strDefaultValue = "";
                    // A scale of 1 or less sends raw whole numbers; a larger scale divides value
                    // and limits, e.g. raw 2300 with scale 10 gives "230.0".
                    if (param.getScala() <= 1) {
                        strPreviousValue = Long.toString(param.getValue());

                        //valore minimo
                        jsonParam.put("minValue", param.getValoreMin());

                        //valore masssimo
                        jsonParam.put("maxValue", param.getValoreMax());

                    } else {
                        strPreviousValue = Double.toString(((double)param.getValue())/param.getScala());

                        //valore minimo
                        jsonParam.put("minValue", Double.toString(((double)param.getValoreMin())/param.getScala()));

                        //valore masssimo
                        jsonParam.put("maxValue", Double.toString(((double)param.getValoreMax())/param.getScala()));

                        //valore default
                        try {
                            // The default is rescaled the same way; a default that is not numeric
                            // keeps the raw string already stored under defaultValue.
                            strDefaultValue = Double.toString((Double.parseDouble(param.getValoreDefault()))/param.getScala());
                            jsonParam.put("defaultValue",strDefaultValue);
                        } catch (NumberFormatException ex) {
                            Log.e("cyvaren.nfc", ex.getMessage(), ex);
                        }
                    }

                    jsonParam.put("previousValue", strPreviousValue);
                }
            }

            // A placeholder string is stored here and replaced below by the enumeration text, so
            // the array is embedded as JSON and not as a quoted string.
            jsonParam.put("enumeration", "@ENUMERATION@");
            String newJson = "";
            // ENUGIF parameters get entries with a gif field; every other type gets the plain
            // code/description list, which is "[]" when the loader returns no map.
            if (param.getTipo().equals("ENUGIF"))
                newJson = getJsonStringFromHash(driverLoader.filterParameterGifEnum(param.getCodiceParametro(), param.getValoreMin(), param.getValoreMax()));
            else
                newJson = getJsonArrayFromHash(driverLoader.filterParameterEnum(param.getCodiceParametro(), param.getValoreMin(), param.getValoreMax()));

            newJson = jsonParam.toString().replace("\"@ENUMERATION@\"", newJson);
            // Single quotes are escaped because the JSON travels inside a single-quoted JavaScript
            // argument.
            webView.loadUrl("javascript:showPopup('" + newJson.replace("'", "\\'") + "')");
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Decodes each parameter's bytes from the device's parameters buffer, stores the value into
     * the matching entry of the application's map and sends one row per parameter to the page.
     */
    private void doReadParameters(LinkedHashMap<String, Parameter> parameters) {
        String strValue = "";
        StringBuilder parametersItems = new StringBuilder();
        // The device must be set before this call; this line sits outside the try, so a missing
        // device ends the handler in handleMessage's catch.
        byte[] nfcParametersBuf = lovatoApplication.getNfcDevice().getParametersBuf();

        try {
            for (Parameter parameter : parameters.values()) {
                strValue = "";
                Parameter nfcParameter = lovatoApplication.getParameters().get(parameter.getCodiceParametro());
                String parameterTipo = parameter.getTipo();
                StringBuilder alarmsBitsMenu = new StringBuilder();
                String formato = parameter.getFormato();
                String tipo = parameter.getTipo();
                // Position and byte length inside the buffer come from the driver's map position
                // and from Utils.getNfcParameterLength, which uses format, declared length and
                // maximum value.
                int parameterLength = Utils.getNfcParameterLength(formato, parameter.getLunghezza(), parameter.getValoreMax());
                int parameterPosition = parameter.getNfcMapPosition();

                // A parameter missing from the application's map still gets a row, with an empty
                // value and no bits.
                if (nfcParameter != null) {
                    // an error on a single parameter leaves its value empty and goes on with the others
                    try {
                        long nfcValue;
                        if (parameterTipo.equals("CKB")) { //carico tutti gli elementi da mettere sulle check
                            // Check-box rows list the descriptions of the set bits, each followed
                            // by "|", e.g. "Alarm A|Alarm C|".
                            JSONArray indexArray = getArrayBitsCkb(parameter.getIdMenuParametroCkb(), Utils.getData(nfcParametersBuf, parameterPosition, parameterLength, formato), parameter.getValoreMax());
                            for (int i = 0; i < indexArray.length(); i++) {
                                alarmsBitsMenu.append(indexArray.get(i).toString());
                                alarmsBitsMenu.append("|");
                            }
                        }

                        if (parameter.getTipo().equals("COS")) { //scarico il COS e se è in CAP o IND capisco come somma

                            nfcValue = Utils.getData(nfcParametersBuf, parameterPosition, parameterLength, formato);

                            // Same inductive/capacitive split as in doParameterClick, with the
                            // suffix " IND" or " CAP" added to the shown value.
                            if (nfcValue >= 0 && nfcValue < 101) {
                                strValue = Double.toString(((double) nfcValue) / parameter.getScala()) + " IND";
                            } else {
                                strValue = Double.toString(((double) (200 - nfcValue)) / parameter.getScala()) + " CAP";
                            }

                            nfcParameter.setValue(nfcValue);

                        } else {
                            String nfcStrValue = "";

                            // parserizzazione dei par stringa
                            if (parameter.getFormato().equals("STR") || parameter.getFormato().equals("STROFF")) {
                                // String values are decoded using the model's device encoding, so
                                // a model must be loaded here.
                                nfcStrValue = Utils.getStrData(nfcParametersBuf, parameterPosition, parameterLength, formato, tipo, driverLoader.getModel().getDevice_encoding());
                                nfcParameter.setStrValue(nfcStrValue);

                            } else { //fine parserizzazione par stringa
                                nfcValue = Utils.getData(nfcParametersBuf, parameterPosition, parameterLength, formato);

                                // A scale of 1 or less shows the raw integer; otherwise the value
                                // is divided, e.g. raw 55 with scale 10 shows "5.5".
                                if (parameter.getScala() <= 1) {
                                    nfcStrValue = Long.toString(nfcValue);
                                }
                                else
                                    nfcStrValue = Double.toString(((double) nfcValue) / parameter.getScala());

                                nfcParameter.setValue(nfcValue);
                            }

                            // getParsedValue may replace the number with a label such as "OFF" or
                            // add the unit.
                            strValue = getParsedValue(nfcStrValue, parameter);
                        }
                    } catch (Exception ex) {
                        Log.e("cyvaren.nfc", ex.getMessage(), ex);
                    }
                }

                // Codice,Descrizione,Valore,Tipo,BitsJSON;
                boolean isReadOnly = parameter.isReadOnly();
                //video non scrivibili dal cx02 se hardware < 2.0
                if ((parameter.getFormato().equals("STR") || parameter.getFormato().equals("STROFF")) && !driverLoader.getModel().getStringParametersEditable())
                    isReadOnly = true;

                // Row layout: code, code again, description, display value, type, bits, then "RO"
                // or "RW", closed by ";".
                parametersItems.append(parameter.getCodiceParametro()).append(",");
                parametersItems.append(parameter.getCodiceParametro()).append(",");
                parametersItems.append(parameter.getDescription(lovatoApplication.getCulture())).append(",");
                parametersItems.append(strValue).append(",");
                parametersItems.append(parameterTipo).append(",");
                parametersItems.append(alarmsBitsMenu).append(",");
                parametersItems.append(((isReadOnly) ? "RO" : "RW")).append(";");
            }

            Log.d("cyvaren.nfc", "[UIThreadHandler][doReadParameters] Parameters: " + Utils.jsEncode(parametersItems.toString()));
            // Empty menu code and description tell the page to refresh the values of the rows
            // already on screen.
            webView.loadUrl("javascript:setParameters('','','" + Utils.jsEncode(parametersItems.toString()) + "')");

            //coloro di bold i parametri che hanno subito una modifica
            for (String codiceParametro : codiciParametroModificati) {
                // Parameters edited earlier keep their bold mark after every redraw until the list
                // is cleared.
                if (parametersItems.toString().contains(codiceParametro))
                    webView.loadUrl("javascript:setParameterBold('" + Utils.jsEncode(codiceParametro) + "')");
            }

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Exports the loader's parameters to a text file after the save permission check; nothing
     * happens while busy.
     */
    private void doSaveFileParameters() {
        if (lovatoApplication.getIsBusy()) return;

        try {
            if (lovatoApplication.isDebugEnabled()) {
                webView.loadUrl("javascript:enableDebug()");
                webView.loadUrl("javascript:writeDebug('Open save file dialog')");
            }

            if (activity.checkSelfPermission(TOKEN_TYPE.SAVE_FILE_PARAMETERS)) {
                // The loader's map replaces the application's, so the export covers every
                // parameter of the driver, not just the current menu.
                lovatoApplication.setParameters(driverLoader.getParameters()); //salvo i parametri modificati
                doSaveParametersOnFile(lovatoApplication.getParameters());
            }
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Builds one text line per parameter from the device buffer, then asks for a file name and
     * writes the text into the data folder.
     */
    private void doSaveParametersOnFile(LinkedHashMap<String, Parameter> parameters) {
        StringBuilder parametersItems = new StringBuilder();
        // Values come from the device buffer, not from the Parameter objects, so only edits
        // already written into the buffer are exported.
        byte[] parametersBuf = lovatoApplication.getNfcDevice().getParametersBuf();

        try {
            String mainHeader = "";
            int fwVersion = 1;
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            String appVersion = info.versionName;
            String appName = context.getString(R.string.app_name);
            mainHeader = String.format(";%s %s", appName, appVersion);
            // The header is ";<app name> <version>;FS 1" and is attached only to the first line.
            mainHeader += ";FS " + fwVersion;

            String strValue = "";
            boolean isFirstParam = true;

            for (Parameter parameter : parameters.values()) {
                strValue = "";
                String formato = parameter.getFormato();
                String tipo = parameter.getTipo();
                int parameterLength = Utils.getNfcParameterLength(formato, parameter.getLunghezza(), parameter.getValoreMax());
                int parameterPosition = parameter.getNfcMapPosition();

                try {
                    // Numeric values become "value;" and string values ";text", so they sit in
                    // different fields of the line.
                    if (parameter.getFormato().equals("STR") || parameter.getFormato().equals("STROFF"))
                        strValue = ";" + Utils.getStrData(parametersBuf, parameterPosition, parameterLength, formato, tipo, driverLoader.getModel().getDevice_encoding());
                    else
                        strValue = Utils.getData(parametersBuf, parameterPosition, parameterLength, formato) + ";";

                } catch (Exception ex) {
                    Log.e("cyvaren.nfc", ex.getMessage(), ex);
                }

                parametersItems.append(lovatoApplication.getModel().getCodiceModello()).append(";"); //modello
                parametersItems.append(lovatoApplication.getModel().getIdModello()).append(";"); //id azienda
                parametersItems.append(parameter.getIdParametro()).append(";"); //id parametro
                parametersItems.append(parameter.getCodiceParametro()).append(";"); //codice parametro
                // Example first line: "M1;7;15;P01;123;;App 1.0;FS 1;" followed by CRLF; a value
                // that failed to decode leaves an empty field.
                parametersItems.append(strValue).append((isFirstParam) ? mainHeader : "").append(";"); //valore adimensionale
                parametersItems.append("\r\n"); //capo riga
                isFirstParam = false;
            }

            Date currentTime = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String result = dateFormat.format(currentTime);

            // Suggested name "prm_<model code>_<model id>_<yyyyMMdd_HHmmss>.txt"; the user can
            // change it in the text field.
            final String fileName = String.format("%s_%s_%s_%s.txt", "prm", lovatoApplication.getModel().getCodiceModello(), String.valueOf(lovatoApplication.getModel().getIdModello()), result);

            final String _parametersItems = parametersItems.toString();

            //creo la finestra di dialogo per chiedere il nome del file
            final EditText edittext = new EditText(activity);

            AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.create)
                    .setMessage(R.string.file_getfilename)
                    .setView(edittext)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // The typed name is used as given, appended to the data folder
                                // path after a "/".
                                String value = edittext.getText().toString();
                                Utils.writeToFile(lovatoApplication.getDataFolder() + "/" + value, _parametersItems);

                                //decolorizzo tutti i parametri
                                codiciParametroModificati.clear();
                                webView.loadUrl("javascript:clearParameterBold()");

                                new AlertDialog.Builder(activity)
                                        .setTitle(String.format(context.getString(R.string.file_saved), value))
                                        .setPositiveButton(R.string.dpc_OK, null)
                                        .setCancelable(false)
                                        .show();

                            } catch (Exception ex) {
                                Log.e("cyvaren.nfc", ex.getMessage(), ex);
                            }
                        }
                    }).setNegativeButton(R.string.dpc_cancel, null);

            // The dialog is created before the editor listener is set so the listener can reach
            // its positive button.
            final AlertDialog aDialog = alert.create();

            edittext.setInputType(InputType.TYPE_CLASS_TEXT);
            edittext.setText(fileName);
            edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Pressing Done on the keyboard clicks OK, running the same save path.
                        aDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        handled = true;
                    }
                    return handled;
                }
            });

            aDialog.show();
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Sets every numeric parameter of the loader to its maximum and writes the changed ones into
     * the device buffer; string formats are skipped.
     */
    private void doSetAllParametersToMaxValue() {
        LinkedHashMap<String, Parameter> parameters = driverLoader.getParameters(); //carico i parametri
        byte[] nfcParamsBuf = lovatoApplication.getNfcDevice().getParametersBuf(); //raccolgo il buffer dei parametri
        for (String key: parameters.keySet()) {
            Parameter parameter = parameters.get(key);

            //controllo che sia un parametro
            if (parameter.getFormato().equals("STR") || parameter.getFormato().equals("STROFF"))
                continue;

            // Parameters already at their maximum are left out, so their buffer bytes are not
            // rewritten.
            if (parameter.getValoreMax() == parameter.getValue())
                continue;

            parameters.get(key).setValue(parameter.getValoreMax());
            updateNfcParameterBuf(parameter, nfcParamsBuf);
        }

        //salvo nuovamente i parametri sul dispositivo
        lovatoApplication.getNfcDevice().setParametersBuf(nfcParamsBuf);
    }

    /**
     * Resets the loader's numeric parameters to their defaults in the device buffer, with the same
     * connection and model guards as the parameters page.
     */
    private void doSetAllParametersToDefaultValue() {
        if (!lovatoApplication.isWiFiCX02Available() && !lovatoApplication.isOfflineEdit()) {
            //chiedo all'utente se vuole attivare la WiFi CX.02
            activity.showMaterialDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
            return;
        }

        if (lovatoApplication.getModel() == null && !lovatoApplication.isOfflineEdit()) {
            //chiedo all'utente se vuole creare un modello offline
            activity.showMaterialDialog(Constants.DIALOG_DEVICE_UNKNOWN);
            return;
        }

        LinkedHashMap<String, Parameter> parameters = driverLoader.getParameters(); //carico i parametri
        byte[] nfcParamsBuf = lovatoApplication.getNfcDevice().getParametersBuf(); //raccolgo il buffer dei parametri

        for (String key: parameters.keySet()) {
            Parameter parameter = parameters.get(key);

            //controllo che sia un parametro
            if (parameter == null || parameter.getFormato().equals("STR") || parameter.getFormato().equals("STROFF"))
                continue;

            // The default must parse as a whole number; otherwise Long.parseLong throws, the loop
            // stops and the exception reaches handleMessage's catch.
            if (Long.parseLong(parameter.getValoreDefault()) != parameter.getValue()) { //è cambiato qualcosa
                parameter.setValue(Long.parseLong(parameter.getValoreDefault()));

                //salvo nel tree del modello
                parameters.put(key, parameter);
                updateNfcParameterBuf(parameter, nfcParamsBuf);
            } else if (!parameter.getValoreDefault().equals(parameter.getStrValue())) { //è cambiato qualcosa
                parameter.setStrValue(parameter.getValoreDefault());

                //salvo nel tree del modello
                parameters.put(key, parameter);
                updateNfcParameterBuf(parameter, nfcParamsBuf);
            }
        }

        //salvo nuovamente i parametri sul dispositivo
        lovatoApplication.getNfcDevice().setParametersBuf(nfcParamsBuf);
    }

    /**
     * Applies one value typed in the popup: converts it to raw units, writes it into the buffers,
     * redraws every row of the application's parameter map and marks the parameter bold.
     */
    private void doSaveParameterValue(String codiceParametro, String strValue) {
        try {
            if (lovatoApplication.getParameters() == null)
                return;

            //codiceParametro è l'id house del parametro
            Parameter parameter = lovatoApplication.getParameters().get(codiceParametro);

            if (parameter == null) //non ho trovato il parametro, impossibile proseguire
                return;

            // COS arrives already as a raw integer from the page; other numbers are multiplied by
            // the scale and rounded, e.g. "23.5" with scale 10 gives 235.
            if (parameter.getTipo().equals("COS"))
                parameter.setValue(Long.parseLong(strValue));
            else if (parameter.getFormato().equals("STR") || parameter.getFormato().equals("STROFF"))
                parameter.setStrValue(strValue);
            else if (parameter.getTipo().equals("IP"))
                parameter.setValue(Utils.ip2long(strValue));
            else
                parameter.setValue(Math.round(Double.valueOf(strValue) * parameter.getScala()));

            //scarico i parametri nel buffer
            byte[] nfcParamsBuf = lovatoApplication.getNfcDevice().getParametersBuf(); //raccolgo il buffer dei parametri
            // The single parameter's bytes are written into the device buffer, and the protection
            // buffer is recomputed in case this was a password parameter.
            updateNfcParameterBuf(parameter, nfcParamsBuf);
            //salvo nuovamente i parametri sul dispositivo
            lovatoApplication.getNfcDevice().setParametersBuf(nfcParamsBuf);
            //aggiorno il buffer della protection
            updateNfcProtectionBuf(lovatoApplication.getParameters(), lovatoApplication.getNfcDevice().getProtectBuf());

            //invio il nuovo valore alla pagina
            //fai un ciclo di tutti i parametri e scrivimeli su pagina
            // 1. Codice,2. Descrizione,3. Valore,4. Tipo,5. BitsJSON: Array di stringhe;
            String parameterTipo = "";
            String nfcStrValue = "";
            StringBuilder parametersItems = new StringBuilder();
            StringBuilder alarmsBitsMenu;
            LinkedHashMap<String, Parameter> parameters = lovatoApplication.getParameters();

            if (parameters != null) {
                for (Parameter nfcParameter : parameters.values()) {
                    nfcStrValue = "";
                    alarmsBitsMenu = new StringBuilder();
                    parameterTipo = nfcParameter.getTipo();

                    // Rows are built from the values now held in the Parameter objects, not from
                    // the buffer as in doReadParameters.
                    if (parameterTipo.equals("CKB")) { //carico tutti gli elementi da mettere sulle check
                        JSONArray indexArray = getArrayBitsCkb(nfcParameter.getIdMenuParametroCkb(), nfcParameter.getValue(), nfcParameter.getValoreMax());
                        for (int i = 0; i < indexArray.length(); i++) {
                            alarmsBitsMenu.append(indexArray.get(i).toString());
                            alarmsBitsMenu.append("|");
                        }
                    }

                    if (nfcParameter.getTipo().equals("COS")) { //scarico il COS e se è in CAP o IND capisco come somma
                        if (nfcParameter.getValue() >=0 && nfcParameter.getValue() < 101) {
                            nfcStrValue = Double.toString(((double)nfcParameter.getValue())/nfcParameter.getScala()) + " IND";
                        } else {
                            nfcStrValue = Double.toString(((double)(200 - nfcParameter.getValue()))/nfcParameter.getScala()) + " CAP";
                        }
                    } else {
                        // parserizzazione dei par stringa
                        if (nfcParameter.getFormato().equals("STR") || nfcParameter.getFormato().equals("STROFF")) {
                            nfcStrValue = nfcParameter.getStrValue();
                        } else { //fine parserizzazione par stringa
                            if (nfcParameter.getScala() <= 1)
                                nfcStrValue = Long.toString(nfcParameter.getValue());
                            else
                                nfcStrValue = Double.toString(((double)nfcParameter.getValue())/nfcParameter.getScala());
                        }
                    }

                    nfcStrValue = getParsedValue(nfcStrValue, nfcParameter);

                    boolean isReadOnly = nfcParameter.isReadOnly();
                    //video non scrivibili dal cx02 se hardware < 2.0
                    if ((nfcParameter.getFormato().equals("STR") || nfcParameter.getFormato().equals("STROFF")) && !driverLoader.getModel().getStringParametersEditable())
                        isReadOnly = true;

                    // Codice,Descrizione,Valore,Tipo,BitsJSON;
                    parametersItems.append(nfcParameter.getCodiceParametro()).append(",");
                    parametersItems.append(nfcParameter.getCodiceParametro()).append(",");
                    parametersItems.append(nfcParameter.getDescription(lovatoApplication.getCulture())).append(",");
                    parametersItems.append(nfcStrValue).append(",");
                    parametersItems.append(parameterTipo).append(",");
                    parametersItems.append(alarmsBitsMenu).append(",");
                    parametersItems.append(((isReadOnly) ? "RO" : "RW")).append(";");
                }
            }

            Log.d("cyvaren.nfc", "[UIThreadHandler][doSaveParameterValue] Parameters: " + Utils.jsEncode(parametersItems.toString()));

            // The code is recorded before the redraw so that it stays bold after later redraws
            // too.
            codiciParametroModificati.add(codiceParametro);

            webView.loadUrl("javascript:setParameters('','','" + Utils.jsEncode(parametersItems.toString()) + "')");

            //coloro di bold il parametro
            webView.loadUrl("javascript:setParameterBold('" + Utils.jsEncode(codiceParametro) + "')");

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }

    }

    /**
     * Opens the file picker to choose a parameter file to send; the result comes back under
     * FILEDIALOG_SEND_FILE_BY_EMAIL. Nothing happens while busy.
     */
    private void doSendFileByMail() {
        if (lovatoApplication.getIsBusy()) return;

        try {
            if (activity.checkSelfPermission(TOKEN_TYPE.SHARE)) {
                if (lovatoApplication.isDebugEnabled()) {
                    webView.loadUrl("javascript:enableDebug()");
                    webView.loadUrl("javascript:writeDebug('Open select file dialog')");
                }

                //indico al threadController che non bisogna chiudere i servizi quando questa activity viene messa in pausa
                lovatoApplication.setCloseThreadsOnPause(false);

                // Create new Intent
                Intent intent = new Intent(context, FileDialog.class);
                intent.putExtra("CAN_NAVIGATE_PATH", false);
                intent.putExtra("START_PATH", lovatoApplication.getDataFolder());
                intent.putExtra("CAN_SELECT_DIR", false);
                intent.putExtra("SELECTION_MODE", 1);
                intent.putExtra("FORMAT_FILTER", new String[] { "txt" });

                activity.startActivityForResult(intent, Constants.FILEDIALOG_SEND_FILE_BY_EMAIL);
            }

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Writes the edited parameters to the tag; in offline editing there is no device to write to,
     * so the connection dialog is shown instead.
     */
    private void doSendParameters() {
        Log.d(this.getClass().getSimpleName(), "doSendParameters");

        if (lovatoApplication.isOfflineEdit()) {
            //chiedo all'utente se vuole attivare la WiFi CX.02
            activity.showMaterialDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
            return;
        }

        try {
            // Both buffers are refreshed from the application's parameters first, so the tag gets
            // every pending edit.
            if (lovatoApplication.getParameters() != null) {
                //fai un ciclo nel array dei parametri e aggiorna il buffer dei parametri
                updateNfcParametersBuf(lovatoApplication.getParameters());
                //aggiorno il buffer della protection
                updateNfcProtectionBuf(lovatoApplication.getParameters(), lovatoApplication.getNfcDevice().getProtectBuf());
            }

            //salvo il nuovo buffer dei parametri sul tag nfc
            byte[] nfcParamsBuf = lovatoApplication.getNfcDevice().getParametersBuf();
            int nfcParamsOffset = lovatoApplication.getNfcDevice().getBpPayloadOffset();
            // The write password is read from bytes 1 and 2 of the protection buffer, where
            // updateNfcProtectionBuf stores the advanced password.
            long nfcWritePwd = Utils.convertToLong(1, lovatoApplication.getNfcDevice().getProtectBuf(), 2);
            byte[] nfcProtectBuf = lovatoApplication.getNfcDevice().getProtectBuf();
            int nfcProtectOffset = lovatoApplication.getNfcDevice().getPrPayloadOffset();
            //tento di salvare la tabella dei parametri
            activity.tryUpdateNfcTag(nfcParamsBuf, nfcParamsOffset, nfcWritePwd, nfcProtectBuf, nfcProtectOffset);

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Writes every given parameter into the device's parameters buffer, creating an empty device
     * object with a buffer just large enough when none exists.
     */
    private void updateNfcParametersBuf(LinkedHashMap<String, Parameter> parameters) {
        byte[] nfcParamsBuf = null;

        if (lovatoApplication.getNfcDevice() == null) {
            //cerco dove parte la protezione
            int nfcParamsBufMaxLength = 0;
            // Buffer size is the largest position plus length, e.g. parameters at 10 with 4 bytes
            // and at 20 with 2 bytes give 22 bytes.
            for (Parameter parameter : parameters.values()) {
                String formato = parameter.getFormato();
                int parameterLength = Utils.getNfcParameterLength(formato, parameter.getLunghezza(), parameter.getValoreMax());

                if ((parameter.getNfcMapPosition() + parameterLength) > nfcParamsBufMaxLength)
                    nfcParamsBufMaxLength = (parameter.getNfcMapPosition() + parameterLength);
            }

            //inizializzo il buffer di default
            lovatoApplication.setNfcDevice(new NDEFLovatoMessage());
            nfcParamsBuf = new byte[nfcParamsBufMaxLength];
        } else {
            //carico i parametri dal device
            nfcParamsBuf = lovatoApplication.getNfcDevice().getParametersBuf();
        }

        for (Parameter parameter : parameters.values()) {
            updateNfcParameterBuf(parameter, nfcParamsBuf);
        }

        //salvo il nuovo buffer dei parametri
        lovatoApplication.getNfcDevice().setParametersBuf(nfcParamsBuf);

        // Only the bulk-load tokens show the completion dialog; the token's text, when present, is
        // added on a second line.
        if (token.getTokenType() == TOKEN_TYPE.SEND_PARAMETERS_ALL || token.getTokenType() == TOKEN_TYPE.LOAD_PARAMETERS_OFFLINE) {
            String messageCaption = String.format(context.getString(R.string.progress_loading), context.getString(R.string.dpc_OK));
            String message = messageCaption + ((token.getText()!= null) ? "\n" + token.getText() : "");
            activity.showMaterialDialog(Constants.DIALOG_GENERIC,message);
        }
    }

    /**
     * Encodes one parameter into the buffer at its map position: UI, UL, SI and SL as integers of
     * the computed length, STR and STROFF with the model's encoding; other formats leave the
     * buffer unchanged.
     */
    private void updateNfcParameterBuf(Parameter parameter, byte[] nfcParamsBuf) {
        String formato = parameter.getFormato();
        short parameterLength = (short)Utils.getNfcParameterLength(formato, parameter.getLunghezza(), parameter.getValoreMax());
        int parameterPosition = parameter.getNfcMapPosition();

        if (formato.equals("UI") || formato.equals("UL") || formato.equals("SI") || formato.equals("SL")) { //valori numerici
            byte valueBuf[] = Utils.fromULToBytes(parameter.getValue(),parameterLength);
            // Position plus length must fit in the buffer, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(valueBuf,0, nfcParamsBuf, parameterPosition, parameterLength);
        } else if (formato.equals("STR") || formato.equals("STROFF")) { //valori stringhe
             byte valueBuf[] = Utils.fromStringToBytes(parameter.getStrValue(), parameterLength, 32, driverLoader.getModel().getDevice_encoding());
                // A null encoding result leaves the previous bytes in place.
                if (valueBuf != null)
                    System.arraycopy(valueBuf, 0, nfcParamsBuf, parameterPosition, parameterLength);
        }
    }

    /**
     * Mirrors the password parameters into the protection buffer; it works only when the model
     * names both password parameters and the buffer exists.
     */
    private void updateNfcProtectionBuf(LinkedHashMap<String, Parameter> parameters, byte[] nfcProtectBuf) {
        //aggiorno il buffer della protection
        if (driverLoader.getModel().getPswEn() != null && driverLoader.getModel().getPswAdv() != null && nfcProtectBuf != null) {
            Parameter paramPwdEn = parameters.get(driverLoader.getModel().getPswEn());
            if (paramPwdEn != null) {
                if (paramPwdEn.getValue() != 0) {
                    // Bit 0x02 of byte 0 follows the enable parameter: any nonzero value sets it
                    // (0x00 becomes 0x02), zero clears it with mask 0xFD.
                    nfcProtectBuf[0] |= 0x02;
                } else {
                    nfcProtectBuf[0] &= 0xFD;
                }
            }

            Parameter paramPwdAdv = parameters.get(driverLoader.getModel().getPswAdv());
            // A zero advanced password leaves bytes 1 and 2 as they were; a nonzero one is encoded
            // as two bytes with Utils.fromULToBytes.
            if (paramPwdAdv != null && paramPwdAdv.getValue() != 0) {
                byte pwdAdvBuf[] =  Utils.fromULToBytes(paramPwdAdv.getValue(),2);
                //copio la psw adv i due byte
                nfcProtectBuf[1] = pwdAdvBuf[0];
                nfcProtectBuf[2] = pwdAdvBuf[1];
            }

            lovatoApplication.getNfcDevice().setProtectBuf(nfcProtectBuf);
        }
    }

    /**
     * Shows the parameters of a submenu and reads their values; nothing happens while busy.
     */
    private void doSubmenuClick(String codiceSubmenu, String description) {
        if (lovatoApplication.getIsBusy()) return;
        StringBuilder parametersItems = new StringBuilder();

        try {
            LinkedHashMap<String, Parameter> parameters = driverLoader.filterParameters(codiceSubmenu);
            if (parameters != null) {
                for (Parameter currentParam : parameters.values()) {
                    /* key,desc,tipo?; */
                    parametersItems.append(currentParam.getCodiceParametro())
                            .append(",")
                            .append(currentParam.getCodiceParametro())
                            .append(",")
                            .append(currentParam.getDescription(lovatoApplication.getCulture()))
                            .append(",")
                            .append(";");
                }
            }

            // As in doMenuClick, the application's map is narrowed to this submenu so later edits
            // are looked up here.
            if (parameters != null)
                lovatoApplication.setParameters(parameters);

            Log.d("cyvaren.nfc", "[UIThreadHandler][doSubmenuClick] Parameters: " + Utils.jsEncode(parametersItems.toString()));
            // Rows are sent with empty values first, then doReadParameters resends them with
            // values.
            webView.loadUrl("javascript:setParameters('" + Utils.jsEncode(codiceSubmenu) + "','" + Utils.jsEncode(description) + "','" + Utils.jsEncode(parametersItems.toString()) + "')");

            //leggo i parametri che sono stati filtrati per submenu
            if (parameters != null)
                doReadParameters(parameters);

        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Builds a new loader on each call, dropping the previous one with any offline parameters it
     * held, then shows the home page.
     */
    private void doStart() {
        try {
            driverLoader = new Loader(lovatoApplication.getDriverFolder(), lovatoApplication.getImagesFolder(), context, lovatoApplication.getCulture());
            doWiFiInternet();
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Builds a JSON array in map order, e.g. {0:"Off",1:"On"} gives [{ "code":"0" , "descr":"Off"
     * },{ "code":"1" , "descr":"On" }]; a null map gives "[]".
     */
    private String getJsonArrayFromHash(LinkedHashMap<Integer, String> hashMap) {
        StringBuilder result = new StringBuilder("[");
        if (hashMap != null) {
            Object[] codes = hashMap.keySet().toArray();
            Object[] values = hashMap.values().toArray();
            for (int i = 0; i < codes.length; i++) {
                result.append("{ \"code\":\"")
                        .append(codes[i])
                        .append("\" ,")
                        .append("  \"descr\":\"")
                        .append(((String) values[i]).replace('\"', '\''))
                        .append("\" }");
                        if (i < (codes.length - 1))
                            result.append(",");
            }
        }

        return result.append("]").toString();
    }

    /**
     * Same array with a third field, gif, taken from the second element of each value array; the
     * first element is the description.
     */
    private String getJsonStringFromHash(LinkedHashMap<Integer, String[]> hashMap) {
        StringBuilder result = new StringBuilder("[");
        if (hashMap != null) {
            Integer[] codes =  hashMap.keySet().toArray(new Integer[0]);
            String[][] values =  hashMap.values().toArray(new String[0][0]);

            for (int i = 0; i < codes.length; i++) {
                result.append("{ \"code\":\"")
                        .append(codes[i])
                        .append("\" ,")
                        .append(" \"descr\":\"")
                        .append(values[i][0].replace('\"', '\''))
                        .append("\" ,")
                        .append(" \"gif\":\"")
                        .append(values[i][1].replace('\"', '\''))
                        .append("\" }");

                if (i < (codes.length - 1))
                    result.append(",");
            }
        }

        return result.append("]").toString();
    }

    /**
     * Replaces the display value with a label when the raw value sits at a boundary, otherwise
     * appends the unit, e.g. "230.0" with unit "V" gives "230.0 V".
     */
    private String getParsedValue(String strValue, Parameter parameter) {
        boolean addUM = true;
        switch (parameter.getTipo()) {
            case "AUTL":
                // AUTL and POTL label the minimum, ONH and OFFH the maximum; OFFLONH labels both,
                // and when minimum equals maximum the ON label wins because it is checked last.
                if (parameter.getValue() == parameter.getValoreMin()) { //aut
                    strValue = "AUT";
                    addUM = false;
                }
                break;
            case "ONH":
                if (parameter.getValue() == parameter.getValoreMax()) { //ON
                    strValue = "ON";
                    addUM = false;
                }
                break;
            case "OFFH":
                if (parameter.getValue() == parameter.getValoreMax()) { //OFF
                    strValue = "OFF";
                    addUM = false;
                }
                break;
            case "OFFL":
                if (parameter.getValue() == parameter.getValoreMin()) { //OFF
                    strValue = "OFF";
                    addUM = false;
                }
                break;
            case "OFFLONH":
                if (parameter.getValue() == parameter.getValoreMin()) { //OFF
                    strValue = "OFF";
                    addUM = false;
                }

                if (parameter.getValue() == parameter.getValoreMax()) { //ON
                    strValue = "ON";
                    addUM = false;
                }
                break;
            case "POTL":
                if (parameter.getValue() == parameter.getValoreMin()) { //POT
                    strValue = "POT";
                    addUM = false;
                }
                break;
            case "IP":
                if (!parameter.getFormato().equals("STR") && !parameter.getFormato().equals("STROFF"))
                    strValue = Utils.long2ip(Long.valueOf(strValue));
                break;
            case "ENUGIF":
            case "ENU":
                // The display text must be an integer, so a scaled value such as "1.5" makes
                // Integer.valueOf throw; a value outside the enumeration gives null.
                strValue = driverLoader.filterParameterEnum(parameter.getCodiceParametro(), parameter.getValoreMin(), parameter.getValoreMax()).get(Integer.valueOf(strValue));
                break;
            case "STROFF":
            case "STR":
                // String types always show the stored text, with the unit still added when one is
                // set.
                strValue = parameter.getStrValue();
                break;
            default:
        }

        if (addUM && parameter.getUM() != null && !parameter.getUM().equals("")) {
            strValue = strValue + " " + parameter.getUM();
        }

        return strValue;
    }

    /**
     * Lists the descriptions of the set bits of a check-box value, looking up entries by keys of
     * the form "<parent id>_<bit index>".
     */
    private JSONArray getArrayBitsCkb(int iIdParent, long inputValue, long maxBit) {
        JSONArray jArray = new JSONArray();

        // Padded to at least 12 binary digits and reversed so character i is bit i, e.g. 5 gives
        // "101000000000": bits 0 and 2.
        String binary = Long.toBinaryString(inputValue);
        binary = Utils.padLeft(binary, 12, '0');
        String reverse = new StringBuffer(binary).reverse().toString();
        LinkedHashMap<String, MenuParameterCkb> menuParameterCkb = driverLoader.filterMenuParameterCkb(iIdParent, maxBit);

        // The number of check entries the loader returns for the parent sets how many bits are
        // tested.
        for (int i = 0; i < menuParameterCkb.size(); i++) {
            if (reverse.charAt(i) == '1')
                jArray.put(menuParameterCkb.get(iIdParent + "_" + i).getDescription(lovatoApplication.getCulture()));
        }

        return jArray;
    }

    /**
     * 0xFFF has the low 12 bits set, so every entry up to the twelfth is listed.
     */
    private JSONArray getArrayBitsCkb(int iIdParent, long maxBit) {
        return getArrayBitsCkb(iIdParent, 0xFFF, maxBit);
    }

    /**
     * Busy with fill shows both bars at the given progress; busy without fill leaves them as they
     * are; not busy hides both. Exceptions are ignored.
     */
    private void setProgressBar(boolean isBusy, boolean fillProgressBar, int progressValue) {
        try {
            ProgressBar pb = activity.findViewById(R.id.progressBar);
            ProgressBar pc = activity.findViewById(R.id.circularProgressBar);

            if (isBusy) {
                if (fillProgressBar) {
                    pb.setVisibility(View.VISIBLE);
                    pb.setProgress(progressValue);

                    pc.setVisibility(View.VISIBLE);
                    pc.setProgress(progressValue);
                }
            } else {
                pb.setVisibility(View.INVISIBLE);
                pc.setVisibility(View.INVISIBLE);
            }

        } catch (Exception ex) {
        }
    }

}
