/*
 * Manages campaign directories under the app's files directory at "/presage/cached/<campaign>",
 * plus a "_locked" variant for campaigns still being filled. createFileEntries turns resource URLs
 * into download requests whose directories mirror each URL path under campaign/id, and skips any
 * target that resolves outside the cache root. unlockCampaign then renames the locked directory to
 * its plain name. listCampaignNames and deleteCampaignsExcept skip locked directories. hasAllFiles
 * deletes a campaign whose directory holds a file that matches none of the given names.
 */
package io.presage.cache;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import io.presage.config.BatchDownloader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class CampaignFileCache {
	public static final String TAG = CampaignFileCache.class.getSimpleName();

	/**
	 * Appended to getFilesDir() by plain string concatenation, so both slashes matter: campaign
	 * names are added directly after it.
	 */
	public static String CACHE_DIR = "/presage/cached/";
	public static String LOCKED_SUFFIX = "_locked";

	private Context context;

	public CampaignFileCache(Context context) {
		this.context = context;
	}

	/**
	 * Canonical paths resolve ".." and symlinks. Requiring the separator after the base rejects
	 * the cache root itself and siblings such as ".../cachedX". Any IOException counts as outside.
	 */
	private boolean isInsideCacheDir(File file) {
		try {
			String base = new File(context.getFilesDir() + CACHE_DIR).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. A null
	 * listing skips the children, and the results of delete are ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}
	
	/**
	 * Flattens a tree into the absolute paths of files at any depth; directory paths themselves
	 * are left out. For [a, dir{b, c}] the result is [a, b, c], with the array regrown on every
	 * addition.
	 */
	private String[] listFilePaths(File[] filesFromDirectory) {
		String[] filePaths = new String[0];
		for (int i = 0, length = filesFromDirectory.length; i < length; i++) {
		  if (filesFromDirectory[i].isDirectory()) {
			  String[] filesFromSubDirectory = listFilePaths(filesFromDirectory[i].listFiles());
			  String[] tempFilePaths = new String[filePaths.length + filesFromSubDirectory.length];
			  System.arraycopy(filePaths, 0, tempFilePaths, 0, filePaths.length);
		      System.arraycopy(filesFromSubDirectory, 0, tempFilePaths, filePaths.length, filesFromSubDirectory.length);
		      filePaths = tempFilePaths;
		  } else {
			  String absolutePath = filesFromDirectory[i].getAbsolutePath();
			  filePaths = Arrays.copyOf(filePaths, filePaths.length + 1);
			  filePaths[filePaths.length - 1] = absolutePath;
		  }
		}

		return filePaths;
	}

	public String getParentPath(String url) {
		try {
			URL fileUrl = new URL(url);
			// An empty path, as in "http://h", is the root, "/", whose parent path is "".
			return fileUrl.getPath().substring(0, Math.max(0, fileUrl.getPath().lastIndexOf(File.separator)));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Lists the entries directly under the cache root whose names do not contain "_locked". If the
	 * root cannot be listed, it is created and an empty list is returned.
	 */
	public ArrayList<String> listCampaignNames() {
		File dir = new File(context.getFilesDir() + CACHE_DIR);
		File[] filesFromDirectory = dir.listFiles();
		ArrayList<String> campaigns = new ArrayList<>();
		if (filesFromDirectory == null) {
			dir.mkdirs();
			Logger.log(TAG, dir.getAbsolutePath() + " is NULL");
			return campaigns;
		}
		for (int i = 0; i < filesFromDirectory.length; i++) {
			if (!filesFromDirectory[i].getName().contains(LOCKED_SUFFIX))
				campaigns.add(filesFromDirectory[i].getName());
		}

		return campaigns;
	}

	/**
	 * Names are compared exactly and by linear search, and locked directories are never deleted.
	 * Nothing happens if the cache root does not exist.
	 */
	public void deleteCampaignsExcept(ArrayList<String> campaigns) {
		File dir = new File(context.getFilesDir() + CACHE_DIR);
		File[] filesFromDirectory;
		if (dir.exists()) {
			filesFromDirectory = dir.listFiles();

			for (int i = 0; i < filesFromDirectory.length; i++) {
				String name = filesFromDirectory[i].getName();
				if (name.contains(LOCKED_SUFFIX))
					continue;
				int j = 0;
				while (j < campaigns.size()) {
					if (name.equals(campaigns.get(j))) break;
					j++;
				}
				if (j == campaigns.size()) // campaign not in the given list: delete
					deleteCampaign(name);
			}	
		}
	}

  /**
   * Returns false when the campaign directory is missing and true when it is empty. Matching is by
   * substring on absolute paths, so "a.png" also matches ".../xa.png". The campaign is deleted at
   * the first file that matches no name.
   */
  public boolean hasAllFiles(String campaign, String[] filenames) {
    boolean allFilesPresent = false;
	  if (campaignExists(campaign)) {
      String path = context.getFilesDir().getPath();
      String[] filesFromDirectory = listFilePaths(new File(path + CampaignFileCache.CACHE_DIR + campaign).listFiles());
			allFilesPresent = true;
      for (String file : filesFromDirectory) {
				boolean fileIsInList = false;
      	for (String filename : filenames) {
					if (file.contains(filename))
						fileIsInList = true;
				}
	  		if (!fileIsInList) {
          deleteCampaign(campaign);
          return false;
	  		}
      }
		}

    return allFilesPresent;
  }

	public BatchDownloader.DownloadRequest[] createFileEntries(JsonArray resources, String campaign, String id, boolean locked) {
		int index = 0;
		BatchDownloader.DownloadRequest[] downloads = new BatchDownloader.DownloadRequest[
			resources != null
				? resources.size()
				: 0
		];

		// When the campaign or id is missing, the caller still gets an all-null array sized to
		// resources.
		if (resources == null || resources.size() == 0 || campaign == null || campaign.isEmpty() || id == null || id.isEmpty()) {
			return downloads;
		}

		for (JsonElement resource : resources) {
			try {
				if (!resource.getAsString().isEmpty()) {
					URL url = new URL(resource.getAsString());
					// A URL without a path, such as "http://h", names no file and is skipped.
					if (url.getPath().isEmpty()) {
						continue;
					}
					String path;
					if (locked) {
						path = context.getFilesDir() + CACHE_DIR +
								campaign + LOCKED_SUFFIX + "/" +
								id +
								url.getPath().substring(0, url.getPath().lastIndexOf(File.separator));
					} else {
						path = context.getFilesDir() + CACHE_DIR +
								campaign + "/" +
								id +
								url.getPath().substring(0, url.getPath().lastIndexOf(File.separator));
					}

					String filename = url.getPath().substring(url.getPath().lastIndexOf(File.separator) + 1);

					// A path with ".." segments can escape the cache root, so such entries are
					// skipped.
					if (!isInsideCacheDir(new File(path, filename))) {
						continue;
					}

					downloads[index++] = new BatchDownloader.DownloadRequest(resource.getAsString(), path, filename);
				} else {
					// An empty resource string stops processing and returns only the requests
					// filled so far.
					return downloads;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return downloads;
	}

	/**
	 * Gives one entry per resource, in order, with null for malformed URLs.
	 */
	public String[] getParentPaths(JsonArray resources) {
		String[] parentPaths;
		if (resources == null) {
			parentPaths = new String[0];
		} else {
			parentPaths = new String[resources.size()];
			int i = 0;
			for (JsonElement resource : resources) {
				parentPaths[i] = getParentPath(resource.getAsString());
				i++;
			}
		}
		return parentPaths;
	}

	/**
	 * The name is used as given, so passing "c_locked" removes a locked directory.
	 */
	public void deleteCampaign(String name) {
    File campaignCacheDir = new File(context.getFilesDir() + CACHE_DIR + name);
    if (!campaignCacheDir.exists()) {
			return;
		}
    try {
      deleteRecursive(campaignCacheDir);
    } catch (Exception e) {
			Logger.logError(TAG, "deleteCampaign exception", e);
    }
	}

	/**
	 * Returns false when the files directory is unavailable. It checks only that the path exists,
	 * not that it is a directory.
	 */
	public boolean campaignExists(String name) {
		File dir  = context.getFilesDir();
		if (dir == null || dir.getPath().isEmpty()) {
			return false;
		} else {
			return new File(dir.getPath() + CACHE_DIR + name).exists();
		}
	}

	/**
	 * The renameTo result is not checked; campaignExists on the plain name shows whether the
	 * rename took effect.
	 */
	public void unlockCampaign(String name) {
		File lockedCampaign = new File(context.getFilesDir() + CACHE_DIR + name + LOCKED_SUFFIX + "/");
		lockedCampaign.renameTo(new File(context.getFilesDir() + CACHE_DIR + name + "/"));
	}

	/**
	 * Returns the name of the first listed entry, which may be a subdirectory, since
	 * File.listFiles gives no defined order. Returns null when the name is null, the directory is
	 * missing or it is empty.
	 */
	public String getCampaignFileName(String campaignName) {
		if (campaignName != null) {
			File dir = new File(context.getFilesDir() + CACHE_DIR + campaignName + "/");
			if (dir != null && dir.exists()) {
				File[] files = dir.listFiles();
				if (files.length >= 1) {
					return files[0].getName();
				}

			}
		}

		return null;
	}
}
