/*
 * Keeps one named Ehcache region of JSON search results that expire after three minutes, plus a
 * plain holder for the last file, folder, children and binaries looked up. The provider must be
 * injected before start, which finds or creates the region. The put and get methods work only
 * after start has run. Stop empties the region and unregisters it from the shared manager. The
 * holder fields are separate from the Ehcache region and live only on this instance.
 */
package org.selveno.modules.external.dalim;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Binary;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import org.selveno.modules.external.dalim.FilesDataSource.ExternalFile;
import org.selveno.services.cache.CacheHelper;
import org.selveno.services.cache.ModuleClassLoaderAwareCacheEntry;
import org.selveno.services.cache.ehcache.EhCacheProvider;
import org.json.JSONObject;

public class DalimCacher {
    
    /**
     * Start looks the region up under this name and stop removes it under this name, so both
     * always refer to the same region.
     */
    private static final String DALIM_SEARCH_RESULT_CACHE = "DalimSearchResultCache"; 
    
    private EhCacheProvider bigEhCacheProvider;
    private CacheManager cacheManager;
    private Ehcache lastSearchResultCache;


    /**
     * Throws NullPointerException if setBigEhCacheProvider has not been called. A region already
     * registered under the name is reused as it is, keeping its own settings.
     */
    public void start() {
        cacheManager = bigEhCacheProvider.getCacheManager();

        lastSearchResultCache = cacheManager.getCache(DALIM_SEARCH_RESULT_CACHE);

        if (lastSearchResultCache == null) {
            final CacheConfiguration cacheConfiguration = new CacheConfiguration();
            cacheConfiguration.setName(DALIM_SEARCH_RESULT_CACHE);
            cacheConfiguration.setTimeToLiveSeconds(3 * 60); // Elements stay in cache for 3 min
            Ehcache cache = new Cache(cacheConfiguration);
            cache.setName(DALIM_SEARCH_RESULT_CACHE);
            // The returned instance is kept rather than the local one, because addCacheIfAbsent
            // returns whichever region is actually registered, for example one added by another
            // caller in the meantime.
            lastSearchResultCache = cacheManager.addCacheIfAbsent(cache);
        }
        
    }

    /**
     * Requires a prior start, because cacheManager is only set there. After removal, a later start
     * builds a fresh region.
     */
    public void stop() {
        if (lastSearchResultCache != null) {
            lastSearchResultCache.removeAll();
        }
        
        cacheManager.removeCache(DALIM_SEARCH_RESULT_CACHE);
    }


    /**
     * The JSON is wrapped in a class-loader-aware entry tagged "dalim-provider". A put under an
     * existing key replaces the earlier element.
     */
    public void cacheLastSearchResult(JSONObject jsonObject, String cacheKey) {
        ModuleClassLoaderAwareCacheEntry cacheEntry = new ModuleClassLoaderAwareCacheEntry(jsonObject, "dalim-provider");
        lastSearchResultCache.put(new Element(cacheKey,cacheEntry));
        
    }


    /**
     * The cast relies on every value in this region having been stored by cacheLastSearchResult as
     * a JSONObject.
     */
    public JSONObject getLastSearchResultCacheEntry(String cacheKey) {
        return  (JSONObject) CacheHelper.getObjectValue(lastSearchResultCache, cacheKey);
    }


    public void setBigEhCacheProvider(EhCacheProvider bigEhCacheProvider) {
        this.bigEhCacheProvider = bigEhCacheProvider;
    }
    
    
    /**
     * Holder state filled by the setters and by cacheFile/cacheFolder. It is not stored in the
     * Ehcache region.
     */
    private String fileId;
    private String filePath;
    private String folderId;
    private String folderPath;
    private String fileBinaryId;
    private String fileBinaryPath;
    private String thumbnailBinaryId;
    private String thumnailBinaryPath;
    private String childrenPath;
    private String childrenId;

	private ExternalFile file;
	private ExternalFile folder;
    /**
     * These start as empty lists, so the getters return an empty list rather than null before any
     * setter runs.
     */
    private List<ExternalFile> children = new ArrayList<ExternalFile>();
    private List<String> childrenPaths = new ArrayList<String>();
    private Binary fileBinary;
    private Binary thumbnailBinary;

	public String getFileId() {
		return this.fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFolderId() {
		return this.folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public ExternalFile getFile() {
		return this.file;
	}

	public void setFile(ExternalFile file) {
		this.file = file;
	}

	public ExternalFile getFolder() {
		return this.folder;
	}

	public void setFolder(ExternalFile folder) {
		this.folder = folder;
	}
	
	public List<ExternalFile> getChildren() {
		return this.children;
	}

	/**
	 * Each item is cloned into a new list, so later changes to the caller's list or its
	 * ExternalFile objects do not reach this one. A null list or null item throws
	 * NullPointerException.
	 */
	public void setChildren(List<ExternalFile> children) {
		List<ExternalFile> clone = new ArrayList<ExternalFile>(children.size());
		  for (ExternalFile item : children) {
			  clone.add(item.clone());
		  }
		this.children = clone;
	}

	public List<String> getChildrenPaths() {
		return this.childrenPaths;
	}

	/**
	 * A shallow copy is enough here because strings are immutable. Passing null throws
	 * NullPointerException.
	 */
	public void setChildrenPaths(List<String> childrenpath) {
		List<String> clone = new ArrayList<String>(childrenpath.size());
		  for (String item : childrenpath) {
			  clone.add(item);
		  }
		this.childrenPaths = clone;
	}

	public String getFolderPath() {
		return this.folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getChildrenPath() {
		return this.childrenPath;
	}

	public void setChildrenPath(String childrenPath) {
		this.childrenPath = childrenPath;
	}

	public String getChildrenId() {
		return this.childrenId;
	}

	public void setChildrenId(String childrenId) {
		this.childrenId = childrenId;
	}

	public Binary getFileBinary() {
		return this.fileBinary;
	}

	public void setFileBinary(Binary fileBinary) {
		this.fileBinary = fileBinary;
	}

	public Binary getThumbnailBinary() {
		return this.thumbnailBinary;
	}

	public void setThumbnailBinary(Binary thumbnailBinary) {
		this.thumbnailBinary = thumbnailBinary;
	}

	public String getFileBinaryId() {
		return this.fileBinaryId;
	}

	public void setFileBinaryId(String fileBinaryId) {
		this.fileBinaryId = fileBinaryId;
	}

	public String getFileBinaryPath() {
		return this.fileBinaryPath;
	}

	public void setFileBinaryPath(String fileBinaryPath) {
		this.fileBinaryPath = fileBinaryPath;
	}

	public String getThumbnailBinaryId() {
		return this.thumbnailBinaryId;
	}

	public void setThumbnailBinaryId(String thumbnailBinaryId) {
		this.thumbnailBinaryId = thumbnailBinaryId;
	}

	public String getThumnailBinaryPath() {
		return this.thumnailBinaryPath;
	}

	public void setThumnailBinaryPath(String thumnailBinaryPath) {
		this.thumnailBinaryPath = thumnailBinaryPath;
	}

	/**
	 * The id and path are copied out, but ef itself is stored without cloning, unlike setChildren,
	 * so later changes to ef show through getFile.
	 */
	public void cacheFile(ExternalFile ef) {
		this.setFileId(ef.getId());
		this.setFilePath(ef.getPath());
		this.setFile(ef);
	}
	
	public void cacheFolder(ExternalFile ef) {
		this.setFolderId(ef.getId());
		this.setFolderPath(ef.getPath());
		this.setFolder(ef);
	}

}
