/*
 * Keeps storage settings in one shared object. It holds one long-lived handler per cloud source,
 * builds and caches FTP and WebDAV handlers from saved configs on demand, and stores granted local
 * folders, network storage configs, browse tabs and a list kept in its own JSON file at
 * settingsPath. Settings go through SettingsManager under the stores "file" and "fileBrowse",
 * while that separate list is read and written through JsonStore. initialize must run first: it
 * loads defaults, sets settingsPath, restores sign-in state into the cloud handlers and converts
 * the old browse lists once. Most mutators read a whole list, change a copy, write it back and
 * swallow exceptions, so a failing step ends the call silently.
 */
package file

import android.net.Uri
import android.util.Log
import app.dropbox.storage.BoxStorage
import app.dropbox.storage.DropboxStorage
import app.dropbox.storage.FtpStorage
import app.dropbox.storage.GoogleDriveStorage
import app.dropbox.storage.NetworkStorage
import app.dropbox.storage.OneDriveStorage
import app.dropbox.storage.WebDavStorage
import app.errors.JsonStore
import app.errors.ValueConverter
import me.tortalor.capriccio.MainApplication
import settings.SettingsManager
import java.util.UUID

object StorageManager {
  private const val tag = "FileManager"
  private const val storeName = "file"
  private const val browseStoreName = "fileBrowse"
  
  /**
   * Maps lowercase encoding keys to Java charset names for getTagEncoding. A stored key such as
   * "shift-jis" yields "Shift_JIS", while a value that is not a key, like "UTF-16", is returned
   * unchanged.
   */
  private val charsetMap = mapOf(
    "ascii" to "US-ASCII",
    "big5" to "Big5",
    "euc-jp" to "EUC-JP",
    "euc-kr" to "EUC-KR",
    "gb2312" to "HZ-GB-2312",
    "gbk" to "GBK",
    "iso-2022-cn" to "ISO-2022-CN",
    "iso-2022-jp" to "ISO-2022-JP",
    "iso-2022-kr" to "ISO-2022-KR",
    "iso-8859-1" to "ISO-8859-1",
    "iso-8859-2" to "ISO-8859-2",
    "iso-8859-3" to "ISO-8859-3",
    "iso-8859-4" to "ISO-8859-4",
    "iso-8859-5" to "ISO-8859-5",
    "iso-8859-6" to "ISO-8859-6",
    "iso-8859-7" to "ISO-8859-7",
    "iso-8859-8" to "ISO-8859-8",
    "iso-8859-9" to "ISO-8859-9",
    "iso-8859-10" to "ISO-8859-10",
    "iso-8859-13" to "ISO-8859-13",
    "iso-8859-14" to "ISO-8859-14",
    "iso-8859-15" to "ISO-8859-15",
    "koi8-r" to "KOI8-R",
    "koi8-u" to "KOI8-U",
    "mac-os-roman" to "macintosh",
    "shift-jis" to "Shift_JIS",
    "tis-620" to "TIS-620",
    "utf-8" to "UTF-8",
    "windows-1250" to "windows-1250",
    "windows-1251" to "windows-1251",
    "windows-1252" to "windows-1252",
    "windows-1253" to "windows-1253",
    "windows-1254" to "windows-1254",
    "windows-1255" to "windows-1255",
    "windows-1256" to "windows-1256",
    "windows-1257" to "windows-1257",
    "windows-1258" to "windows-1258"
  )

  /**
   * Name ordering that createComparator uses only when the sort target is neither Size nor
   * LastModified.
   */
  private var sortingType = FileUtil.NameSortMode.NaturalCaseInsensitive;

  /**
   * Run-once guard for initialize. It is set at the end of the first call even if a conversion
   * step failed, so later calls return at once.
   */
  private var migrated = false;

  /**
   * The default "UTF-8" is not a lowercase key of charsetMap, so getTagEncoding passes it through
   * as is.
   */
  private var tagEncoding = "UTF-8"

  /**
   * Stays empty until initialize sets it, so storage-list calls made earlier use an empty path.
   */
  private var settingsPath = ""

  /**
   * Shared cloud handlers, created when the object is first used. getHandler returns these same
   * instances, so sign-in flags and listeners set on them are seen by every caller. FTP and WebDAV
   * are not keys here and go through handlerCache instead.
   */
  private var storageHandlers: Map<FileUtil.SourceType, NetworkStorage?> = mapOf(
    FileUtil.SourceType.Box to BoxStorage(),
    FileUtil.SourceType.Dropbox to DropboxStorage(),
    FileUtil.SourceType.GoogleDrive to GoogleDriveStorage(),
    FileUtil.SourceType.OneDrive to OneDriveStorage()
  )

  /**
   * Handlers for sources outside storageHandlers, keyed by source identifier. getHandler fills it
   * lazily, and an entry is dropped whenever its saved config is saved again or removed, so the
   * next lookup rebuilds from current settings.
   */
  private val handlerCache = HashMap<String, NetworkStorage>()


  fun setSortingType(value: FileUtil.NameSortMode) {
    sortingType = value
  }

  fun getTagEncoding(): String {
    return charsetMap[tagEncoding] ?: tagEncoding
  }

  /**
   * Stored as given, without checks. The charset lookup happens only when getTagEncoding reads the
   * value.
   */
  fun setTagEncoding(encoding: String) {
    tagEncoding = encoding
  }

  fun initialize() {
    if(migrated) {
      return
    }
    val libraryFolder = MainApplication.libraryFolder
    val defSettingsPath = libraryFolder + "/settings_v4_file.json"
    val defBrowseSettingsPath = libraryFolder + "/settings_v4_filebrowse.json"
    // Defaults load only when a context exists. settingsPath and restoreHandlers still run without
    // one.
    MainApplication.context?.let {
      SettingsManager.loadDefaults(storeName, defSettingsPath, it, "flutter_assets/assets/default_settings_file.json")
      SettingsManager.loadDefaults(browseStoreName, defBrowseSettingsPath, it, "flutter_assets/assets/default_settings_filebrowse.json")
    }
    settingsPath = libraryFolder + "/urlstreaminglist_v4.json";
    // Runs after loadDefaults so that it reads networkStorages from the prepared "file" store.
    restoreHandlers()
    // 旧バージョンとのマイグレーション
    if(SettingsManager.hasKey(browseStoreName, "folderBrowseList")) {
      Log.e(tag, "migration: folderBrowseList/playlistBrowseList")
      // Empties browseTabList first, so the blocks below add their tabs at indexes 0, 1 and 2 in
      // order. Each block has its own try, so one failure does not stop the others.
      resetBrowseTabs()
      try {
        addBrowseTab(arrayListOf(mapOf("routeType" to "home"), mapOf("routeType" to "libraryAlbums")))
      } catch(e: Exception) {
      }
      try {
        // Example: an old folder list [A, B, C] becomes the tab [home, B', C'], where B' and C'
        // are copies of B and C with routeType set to "folders". An empty old list gives a tab
        // holding only the home entry.
        val tabs: MutableList<Map<String, Any?>> = (SettingsManager.getValue(browseStoreName, "folderBrowseList") as List<Map<String, Any?>>?)?.toMutableList() ?: arrayListOf<Map<String, Any?>>()
        val tab0 = arrayListOf<Map<String, Any?>>(mapOf("routeType" to "home"))
        if(tabs.size >= 1) { // 一つ目のファイルブラウザは Home タブとして追加済み
          tabs.removeAt(0)
        }
        for(tab in tabs) {
          val newTab = tab.toMutableMap()
          newTab["routeType"] = "folders"
          tab0.add(newTab)
        }
        addBrowseTab(tab0)
      } catch(e: Exception) {
      }
      try {
        // The old playlist list is added unchanged as the next tab.
        val tab0 = (SettingsManager.getValue(browseStoreName, "playlistBrowseList") as List<Map<String, Any?>>?) ?: arrayListOf<Map<String, Any?>>()
        addBrowseTab(tab0)
      } catch(e: Exception) {
      }
      // Both old keys are nulled once their contents have been copied into browseTabList.
      SettingsManager.setValue(browseStoreName, "folderBrowseList", null)
      SettingsManager.setValue(browseStoreName, "playlistBrowseList", null)
    }
    migrated = true;
  }

  /**
   * Marks each cloud handler whose source appears in the saved networkStorages list as signed in
   * and hands it that entry's config. Entries with no source, an unknown source, or a source
   * without a shared handler are skipped. Handlers not listed keep their current state, and a
   * missing or non-list value returns without changes.
   */
  fun restoreHandlers() {
    try {
      for(source in storageHandlers.keys) {
      }
	    val handlerList = SettingsManager.getValue(storeName, "networkStorages") as? List<Map<String, Any?>> ?: return
	    for(storage in handlerList) {
        val sourceStr = ValueConverter.toStringOrNull(storage[FileUtil.InfoKey.Source.value]) ?: continue
        val source = FileUtil.SourceType.fromValue(sourceStr)
        source ?: continue
        storageHandlers[source].let {
          it?.isSignedIn = true
          it?.loadConfig(storage)
        }
	    }
    } catch(e: Exception) {
      // skip error
    }
  }

  /**
   * Sends an OAuth redirect to the cloud handler named by the path segment after
   * ":/oauth2redirect/". For a URL containing ":/oauth2redirect/abc/?code=1", group 1 is "abc",
   * which must match a SourceType value. The full URL string is passed on, and non-matching URLs
   * are ignored.
   */
  fun handleOAuthRedirect(uri: Uri) {
    try {
      val url = uri.toString()
      val matchResult = Regex(":/oauth2redirect/([^/]+)/").find(url) ?: return
      val source = matchResult.groupValues.getOrNull(1) ?: return
      val sourceType = FileUtil.SourceType.fromValue(source)
      sourceType ?: return
      storageHandlers[sourceType]?.handleAuthRedirect(url)
    } catch(e: Exception) {
      // skip error
    }
  }

  /**
   * Cloud sources get their shared handler, and the identifier is ignored. Other sources look up
   * handlerCache first and otherwise build a handler from the saved config. Only a non-null result
   * is cached, so an unknown identifier, which gives an empty config, is retried on every call.
   */
  fun getHandler(source: FileUtil.SourceType, identifier: String): NetworkStorage? {
    var handler: NetworkStorage? = null;
    if(storageHandlers.containsKey(source)) {
      handler = storageHandlers[source]
    } else {
      handler = handlerCache[identifier]
      if(handler == null) {
        handler = createHandler(getNetworkStorage(identifier))
        handler ?.let { handlerCache[identifier] = it }
      }
    }

    return handler
  }

  /**
   * Callers pass "" when no identifier can be read, and that case is ignored here.
   */
  fun removeCachedHandler(identifier: String) {
    if(identifier.isEmpty()) {
      return
    }
    handlerCache.remove(identifier)
  }

  /**
   * Lists the shared cloud sources whose handler is not signed in, in map order, and skips null
   * handlers. With Box signed in and the other three not, it returns Dropbox, GoogleDrive and
   * OneDrive.
   */
  fun getAvailableSources(): List<FileUtil.SourceType> {
    val dict = ArrayList<FileUtil.SourceType>()
    for(key in storageHandlers.keys) {
      val value = storageHandlers[key]
      if((value?.isSignedIn ?: continue) == false) {
        dict.add(key)
      }
    }
    return dict
  }

  /**
   * The handlers in the returned map are the same shared instances used by every other method
   * here.
   */
  fun getHandlers(): Map<FileUtil.SourceType, NetworkStorage?> {
    return storageHandlers
  }

  /**
   * Builds a new handler only for FTP and WebDAV, reading the source from the "source" key. Any
   * other or missing source yields null. The new handler receives the whole config through
   * loadConfig.
   */
  fun createHandler(config: Map<String, Any?>): NetworkStorage? {
    val source = FileUtil.SourceType.fromValue(ValueConverter.toStringOrNull(config["source"]) ?: "")
    var handler: NetworkStorage? = null
    source ?: return null
    when {
      source == FileUtil.SourceType.FTP -> {
        handler = FtpStorage()
      }
      source == FileUtil.SourceType.WebDAV -> {
        handler = WebDavStorage()
      }
    }
    handler?.loadConfig(config)
    return handler
  }

  /**
   * The path string is the only thing compared, so granting the same URI under a new name keeps
   * the old entry and its name. The list written back is the rebuilt form from
   * getGrantedLocalStorages, so older entries are saved with the extra source and directory keys
   * it adds.
   */
  fun grantLocalStorage(name: String, uri: Uri) {
    val uripath = uri.toString()
    val storageList = getGrantedLocalStorages().toMutableList()
    for(l in storageList) {
      if(l["path"] == uripath) {
        // 既にリストに同じディレクトリが登録されている
        return
      }
    }
    storageList.add(mapOf("name" to name, "path" to uripath))
    SettingsManager.setValue(storeName, "grantedLocalStorages", storageList)
  }

  /**
   * Removes only the first entry that matches both name and path. If nothing matches, settings are
   * left untouched.
   */
  fun revokeLocalStorage(name: String, path: String) {
    val storageList = getGrantedLocalStorages().toMutableList()
    val index = storageList.indexOfFirst { it["name"] == name && it["path"] == path }
    if(index < 0) {
      return
    }
    storageList.removeAt(index)
    SettingsManager.setValue(storeName, "grantedLocalStorages", storageList)
  }

  /**
   * Inserts or replaces a saved network storage config. A cloud source always uses its source
   * value as its identifier, so each cloud source has at most one entry, which is replaced on a
   * later save. For other sources an empty identifier means a new entry. Example: saving an FTP
   * config with no identifier appends it under a new UUID, and saving again with that UUID
   * replaces the entry at its index.
   */
  fun saveNetworkStorage(config: Map<String, Any?>) {
    try {
      val handlerList = (SettingsManager.getValue(storeName, "networkStorages") as? List<Map<String, Any?>>)?.toMutableList() ?: ArrayList<Map<String, Any?>>()
      // A plain cast, not a conversion: a non-string source throws, and the catch ends the call.
      val sourceStr = config[FileUtil.InfoKey.Source.value] as String? ?: return
      val source = FileUtil.SourceType.fromValue(sourceStr)
      source ?: return
      var identifier = ValueConverter.toStringOrNull(config[FileUtil.InfoKey.SourceIdentifier.value]) ?: ""
      if(source.isCloudSource) {
        identifier = source.value
      }
      var index = -1
      if(identifier.isNotEmpty()) {
        val indexed = handlerList.withIndex()
        for((i, h) in indexed) {
          if(h[FileUtil.InfoKey.SourceIdentifier.value] == identifier) {
            index = i
            break
          }
        }
      }
      if(!source.isCloudSource && identifier.isNotEmpty() && index < 0) {
        // 登録情報の編集時、システムが保存しているアクセス情報と編集対象の整合性が取れていない
        return;
      }
      val handler = config.toMutableMap()
      if(identifier.isEmpty()) {
        identifier = UUID.randomUUID().toString()
      }
      handler[FileUtil.InfoKey.SourceIdentifier.value] = identifier
      if(index < 0) {
        handlerList.add(handler)
      } else {
        handlerList[index] = handler
      }
      SettingsManager.setValue(storeName, "networkStorages", handlerList)
      // Dropping the cached handler makes getHandler rebuild it from the config just saved.
      removeCachedHandler(ValueConverter.toStringOrNull(handler[FileUtil.InfoKey.SourceIdentifier.value]) ?: "")
    } catch(e: Exception) {
      // skip not expected errors
    }
  }

  /**
   * Returns the first saved entry whose identifier matches. When there is no match or an error
   * occurs, it returns a new empty map, which createHandler cannot turn into an FTP or WebDAV
   * handler.
   */
  fun getNetworkStorage(identifier: String): Map<String, Any?> {
    try {
      val storageList = (SettingsManager.getValue(storeName, "networkStorages") as? List<Map<String, Any?>>)?.toMutableList() ?: ArrayList<Map<String, Any?>>()
      val indexed = storageList.withIndex()
      var index = -1
      for((i, s) in indexed) {
        if(s[FileUtil.InfoKey.SourceIdentifier.value] == identifier) {
          index = i
          break
        }
      }
      if(index < 0) {
        return HashMap<String, Any?>()
      }
      return storageList[index]
    } catch(e: Exception) {
      // skip not expected errors
    }
    return HashMap<String, Any?>()
  }

  /**
   * Deletes the entry, clears sign-in on the shared handler for its source, saves the list and
   * drops the cached handler. A missing or unrecognised source maps to Unknown, which has no
   * shared handler, so no sign-in flag changes.
   */
  fun removeNetworkStorage(identifier: String) {
    try {
      val storageList = (SettingsManager.getValue(storeName, "networkStorages") as? List<Map<String, Any?>>)?.toMutableList() ?: ArrayList<Map<String, Any?>>()
      val index = storageList.indexOfFirst { it[FileUtil.InfoKey.SourceIdentifier.value] == identifier }
      if(index < 0) {
        // 既にリストに無い
        return
      }
      val source = storageList[index][FileUtil.InfoKey.Source.value] as String? ?: FileUtil.SourceType.Unknown.value
      val sourceType = FileUtil.SourceType.fromValue(source) ?: FileUtil.SourceType.Unknown
      storageHandlers[sourceType]?.isSignedIn = false
      storageList.removeAt(index)
      SettingsManager.setValue(storeName, "networkStorages", storageList)
      removeCachedHandler(identifier)
    } catch(e: Exception) {
      // skip not expected errors
    }
  }

  /**
   * Rebuilds each saved entry as a directory item with the MediaStore source, copying only name
   * and path. A stored value that is not a list gives an empty result.
   */
  fun getGrantedLocalStorages(): List<Map<String, Any?>> {
    val value = SettingsManager.getValue(storeName, "grantedLocalStorages") ?: return arrayListOf<Map<String, Any?>>()
    when(value) {
      is List<*> -> {
        // nop
      }
      else -> {
        return arrayListOf<Map<String, Any?>>()
      }
    }
    val storageList = ArrayList<Map<String, Any?>>()
    for(s in value) {
      try {
        // A null or non-map element fails this cast and is skipped by the catch.
        val v = s as Map<String, Any?>
        storageList.add(mapOf(
          FileUtil.InfoKey.Source.value to FileUtil.SourceType.MediaStore.value,
          FileUtil.InfoKey.IsDirectory.value to true,
          FileUtil.InfoKey.Name.value to v[FileUtil.InfoKey.Name.value],
          FileUtil.InfoKey.Path.value to v[FileUtil.InfoKey.Path.value]
        ))
      } catch(e: Exception) {
        // 不正な要素
        continue
      }
    }
    return storageList
  }

  /**
   * Shows each saved config as a root directory "/" carrying its source, identifier and name, and
   * leaves out the connection details.
   */
  fun getNetworkStorages(): List<Map<String, Any?>> {
    val value = SettingsManager.getValue(storeName, "networkStorages") ?: return arrayListOf<Map<String, Any?>>()
    when(value) {
      is List<*> -> {
        // nop
      }
      else -> {
        return arrayListOf<Map<String, Any?>>()
      }
    }

    val storageList = ArrayList<Map<String, Any?>>()
    for(s in value) {
      try {
        val v = s as Map<String, Any?>
        storageList.add(mapOf(
          FileUtil.InfoKey.Source.value to v[FileUtil.InfoKey.Source.value],
          FileUtil.InfoKey.SourceIdentifier.value to v[FileUtil.InfoKey.SourceIdentifier.value],
          FileUtil.InfoKey.IsDirectory.value to true,
          FileUtil.InfoKey.Name.value to v[FileUtil.InfoKey.Name.value],
          FileUtil.InfoKey.Path.value to "/"
        ))
      } catch(e: Exception) {
        // 不正な要素
        continue
      }
    }
    return storageList
  }

  /**
   * Size and LastModified targets ignore sortingType. Any other target sorts by name: true is
   * passed for the case-sensitive modes, and NaturalCaseInsensitive or any unmatched mode falls
   * through to NaturalNameComparator with false.
   */
  fun createComparator(sortingTarget: FileUtil.SortTarget, sortingOrder: FileUtil.SortOrder): Comparator<Map<String, Any?>> {
    var comparator: Comparator<Map<String, Any?>>? = null
    if(sortingTarget == FileUtil.SortTarget.Size) {
      comparator = SizeComparator(sortingOrder);
    } else if(sortingTarget == FileUtil.SortTarget.LastModified) {
      comparator = DateComparator(sortingOrder);
    }
    if(comparator == null) {
        if(sortingType == FileUtil.NameSortMode.CaseSensitve) {
          comparator = NameComparator(sortingOrder, true);
        } else if(sortingType == FileUtil.NameSortMode.CaseInsensitive) {
          comparator = NameComparator(sortingOrder, false);
        } else if(sortingType == FileUtil.NameSortMode.NaturalCaseSensitive) {
          comparator = NaturalNameComparator(sortingOrder, true);
        }
    }
    comparator = comparator ?: NaturalNameComparator(sortingOrder, false);
    return comparator;
  }

  /**
   * A missing value gives an empty list, and so does a non-list value, whose failed cast is
   * caught. Element types are not checked here.
   */
  fun getStorageList(): List<Map<String, Any?>> {
    return try {
      JsonStore.readFileJson(settingsPath) as List<Map<String, Any?>>? ?: arrayListOf<Map<String, Any?>>()
    } catch(e: Exception) {
      arrayListOf<Map<String, Any?>>()
    }
  }

  /**
   * An index past the end gives null. A negative index throws on access, and the catch also turns
   * that into null.
   */
  fun getStorageAt(index: Int): Map<String, Any?>? {
    return try {
      val list = getStorageList()
      if(list.size <= index) {
        null
      } else {
        list[index]
      }
    } catch(e: Exception) {
      null
    }
  }

  /**
   * A null index appends the config, and an existing index replaces it. An index at or past the
   * end returns without writing, and a negative index throws and is swallowed. Each change
   * rewrites the whole file.
   */
  fun saveStorageConfig(index: Int?, config: Map<String, Any?>) {
    try {
      val list = getStorageList().toMutableList()
      if(index == null) {
        list.add(config)
      } else {
        if(list.size <= index) {
          return
        }
        list.set(index, config)
      }
      JsonStore.writeJsonFile(list, settingsPath)
    } catch(e: Exception) {
      // skip not expected errors
    }
  }

  /**
   * Same bounds rules as saveStorageConfig, and the remaining list is rewritten in full.
   */
  fun removeStorageAt(index: Int) {
    try {
      val list = getStorageList().toMutableList()
      if(list.size <= index) {
        return
      }
      list.removeAt(index)
      JsonStore.writeJsonFile(list, settingsPath)
    } catch(e: Exception) {
      // skip not expected errors
    }
  }

  /**
   * Each tab is a map whose "list" key holds that tab's route entries, as written by addBrowseTab.
   */
  fun getBrowseTabs(): List<Map<String, Any?>> {
    try {
      val tabs = (SettingsManager.getValue(browseStoreName, "browseTabList") as List<Map<String, Any?>>?) ?: arrayListOf<Map<String, Any?>>()
      return tabs;
    } catch(e: Exception) {
      // skip not expected errors
    }
    return arrayListOf<Map<String, Any?>>()
  }

  /**
   * The tab mutators below throw internally when browseTabList is missing, so it must already hold
   * a list, either from defaults or from this reset.
   */
  fun resetBrowseTabs() {
    SettingsManager.setValue(browseStoreName, "browseTabList", arrayListOf<Map<String, Any?>>())
  }

  /**
   * Wraps the contents as {"list": contents}. With two tabs stored it returns 2, and it returns -1
   * when the list is missing or a step fails.
   */
  fun addBrowseTab(tabContents: List<Map<String, Any?>>): Int {
    // returns added index
    try {
      val tabs: MutableList<Map<String, Any?>> = (SettingsManager.getValue(browseStoreName, "browseTabList") as List<Map<String, Any?>>?)?.toMutableList() ?: throw Exception()
      tabs.add(mapOf("list" to tabContents))
      SettingsManager.setValue(browseStoreName, "browseTabList", tabs)
      return tabs.size - 1
    } catch(e: Exception) {
      // skip not expected errors
    }
    return -1
  }

  /**
   * An index at or past the end is ignored, and the stored list is left untouched.
   */
  fun removeBrowseTab(index: Int) {
    try {
      val tabs: MutableList<Map<String, Any?>> = (SettingsManager.getValue(browseStoreName, "browseTabList") as List<Map<String, Any?>>?)?.toMutableList() ?: throw Exception()
      if(tabs.size <= index) {
        throw Exception()
      }
      tabs.removeAt(index)
      SettingsManager.setValue(browseStoreName, "browseTabList", tabs)
    } catch(e: Exception) {
      // skip not expected errors
    }
  }

  /**
   * Copies the tab map so that only "list" is replaced and any other keys of that tab are kept.
   */
  fun setBrowseTabContents(index: Int, tabContents: List<Map<String, Any?>>) {
    try {
      val tabs: MutableList<Map<String, Any?>> = (SettingsManager.getValue(browseStoreName, "browseTabList") as List<Map<String, Any?>>?)?.toMutableList() ?: throw Exception()
      if(tabs.size <= index) {
        throw Exception()
      }
      val oldTab = tabs[index]
      val newTab = oldTab.toMutableMap()
      newTab["list"] = tabContents
      tabs[index] = newTab
      SettingsManager.setValue(browseStoreName, "browseTabList", tabs)
    } catch(e: Exception) {
      // skip not expected errors
    }
  }

  /**
   * An out-of-range index, a missing "list" key or wrong value types all give an empty list.
   */
  fun getBrowseTabContents(index: Int): List<Map<String, Any?>> {
    try {
      val tabs = (SettingsManager.getValue(browseStoreName, "browseTabList") as List<Map<String, Any?>>?)?.toMutableList() ?: arrayListOf<Map<String, Any?>>()
      if(tabs.size <= index) {
        throw Exception()
      }
      val contents = tabs[index]["list"] as List<Map<String, Any?>>?
      return contents ?: arrayListOf<Map<String, Any?>>()
    } catch(e: Exception) {
      // skip not expected errors
    }
    return arrayListOf<Map<String, Any?>>()
  }

  /**
   * Removes the tab before inserting it, so `to` indexes the shortened list. Example: [A, B, C]
   * with from 0 and to 2 becomes [B, C] and then [B, C, A]. A `to` past the shortened size throws,
   * and nothing is saved.
   */
  fun moveBrowseTab(from: Int, to: Int) {
    try {
      val tabs: MutableList<Map<String, Any?>> = (SettingsManager.getValue(browseStoreName, "browseTabList") as List<Map<String, Any?>>?)?.toMutableList() ?: throw Exception()
      if(tabs.size <= from) {
        return
      }
      val oldValue = tabs[from]
      tabs.removeAt(from)
      tabs.add(to, oldValue)
      SettingsManager.setValue(browseStoreName, "browseTabList", tabs)
    } catch(e: Exception) {
      // skip not expected errors
    }
  }

  /**
   * Only the shared cloud handlers receive the listener. Handlers held in handlerCache are not
   * reached.
   */
  fun attachCallbackToAll(callback: NetworkStorage.StorageListener) {
    for(key in storageHandlers.keys) {
      val handler = storageHandlers[key] ?: continue
      handler.addListener(callback)
    }
  }

  /**
   * Mirrors attachCallbackToAll and covers the same shared handlers only.
   */
  fun detachCallbackFromAll(callback: NetworkStorage.StorageListener) {
    for(key in storageHandlers.keys) {
      val handler = storageHandlers[key] ?: continue
      handler.removeListener(callback)
    }
  }

  /**
   * Returns the lowercase keys of charsetMap in declared order, which are the values that
   * getTagEncoding maps to charset names.
   */
  fun getSourceNames(): List<String> {
    return charsetMap.keys.toList()
  }
}
