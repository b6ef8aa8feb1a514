/*
 * Shows the icon, name and description of one app category chosen by the "classID" extra, with a
 * back arrow that closes the screen. The icon and bar title come from CommonData's per-class maps.
 * The heading and description are string resources looked up by name. The title bar is recoloured
 * when routerStatus is 0.
 */
package com.chinamobile.iot.smarthome;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.util.ResourceUtil;

public class AppKindDescriptionActivity extends BaseActivity{
    RelativeLayout titleLayout;
    ImageView appIcon;
    TextView appTitle;
    TextView descView;
    TextView tvTitleTitlelayout;
    ImageView btnLeftTitlelayout;
    String classID="";
    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_app_kind_description );
        // The extra replaces the empty default and keys every lookup below, so the caller must
        // pass a class ID that the maps and resources know.
        classID = getIntent().getStringExtra("classID");
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        appIcon = (ImageView) findViewById(R.id.app_icon);
        appTitle = (TextView) findViewById(R.id.app_title);
        descView = (TextView) findViewById(R.id.desc_txt);
        tvTitleTitlelayout = (TextView) findViewById(R.id.tvTitle_titlelayout);
        btnLeftTitlelayout = (ImageView) findViewById(R.id.btnLeft_titlelayout);

        int resId = CommonData.KIND_DEFAULT_ICON_MAP.get(classID);
        appIcon.setImageResource(resId);
        String title = CommonData.KIND_DEFAULT_NAME_MAP.get(classID);
        tvTitleTitlelayout.setText(title);
        // Resource names are the prefix plus classID, so classID "3" looks up "app_kind_title3"
        // and "app_kind_desce3".
        String titleStr = ResourceUtil.getString(context,"app_kind_title"+classID,getPackageName());
        String descTxt = ResourceUtil.getString(context,"app_kind_desce"+classID,getPackageName());
        appTitle.setText(titleStr);
        descView.setText(descTxt);
        if(ProtocolData.getInstance().routerData.routerStatus == 0){
            titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }
        btnLeftTitlelayout.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View view ) {
                finish();
            }
        });
    }


}
