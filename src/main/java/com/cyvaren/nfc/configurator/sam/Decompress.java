package com.cyvaren.nfc.configurator.sam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
	 * Failures of any kind are swallowed, so a partial extraction gives no sign to the caller.
	 */
	public void unzip() {
		try  {
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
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
					FileOutputStream fout = new FileOutputStream(outFile);

					int byteRead;
					byte[] buffer = new byte[4096];
					while ((byteRead = zin.read(buffer)) > 0) {
						fout.write(buffer, 0, byteRead);
					}

					zin.closeEntry();
					fout.close();
				}
			} 
			zin.close();
			fin.close();
		} 
		catch(Exception e) {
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
