/*
 * Holds app entries in a map plus a parallel ordered list of their appids, so entries can be read
 * by appid or by position. sortInsert places favourites (bIsStoreUp) before all others, each group
 * in ascending order of lowercased sSortIndexes. insert and add write both structures, and the
 * remove methods delete from both.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 手动按Index 排序key映射辅助对象
 */
@SuppressLint("DefaultLocale")
public class StreamApp_SortMap {

	public StreamApp_SortMap() {
		nKeyArray = new ArrayList<String>();
		mAppinfoMap = new HashMap<String, AppInfoNode>();
	}

	private HashMap<String, AppInfoNode> mAppinfoMap;// Map对象
	private ArrayList<String> nKeyArray;// 维护Map中的key

	@SuppressLint("DefaultLocale")
	public void sortInsert(String sAppid, AppInfoNode appinfo) {
		if (nKeyArray == null)
			nKeyArray = new ArrayList<String>();
		if (mAppinfoMap == null)
			mAppinfoMap = new HashMap<String, AppInfoNode>();

		// Example: with [A fav "b", B non-fav "a"], adding non-fav C "c" passes A, then compares
		// "c" with "a" (positive) and is appended. Adding fav D "a" goes to position 0, since "a"
		// < "b".
		int length = nKeyArray.size();
		AppInfoNode otherAppInfo;
		if (length == 0)
			insert(0, sAppid, appinfo);
		else {
			for (int index = 0; index < length; index++) {
				otherAppInfo = getObjectAtIndex(index);
				String sCurrentSortIndex = appinfo.sSortIndexes.toLowerCase();
				String sOtherSortIndex = otherAppInfo.sSortIndexes.toLowerCase();
				int nConpare = sCurrentSortIndex.compareTo(sOtherSortIndex);
				
				//nConpare < 0 升序
				if (appinfo.bIsStoreUp) {
					//若当前node是收藏 排在非收藏节点之前
					if (!otherAppInfo.bIsStoreUp) {
						insert(index, sAppid, appinfo);
						return;
					} else if (nConpare < 0) {
						insert(index, sAppid, appinfo);
						return;
					}
				} else {
					// A non-favourite is never placed before a favourite, so it always ends up
					// after every favourite.
					if (nConpare < 0 && !otherAppInfo.bIsStoreUp) {
						insert(index, sAppid, appinfo);
						return;
					}
				}
			}
			add(sAppid, appinfo);
		}
	}


	/**
	 * 插入key AppInfoNode映射数据
	 * @param nindex
	 * @param sAppid
	 * @param appinfo
	 */
	public void insert(int nindex, String sAppid, AppInfoNode appinfo) {
		if (nKeyArray == null)
			nKeyArray = new ArrayList<String>();
		if (mAppinfoMap == null)
			mAppinfoMap = new HashMap<String, AppInfoNode>();

		// A negative index is clamped to 0, while an index beyond the size makes ArrayList.add
		// throw. A repeated appid overwrites the map entry but adds a second key to the list.
		int i = nindex < 0 ? 0 : nindex;
		mAppinfoMap.put(sAppid, appinfo);
		nKeyArray.add(i, sAppid);
	}

	/**
	 * 添加key AppNode映射数据
	 * @param sAppid
	 * @param appinfo
	 */
	public void add(String sAppid, AppInfoNode appinfo) {
		if (nKeyArray == null)
			nKeyArray = new ArrayList<String>();
		if (mAppinfoMap == null)
			mAppinfoMap = new HashMap<String, AppInfoNode>();

		mAppinfoMap.put(sAppid, appinfo);
		nKeyArray.add(sAppid);
	}

	/**
	 * 按appid删除数据
	 * 
	 * @param sAppid
	 */
	public void removeByAppID(String sAppid) {
		if (nKeyArray == null || mAppinfoMap == null)
			return;

		// indexOf finds only the first occurrence, so a duplicated key leaves later copies in the
		// list.
		int nindex = nKeyArray.indexOf(sAppid);
		mAppinfoMap.remove(sAppid);
		if (nindex >= 0)
			nKeyArray.remove(nindex);
	}

	/**
	 * 按索引移除数据
	 * @param nIndex
	 */
	public void removeatIndex(int nIndex) {
		if (nKeyArray == null || mAppinfoMap == null)
			return;
		// An index out of range throws from ArrayList.get before anything is removed.
		String sAppid = nKeyArray.get(nIndex);
		if (sAppid != null)
			mAppinfoMap.remove(sAppid);
		nKeyArray.remove(nIndex);
	}

	/**
	 * 按索引查找key
	 * @param index
	 * @return
	 */
	public String getAppidAtIndex(int index) {
		return (nKeyArray != null && mAppinfoMap != null) ? nKeyArray.get(index) : null;
	}

	/**
	 * 按索引获取数据
	 * @param index
	 * @return
	 */
	public AppInfoNode getObjectAtIndex(int index) {
		if (nKeyArray == null || mAppinfoMap == null)
			return null;
		String sAppid = nKeyArray.get(index);
		if (sAppid != null)
			return mAppinfoMap.get(sAppid);
		return null;
	}

	/**
	 * 按key获取数据
	 * @param sAppid
	 * @return
	 */
	public AppInfoNode getObjectByAppid(String sAppid) {
		return mAppinfoMap != null ? mAppinfoMap.get(sAppid) : null;
	}

	/**
	 * 清空数据
	 */
	public void clear() {

		if (nKeyArray != null && mAppinfoMap != null) {
			nKeyArray.clear();
			mAppinfoMap.clear();
		}
	}

	/**
	 * 获取键的数量
	 * @return
	 */
	public int length() {
		return (nKeyArray != null && mAppinfoMap != null) ? nKeyArray.size() : 0;
	}

}
