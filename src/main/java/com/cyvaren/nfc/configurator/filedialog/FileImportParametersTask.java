package com.cyvaren.nfc.configurator.filedialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.driver.Loader;
import com.cyvaren.nfc.configurator.driver.Parameter;
import com.cyvaren.nfc.configurator.entity.Token;
import com.cyvaren.nfc.configurator.handler.UIThreadHandler;
import com.cyvaren.nfc.configurator.sam.LovatoApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe da usare in background per l'importazione dei dati di configurazione dal file
 */
public class FileImportParametersTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Each row is split on ';': field [1] is the model id (read from the first row only), [2] the
	 * parameter id, [3] the parameter code, [4] the numeric value and [5] the string value.
	 */
	private final List<String> fileRows;
	private final UIThreadHandler threadHandler;
	private final ProgressDialog _progDialog;
	private final LovatoApplication lovatoApplication;
	private final Token.TOKEN_TYPE token_type_to_send;
	private final Loader driverLoader;
	/**
	 * Both ids are set in doInBackground and read in onPostExecute to pick the "newer" or "older"
	 * message. AsyncTask runs onPostExecute after the background work, so it sees the values set
	 * there.
	 */
	int fileIdModel, appIdModel;
	private List<String> diffParameters;
	
	/**
	 * Costruttore
	 */
	public FileImportParametersTask(Context context,
			List<String> fileRows, String fileName,
			LovatoApplication lovatoApplication,
			UIThreadHandler threadHandler,
			Token.TOKEN_TYPE token_type_to_send, Loader driverLoader) {
		this.fileRows = fileRows;
		this.lovatoApplication = lovatoApplication;
		this.threadHandler = threadHandler;
		this.token_type_to_send = token_type_to_send;
		this.driverLoader = driverLoader;
		// imposto il messaggio di caricamento
        this._progDialog = new ProgressDialog(context);
        this._progDialog.setCanceledOnTouchOutside(false);
        this._progDialog.setMessage(String.format(context.getString(R.string.progress_loading), fileName));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		_progDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// Importo i parametri in background
		LinkedHashMap<String, Parameter> parameters_on_device = lovatoApplication.getParameters();
		// This map replaces the application's parameters. For a file of the same or a newer model,
		// device parameters absent from the file are not carried over. Order is file rows first,
		// then defaults appended.
		LinkedHashMap<String, Parameter> parameters_from_file = new LinkedHashMap<String, Parameter>();
		try
		{
			// leggo la prima riga del file, per identificare il modello
			fileIdModel = Integer.parseInt(fileRows.get(0).split(";")[1]);
			appIdModel = lovatoApplication.getModel().getIdModello();
			diffParameters = new ArrayList<>();
			for(String row : fileRows)
			{
				// leggo riga per riga
				String[] splittedrow = row.split(";");
				int idParametro = Integer.parseInt(splittedrow[2]); // identificativo parametro
				String name = splittedrow[3]; // Codice parametro
				// A missing value column becomes "0" for numeric parameters. A missing string
				// column becomes "".
				String value = "0";
				if (splittedrow.length >= 5)
					value = splittedrow[4];
				String strValue = "";
				if (splittedrow.length > 5)
					strValue = splittedrow[5];
				// cerco il parametro nella lista dei parametri dell'hardware
				Parameter tmpParameter = parameters_on_device.get(name);
				// A match needs both the same code and the same numeric id. Any other row is
				// listed as a difference and not imported.
				if (tmpParameter != null && tmpParameter.getIdParametro() == idParametro)
				{
					// parametro trovato
					if (tmpParameter.getFormato().equals("STR") || tmpParameter.getFormato().equals("STROFF"))
					{
						// è una stringa
						tmpParameter.setStrValue(strValue);
					}
					else
					{
						// non è una stringa
						tmpParameter.setValue(Long.parseLong(value));
					}
					// lo aggiungo alla lista dei parametri da scrivere
					parameters_from_file.put(tmpParameter.getCodiceParametro(), tmpParameter);
				}
				else
				{
					// parametro non trovato, salvo l'elenco per la differenza
					diffParameters.add(name);
				}
			}
			
			// ora se il file è un'versione precedente, allora completo i dati con i valori di default
			if (fileIdModel < appIdModel)
			{
				// scorro tutti i parametri del dispositivo
				for (Map.Entry<String, Parameter> entry : parameters_on_device.entrySet())
				{
					// se un parametro del dispositivo non è stato scritto dal file, allora lo scrivo assegnando il valore di default
					if (!parameters_from_file.containsKey(entry.getKey()))
					{
						// Filled in only when the file comes from an older model. A value is never
						// both read from the file and defaulted.
						Parameter tmpParameter = entry.getValue();
						// For non-string formats the default must parse as a long, otherwise the
						// whole import fails.
						if (tmpParameter.getFormato().equals("STR") || tmpParameter.getFormato().equals("STROFF"))
							tmpParameter.setStrValue(tmpParameter.getValoreDefault());
						else
							tmpParameter.setValue(Long.parseLong(tmpParameter.getValoreDefault()));
						parameters_from_file.put(tmpParameter.getCodiceParametro(), tmpParameter);
						// salvo il parametro per l'elenco delle differenze
						if (!diffParameters.contains(entry.getKey()))
							diffParameters.add(entry.getKey());
					}
				}
			}
			// aggiorno il dizionario dei parametri
			lovatoApplication.setParameters(parameters_from_file);
			return true;
		}
		catch (Throwable e)
		{
			Log.e(this.getClass().getSimpleName(), e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			if (result)
			{
				// dati caricati correttamente
				Message msg = threadHandler.obtainMessage();
				Token token = new Token(token_type_to_send);
				
				token.setParameters(lovatoApplication.getParameters());
				token.setModel(lovatoApplication.getModel());
				token.setDriverLoader(driverLoader);
				token.setInterval(0);
				// The difference text is set only when the models differ. With equal models,
				// unmatched rows are dropped without being reported.
				if (fileIdModel != appIdModel)
				{
					// il file è di un modello diverso, mostro la differenza
					String differr = TextUtils.join(", ", diffParameters);
					if (fileIdModel > appIdModel)
						// il file è più recente dell'app
						token.setText(lovatoApplication.getString(R.string.import_file_newer) + "\n" + differr);
					else
						// il file è più vecchio dell'app
						token.setText(lovatoApplication.getString(R.string.import_file_older) + "\n" + differr);
				}
				msg.obj = token;
				
				// The dialog is dismissed in finally before this delayed message is delivered, 200
				// ms later.
				threadHandler.sendMessageDelayed(msg, 200);
			}
			else
			{
				// fallimento
				Log.d(this.getClass().getSimpleName(), "Fail! ");
			}
		} catch (Exception e) {
			Log.d(this.getClass().getSimpleName(), "Fail: " + e.getLocalizedMessage());
		} finally {
			// nascondo il dialog
			_progDialog.dismiss();
		}
	}
}
