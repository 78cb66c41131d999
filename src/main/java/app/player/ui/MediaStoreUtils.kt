/*
 * Finds the device's mounted storage volumes once and caches them in volumeCache, then uses that
 * list to turn file paths into MediaStore content URIs and to list a directory's media through
 * MediaStore. listVolumes builds the list from public StorageManager calls from Android N on, and
 * from a reflective call to getVolumeList below that. queryMediaUri, findVolume and
 * collectMediaEntries all read the list through listVolumes. On Android 10 and later the queries
 * select rows by volume name and relative path; on older versions they match the _data column.
 */
package app.player.ui

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File

/**
 * Holds no instance state; all behaviour lives in the companion object, so volumeCache is shared
 * by every caller.
 */
class MediaStoreUtils {
    companion object StorageVolumes {
        @Suppress("SpellCheckingInspection")
        fun listVolumes(context: Context): List<MediaSource> {
            // The cache counts as filled only when it is non-empty, so a scan that finds no volume
            // runs again on the next call.
            if (volumeCache.isEmpty()) {
                val volumes = mutableListOf<MediaSource>()
                // The loop body runs exactly once; its only purpose is to let the break on an
                // empty dirs array jump straight to the cache assignment.
                do {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Gives one app-specific files directory per volume; an entry can be null,
                        // and such entries are skipped below.
                        val dirs = context.getExternalFilesDirs(null)
                        if (dirs.isEmpty())
                            break
                        val names = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            ArrayList(MediaStore.getExternalVolumeNames(context)) else ArrayList<String>()
                        val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                        val availableVolumes = sm.storageVolumes
                        for (e in dirs) {
                            // /<mount-point>/Android/data/<package>/files
                            var dir: File = e ?: continue
                            // Climbs from /<mount-point>/Android/data/<package>/files up to the
                            // Android directory. If no ancestor is named Android, the climb stops
                            // at the root, whose parentFile is null, so the entry is skipped.
                            while (dir.name != "Android")
                                dir = dir.parentFile ?: break
                            // mountPoint is now /<mount-point>
                            val mountPoint = dir.parentFile ?: continue
                            // Matches a mounted volume whose uuid appears in the mount point path;
                            // for example, /storage/1234-ABCD matches uuid 1234-ABCD. A volume
                            // without a uuid is tested against the text "internal" instead.
                            val v = availableVolumes.find { v ->
                                v.state == Environment.MEDIA_MOUNTED &&
                                        mountPoint.path.contains(v.uuid ?: "internal")
                            }
                            if (v != null) {
                                val uuid = v.uuid ?: "internal"
                                val description = "${v.getDescription(context)}($uuid)"
                                volumes += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // android 10
                                    // MediaStore volume names are compared with the uuid ignoring
                                    // case, so "1234-abcd" matches uuid 1234-ABCD; when none
                                    // matches, the uuid itself is used.
                                    val volumeName = names.firstOrNull { it.equals(uuid, ignoreCase = true) } ?: uuid
                                    MediaSource(uuid, mountPoint, description, volumeName)
                                } else
                                    MediaSource(uuid, mountPoint, description)
                            } else {
                                // Used when no uuid matches, for instance a mount point like
                                // /storage/emulated/0 that contains neither a uuid nor "internal".
                                // The mount point is then paired with the mounted primary volume.
                                // Each such directory adds its own entry.
                                availableVolumes.find {
                                    it.state == Environment.MEDIA_MOUNTED && it.isPrimary
                                }?.let {
                                    volumes += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // android 10
                                        MediaSource(it.uuid, mountPoint, it.getDescription(context), "external_primary")
                                    } else
                                        MediaSource(it.uuid, mountPoint, it.getDescription(context))
                                }
                            }
                        }
                    } else
                        try {
                            val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                            // Below Android N the volume list comes from the non-public
                            // getVolumeList through reflection. Any exception is printed, and the
                            // volumes collected before it are kept.
                            val getVolumeList = sm.javaClass.getDeclaredMethod("getVolumeList")
                            // public Volume[] getVolumeList()
                            val list = getVolumeList.invoke(sm) as Array<Any>
                            for (e in list) {
                                val getPath = e.javaClass.getDeclaredMethod("getPath")
                                val getDescription = e.javaClass.getDeclaredMethod("getDescription", Context::class.java)
                                val getUuid = e.javaClass.getDeclaredMethod("getUuid")
                                val getState = e.javaClass.getDeclaredMethod("getState")
                                val p = getPath.invoke(e) as String
                                val d = getDescription.invoke(e, context) as String
                                val uuid = getUuid.invoke(e) as String? ?: "internal"
                                val state = getState.invoke(e) as String?
                                if (state != Environment.MEDIA_MOUNTED)
                                    continue
                                val dir = File(p)
                                if (!dir.exists())
                                    continue
                                volumes += MediaSource(uuid, dir, if (uuid == "internal") d else "$d($uuid)")
                            }
                        } catch (e: Exception) {   // ClassNotFoundException, NoSuchMethodException, etc.
                            e.printStackTrace()
                        }
                    val android10 = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                    // Stored per-volume values are applied only on Android N through 10. On N
                    // through P the internal key is skipped; on Android 10 it is looked up too.
                    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.N..Build.VERSION_CODES.P || android10) {
                        // stored per-volume value from the "STORAGE:<uuid>" preference
                        val prefs = AppSettings.instance.prefs
                        for (volume in volumes) {
                            val key = volume.label ?: "internal"
                            if (!android10 && key == "internal")
                                continue
                            val p = prefs.getString("STORAGE:$key", null) ?: continue
                            volume.uri = p
                        }
                    }
                } while (false)
                // Assigned even when the list is empty, so the next call scans again.
                volumeCache = volumes
            }
            return volumeCache
        }

        /**
         * Builds an array whose first element is the selection and whose remaining elements are
         * its arguments. Android 10 and later use volume_name, relative_path and _display_name for
         * a path on a known volume; otherwise the query falls back to _data=?. The result is the
         * first matching row's ID appended to mediaTypeUri, or null.
         */
        fun queryMediaUri(context: Context, filePath: String, mediaTypeUri: Uri): Uri? {
            val cr = context.contentResolver ?: return null
            val file = File(filePath)
            val fileName = file.name
            val dirPath = file.parent
            val args = if (dirPath == null) null else
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The volume is matched by a case-sensitive prefix test on displayPath, while
                    // prefixDir below is cut using the length of the volume's file path.
                    val vol = listVolumes(context).firstOrNull {
                        filePath.startsWith(it.displayPath, false)
                    }
                    if (vol != null) {
                        val volumeName: String? = vol.tag
                        // Example: with a volume file path of "/storage/emulated/0" and a filePath
                        // of "/storage/emulated/0/Music/a.mp3", prefixDir is "Music/".
                        // A file in the volume's root has the relative path "/".
                        val prefixDir = if (dirPath.length == vol.file.path.length) "/" else
                            dirPath.substring(vol.file.path.length + 1) + "/"
                        arrayOf<String?>("volume_name=? and relative_path=? and _display_name=?",
                            volumeName, prefixDir, fileName)
                    } else null
                } else null) ?: arrayOf<String?>("_data=?", filePath)

            // Happens only when filePath has no parent directory, such as a bare "a.mp3".
            if (args == null)
                return null

            var selection = args[0]
            val selectionArgs: Array<String?> = args.copyOfRange(1, args.size)
            val cursor = cr.query(mediaTypeUri, null, selection, selectionArgs, null)
            // Only the first matching row is used; the cursor is closed on both return paths.
            if (cursor != null && cursor.moveToNext()) {
                val idCol = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val id = cursor.getLong(idCol)
                cursor.close()
                return ContentUris.withAppendedId(mediaTypeUri, id)
            }
            cursor?.close()
            return null
        }

        @JvmStatic
        fun findVolume(context: Context?, path: String): MediaSource? {
            if (context == null) return null
            listVolumes(context).forEach {
                val displayPath = it.displayPath
                if (path.startsWith(displayPath, ignoreCase = true))
                    return it
            }
            return null
        }

        /**
         * Audio is searched before video, so a path found in both yields the audio URI.
         */
        @JvmStatic
        fun findMediaUri(context: Context, path: String) =
            queryMediaUri(context, path, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                ?: queryMediaUri(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

        /**
         * Appends to output the media files lying directly in file's directory, plus one entry for
         * each immediate subdirectory that holds media at any depth. The path is lowercased, so
         * every later parent comparison uses lowercased paths.
         */
        fun collectMediaEntries(context: Context?, file: MediaEntry,
                                volumeUri: Uri, output: MutableList<BrowseEntry>) {
            context ?: return
            val path = file.filePath.lowercase()  // "/storage/emulated/0/Android/data/..."
            // The shared volumeNames map is filled only while it is empty, mapping each volume's
            // tag to its displayPath.
            if (MediaEntry.volumeNames.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaEntry.volumeNames.clear()
                for (volume in listVolumes(context)) {
                    MediaEntry.volumeNames[volume.tag] = volume.displayPath
                }
            }
            val vol: MediaSource?
            val args = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vol = findVolume(context, path)
                if (vol == null)
                    return
                // If displayPath is "/storage/emulated/0" and path is "/storage/emulated/0/music",
                // the relative_path pattern is "music/%". Listing the volume root gives an empty
                // prefix, so the pattern "%" matches every row on the volume.
                val prefixDir = if (vol.displayPath.length == path.length)
                    "" else path.substring(vol.displayPath.length + 1) + "/"
                arrayOf<String?>(
                    vol.tag ?: return, "$prefixDir%"
                )
            } else
                arrayOf<String?>(
                    "$path%"
                )
            // On Android 10 and later, trashed and pending items are excluded.
            val selection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                "is_trashed=0 and is_pending=0 and volume_name=? and relative_path like ?" else
                "_data like ?"
            val cursor = context.contentResolver.query(volumeUri,
                null, selection, args, null) ?: return
            // Returns -1 below Android 10, where these columns are never read.
            val volumeNameCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                cursor.getColumnIndex(MediaStore.MediaColumns.VOLUME_NAME) else -1
            val relativePathCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) else -1
            val displayNameCol = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            while (cursor.moveToNext()) {
                val result: String
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val volumeName = cursor.getString(volumeNameCol)!!
                    val relativePath = cursor.getString(relativePathCol)
                    val displayName = cursor.getString(displayNameCol)
                    // Maps the row's volume_name back to a listed volume by a case-insensitive
                    // prefix on its tag; rows on an unknown volume are skipped.
                    val volume = listVolumes(context).find {
                        volumeName.startsWith(it.tag, ignoreCase = true)
                    } ?: continue
                    // Rebuilds the absolute path as the volume's file path, then relative_path,
                    // then the display name; relative_path is expected to end in "/".
                    result = "${volume.file?.path ?: ""}/$relativePath$displayName"
                } else
                    result = cursor.getString(dataCol)!!
                val mediaFile = File(result)
                // Rows whose file no longer exists on disk are dropped.
                if (!mediaFile.exists())
                    continue
                if (mediaFile.parent?.lowercase() == path)
                    output += MediaEntry(cursor)
                else {
                    // climb to the direct child of the listed directory
                    var parent: File = mediaFile
                    while (parent.parent?.lowercase() != path)
                        parent = parent.parentFile ?: break
                    // Reached when the climb hit the root without meeting path. For example, the
                    // pre-Android 10 pattern "/storage/emulated/0/music%" also matches
                    // "/storage/emulated/0/music2/x.mp3", and that row is dropped here.
                    if (parent.parentFile == null)
                        continue
                    val filePath = parent.path
                    var listed = false
                    // A subdirectory is added only once. It is skipped when the output already
                    // holds a non-file entry with the same path, compared ignoring case.
                    for (entry in output)
                        if (!entry.isFile && entry is MediaEntry &&
                                entry.filePath.equals(filePath, true)) {
                            listed = true
                            break
                        }
                    if (listed)
                        continue
                    // The directory entry is built from the path of the ancestor found by the
                    // climb, not from the cursor row.
                    output += MediaEntry(parent.path, parent.name)
                }
            }
            cursor.close()
        }

        @JvmField
        var volumeCache: List<MediaSource> = ArrayList()
    }
}
