package app.player.ui;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * ファイルやフォルダ。
 *
 */
public class FileEntry {
  public FileEntry(String path) {
    // A cloud path decodes into root, file ID, relative path and MIME type. For example, the
    // relative path "music/a.mp3" gives the name "a.mp3" and parentDir "music", while "/a.mp3" or
    // "a.mp3" leave parentDir empty.
    if (isCloudUri(path)) {
      // Create CloudFile
      String[] entries = splitCloudPath(path);
      cloudRoot = entries[0];

      String name = entries[2];
      parentDir = "";

      int idx = entries[2].lastIndexOf('/');
      if (idx >= 0) {
        name = entries[2].substring(idx + 1);
        if (idx > 0) {
          parentDir = entries[2].substring(0, idx);
        }
      }

      // Only the ID, title and MIME type are set on this model, so other metadata such as the
      // modified date stays unset.
      driveFile = new com.google.api.services.drive.model.File();
      driveFile.setId(entries[1]);
      driveFile.setTitle(name);
      driveFile.setMimeType(entries[3]);
    } else if (isContentUri(path)) {
      // Create DocumentFile
      Uri uri = Uri.parse(path);
      // Documents built with fromSingleUri report no parent, which is why getParentPath falls back
      // to cutting the URI text.
      documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(AppSettings.appContext, uri);
    } else {
      // Create standard file
      file = new File(path);
    }
  }

  public FileEntry(androidx.documentfile.provider.DocumentFile document) {
    documentFile = document;
  }

  /**
   * relativePath is the folder path below root without the file name, and getRelativePath appends
   * the title to it.
   */
  public FileEntry(com.google.api.services.drive.model.File file, String root, String relativePath) {
    driveFile = file;
    cloudRoot = root;
    parentDir = relativePath;
  }

  /**
   * Cloud entries give parentDir/title, or just the title when parentDir is empty. Documents give
   * "~/" plus the display name, and local files give an empty string.
   */
  public String getRelativePath() {
    if (driveFile != null) {
      if (parentDir.isEmpty()) {
        return driveFile.getTitle();
      } else {
        return parentDir + "/" + driveFile.getTitle();
      }
    } else if (documentFile != null) {
      return "~/" + documentFile.getName();
    }
    return "";
  }

  public String getCloudId() {
    return driveFile != null ? driveFile.getId() : null;
  }

  public String getCloudMimeType() {
    return driveFile != null ? driveFile.getMimeType() : "";
  }

  public Uri getUri() {
    return documentFile != null ? documentFile.getUri() : null;
  }

  /**
   * A negative cachedSize means the size has not been read yet. Once computed, even as 0, the
   * value is kept, so later changes to the file are not seen by this instance.
   */
  public long getSize() {
    if (cachedSize < 0) {
      long value = 0;
      if (documentFile != null) {
        value = documentFile.length();
      } else if (file != null) {
        value = file.length();
      } else if (driveFile != null) {
        value = driveFile.getFileSize();
      }
      cachedSize = value;
    }
    return cachedSize;
  }

  /**
   * ファイル名/ディレクトリ名を取得
   * @return 名前
   */
  public String getName() {
    // Cached after the first call; an entry with no backing caches the empty string.
    if (cachedName == null) {
      String name = "";
      if (documentFile != null) {
        name = documentFile.getName();
      } else if (file != null) {
        name = file.getName();
      } else if (driveFile != null) {
        name = driveFile.getTitle();
      }
      cachedName = name;
    }
    return cachedName;
  }

  /**
   * 親ディレクトリを絶対パス形式で取得する
   * @return 親ディレクトリのパス
   */
  public String getParentPath() {
    if (documentFile != null) {
      androidx.documentfile.provider.DocumentFile parent = documentFile.getParentFile();
      if (parent == null) {
        String uri = documentFile.getUri().toString();

        // "%2F"
        int idx = uri.lastIndexOf("%2F");
        // lastIndexOf returns -1 when there is no encoded slash, and the cut then keeps the text
        // up to and including the last encoded colon. For example,
        // ".../document/primary%3AMusic%2Fa.mp3" becomes ".../document/primary%3AMusic", and
        // ".../document/primary%3Aa.mp3" becomes ".../document/primary%3A".
        if (idx <= 0) {
          // "%3A"
          idx = uri.lastIndexOf("%3A");
          idx += 3;
        }

        String cut = uri.substring(0, idx);

        parent = androidx.documentfile.provider.DocumentFile.fromSingleUri(AppSettings.appContext, Uri.parse(cut));
      }

      return parent.getUri().toString();
    } else if (file != null) {
      // File.getParent returns null for a path with no parent part.
      return file.getParent();
    } else if (driveFile != null) {
      return getPath();
    }
    return "";
  }

  /**
   * 親ディレクトリを絶対パス形式で取得する
   * @return 絶対パス
   */
  public String getDirectory() {
    if (documentFile != null) {
      return getParentPath();
    } else if (file != null) {
      // Local files cut the absolute path at its last '/'. So "/sdcard/Music/a.mp3" gives
      // "/sdcard/Music", and "/a.mp3" gives the empty string.
      String path = getPath();
      int idx = path.lastIndexOf("/");
      if (idx >= 0) {
        return path.substring(0, idx);
      } else {
        return "";
      }
    } else if (driveFile != null) {
      return getPath();
    }

    return "";
  }

  /**
   * ユニークなパスを取得する.
   * @return ユニークなパス
   */
  public String getPath() {
    // This string is what identifies an entry elsewhere; for example, playlist membership is
    // matched against it. A cloud entry's path is rebuilt from its fields on each call.
    if (documentFile != null) {
      return documentFile.getUri().toString();
    } else if (file != null) {
      return file.getAbsolutePath();
    } else if (driveFile != null) {
      return buildCloudUri(cloudRoot, getCloudId(), getRelativePath(), getCloudMimeType());
    }
    return "";
  }

  /**
   * ファイルの最終変更日時（ミリ秒）を取得する.
   * 最終更新日時でなく、ファイル名に含んでいる日時があるならそちらが優先されます。
   * @return 最終変更日時（ミリ秒）
   */
  public long getLastModified() {
    // 0 also means "not computed", so an entry whose time resolves to 0 is looked up again on
    // every call.
    if (cachedTime == 0) {
      // ファイル名内にある日付/時刻を優先する
      cachedTime = parseDateAndTime(getName(), true);
      // -1 and 0 both mean the name held no usable date and time. For example,
      // "rec_20240315_1230.mp3" yields 15 March 2024 12:30 local time, and the metadata is not
      // read.
      if (cachedTime <= 0) {
        cachedTime = 0;
        if (documentFile != null) {
          cachedTime = documentFile.lastModified();
        } else if (file != null) {
          cachedTime = file.lastModified();
        } else if (driveFile != null) {
          com.google.api.client.util.DateTime meta = driveFile.getModifiedDate();
          if (meta != null) {
            // DateTime.getValue is milliseconds since the epoch, the same unit as the other
            // branches.
            cachedTime = meta.getValue();
          }
        }
      }
    }
    return cachedTime;
  }

  public boolean isDocument() {
    return documentFile != null;
  }

  public boolean isCloud() {
    return driveFile != null;
  }

  public MediaTypes.MediaType getType() {
    // UNINITIALIZE marks a type not yet derived, and the type comes from the name alone.
    if (type == MediaTypes.MediaType.UNINITIALIZE) {
      type = MediaTypes.getMediaType(getName());
    }
    return type;
  }

  /**
   * ディレクトリかどうかを返す
   * @return true:ディレクトリ
   */
  public boolean isDirectory() {
    if (documentFile != null) {
      return documentFile.isDirectory();
    } else if (file != null) {
      return file.isDirectory();
    } else if (driveFile != null) {
      // A cloud entry is a folder exactly when its MIME type is the Drive folder type; isFile
      // negates the same test.
      return driveFile.getMimeType().equals("application/vnd.google-apps.folder");
    }
    return false;
  }

  public boolean isFile() {
    if (documentFile != null) {
      return documentFile.isFile();
    } else if (file != null) {
      return file.isFile();
    } else if (driveFile != null) {
      return !driveFile.getMimeType().equals("application/vnd.google-apps.folder");
    }
    return false;
  }

  /**
   * ファイルの存在を確認する
   * @return true: ファイルが存在する
   */
  public boolean exists() {
    if (documentFile != null) {
      return documentFile.exists();
    } else if (file != null) {
      return file.exists();
    } else if (driveFile != null) {
      // Cloud entries count as existing without any remote lookup.
      return true;
    }

    return false;
  }


  /**
   * 先頭の数字・空白・記号を除いた名前で比較する。
   * @param file 比較対象
   * @return 比較結果
   */
  public int compareByName(FileEntry file) {
    if (sortKey == null) {
      // The key strips a leading run of digits, whitespace, '_' and '-', so "01 - Intro.mp3" sorts
      // as "Intro.mp3". The other entry's key is filled in here too.
      sortKey = getName().replaceAll("^[\\d\\s_-]+","");
    }

    if (file.sortKey == null) {
      file.sortKey = file.getName().replaceAll("^[\\d\\s_-]+","");
    }

    // Directories come before files. Within the same kind, equal keys fall through to
    // compareByPath, so "01 a" and "02 a" still get an order; different keys compare ignoring
    // case.
    if (isDirectory() == file.isDirectory()) {
      if (sortKey.equals(file.sortKey)) {
        return compareByPath(file);
      } else {
        return sortKey.compareToIgnoreCase(file.sortKey);
      }
    }

    if (isDirectory()) {
      return -1;
    } else {
      return 1;
    }
  }

  public int compareByPath(FileEntry file) {
    String selfPath = getPath();
    String otherPath = file.getPath();

    // Cloud paths begin with the encoded root and file ID, so names are compared instead.
    if (isCloud()) {
      selfPath = getName();
      otherPath = file.getName();
    }

    if (isDirectory() == file.isDirectory()) {
      int result = selfPath.compareToIgnoreCase(otherPath);
      // Paths that are equal ignoring case fall through to the modification time.
      if (result == 0) {
        return compareByModified(file);
      } else {
        return result;
      }
    }

    if (isDirectory()) {
      return -1;
    } else {
      return 1;
    }
  }

  public int compareByModified(FileEntry file) {
    long selfDateTime  = getLastModified();
    long otherDateTime = file.getLastModified();

    // Two directories compare by name, and two files by time with the older first. A directory
    // always precedes a file.
    if (isDirectory() == file.isDirectory()) {
      if (isDirectory()) {
        return getName().compareToIgnoreCase(file.getName());
      } else {
        if (selfDateTime == otherDateTime) {
          return 0;
        }
        if (selfDateTime < otherDateTime) {
          return -1;
        }
        return 1;
      }
    }

    if (isDirectory()) {
      return -1;
    } else {
      return 1;
    }
  }

  /**
   * 000000～235959に変換する
   *
   * @param value 6文字（HHMMSS）または4文字（HHMM）の文字列
   * @return ミリ秒（変換しなかった場合は -1）
   */
  public static long parseTimeOfDay(String value) {
    // Accepts HHMM or HHMMSS with the hour below 24 and minutes and seconds below 60. For example,
    // "1230" gives (12*3600 + 30*60)*1000 = 45,000,000 and "123045" gives 45,045,000. Other
    // lengths, non-digits and null all end in -1, the last two through the caught exception.
    try{
      // 時刻形式に変換可能
      if (value.length() == 4
      ||  value.length() == 6) {
        // 時刻は00～24の範囲内であるか
        int hh = Integer.parseInt(value.substring(0, 2));
        int mm = Integer.parseInt(value.substring(2, 4));
        int ss = 0;
        if (value.length() == 6) {
          ss = Integer.parseInt(value.substring(4, 6));
        }

        if (hh < 24
        &&  mm < 60
        &&  ss < 60) {
          // The largest result, 86,399,000 for "235959", fits in int arithmetic.
          return ((hh * 60 * 60) + (mm * 60) + ss) * 1000;
        }
      }
    } catch (Exception e) {
    }

    return -1;
  }

  /**
   * YYYYMMDDに変換する
   *
   * @param value 6文字（YYMMDD）または8文字（YYYYMMDD）の文字列
   * @return 時刻は含まない。ミリ秒単位（変換しなかった場合は -1）
   */
  public static long parseDate(String value) {
    try{
      // 日付の形式に変換可能
      int yyyy = 0;
      int mm = 0;
      int dd = 0;

      // YYMMDD
      if (value.length() == 6) {
        yyyy = Integer.parseInt(value.substring(0, 2));
        mm = Integer.parseInt(value.substring(2, 4));
        dd = Integer.parseInt(value.substring(4, 6));
        // Two-digit years below 70 map to 20xx and the rest to 19xx, so "240315" is 2024-03-15 and
        // "991231" is 1999-12-31.
        yyyy += (yyyy < 70 ? 2000 : 1900);

      // YYYYMMDD
      } else if (value.length() == 8) {
        yyyy = Integer.parseInt(value.substring(0, 4));
        mm = Integer.parseInt(value.substring(4, 6));
        dd = Integer.parseInt(value.substring(6, 8));

      // 特殊形式は未対応
      } else {
        return -1;
      }

      Calendar calendar = Calendar.getInstance();
      // Calendar months are zero-based, hence mm - 1. The result is midnight in the device's
      // default time zone.
      calendar.set(yyyy, mm - 1, dd, 0, 0, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      // 時刻はゼロリセットしているので、円延ミリ秒のみ取得
      return calendar.getTimeInMillis();

    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * 文字列からファイル名に使用する可能性のある日付/時刻を抽出する
   *
   * @param filename ファイル名
   * @param datePriority true: 日付も変換できる場合のみ採用する
   * @return 日時ミリ秒（変換しなかった場合は -1）
   */
  public static long parseDateAndTime(String filename, boolean datePriority) {
    try {
      // 先に文字数によるテストを行い、次に時刻の存在を判定している
      // より厳密な日付の判定は行っていない

      String numberTime = filename;
      // Only the text before the first '.' is scanned. A name starting with '.' keeps its dot,
      // which then becomes a separator.
      int idx = filename.indexOf(".");
      if (idx > 0) {
        // 拡張子を除く
        numberTime = filename.substring(0, idx);
      }

      // 0-9以外を空白に置換
      numberTime = numberTime.replaceAll("[^0-9]+"," ");

      // 空白で分析する
      List<String> entries = new ArrayList<>();
      // A name with no digits still yields one empty token, and that token fails every length test
      // below.
      Collections.addAll(entries, numberTime.trim().split(" "));

      if (entries.size() == 0) {
        return -1;
      }

      // 最初に時刻と日付が一体化している場合に検証する
      String time = "";
      String date = "";
      long timeOfDay = -1;
      long dateAsLong = 0;
      // The first pass looks for a single token that holds both date and time. A token of 10, 12
      // or 14 digits starting with "19" or "20" splits after 8 digits, and any other after 6. So
      // "20240315123045" gives "20240315" and "123045", and "2403151230" gives "240315" and
      // "1230". The date and time variables keep their last values across tokens.
      for (int pos = 0; pos < entries.size(); ++pos) {
        // 日付のチェック
        String text = entries.get(pos);
        int size = text.length();
        if (size == 10
        ||  size == 12
        ||  size == 14) {
          if (text.indexOf("19") == 0
          ||  text.indexOf("20") == 0) {
            date = text.substring(0, 8);
            time = text.substring(8);
          } else {
            date = text.substring(0, 6);
            time = text.substring(6);
          }
        }

        // 日付の変換が必要
        if (datePriority) {
          // With datePriority, a token is skipped unless the current date parses. Without it,
          // dateAsLong stays 0 and the result is only the time of day.
          dateAsLong = parseDate(date);
          if (dateAsLong < 0) {
            continue;
          }
        }

        // 時刻チェック
        timeOfDay = parseTimeOfDay(time);
        if (timeOfDay >= 0)
          break;
      }

      // A dateAsLong of 0 means dates were not required, so the sum is milliseconds since
      // midnight.
      if (timeOfDay >= 0) {
        return dateAsLong + timeOfDay;
      }

      // 日付・時刻の形式の組み合わせをすべてチェック
      for (int pos = 0; pos < entries.size() - 1; ++pos) {
        // 日付のチェック
        String textDate = entries.get(pos);
        // 時刻のチェック
        String textTime = entries.get(pos + 1);
        // The second pass pairs each token with the next one: a 6 or 8 digit date followed by a 4
        // or 6 digit time. For example, ["20240315", "1230"] gives midnight of 15 March 2024 plus
        // 45,000,000 ms.
        int sizeDate = textDate.length();
        int sizeTime = textTime.length();

        // 日時の候補かどうか
        boolean valid = false;

        // 6文字 + 4文字
        if (sizeDate == 6
        &&  sizeTime == 4) {
          valid = true;

        // 6文字 + 6文字
        } else if (sizeDate == 6
        &&  sizeTime == 6) {
          valid = true;

        // 8文字 + 4文字
        } else if (sizeDate == 8
        &&  sizeTime == 4) {
          valid = true;

        // 8文字 + 6文字
        } else if (sizeDate == 8
        &&  sizeTime == 6) {
          valid = true;
        }

        // 対象外
        if (!valid) {
          continue;
        }

        // 日付の変換が必要
        if (datePriority) {
          // A failed date or time moves on to the next pair instead of giving up.
          dateAsLong = parseDate(textDate);
          if (dateAsLong < 0) {
            continue;
          }
        }

        // 時刻の変換
        timeOfDay = parseTimeOfDay(textTime);
        if (timeOfDay < 0) {
          continue;
        }

        // 取得完了
        return dateAsLong + timeOfDay;
      }

    } catch (Exception e) {
      // パースに失敗しても例外の通知は行いません
      // 日付・時刻は必須ではないため
    }

    // -1 covers both no match and any exception during parsing.
    return -1;
  }

  /**
   * CloudFileのURIか
   * @param path URI
   * @return URI: true
   */
  public static boolean isCloudUri(String path) {
    if (path == null) {
      return false;
    }
    return path.startsWith("cloud://");
  }

  /**
   * 汎用ContentProviderのURIか
   * @param path URI
   * @return URI: true
   */
  public static boolean isContentUri(String path) {
    if (path == null) {
      return false;
    }
    return path.startsWith("content://");
  }

  /**
   * /区切りで一番うしろの要素を取得する
   * @param path パス
   * @return 最後の要素
   */
  public static String lastPathSegment(String path) {
    // "a/b/c.mp3" gives "c.mp3". A string without '/' comes back unchanged, and a trailing '/'
    // gives an empty string.
    int idx = path.lastIndexOf('/');
    if (idx >= 0) {
      path = path.substring(idx + 1);
    }
    return path;
  }

  public static String buildCloudUri(String root, String fileId, String relativePath, String mimeType) {
    // 各要素をURLエンコードして / で連結する
    String uri = "cloud://";
    try {
      uri += URLEncoder.encode(root, "UTF-8");
      uri += "/" + URLEncoder.encode(fileId, "UTF-8");
      uri += "/" + URLEncoder.encode(relativePath, "UTF-8");
      uri += "/" + URLEncoder.encode(mimeType, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return uri;
  }

  // cloud://root/fileId/relativePath/mimeType
  // 各要素はURLエンコードされている
  public static String[] splitCloudPath(String path) {
    String val = path.substring("cloud://".length());
    // String.split drops trailing empty segments, so an empty last part yields a shorter array.
    String[] list = val.split("/");
    try {
      for (int idx = 0; idx < list.length; ++idx) {
        list[idx] = URLDecoder.decode(list[idx], "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * 通常のファイル
   */
  public File file = null;
  public androidx.documentfile.provider.DocumentFile documentFile = null;

  /**
   * クラウド上のファイル
   */
  public com.google.api.services.drive.model.File driveFile = null;

  /**
   * クラウドにおけるRoot要素のパス
   */
  public String cloudRoot = null;

  /**
   * Root要素からのパス
   */
  public String parentDir = null;

  /**
   * ソート用のキー（インスタンスごとに生成）
   */
  public String sortKey = null;

  /**
   * 日付・時刻のキャッシュ（インスタンスごとに生成）
   */
  public long cachedTime = 0;

  /**
   * 名前のキャッシュ（インスタンスごとに生成）
   */
  public String cachedName = null;

  /**
   * 種類のキャッシュ（インスタンスごとに生成）
   */
  public MediaTypes.MediaType type = MediaTypes.MediaType.UNINITIALIZE;

  /**
   * 不要なサイズアクセスを避けるためのキャッシュ
   */
  public long cachedSize = -1;
}
