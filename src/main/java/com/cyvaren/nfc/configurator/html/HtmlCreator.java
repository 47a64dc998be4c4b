/*
 * Builds the HTML strings for the app's screens from template files in the assets folder. Each
 * public method loads one template through getHtmlFromAssets, which also fills the layout flags
 * shared by all pages. It then replaces that page's {@@...@@} placeholders with localized string
 * resources or text from the caller. On a failure, such as a missing asset, the method logs the
 * error and returns an empty html page instead of throwing.
 */
package com.cyvaren.nfc.configurator.html;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.sam.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HtmlCreator {
	//region public static methods
	public static String getDevice(Context context) {
		try {
			String document = getHtmlFromAssets(context, "device.html");

            // String.replace substitutes every occurrence, so a placeholder used more than once in
            // the template is filled everywhere.
            document = document.replace("{@@DEVICE_LABEL01@@}", context.getString(R.string.device_label01));
            document = document.replace("{@@DEVICE_LABEL02@@}", context.getString(R.string.device_label02));
			// Placeholder numbers and resource names do not line up one to one: label 03 takes the
			// parameters button text and label 04 takes device_label03.
			document = document.replace("{@@DEVICE_LABEL03@@}", context.getString(R.string.button_parameters));
			document = document.replace("{@@DEVICE_LABEL04@@}", context.getString(R.string.device_label03));
			
	        return document;
			
		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage());
			return "<html><body></body></html>";
		}
	}

    public static String getHome(Context context) {
        try {
            String document = getHtmlFromAssets(context, "home.html");

            document = document.replace("{@@HOME_LABEL01@@}", context.getString(R.string.button_driver));
            document = document.replace("{@@HOME_LABEL02@@}", context.getString(R.string.button_share));

            return document;

        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage());
            return "<html><body></body></html>";
        }
    }
	
	public static String getLogin(Context context) {
		try {
			String document = getHtmlFromAssets(context, "login.html");
			
			document = document.replace("{@@LOGIN_LABEL01@@}", context.getString(R.string.login_label01));
			document = document.replace("{@@LOGIN_LABEL02@@}", context.getString(R.string.login_label02));
			document = document.replace("{@@LOGIN_LABEL03@@}", context.getString(R.string.login_label03));
			document = document.replace("{@@LOGIN_LABEL04@@}", context.getString(R.string.login_label04));
			document = document.replace("{@@LOGIN_LABEL05@@}", context.getString(R.string.login_label05));
			
	        return document;
			
		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage());
			return "<html><body></body></html>";
		}
	}
	
	public static String getMessage(Context context, String titolo, String messaggio) {
		try {
			String document = getHtmlFromAssets(context, "message.html");
			
			document = document.replace("{@@MESSAGE_LABEL01@@}", titolo);
			// A null message still clears the placeholder, so the raw marker does not reach the
			// page.
			if (messaggio != null && messaggio != "")
				document = document.replace("{@@MESSAGE_LABEL02@@}", messaggio);
			else
				document = document.replace("{@@MESSAGE_LABEL02@@}", "");
			
	        return document;
			
		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage());
			return "<html><body></body></html>";
		}
	}
	
	public static String getParameters(Context context) {
		try {
			String document = getHtmlFromAssets(context, "parameters.html");
			
			document = document.replace("{@@TITLE@@}", context.getString(R.string.parameters_title));
			document = document.replace("{@@PARAMETERS_LABEL01@@}", context.getString(R.string.parameters_label01));
			document = document.replace("{@@PARAMETERS_LABEL02@@}", context.getString(R.string.parameters_label02));
			document = document.replace("{@@PARAMETERS_LABEL03@@}", context.getString(R.string.parameters_label03));
			document = document.replace("{@@PARAMETERS_LABEL04@@}", context.getString(R.string.parameters_label04));
			document = document.replace("{@@PARAMETERS_LABEL05@@}", context.getString(R.string.parameters_label05));
			document = document.replace("{@@PARAMETERS_LABEL06@@}", context.getString(R.string.parameters_label06));
			document = document.replace("{@@PARAMETERS_LABEL07@@}", context.getString(R.string.parameters_label07));
			document = document.replace("{@@PARAMETERS_LABEL10@@}", context.getString(R.string.parameters_label10));
			document = document.replace("{@@PARAMETERS_LABEL11@@}", context.getString(R.string.parameters_label11));
			// Labels 12 and 13 reuse the dialog cancel and OK texts.
			document = document.replace("{@@PARAMETERS_LABEL12@@}", context.getString(R.string.dpc_cancel));
			document = document.replace("{@@PARAMETERS_LABEL13@@}", context.getString(R.string.dpc_OK));
			
	        return document;
			
		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage());
			return "<html><body></body></html>";
		}
	}

	public static String getInfo(Context context) {
		try {
			String document;

            // getPackageInfo can throw NameNotFoundException; it is caught below and gives the
            // empty page.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            String appName = context.getString(R.string.app_name);
            Log.i("cyvaren.nfc", "Versione: " + appName);

            // The build line is formatted from this fixed value in epoch milliseconds, so it is
            // the same on every run and does not depend on when the app is installed or opened.
            Date buildDate = new Date(1614847506073L);
            // Day and month names follow the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.getDefault());
            // For versionName "2.1" and versionCode 15, the title is the app name followed by "
            // 2.1 build: 15".
            String title = String.format(appName + " %s build: %d", pinfo.versionName,pinfo.versionCode);
            Log.i("cyvaren.nfc", "title: " + title);

            String build = sdf.format(buildDate);
            Log.i("cyvaren.nfc", "build: " + build);

            // The year comes from the device clock at each call, not from the build value above.
            String company = "© " + context.getString(R.string.company_title) + " " + Calendar.getInstance().get(Calendar.YEAR);
            Log.i("cyvaren.nfc", "company: " + company);

            // The template is loaded only after every value is computed, so a failure in any of
            // them means the asset is never read.
            document = getHtmlFromAssets(context, "info.html");

            document = document.replace("{@@TITLE@@}", title);
			document = document.replace("{@@INFO_LABEL01@@}", build);
			document = document.replace("{@@INFO_LABEL02@@}", company);
			
	        return document;
			
		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage());
			return "<html><body></body></html>";
		}
	}
	
	public static String getWait(Context context) {
		try {
			String document = getHtmlFromAssets(context, "wait.html");
			
            document = document.replace("{@@WAIT_LABEL01@@}", context.getString(R.string.wait_label01));
			
	        return document;
			
		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage());
			return "<html><body></body></html>";
		}
	}
	//endregion
	
	//region private static methods
	/**
	 * Restituisce la stringa della pagina html contenuta negli asset con nome filename.
	 */
	private static String getHtmlFromAssets(Context context, String filename) throws Exception {
		AssetManager assetManager = context.getAssets();
		
		InputStream is = null;
		try {
			// Apro il file HTML dalla posizione assets
	        is = assetManager.open(filename);
	        
	        // Creo un buffer per memorizzare l'HTML
	        StringBuilder htmlContent = new StringBuilder();

            // Leggo il file linea per linea
            String line;
            // InputStreamReader uses the platform default charset, so templates are decoded with
            // it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // readLine drops each line terminator, so appending '\n' makes every line end in '\n'
            // and leaves a trailing newline after the last line.
            while ((line = reader.readLine()) != null) {
				// aggiungo ogni riga al buffer con il suo a capo
                htmlContent.append(line).append('\n');
            }

            String final_content = htmlContent.toString();
            // These flags are filled in every template before the page-specific placeholders, and
            // templates that lack them are left as they are.
            final_content = final_content.replace("{@@IS_PHONE_ADAPTED@@}", Utils.isPhone(context) ? "true" : "false");
            final_content = final_content.replace("{@@USE_ISCROLL_TOOL@@}", "false");
            final_content = final_content.replace("{@@IS_AT_LEAST_HONEYCOMB@@}", "true");

	        return final_content;
		} catch (Exception e) {
			// The exception is rethrown unchanged so the calling public method can log it and fall
			// back to the empty page.
			throw e;
		} finally {
			// The asset stream is closed on success and on failure. If open fails, is stays null
			// and nothing is closed.
			if (is != null)
				is.close();
		}
	}
    //endregion
}
