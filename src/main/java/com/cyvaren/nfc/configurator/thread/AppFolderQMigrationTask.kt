package com.cyvaren.nfc.configurator.thread

import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import com.cyvaren.nfc.configurator.activity.Sam1Activity
import com.cyvaren.nfc.configurator.sam.Utils

import java.io.File
import java.lang.ref.WeakReference

/**
 * Moves the folder picked through the storage access framework, files and subfolders at any
 * depth, into the app's external files dir, then removes the picked folder when its name matches
 * the "dataFolder" preference.
 */
class AppFolderQMigrationTask(context: Sam1Activity) :
    AsyncTask<Intent?, Void?, Void?>() {
    /**
     * Weak so the running task does not keep a finished activity alive; every get() may return
     * null and then the !! below throws.
     */
    private val activityReference: WeakReference<Sam1Activity> = WeakReference(context)

    override fun doInBackground(vararg data: Intent?): Void? {
        val uri = data[0]!!.data
        Log.i("cyvaren.nfc", "Uri: " + uri!!.path + "Auth: " + uri.authority)
        val activity: Sam1Activity? = activityReference.get()
        val documentFile = DocumentFile.fromTreeUri(activity?.application!!, uri)
        // Plain files in the picked root land in the external files dir itself, subfolders
        // under their own names.
        copyFiles(documentFile!!, "")

        if (documentFile.isDirectory) {
            val name = documentFile.name
            val activity: Sam1Activity? = activityReference.get()
            if (name == Utils.getPreference(activity?.application!!, "dataFolder", "Lovato")){
                // Runs after every copy, so deleting cannot precede copying.
                if (documentFile.delete()){
                    Log.i("cyvaren.nfc", "Old application data folder deleted")
                } else {
                    Log.i("cyvaren.nfc", "Old application data folder deleted NOT deleted")
                }
            }
        }

        return null
    }


    // Copies every file of the old folder into the given path under the app's external files dir,
    // and each subfolder into a same-named folder within that path
    private fun copyFiles(oldFolder: DocumentFile, path: String) {
        val files = oldFolder.listFiles()
        for (oldFile in files) {
            if (oldFile.isDirectory) {
                copyFiles(oldFile, path + oldFile.name + "/")
                continue
            }
            // use closes each input stream even when the copy throws.
            activityReference.get()?.contentResolver?.openInputStream(oldFile.uri)!!.use { stream ->
                Utils.copyToFile(
                    stream,
                    File(
                        activityReference.get()?.application!!.getExternalFilesDir(null)!!
                            .absolutePath + "/" + path + oldFile.name
                    )
                )
            }
        }
    }
}
