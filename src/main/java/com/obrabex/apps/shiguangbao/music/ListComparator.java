/*
 * Orders MusicSceneInfo items by ascending type value, subtracting the two types so that lower
 * types sort first.
 */
package com.obrabex.apps.shiguangbao.music;

import com.obrabex.module.music.MusicSceneInfo;

import java.util.Comparator;

public class ListComparator implements Comparator<MusicSceneInfo>{

	@Override
	public int compare(MusicSceneInfo lhs, MusicSceneInfo rhs) {
		return lhs.getType()-rhs.getType();
	}

}
