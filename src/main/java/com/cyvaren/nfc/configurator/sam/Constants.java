/*
 * Gathers the fixed values the rest of the configurator shares: the log tag and encoding, action
 * names, file-dialog codes and prefixes, driver type and unit codes, parameter flag bits,
 * indicator codes, dialog and navigation ids, font codes, preference keys with their defaults, and
 * culture codes. Every field is static final and set from a constant expression, so the compiler
 * copies its value into each class that uses it, and changing one means rebuilding those classes
 * as well. The nested enum lists the outcomes of a driver download.
 */
package com.cyvaren.nfc.configurator.sam;

public class Constants {

	/**
	 * Constants
	 */
	public final static String LOG_NAME = "cyvaren.nfc";
	public final static String ENCODING_UTF_8 = "UTF-8";
	public final static String MIME_TYPE_HTML = "text/html";
	
	public final static String NO_PASSWORD = "NOPASSWORDATALL123";
	public final static long RECEIVE_TIMEOUT = 500;
	public static final int NODE = 1;
	public final static String TOKENS_SEPARATOR = "/";
	public final static int TOKEN_NO_INTERVAL = -1;
    
	/**
	 * Actions
	 */
	public final static String ACTION_PASSWORD_SAVED = "PASSWORD_SAVED";
	public final static String ACTION_MENU_CLICK = "MENU_CLICK";
	public final static String ACTION_SEND_COMMAND = "SEND_COMMAND";
	public final static String ACTION_PARAMETER_CLICK = "PARAMETER_CLICK";
	public final static String ACTION_SAVE_VALUE = "SAVE_VALUE";
	public final static String ACTION_SEND_PARAMETERS = "SEND_PARAMETERS";
	public final static String ACTION_PARAMETERS_FILE_SAVE = "PARAMETERS_FILE_SAVE";
	public final static String ACTION_EVENT_LOG_SAVE = "EVENT_LOG_SAVE";
	public final static String ACTION_PARAMETERS_FILE_IMPORT = "PARAMETERS_FILE_IMPORT";
	public final static String ACTION_KEEP_ALIVE = "KEEP_ALIVE";
	public final static String ACTION_DOWNLOAD_DRIVERS = "DOWNLOAD_DRIVERS";
	public final static String ACTION_MEASURE_CLICK = "MEASURE_CLICK";
	public final static String ACTION_SUBMENU_CLICK = "SUBMENU_CLICK";
	public final static String ACTION_EVENT_LOG_LOAD_MORE = "EVENT_LOG_LOAD_MORE";
	public final static String ACTION_EVENT_LOG_RESET = "EVENT_LOG_RESET";
	/**
	 * Unlike the other action values, this one keeps the ACTION_ prefix in its text, so code that
	 * matches actions must compare against the constant and not against a string rebuilt from the
	 * other naming pattern.
	 */
	public final static String ACTION_OPEN_PARAMETERS_PAGE = "ACTION_OPEN_PARAMETERS_PAGE";
	public final static String ACTION_PARAMETERS_MENU_DEFAULT = "PARAMETERS_MENU_DEFAULT";
	public final static String ACTION_SHARE = "SHARE";
	public final static String ACTION_SET_ALL_TO_MAX = "SET_ALL_TO_MAX";
	
	public final static int FILEDIALOG_IMPORT_FILE_PARAMETERS = 0;
	public final static int FILEDIALOG_SEND_FILE_BY_EMAIL = 1;
	
	public final static String FILEDIALOG_FILE_PARAMS_PREFIX = "prm";
	public final static String FILEDIALOG_FILE_EVENTS_PREFIX = "evt";
	
	/**
	 * Driver data
	 */
	public static final String COS_TYPE = "COS";
	public static final String ONH_TYPE = "ONH";
	public static final String OFFLONH_TYPE = "OFFLONH";
	public static final String OFFL_TYPE = "OFFL";
	public static final String OFFH_TYPE = "OFFH";
	public static final String ENUGIF_TYPE = "ENUGIF";
	public static final String ENU_TYPE = "ENU";
	public static final String AUTL_TYPE = "AUTL";
	public static final String POTL_TYPE = "POTL";
	public static final String IP_TYPE = "IP";
	public static final String STRING_TYPE = "STR";
	public static final String STRING_OFFSET_TYPE = "STROFF";
	public static final int STRING_OFFSET_VAL = 32;
	
	public static final String SIGNED_INT = "SI";
	public static final String SIGNED_LONG = "SL";
	public static final String UNSIGNED_INT = "UI";
	public static final String UNSIGNED_LONG = "UL";
	
	/**
	 * Each mask is a single bit (0x04 is bit 2, 0x08 bit 3, 0x10 bit 4, 0x20 bit 5), so one flags
	 * value can carry several of them at once and each is tested with a bitwise AND; no mask here
	 * uses bits 0 or 1.
	 */
	public static final int MASK_PARAMETER_READ_ONLY = 0x04;
	public static final int MASK_USER_PWD_PROTECTION = 0x08;
	public static final int MASK_ADV_PWD_PROTECTION = 0x10;
	public static final int MASK_REBOOT_AFTER_CMD_EXE = 0x20;
	/**
	 * 0x10 | 0x08 gives 0x18, so (flags & MASK_ANY_PWD_PROTECTION) != 0 holds when either password
	 * bit is set: flags 0x0C gives 0x08, which is non-zero, while flags 0x24 gives 0, meaning
	 * neither password bit is set.
	 */
	public static final int MASK_ANY_PWD_PROTECTION = MASK_ADV_PWD_PROTECTION | MASK_USER_PWD_PROTECTION;
	
	public static final String UM_V = "V";
	public static final String UM_A = "A";
	public static final String UM_PER = "%";
	public static final String UM_Hz = "Hz";
	public static final String UM_W = "W";
	public static final String UM_KVAR = "kVAr";
	public static final String UM_kW = "kW";
	public static final String UM_KVA = "kVA";
	public static final String UM_Vdc = "Vdc";
	/**
	 * This holds the degree sign alone, with no letter after it.
	 */
	public static final String UM_CELSIUS = "\u00b0";
	public static final String UM_Bar = "Bar";

	public static final String UM_Inductive = "IND";
	public static final String UM_Capacitive = "CAP";
	
	/**
	 * Indicators
	 */
	public static final String INDICATOR_SEVEN_SEGMENTS ="S";
	public static final String INDICATOR_TEXT = "T";
	public static final String INDICATOR_BAR = "B";
	public static final String INDICATOR_BAR_HORIZONTAL = "R";
	public static final String INDICATOR_LABEL = "L";
	public static final String INDICATOR_CHART = "H";
	public static final String INDICATOR_GAUGE_CIRCOLAR = "N";
	public static final String INDICATOR_HARMONICS = "A";
	public static final String INDICATOR_ENUMERATOR = "E";
	public static final String INDICATOR_BUTTON = "BU";
	public static final String INDICATOR_PANEL_BIG = "PB";
	public static final String INDICATOR_PANEL_SMALL = "PS";
	public static final String INDICATOR_IMAGE = "IM";
	public static final String INDICATOR_BOX = "BO";
	public static final String INDICATOR_LINE = "LI";
	public static final String INDICATOR_GAUGE_WITH_CENTRAL_ZERO = "Z";
	public static final String INDICATOR_GAUGE_INDUCTIVE_CAPACITIVE = "F";
	public static final String INDICATOR_GAUGE_HALFCIRCOLAR = "G";
	public static final String INDICATOR_COUNTER = "C";
	public static final int INDICATOR_STEPS = 5;

	/**
	 * Toast messages
	 */
	public final static int TOAST_DURATION_SHORT = 5;
	public final static int TOAST_DURATION_LONG = 10;

	/**
	 * Dialogs
	 */
	public static final int DIALOG_SEND_PARAMETERS_WITH_ERRORS = 9;
	public static final int DIALOG_SEND_PARAMETERS_SUCCESS = 8;
	public static final int DIALOG_PASSWORD_CONFIRMATION = 7;
	public static final int DIALOG_DEVICE_UNKNOWN = 6;
	public static final int DIALOG_NO_DEVICE_CONNECTION = 5;
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS_ALREADY_UPDATED = 4;
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS_FAILED = 3;
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS_SUCCESS = 2;
	public static final int DIALOG_DOWNLOD_DRIVER_PROGRESS = 1;
	public static final int DIALOG_SAVE_PARAMETERS_PROMPT_FILENAME = 10;
	public static final int DIALOG_GENERIC = 11;
	public static final int DIALOG_PASSWORD_SEND_CONFIRMATION = 12;
	public final static int DIALOG_CONFIRM_OVERWRITE_DATA = 13;
	public static final int DIALOG_CONTACT_UCS_PASSWORD_RECOVERY = 14;
	public static final int DIALOG_CALL_UCS_PASSWORD_RECOVERY = 15;
	public static final int DIALOG_MIGRATE_DATA_FOLDER_Q = 16;
	public final static int DIALOG_GENERIC_CONFIRM = 17;

	/**
	 * Password recovery
	 */
	public static final int PASSWORD_RECOVERY_DIALOG = 3;
	
	
	/**
	 * Preferences constants
	 */
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_DEVICE_IP_ADDRESS = "deviceIpAddress";
	public static final String PREF_DEVICE_PORT = "devicePort";
	public static final String PREF_DEVICE_KEEP_ALIVE = "deviceKeepAlive";
	public static final String PREF_CONNECTION_TIMEOUT = "connectionTimeout";
	public static final String PREF_MODBUS_ATTEMPTS = "modbusAttempts";
	public static final String PREF_MEASURE_INTERVAL = "measureInterval";
	public static final String PREF_ALARMS_INTERVAL = "alarmInterval";
	public static final String PREF_DRIVER_VERSION = "driverVersion";
	public static final String PREF_DATA_FOLDER = "dataFolder";
	public static final String PREF_EVENT_LOG_NUMBER = "eventLogNumber";
	public static final String PREF_EVENT_LOG_INTERVAL = "eventLogInterval";
	public static final String PREF_DOWNLOAD_DRIVER_URL = "downloadDriverUrl";
	public static final String PREF_DOWNLOAD_DRIVER_INTERNAL_URL = "downloadDriverInternalUrl";
	public static final String PREF_ID_MENU_MEASURE_ALARMS = "idMenuMeasureAlarms";
	
	/**
	 * Preferences default values
	 */
	public static final String PREF_DEFAULT_PASSWORD = "";
	/**
	 * Each default is a String, the numeric ones included, so callers must parse them
	 * (Integer.parseInt on the port default gives 2000); they pair with the keys above by name,
	 * though the internal driver URL default orders its words differently from its key.
	 */
	public static final String PREF_DEFAULT_DEVICE_IP_ADDRESS = "1.2.3.4";
	public static final String PREF_DEFAULT_DEVICE_PORT = "2000";
	public static final String PREF_DEFAULT_DEVICE_KEEP_ALIVE = "10000";
	public static final String PREF_DEFAULT_CONNECTION_TIMEOUT = "10000";
	public static final String PREF_DEFAULT_MODBUS_ATTEMPTS = "5";
	public static final String PREF_DEFAULT_MEASURE_INTERVAL = "2000";
	public static final String PREF_DEFAULT_ALARMS_INTERVAL = "5000";
	public static final String PREF_DEFAULT_DRIVER_VERSION = "0";
	public static final String PREF_DEFAULT_DATA_FOLDER = "Lovato";
	public static final String PREF_DEFAULT_EVENT_LOG_NUMBER = "10";
	public static final String PREF_DEFAULT_EVENT_LOG_INTERVAL = "5000";
	public static final String PREF_DEFAULT_DOWNLOAD_DRIVER_URL = "https://drivers.example/WebDriver/Default.aspx?v=1";
	public static final String PREF_DEFAULT_DOWNLOAD_INTERNAL_DRIVER_URL = "http://203.0.113.26:94/Drivers/default.aspx?v=1";
	public static final String PREF_DEFAULT_ID_MENU_MEASURE_ALARMS = "19";
	
	
	/**
	 * 0x5F is 95 in decimal.
	 */
	public static final int FIRST_MENU_MODEM = 0x5F;
	
	/**
	 *  Supported cultures
	 */
	public static final String CULTURE_EN = "EN";
	/**
	 * The English code above is upper case while all of these are lower case, so String.equals
	 * against "en" misses it; equalsIgnoreCase matches every code here.
	 */
	public static final String CULTURE_IT = "it";
	public static final String CULTURE_CS = "cs";
	public static final String CULTURE_RO = "ro";
	public static final String CULTURE_HR = "hr";
	public static final String CULTURE_RU = "ru";
	public static final String CULTURE_PL = "pl";
	public static final String CULTURE_HU = "hu";
	public static final String CULTURE_FR = "fr";
	public static final String CULTURE_TR = "tr";
	public static final String CULTURE_DE = "de";
	public static final String CULTURE_EL = "el";
	public static final String CULTURE_ES = "es";
	public static final String CULTURE_PT = "pt";
	public static final String CULTURE_TH = "th";
	public static final String CULTURE_IN = "in";
	public static final String CULTURE_ZH = "zh";
	
	/**
	 * Navigation
	 */
	public static final int NAV_HOME = 100;
	/**
	 * Starting from NAV_HOME at 100, the ids step by 10, except NAV_DEF at 145, which sits between
	 * NAV_OPEN and NAV_INFO; every value is distinct.
	 */
	public static final int NAV_PARAMETER = 110;
	public static final int NAV_DRV = 120;
	public static final int NAV_SHARE = 130;
	public static final int NAV_OPEN = 140;
	public static final int NAV_DEF = 145;
	public static final int NAV_INFO = 150;
	
	/**
	 * Fonts
	 */
	public static final int FONT_WESTERN_EUROPE = 1;
	public static final int FONT_CIRILLICO = 2;
	public static final int FONT_CENTRAL_EUROPE = 3;
	public static final int FONT_TURCO = 4;
	public static final int FONT_CINESE = 5;
	public static final int FONT_GRECO = 6;
	public static final int FONT_THAI = 7;
	/**
	 * Font codes run from 0 to 7 without gaps, and since an int field that is never assigned holds
	 * 0, such a field reads as FONT_NOT_DEFINED.
	 */
	public static final int FONT_NOT_DEFINED = 0;
	
	public static final String WIFI_LOVATO_INSIDE = "Lovato-Inside";
	
	/**
	 * Enum download driver result
	 */
	public enum DOWNLOAD_DRIVER_RESULT {
		
		/**
		 * ordinal() does not match value: UNKNOWN has ordinal 0 but value -1, and SUCCESS has
		 * ordinal 1 but value 0, so code that maps numbers to results must choose one of the two
		 * and keep to it.
		 */
		UNKNOWN(-1),
		SUCCESS(0),
		VERSION_UPDATED(1),
		NO_VERSION_SPECIFIED(2);
		
		/**
		 * The constructor sets this once and it is private, so nothing outside the enum can read
		 * it directly.
		 */
		private int value; 
		
		private DOWNLOAD_DRIVER_RESULT(int value) {
	        this.value = value;
	    }
	}
}
