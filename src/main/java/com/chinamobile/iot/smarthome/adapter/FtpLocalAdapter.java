/*
 * Builds the rows of a list of local files for FTP transfer, each row showing a folder or file
 * icon, the name, and, for files, either a selection box or a circular progress bar. The selection
 * of each row is kept in the static map FamilyDataActivity.IS_SELECTED, keyed by position and
 * shared with that activity. The constructor resets that map. getView reads the activity's live
 * transfer flag, progress and the name of the file being sent. It writes the row of that file back
 * to the activity as currentDownLoadPosition. Clicking a box flips its map entry and redraws every
 * row through notifyDataSetChanged.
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
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.view.CircleProgressBar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/***
 * 本地端ftp适配器
 *
 */

public class FtpLocalAdapter extends BaseAdapter {
    /**
     * Both bitmaps are decoded once here and shared by every row, rather than decoded on each
     * bind.
     */
    private Bitmap folderIcon;// Bitmap对象
    private Bitmap fileIcon;
    /**
     * When true, each name is re-read: its chars are encoded as ISO-8859-1 bytes, one byte per
     * char, and those bytes are decoded as UTF-8.
     */
    private boolean isFtp;// 为true时文件名按iso-8859-1转utf-8显示
    private LayoutInflater mInflater;// 布局装载器对象
    private List<File> list;// 文件集合
    /**
     * Used only for its size, which sets how many selection entries the constructor creates.
     */
    private List<String> data;
    /**
     * getView overwrites this and progress from FamilyDataActivity before reading them, so the
     * constructor values never reach a row.
     */
    private boolean isFtpLoading;
    private int progress;

    public FtpLocalAdapter(Context context, List<File> files, List<String> data,
                           boolean isFtp, boolean isFtpLoading, int progress) {
        // 初始化布局装载器对象
        this.mInflater = LayoutInflater.from(context);
        // 初始化文件集合
        this.list = files;
        this.data = data;
        this.isFtp = isFtp;
        this.progress = progress;
        this.isFtpLoading = isFtpLoading;
        folderIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.folders);
        fileIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.version_offs);
        // The map is static, so building a new adapter discards any selection made on the previous
        // list.
        FamilyDataActivity.IS_SELECTED.clear();//更新前先强制初始化
        initSelectdata(FamilyDataActivity.IS_SELECTED);//更新时重新初始化
    }

    /**
     * Puts false for keys 0 to data.size() - 1; data of three items gives keys 0, 1 and 2. Empty
     * data leaves the map empty, and the size checks in getView then treat every row as
     * unselected.
     */
    private void initSelectdata(Map<Integer, Boolean> selected) {
        for (int i = 0; i < data.size(); i++) {
            selected.put(i, false);
        }
    }

    @Override
    public int getCount() {
        // The row count comes from the file list, not from data, so rows and selection entries can
        // differ in number.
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
        // A new row is inflated only when there is no recycled view; otherwise its cached child
        // views are reused from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ftp_list, null);
            holder = new ViewHolder();
            holder.fileName = (TextView) convertView.findViewById(R.id.ftp_name);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.ftp_checkbox);
            holder.icon = (ImageView) convertView.findViewById(R.id.ftp_image_icon);
            holder.image = (ImageView) convertView.findViewById(R.id.ftp_image);
            holder.pb = (CircleProgressBar) convertView.findViewById(R.id.ftp_pbImage_gress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final File file = list.get(position);//查找具体的文件
        // Reads the transfer flag afresh, as a transfer may have started since the last row.
        isFtpLoading = FamilyDataActivity.isFtpLoading;
        if (isFtpLoading) {//下载时，checkBox选框不可编辑
            holder.checkBox.setEnabled(false);
        } else {//未下载时，checkBox选框可编辑
            holder.checkBox.setEnabled(true);
        }
        // The listener is set again on each bind so that it captures this row's current position,
        // not the position of a row the view showed earlier.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//点击选框即更新
                // Positions at or beyond the map size count as unselected; this relies on keys
                // running from 0 without gaps, as initSelectdata makes them. Clicking such a row
                // stores true and so grows the map.
                if (position < FamilyDataActivity.IS_SELECTED.size() && FamilyDataActivity.IS_SELECTED
                        .get(position)) {
                    FamilyDataActivity.IS_SELECTED.put(position, false);
                    holder.checkBox.setImageResource(R.drawable.image_unselected_icon);
                } else {
                    FamilyDataActivity.IS_SELECTED.put(position, true);
                    holder.checkBox.setImageResource(R.drawable.image_selected_icon);
                }
                // Redrawing all rows lets them all pick up the new selection state together.
                notifyDataSetChanged();//点击checkBox选框时才会更新
            }
        });
        // The image is set on every bind, because a recycled view may still show another row's
        // state.
        if (position < FamilyDataActivity.IS_SELECTED.size() && FamilyDataActivity.IS_SELECTED.get(position)) {
            holder.checkBox.setImageResource(R.drawable.image_selected_icon);//被选中
        } else {
            holder.checkBox.setImageResource(R.drawable.image_unselected_icon);
        }
        if (isFtp) {
            try {
                holder.fileName.setText(new String(file.getName().getBytes(
                        "iso-8859-1"), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            holder.fileName.setText(file.getName());
        }
        // Folders show the arrow and hide both the box and the progress bar, so a folder row
        // offers no selection control.
        if (file.isDirectory()) {
            holder.icon.setImageBitmap(folderIcon);
            holder.image.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.arrow);
            holder.pb.setVisibility(View.GONE);
        } else {
            holder.icon.setImageBitmap(fileIcon);
            holder.image.setVisibility(View.GONE);
            isFtpLoading = FamilyDataActivity.isFtpLoading;
            progress = FamilyDataActivity.familyDataActivity.progress;
            LogFactory.d("test", "lxh4 test progress :" + FamilyDataActivity.familyDataActivity.progress);
            // During a transfer only a selected file whose name equals selectLoadingFileName swaps
            // its box for the progress bar; any other selected file keeps its box.
            if (isFtpLoading && FamilyDataActivity.IS_SELECTED.get(position)) {//下载选中判断
                if (FamilyDataActivity.familyDataActivity.selectLoadingFileName.equals(file.getName())) {
                    FamilyDataActivity.familyDataActivity.currentDownLoadPosition = position;
                    holder.checkBox.setVisibility(View.GONE);
                    holder.pb.setVisibility(View.VISIBLE);
                    holder.pb.setProgress(progress);
                } else {//非当前下载文件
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

    // ViewHolder静态类
    private static class ViewHolder {
        private TextView fileName;
        private ImageView image;
        private ImageView icon;
        private ImageView checkBox;
        private CircleProgressBar pb;
    }
}
