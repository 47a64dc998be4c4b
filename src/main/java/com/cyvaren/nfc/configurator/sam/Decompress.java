package com.cyvaren.nfc.configurator.sam;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a target folder, creating that folder on construction.
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;

		dirChecker("");
	}

	/**
	 * A failure of any kind is logged and thrown to the caller, which can't take a partial
	 * extraction for a whole one. The streams are closed either way.
	 */
	public void unzip() throws IOException {
		try (FileInputStream fin = new FileInputStream(zipFile);
			 ZipInputStream zin = new ZipInputStream(fin)) {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {

				if(ze.isDirectory()) {
					dirChecker(ze.getName());
				} else {
					File outFile = new File(location, ze.getName());
					// Skip entries that would be written outside the target folder
					if (!outFile.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator)) {
						zin.closeEntry();
						continue;
					}
					// An entry in a subfolder may come without an entry of its own for that folder
					outFile.getParentFile().mkdirs();
					try (FileOutputStream fout = new FileOutputStream(outFile)) {
						int byteRead;
						byte[] buffer = new byte[4096];
						while ((byteRead = zin.read(buffer)) > 0) {
							fout.write(buffer, 0, byteRead);
						}
					}

					zin.closeEntry();
				}
			} 
		} 
		catch(Exception e) {
			Log.e("cyvaren.nfc", e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Paths are joined by plain concatenation, so location must end with a separator for entry
	 * directories to land inside it.
	 */
	private void dirChecker(String dir) {
		File f = new File(location + dir);
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
