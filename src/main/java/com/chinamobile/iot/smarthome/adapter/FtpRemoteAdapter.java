/*
 * Builds the rows of a list of remote FTP entries, given as Apache Commons Net FTPFile objects,
 * with the same layout and selection scheme as the local list. Selection lives in the static
 * FamilyDataActivity.IS_SELECTED map keyed by position. Both the constructor and setData clear
 * that map and refill it with false. getView reads the activity's download flag, progress and
 * selectDowningFileName to decide whether a selected file shows its box or a progress bar. It also
 * records that row as currentDownLoadPosition. Selecting a row also stores its position in
 * FamilyDataActivity.mCurrentPos.
 */
package com.chinamobile.iot.smarthome.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.FamilyDataActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.util.FtpUtil;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.view.CircleProgressBar;

import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/***
 * 远程端ftp适配器
 *
 */

public class FtpRemoteAdapter extends BaseAdapter {
    private List<FTPFile> list;
    /**
     * Used only for its size, which sets how many selection entries are created.
     */
    private List<String> mData;

    /**
     * getView overwrites this and mIsFtpDowning from FamilyDataActivity before reading them, so
     * the values passed in never reach a row.
     */
    private int mProgress;
    private LayoutInflater inflater;
    private Bitmap folderIcon;
    private Bitmap fileIcon;
    private boolean mIsFtpDowning;

    public FtpRemoteAdapter(Context context, List<FTPFile> files, List<String> data, boolean isFtpDowning, int progress) {
        list = files;
        this.mData = data;
        this.mIsFtpDowning = isFtpDowning;
        this.mProgress = progress;
        inflater = LayoutInflater.from(context);
        folderIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.folders);
        fileIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.version_offs);
        FamilyDataActivity.IS_SELECTED.clear();//更新前先强制初始化
        // The bound is inclusive, so data of three items gives keys 0 to 3, four false entries.
        for (int i = 0; i <= mData.size(); i++) {
            FamilyDataActivity.IS_SELECTED.put(i, false);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ftp_list, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.ftp_image_icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.ftp_name);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.ftp_checkbox);
            holder.image = (ImageView) convertView.findViewById(R.id.ftp_image);
            holder.pb = (CircleProgressBar) convertView.findViewById(R.id.ftp_pbImage_gress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FTPFile file = list.get(position);//查找具体的文件
        // Reads the transfer flag afresh, as a download may have started since the last row.
        mIsFtpDowning = FamilyDataActivity.isFtpDowning;
        if(mIsFtpDowning){//下载时，checkbox选框不可编辑
            holder.checkBox.setEnabled(false);
        }else{//未下载时，checkbox选框可编辑
            holder.checkBox.setEnabled(true);
        }

        // Flips this position's entry. Selecting also stores the position in mCurrentPos, and
        // deselecting leaves mCurrentPos as it was.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FamilyDataActivity.IS_SELECTED.get(position)) {
                    FamilyDataActivity.IS_SELECTED.put(position, false);
                    holder.checkBox.setImageResource(R.drawable.image_unselected_icon);
                } else {
                    FamilyDataActivity.IS_SELECTED.put(position, true);
                    FamilyDataActivity.mCurrentPos = position;
                    holder.checkBox.setImageResource(R.drawable.image_selected_icon);
                }
                notifyDataSetChanged();
            }
        });
        // A missing key reads as unselected, so rows beyond the filled keys show the empty box.
        if (FamilyDataActivity.IS_SELECTED.get(position) != null && FamilyDataActivity.IS_SELECTED.get(position)) {
            holder.checkBox.setImageResource(R.drawable.image_selected_icon);
        } else {
            holder.checkBox.setImageResource(R.drawable.image_unselected_icon);
        }
        LogFactory.d("test", "lxh1 test romte file.getName():" + list.get(position).getName());
        // The FtpUtil.convertString form is only logged; the row shows the name exactly as the FTP
        // library returned it.
        LogFactory.d("test", "lxh1 test romte file.getName():" + FtpUtil.convertString(list.get(position).getName(), "UTF-8"));
        holder.fileName.setText(list.get(position).getName());

        // Folders show the arrow and hide both the box and the progress bar.
        if (list.get(position).isDirectory()) {
            holder.icon.setImageBitmap(folderIcon);
            holder.image.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.arrow);
            holder.pb.setVisibility(View.GONE);
        } else {
            holder.icon.setImageBitmap(fileIcon);
            holder.image.setVisibility(View.GONE);
            mIsFtpDowning = FamilyDataActivity.isFtpDowning;
            mProgress = FamilyDataActivity.familyDataActivity.progress;
            LogFactory.d("test", "lxh4 test progress :" + FamilyDataActivity.familyDataActivity.progress);
            // While downloading, only the selected file named selectDowningFileName shows progress
            // and is recorded as currentDownLoadPosition; other selected files keep their box.
            if (mIsFtpDowning && FamilyDataActivity.IS_SELECTED.get(position)) {//下载中且已选中
                LogFactory.d("test", "lxh4 test FamilyDataActivity.familyDataActivity.selectDowningFileName: " + FamilyDataActivity.familyDataActivity.selectDowningFileName);
                if (FamilyDataActivity.familyDataActivity.selectDowningFileName.equals(file.getName())) {//当前下载文件
                    FamilyDataActivity.familyDataActivity.currentDownLoadPosition = position;
                    holder.checkBox.setVisibility(View.GONE);
                    holder.pb.setVisibility(View.VISIBLE);
                    holder.pb.setProgress(mProgress);
                } else {//未下载文件
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.pb.setVisibility(View.GONE);
                }
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.pb.setVisibility(View.GONE);
            }
        }
        return convertView;
    }


    /**
     * Swaps in a new listing and resets every selection to false with the same inclusive bound as
     * the constructor. It does not call notifyDataSetChanged, so the caller must do so before the
     * rows redraw.
     */
    public void setData(List<FTPFile> remoteFile,  List<String> data, boolean isFtpDowning, int progress) {
        this.list = remoteFile;
        this.mData = data;
        this.mIsFtpDowning = isFtpDowning;
        this.mProgress = progress;
        FamilyDataActivity.IS_SELECTED.clear();

        for (int i = 0; i <= data.size(); i++) {
            FamilyDataActivity.IS_SELECTED.put(i, false);
        }
    }

    /**
     * Caches the child views so that findViewById runs only when a row is inflated.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView fileName;
        private ImageView checkBox;
        private ImageView image;
        private CircleProgressBar pb;
    }

}
