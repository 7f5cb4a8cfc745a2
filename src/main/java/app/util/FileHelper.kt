/*
 * Helpers that empty directories, resolve app-specific storage paths and add up directory sizes.
 * Both recursive walks treat a path whose listFiles is null, such as a plain file, as empty, and
 * they print any exception instead of throwing it.
 */
package app.util

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import java.io.File

object FileHelper {
    fun deleteRecursively(file: File) {
        try {
            // Only files are deleted: subdirectories are emptied but left in place, and so is the
            // starting directory.
            val list = file.listFiles() ?: return
            for (f in list)
                if (f.isDirectory)
                    deleteRecursively(f)
                else
                    f.delete()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun getStorageDir(
        type: String,
        context: Context,
        subDir: String?,
        fileName: String?
    ):File? {
        // When external storage is not mounted, type is ignored and the internal files directory
        // is used directly.
        var dir = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())
        // 存在外部存储则使用
            context.getExternalFilesDir(type)
        else
        // 内部存储
            context.filesDir
        dir?.let { d ->
            var md = d
            if (!TextUtils.isEmpty(subDir)) {
                md = File(d.toString() + "/" + subDir)
            }
            if (!md.exists()) md.mkdir()
            var file = md
            // The file itself is not created, and mkdir above makes only the last path level; for
            // subDir "ads" and fileName "a.png" the result is <base>/ads/a.png.
            if (!TextUtils.isEmpty(fileName)) file = File(md, fileName)
            return file
        }
        return null
    }

    fun getPicturesDir(context: Context, subDir: String?, fileName: String?): File?
            = getStorageDir(Environment.DIRECTORY_PICTURES, context, subDir, fileName)

    fun getFolderSize(file: File): Long {
        var size: Long = 0
        try {
            val fList = file.listFiles() ?: return size
            for (i in fList.indices) {
                size += if (fList[i].isDirectory) {
                    getFolderSize(fList[i])
                } else {
                    fList[i].length()
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        return size
    }
}
