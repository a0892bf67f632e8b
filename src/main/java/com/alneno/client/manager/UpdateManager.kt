/*
 * Checks a remote endpoint for a newer app version and, when one exists, shows a dialog that
 * downloads the package file and hands it to the system installer. checkUpdate parses the JSON
 * reply and compares its version number with Config.VERSION, and only a greater remote number
 * shows the dialog. The positive button calls downloadUpdate, which saves the file under a fixed
 * name in an external app-specific folder, or in internal files when external storage is
 * unavailable. When the download completes, a view intent for that same path opens it.
 */
package com.alneno.client.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.widget.Toast
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.alneno.client.MainActivity
import com.alneno.client.common.Config
import com.alneno.client.common.Constants
import com.orhanobut.logger.Logger
import es.dmoral.toasty.Toasty
import org.json.JSONObject
import java.io.File

object UpdateManager {

    fun checkUpdate(activity: MainActivity) {
        AndroidNetworking.get(Constants.Url.API_CHECKUPDATE).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // A null response ends quietly, and onError below is empty, so a failed check
                    // shows nothing to the user.
                    if (response == null) {
                        return
                    }
                    // Only a status of 200 in the body counts; getInt and getString throw
                    // JSONException when a key is missing.
                    if (response.getInt("status") == 200) {
                        val data = response.getJSONObject("data")
                        val remoteVersion = data.getInt("version")
                        val message = data.getString("message")
                        Logger.d("Remote: $remoteVersion Local: ${Config.VERSION}")
                        // Example: remote 12 against local 11 shows the dialog, while a remote 11
                        // or lower does nothing.
                        if (remoteVersion > Config.VERSION) {
                            Logger.i("Found update: #$remoteVersion")
                            val url = data.getString("url")
                            val dialog = activity.let {
                                return@let AlertDialog.Builder(it).let {
                                    it.setMessage(message)
                                    it.setPositiveButton("马上更新") { dialog, _ ->
                                        downloadUpdate(activity, url)
                                        dialog?.dismiss()
                                    }
                                    // The negative button only closes the dialog, which
                                    // AlertDialog does after any button click.
                                    it.setNegativeButton("下次再说") { dialog, _ -> }
                                    it.create()
                                }
                            }
                            dialog.show()
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                }
            })
    }

    fun downloadUpdate(activity: MainActivity, url: String) {
        // The internal files folder is used only when getExternalDownloadDir returns null.
        val dir = getExternalDownloadDir(activity)?.absolutePath ?: getInternalDownloadDir(activity).absolutePath
        Logger.i("Downloading $url")
        AndroidNetworking.download(url, dir, "alneno.apk")
            .setTag("ALNENO_UPDATE")
            .setPriority(Priority.MEDIUM)
            .build()
            .setDownloadProgressListener { bytesDownloaded, totalBytes ->
                Log.d(
                    "MTLOG", "$bytesDownloaded / $totalBytes (${Math.round(
                        bytesDownloaded.toDouble() * 100 / totalBytes
                    ).toInt()}%)"
                )
            }
            .startDownload(object : DownloadListener {
                override fun onDownloadComplete() {
                    Logger.d("Download Complete")

                    // Rebuilds the same folder and fixed file name that the download wrote to.
                    val uri = Uri.fromFile(File(dir, "alneno.apk"))
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK lets the installer start as its own task, and the read grant lets
                    // it open the file URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity.startActivity(intent)
                }

                override fun onError(error: ANError) {
                    Toasty.error(activity, "更新失败: " + error.message, Toast.LENGTH_LONG).show();
                }

            });
    }

    fun getInternalDownloadDir(context: Context): File {
        return context.getFilesDir()
    }


    fun getExternalDownloadDir(context: Context): File? {
        // Returns null when no external files folder is available, and otherwise its tmp
        // subfolder. mkdirs also returns false when the folder already exists, so the path is
        // returned either way.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null, "tmp")
        if (!file.mkdirs()) {
            Logger.d("Unable to create directory on external storage")
        }
        return file
    }
}
