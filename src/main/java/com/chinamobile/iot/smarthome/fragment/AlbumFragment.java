/*
 * Hosts two PhotoFragment children in one container and lets the user switch between them with a
 * local tab and a server tab. loadFragment shows one child and hides the other in a single
 * transaction, and loadData does this once for the first child. Each tab click updates tab states,
 * colours and title images, then tells the matching child to load. The fragment registers for
 * network-change notifications while its view exists. On each notification and on resume,
 * netChecked shows the switcher only on the local link and otherwise forces the first child back.
 */
package com.chinamobile.iot.smarthome.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.NetChangeListener;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

import java.util.ArrayList;

/**
 * 相册Fragment
 */
public class AlbumFragment extends BaseFragment implements NetChangeListener {
    private LinearLayout llAlbumBottom;
    private LinearLayout llAlbumTitle;
    private ImageView mTvTitleBar, mTvTitleImg;
    private TextView tvLocal, tvServer;
    /**
     * Position matters: index 0 is the flag-1 child and index 1 the flag-2 child, and
     * loadFragment's position argument indexes this list.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * True while child 0 is shown; netChecked reads it to decide whether it must switch back
     * before hiding the tabs.
     */
    private boolean mIsLocalAblum = true;
    /**
     * Makes loadData add and show the first child only on its first call.
     */
    private boolean mIsLoadData = false;

    public static AlbumFragment newInstance(int index) {
        AlbumFragment details = new AlbumFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);

        details.setArguments(args);
        return details;
    }

    /**
     * Adds the target child to container id if it is not attached yet, shows it, and hides every
     * other attached child. For example, position 1 with both attached hides child 0 and shows
     * child 1. The back stack entry lets back navigation undo the switch, and
     * commitAllowingStateLoss avoids an exception when the state has already been saved.
     */
    public void loadFragment(int position, int id) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            if (i == position) {
                if (!fragment.isAdded()) {
                    ft.add(id, fragment);
                }
                ft.show(fragment);
            } else {
                if (fragment.isAdded()) {
                    ft.hide(fragment);
                }
            }
        }

        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void loadData() {
        if (!mIsLoadData) {
            mIsLoadData = true;
            loadFragment(0, R.id.fvContent_album);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);

        llAlbumBottom = (LinearLayout) view.findViewById(R.id.llAlbum_bottom);
        llAlbumTitle = (LinearLayout)view.findViewById(R.id.tvAlbum_title);
        mFragments.add(PhotoFragment.newInstance(1));
        mFragments.add(PhotoFragment.newInstance(2));

        mTvTitleBar = (ImageView) view.findViewById(R.id.tvAlbum_titlebar);
        mTvTitleImg = (ImageView) view.findViewById(R.id.tvAlbumImg_titlebar);
        tvServer = (TextView) view.findViewById(R.id.tvAlbum_server);
        tvLocal = (TextView) view.findViewById(R.id.tvAlbum_local);

        // Starts with the local tab selected; disabling it keeps the selected tab from being
        // clicked again.
        mTvTitleBar.setVisibility(View.VISIBLE);
        mTvTitleImg.setVisibility(View.INVISIBLE);
        tvLocal.setEnabled(false);

        tvLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsLocalAblum = true;
                tvLocal.setEnabled(false);
                tvServer.setEnabled(true);
                tvLocal.setTextColor(getResources().getColor(R.color.album_title));
                // Black with alpha 0x7A gives the dimmed colour used for the unselected tab.
                tvServer.setTextColor(Color.argb(0x7A, 0x00, 0x00, 0x00));
                mTvTitleBar.setVisibility(View.VISIBLE);
                mTvTitleImg.setVisibility(View.INVISIBLE);
                loadFragment(0, R.id.fvContent_album);


                for (int i = 0; i < mFragments.size(); i++) {
                    Fragment fragment = mFragments.get(i);
                    if (fragment instanceof PhotoFragment) {
                        PhotoFragment pf = (PhotoFragment) fragment;
                        // Finds the flag-1 child and asks it to load; break stops after the first
                        // match.
                        if (pf.mPhotoFlag > 0 && pf.mPhotoFlag == 1) {
                            pf.loadData();
                            break;
                        }
                    }
                }
            }
        });
        tvServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsLocalAblum = false;
                tvLocal.setEnabled(true);
                tvServer.setEnabled(false);
                tvLocal.setTextColor(Color.argb(0x7A, 0x00, 0x00, 0x00));
                tvServer.setTextColor(getResources().getColor(R.color.album_title));
                mTvTitleBar.setVisibility(View.INVISIBLE);
                mTvTitleImg.setVisibility(View.VISIBLE);
                loadFragment(1, R.id.fvContent_album);

                for (int i = 0; i < mFragments.size(); i++) {
                    Fragment fragment = mFragments.get(i);
                    if (fragment instanceof PhotoFragment) {
                        PhotoFragment pf = (PhotoFragment) fragment;
                        // Finds the flag-2 child and asks it to request its list.
                        if (pf.mPhotoFlag > 0 && pf.mPhotoFlag == 2) {
                            pf.requestList();
                            break;
                        }
                    }
                }
            }
        });

        // Paired with the removal in onDestroyView, so notifications stop once the views
        // referenced by netChecked are gone.
        AndRouterApplication.appInstance.addNetChangeNotify(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        AndRouterApplication.appInstance.removeNetChangeNotify(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Re-checks the link on every resume, because the status may have changed while the
        // fragment was paused.
        netChecked();
        super.onResume();
    }

    @Override
    public void netChangeNotify(int type) {
        netChecked();
    }

    public void netChecked() {
        // linkStatus 为 1 时显示本地/云端相册切换栏
        if (CommonData.LOCAL_LINE == ProtocolData.getInstance().routerData.linkStatus) {
            // Only the server tab is re-enabled here; the local tab keeps whatever enabled state
            // the last click gave it.
            tvServer.setEnabled(true);
            llAlbumBottom.setVisibility(View.VISIBLE);
            llAlbumTitle.setVisibility(View.VISIBLE);
        } else {
            // The server child cannot stay visible once its tab is hidden, so the first child is
            // shown again.
            if (!mIsLocalAblum) {
                mIsLocalAblum = true;
                loadFragment(0, R.id.fvContent_album);
            }
            tvLocal.setEnabled(false);
            tvServer.setEnabled(false);
            llAlbumBottom.setVisibility(View.GONE);
            llAlbumTitle.setVisibility(View.GONE);
            
            // 没网络
            tvLocal.setTextColor(getResources().getColor(R.color.album_title));
            tvServer.setTextColor(Color.argb(0x7A, 0x00, 0x00, 0x00));
            mTvTitleBar.setVisibility(View.VISIBLE);
            mTvTitleImg.setVisibility(View.INVISIBLE);

        }
    }
}
