/*
 * Shows a single-choice list of remote FTP entries with a radio button per row and a folder or
 * file icon. The choice is kept in a map keyed by the position as a string, and entries are added
 * as rows are bound. A click sets every known entry to false, stores the clicked one and redraws.
 * The rebind of the chosen row then writes its position to FamilyUpActivity.mCurrentPos, which is
 * how the activity learns the choice.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.FamilyUpActivity;
import com.chinamobile.iot.smarthome.R;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class FtpUpFamilyAdapter extends BaseAdapter {


    private List<FTPFile> list = new ArrayList<FTPFile>();

    private LayoutInflater inflater;
    /**
     * Nothing in this class changes it from -1, so the setChecked call using it unchecks every
     * button before the state from the map is applied.
     */
    private int checkedIndex = -1;
    /**
     * Keys are String.valueOf(position), for example "2" for the third row; a missing key reads as
     * unchecked.
     */
    private HashMap<String, Boolean> states = new HashMap<String, Boolean>();

    private Bitmap folderIcon;
    private Bitmap fileIcon;

    public FtpUpFamilyAdapter(Context context, List<FTPFile> files) {
        list = files;
        inflater = LayoutInflater.from(context);
        folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.folders);
        fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.version_offs);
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
            convertView = inflater.inflate(R.layout.item_upfamily, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.text_name);
            holder.fileRadioBtn = (RadioButton) convertView.findViewById(R.id.text_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fileName.setText(list.get(position).getName());
        // Keeping the button unfocusable leaves focus and row clicks to the list itself.
        holder.fileRadioBtn.setFocusable(false);
        // The button's id becomes its row position.
        holder.fileRadioBtn.setId(position);
        holder.fileRadioBtn.setChecked(position == checkedIndex);

        holder.fileRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 单选：先清除所有选中状态，再记录当前项
                Iterator<String> it = states.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    states.put(key, false);
                }
                // A click on a RadioButton leaves it checked, so this normally stores true. For
                // example, clicking row 2 leaves "2" as true and every other known key as false.
                states.put(String.valueOf(position), holder.fileRadioBtn.isChecked());
                notifyDataSetChanged();
            }
        });

        boolean checked = false;
        // A missing entry and false both mean unchecked, and an explicit false is stored so the
        // next click clears it as well.
        if (states.get(String.valueOf(position)) == null || states.get(String.valueOf(position)) == false) {
            checked = false;
            states.put(String.valueOf(position), false);

        } else {
            checked = true;
            // mCurrentPos follows the choice only when the chosen row is bound, which happens on
            // the redraw after a click.
            FamilyUpActivity.mCurrentPos = position;
            states.put(String.valueOf(position), true);
        }
        LogFactory.d("test", "lxh test FamilyUpActivity.mCurrentPos:" + FamilyUpActivity.mCurrentPos);

        holder.fileRadioBtn.setChecked(checked);

        if (list.get(position).isDirectory()) {
            holder.icon.setImageBitmap(folderIcon);
        } else {
            holder.icon.setImageBitmap(fileIcon);
        }

        return convertView;
    }

    private static class ViewHolder {
        private ImageView icon;
        private TextView fileName;
        private RadioButton fileRadioBtn;
    }

}
