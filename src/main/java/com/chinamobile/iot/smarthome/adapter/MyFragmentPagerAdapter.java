/*
 * Supplies a FragmentPagerAdapter with the caller's fragment list, element n forming page n.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Home page tabs: one page per fragment in the given list.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;

	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
		// position yet, so each list entry is used at most once there.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
