/*
 * Downloads a driver archive, unpacks it and places its files in the driver and image folders,
 * reporting each step to the activity's dialog. A weak reference keeps the activity from being
 * held by the task. doInBackground probes the given URLs in order, downloads from the first one
 * that answers into tmpFolder, extracts the archive there, copies the text and GIF entries out,
 * then empties tmpFolder. The result field, set on the worker thread, picks the final dialog in
 * onPostExecute.
 */
package com.cyvaren.nfc.configurator.thread;

import android.os.AsyncTask;
import android.util.Log;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.activity.Sam1Activity;
import com.cyvaren.nfc.configurator.entity.GifFileFilter;
import com.cyvaren.nfc.configurator.entity.TextFileFilter;
import com.cyvaren.nfc.configurator.sam.Constants;
import com.cyvaren.nfc.configurator.sam.Decompress;
import com.cyvaren.nfc.configurator.sam.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloaderAsync extends AsyncTask<URL, String, Void> {

	private Constants.DOWNLOAD_DRIVER_RESULT result;
	private WeakReference<Sam1Activity> activityReference;
	private String driverFolder;
	private String tmpFolder;
	private String imagesFolder;

	public DownloaderAsync(Sam1Activity context, String driverFolder, String tmpFolder, String imagesFolder) {

		// Starts as UNKNOWN, so the download branch runs and any failure before SUCCESS ends in
		// the failure dialog.
		this.result = Constants.DOWNLOAD_DRIVER_RESULT.UNKNOWN;

		activityReference = new WeakReference<Sam1Activity>(context);

		this.driverFolder = driverFolder;
		this.tmpFolder = tmpFolder;
		this.imagesFolder = imagesFolder;

	}

	@Override
	protected void onPreExecute() {

		try {

			// Any exception here, such as a cleared activity reference, is only printed, so the
			// background work still starts.
			super.onPreExecute();
			
			activityReference.get().showMaterialDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS);

		} catch (Exception e) {
			
			e.printStackTrace();
			
		}

	}

	@Override
	protected Void doInBackground(URL... url) {

		try {

			File folder = new File(tmpFolder);

			String zipFile = "";

			if (result != Constants.DOWNLOAD_DRIVER_RESULT.SUCCESS) {

				publishProgress(activityReference.get().getString(R.string.da_step1));

				// Svuoto le cartelle di cache

				File[] filesDel = folder.listFiles();

				if (filesDel != null)
					for (File f : filesDel)
						f.delete();

				publishProgress(activityReference.get().getString(R.string.da_step2));

				// Controllo connessione
				boolean connesso = false;
				// An empty URL array makes url[0] throw, which the outer catch turns into UNKNOWN.
				int i = 0;
				// Ultimo URL provato: se nessuno risponde resta l'ultimo della lista
				URL selected = null;

				do {

					// If no URL answers, selected keeps the last one tried, and the download below
					// is still attempted from it.
					selected = url[i];

					InputStream in = null;
					BufferedInputStream buf = null;

					try {

						in = url[i].openConnection().getInputStream();
						buf = new BufferedInputStream(in);

						// Opening the stream is the reachability test; nothing is read before
						// closing.
						buf.close();
						in.close();

						connesso = true;

					} catch (Exception e) {
						Log.e("cyvaren.nfc", e.getMessage(), e);
					}

					if (connesso) {
						Log.d("cyvaren.nfc",url[i].toString() + " raggiungibile");
						break;
					} else {
						Log.d("cyvaren.nfc",url[i].toString() + " non raggiungibile");
					}

					i++;

				} while (i < url.length);

				publishProgress(activityReference.get().getString(R.string.da_step3));

				zipFile = new File(tmpFolder, "driver.zip").getAbsolutePath();

				File f = new File(zipFile);
				if (f.exists())
					f.delete();

				// The resources close in reverse order, so the file is closed before the network
				// stream.
				try (InputStream in = selected.openConnection().getInputStream();
					 BufferedInputStream buf = new BufferedInputStream(in);
					 FileOutputStream fOut = new FileOutputStream(zipFile)) {

					int c;
					byte[] buffer = new byte[1024];
					// Only the c bytes actually read are written, so a short final chunk is not
					// padded.
					while ((c = buf.read(buffer)) != -1)
						fOut.write(buffer, 0, c);

					fOut.flush();
				}

				publishProgress(activityReference.get().getString(R.string.da_step4));

				result = Constants.DOWNLOAD_DRIVER_RESULT.SUCCESS;

			}

			publishProgress(activityReference.get().getString(R.string.da_step5));

			Decompress unzipper = new Decompress(zipFile, tmpFolder);
			unzipper.unzip();

			// The archive is removed once extracted.
			File f = new File(zipFile);
			if (f.exists())
				f.delete();

			publishProgress(activityReference.get().getString(R.string.da_step6));

			File[] listOfFiles = folder.listFiles(new TextFileFilter());

			if (null != listOfFiles)
				for (File txtFile : listOfFiles) {

					// Only the part between the first and second underscore is kept, so
					// "v2_reader.txt" is copied as "reader.txt", while a name with no underscore
					// throws and marks the run as failed.
					String[] txtSplit = txtFile.getName().split("_");

					File newFile = new File(driverFolder, txtSplit[1]);

					Utils.copyFile(txtFile, newFile);

				}

			// Copia delle immagini nella cartella di riferimento

			publishProgress(activityReference.get().getString(R.string.da_step7));

			listOfFiles = folder.listFiles(new GifFileFilter());

			if (null != listOfFiles)
				for (File gifFile : listOfFiles) {

					// Copio il file nella cartella immagini con nome
					// minuscolo

					File newFile = new File(imagesFolder, gifFile.getName().toLowerCase());

					Utils.copyFile(gifFile, newFile);

				}

			String[] fileRemove = folder.list();

			// Only direct entries are deleted, and File.delete fails silently on a non-empty
			// subfolder.
			for (String fileD : fileRemove) {
				f = new File(folder, fileD);

				f.delete();

			}

			publishProgress(activityReference.get().getString(R.string.da_step8));

		} catch (Exception e) {
			e.printStackTrace();
			// drivers not installed, even when the zip was already downloaded
			result = Constants.DOWNLOAD_DRIVER_RESULT.UNKNOWN;
		}

		return null;

	}

	// -- shows the current step in the dialog
	@Override
	protected void onProgressUpdate(String... progress) {

		activityReference.get().setDialogMessage(progress[0]);

	}

	// -- shows the dialog matching the download result
	@Override
	protected void onPostExecute(Void arg) {

		try {

			// Any result other than SUCCESS or VERSION_UPDATED shows the failure dialog.
			switch (result) {
			case SUCCESS:

				activityReference.get().showMaterialDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_SUCCESS);

				break;

			case VERSION_UPDATED:

				activityReference.get().showMaterialDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_ALREADY_UPDATED);

				break;

			default:

				activityReference.get().showMaterialDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_FAILED);

				break;

			}

		} catch (Exception e) {
			Log.e("cyvaren.nfc", e.getMessage(), e);
		}

	}

}
