/*
 * Caches map pictures per zoom level and hands them to a GL surface as textures. Six lists, one
 * for each level 1, 2, 4, 8, 16 and 32 read from the tile key, each act as a least-recently-used
 * queue under cacheLock, with the newest entry at the end and eviction from the front; evicted or
 * cleared pictures are released. A LoaderTask thread takes batches of missing tiles from
 * requestLoad, finds each file through the OrthoPictureFileIndex, loads it, inserts it and reports
 * it through onPictureLoaded. Texture work runs on the surface's queue and records uploaded
 * pictures in picturesByKey under a separate mapLock. requestLoad has effect only after
 * startLoader has created a loader.
 */
package com.ralrovex.common;

import android.util.Log;

import com.ralrovex.common.MapControls.OrthoState;
import com.ralrovex.common.GeoUtils.Bounds;
import com.ralrovex.common.TileGrid.TileKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class PictureCache {

	/**
	 * A picture loaded through AddressIndex under a long tile key; after release() its key is 0.
	 */
	public static class CachedPicture {
		public final int width;
		public final int height;
		public final Bounds bounds;
		private long key;
		private String baseName = null;
		private int cachedAreaCode = -1;
		public final String fileName;
		
		private CachedPicture(String fileName, long key, int width, int height, Bounds bounds) {
			this.fileName = fileName;
			this.width = width;
			this.height = height;
			this.bounds = bounds;
			this.key = key;
		}

		/**
		 * Returns null when AddressIndex.loadPicture reports failure, so callers must check before
		 * inserting.
		 */
		public static CachedPicture create(String fileName, long key, int width, int height, Bounds bounds) {
			if (AddressIndex.loadPicture(fileName, key, width, height, bounds)) {
				return new CachedPicture(fileName, key, width, height, bounds);
			}
			return null;
		}

		public void release() {
			AddressIndex.freePicture(key);
			key = 0;
		}
		/**
		 * The area code is the integer before the first underscore of the base file name, e.g. 12
		 * for 12_0345; it is cached once found. A name without an underscore or with a non-numeric
		 * prefix leaves -1 and is parsed again on each call.
		 */
		public int getAreaCode() {
			if (cachedAreaCode < 0) {
				try {
					String name = getFileName();
					if (name != null) {
						String parts[] = name.split("_");
						if (parts.length > 1)
							cachedAreaCode = Integer.parseInt(parts[0]);
					}
				} catch (Exception ex) {
				}
			}
			return cachedAreaCode;
		}

		/**
		 * Base name without directories, computed once.
		 */
		public String getFileName() {
			if (baseName == null && fileName != null) {
				baseName = new File(fileName).getName();
			}
			return baseName;
		}
	
		public long getKey() {
			return key;
		}
	}

	public PictureCache(OrthoPictureFileIndex source) {
		this.source = source;
	}

	/**
	 * Called on the loader thread after each loaded picture has been inserted.
	 */
	protected abstract void onPictureLoaded(CachedPicture pic);
	private OrthoPictureFileIndex source;
	
	private LoaderTask loader;

	private ReentrantReadWriteLock mapLock;
	private ReentrantReadWriteLock cacheLock;
	
	/**
	 * Pictures whose textures were prepared, keyed by tile key; read and changed only under
	 * mapLock.
	 */
	private HashMap<Long, CachedPicture> picturesByKey;

	private ArrayList<CachedPicture> level1List;
	private ArrayList<CachedPicture> level2List;
	private ArrayList<CachedPicture> level4List;
	private ArrayList<CachedPicture> level8List;
	private ArrayList<CachedPicture> level16List;
	private ArrayList<CachedPicture> level32List;
	
	/**
	 * Level of the last requestLoad; insertPicture sizes the lists from it.
	 */
	int currentLevel = 32;

	{
		mapLock = new ReentrantReadWriteLock(); 
		cacheLock = new ReentrantReadWriteLock();
		picturesByKey = new HashMap<Long, CachedPicture>(100);

		level1List = new ArrayList<CachedPicture>();
		level2List = new ArrayList<CachedPicture>();
		level4List = new ArrayList<CachedPicture>();
		level8List = new ArrayList<CachedPicture>();
		level16List = new ArrayList<CachedPicture>();
		level32List = new ArrayList<CachedPicture>();
	}
	
	/**
	 * Releases and removes one area's pictures from one list under the write lock.
	 */
	private void clearAreaFromList(ArrayList<CachedPicture> list, int areaCode) {
		Log.d("Ralrovex", "OrthoPictureCache clearCache areaCode:" + areaCode);
		cacheLock.writeLock().lock();
		try {
			ListIterator<CachedPicture> it = list.listIterator();
			while (it.hasNext()) {
				CachedPicture pic = it.next();
				if (pic.getAreaCode() == areaCode) {
					Log.d("Ralrovex", "OrthoPictureCache delete areaCode:" + pic.getAreaCode());
					pic.release();
					it.remove();
				}
			}
		} finally {
			cacheLock.writeLock().unlock();
		}
	}

	public void insertPicture(CachedPicture pic, boolean alwaysInsert) {
		if (pic == null) return;
		
		int level = TileGrid.keyLevel(pic.key);
		ArrayList<CachedPicture> cacheList = listForLevel(level);

		// A list of level L holds 16 when currentLevel is L/4 (the level-32 list whenever
		// currentLevel is above 4), otherwise 4; levels 1 and 2 always hold 4. For example
		// currentLevel 2 gives the level-8 list 16 slots and the others 4.
		int maxCacheSize = 4;
		if (1 != level && 2 != level) {
			if (4 == level) maxCacheSize = (1 == currentLevel) ? 16 : 4;
			if (8 == level) maxCacheSize = (2 == currentLevel) ? 16 : 4;
			if (16 == level) maxCacheSize = (4 == currentLevel) ? 16 : 4;
			if (32 == level) maxCacheSize = (currentLevel > 4) ? 16 : 4;
		}

		cacheLock.writeLock().lock();
		int keyInCache = -1;
		try {
			for (int i = 0; i < cacheList.size(); i++) {
				if (pic.key == cacheList.get(i).key) {
					keyInCache = i;
					break;
				}
			}
			// The end of the list is the most recent entry. An entry found before the end is
			// replaced by pic at the end. A new picture is appended only if there is room or
			// alwaysInsert is set.
			if (!(keyInCache == cacheList.size()-1 && keyInCache > -1)) {
			
				if (keyInCache > -1) {
					cacheList.remove(keyInCache);
					cacheList.add(pic);
				} else if (cacheList.size() < maxCacheSize || alwaysInsert) {
					cacheList.add(pic);
				}
			} // otherwise the picture is already in the head of the cache
	
			// Evicts from the front, the least recently used end, releasing each picture. This
			// also shrinks a list whose limit fell from 16 to 4 after a level change, once it gets
			// its next insert; with alwaysInsert, a full list of 4 grows to 5 and drops its
			// oldest.
			while (cacheList.size() > maxCacheSize) {
				cacheList.get(0).release();
				cacheList.remove(0);
			}
		} finally {
			cacheLock.writeLock().unlock();
		}
	}

	/**
	 * Each list is locked separately, so other threads may see some lists cleared and others not
	 * yet.
	 */
	public void clearArea(int areaCode) {		
		clearAreaFromList(level1List, areaCode);
		clearAreaFromList(level2List, areaCode);
		clearAreaFromList(level4List, areaCode);
		clearAreaFromList(level8List, areaCode);
		clearAreaFromList(level16List, areaCode);
		clearAreaFromList(level32List, areaCode);
	}

	/**
	 * Releases every picture in the list before emptying it; entries in picturesByKey are not
	 * touched.
	 */
	public void clearList(ArrayList<CachedPicture> list) {		
		cacheLock.writeLock().lock();
		try {
			for (CachedPicture pic : list) {
				pic.release();
			}
			list.clear();
		} finally {
			cacheLock.writeLock().unlock();
		}
	}

	public void clearAll() {
		clearList(level1List);
		clearList(level2List);
		clearList(level4List);
		clearList(level8List);
		clearList(level16List);
		clearList(level32List);
	}
	
	/**
	 * Takes the write lock even for a lookup because a hit is moved to the end as most recently
	 * used. Searches from the newest end and returns null when the key is absent.
	 */
	public CachedPicture getPicture(long key) {
		ArrayList<CachedPicture> cacheList = listForLevel(TileGrid.keyLevel(key));
		cacheLock.writeLock().lock();
		try {
			for (int i = cacheList.size()-1; i >= 0; i--) {
				CachedPicture found = cacheList.get(i);
				if (key == found.key) {
					if (i < cacheList.size()-1) {
						cacheList.remove(i);
						cacheList.add(found);
					}
					return found;
				}
			}
		} finally {
			cacheLock.writeLock().unlock();
		}
		return null;
	}
	
	/**
	 * Returns null, after logging, for any level other than 1, 2, 4, 8, 16 or 32.
	 */
	public ArrayList<CachedPicture> listForLevel(int level) {
		ArrayList<CachedPicture> cacheList = null;
		if (1 == level) cacheList = level1List;
		else if (2 == level) cacheList = level2List;
		else if (4 == level) cacheList = level4List;
		else if (8 == level) cacheList = level8List;
		else if (16 == level) cacheList = level16List;
		else if (32 == level) cacheList = level32List;
		else Log.d("Ralrovex", "findPictureFromCache ILLEGAL LEVEL:" + level);
		return cacheList;
	}

	/**
	 * Copies the uploaded pictures under the read lock so the caller can iterate without holding
	 * it.
	 */
	public ArrayList<CachedPicture> getAllPictures() {
		mapLock.readLock().lock();
		try {
			return new ArrayList<CachedPicture>(picturesByKey.values());
		} finally {
			mapLock.readLock().unlock();
		}
	}
	
	public void requestLoad(PriorityQueue<TileKey> missingTiles, ArrayList<TileKey> knownTiles, int level) {
		// Recorded before queueing so later inserts use the new list sizes; without a running
		// loader the tiles are not queued.
		currentLevel = level;
		if (loader != null) loader.enqueue(missingTiles);
	}

	public void startLoader() {
		// Cancels any running loader first; its thread is signalled, not waited for.
		stopLoader();		
		loader = new LoaderTask();
		loader.thread.start();
	}

	public void stopLoader() {
		if (loader != null) loader.cancel();
	}

	private class LoaderTask implements Runnable {

		/**
		 * offer() drops a batch once 10000 are waiting.
		 */
		private BlockingQueue<PriorityQueue<TileKey>> requests = new ArrayBlockingQueue<PriorityQueue<TileKey>>(10000);

		/**
		 * Written by cancel() on another thread and read by the loop, hence volatile.
		 */
		private volatile boolean cancelled;
		private final Thread thread = new Thread(this);
		
		{
			cancelled = false;
		}
		
		public LoaderTask() {
		}
		
		public void cancel() {
			cancelled = true;
			// wakes the loader from take()
			thread.interrupt();
		}
		
		public void enqueue(PriorityQueue<TileKey> missingTiles) {
			// Copies the batch so the caller can go on changing its own queue.
			requests.offer(new PriorityQueue<TileKey>(missingTiles));
		}
		
		/**
		 * Works through the current batch in priority order only while no newer batch is waiting;
		 * a newer request makes it drop the rest and take that one. Tiles already cached are
		 * skipped (the lookup also marks them recent), as are tiles without a file, and take()
		 * blocks until the next batch or an interrupt from cancel().
		 */
		public void run() {
			PriorityQueue<TileKey> currentList = new PriorityQueue<TileKey>();
			while (!cancelled) {

				while (requests.peek() == null && currentList.size() > 0) {
					TileKey next = currentList.poll();
					
					if (getPicture(next.key) != null) continue;
					MapFile file = source.findPicture(next.key, 1024);
					if (file == null)
						continue;
					CachedPicture pic = CachedPicture.create(file.path, next.key,
							1024, 1024, next.bounds);
					// A picture loaded after cancellation is released instead of cached.
					if (cancelled) {
						if (pic != null) pic.release();
						break;
					}
					if (pic != null) {
						addPicture(pic);
						onPictureLoaded(pic);
					} else {
						Log.d("Ralrovex", "OrthoPictureCache readECWToTexture FAILED");
					}
				}
				if (!cancelled) {
					try {
						// On interrupt currentList stays as it was and the loop checks cancelled
						// again.
						currentList = requests.take();
					} catch (InterruptedException e) {
					}
				}
			}
			Log.d("Ralrovex", "ECWLoadTask THREAD EXIT!!!!!");
		}
	}

	public void addPicture(CachedPicture pic) {
		insertPicture(pic, true);
	}

	/**
	 * On the surface's queue, frees the texture for each uploaded key and empties the map; the
	 * pictures stay cached in the level lists.
	 */
	public void clearTextures(final MapGLView surface) {
		surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				mapLock.writeLock().lock();
				try {
					for (Map.Entry<Long, CachedPicture> pic : picturesByKey.entrySet()) {
						AddressIndex.freeTexture(pic.getKey());
					}
					picturesByKey.clear();
				} finally {
					mapLock.writeLock().unlock();
				}
			}});
	}

	public void removeTexture(final CachedPicture pic, final MapGLView surface) {
		surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				mapLock.writeLock().lock();
				try {
					picturesByKey.remove(new Long(pic.key));
				} finally {
					mapLock.writeLock().unlock();
				}
				// The texture is freed after the map lock is released.
				AddressIndex.freeTexture(pic.key);
			}});
	}

	/**
	 * On the surface's queue, prepares a texture for each picture not yet uploaded. depth is
	 * level/100, e.g. 0.08 for level 8, moved to -1000.08 when the map type is not Hybrid. Only
	 * pictures whose prepareTexture succeeds enter the map, so a failed one is tried again on the
	 * next call; the lock is taken per picture, and one render is requested at the end.
	 */
	public void uploadTextures(final List<CachedPicture> picList, final MapGLView surface, final OrthoState mapType) {
		surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				for (CachedPicture pic : picList) {
					mapLock.writeLock().lock();
					try {
						if (picturesByKey.get(new Long(pic.key)) == null) {
							float depth = ((float)TileGrid.keyLevel(pic.key)) / (float)100;
							if (mapType != OrthoState.Hybrid) depth = -1000 - depth;
							if (AddressIndex.prepareTexture(pic.key, 0, 15000000, depth)) {
								picturesByKey.put(new Long(pic.key), pic);
							}
						}
					} finally {
						mapLock.writeLock().unlock();
					}
				}
				surface.requestRender();
			}
		});
	}
}
