/*
 * Displays the static app-details layout; its only logic recolours the title bar with
 * R.color.title when the shared routerData.routerStatus is 0.
 */
package com.chinamobile.iot.smarthome;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

public class AppDetailsActivity extends BaseActivity{
    RelativeLayout titleLayout;
    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_app_details );
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        if(ProtocolData.getInstance().routerData.routerStatus == 0){
            titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }
    }
}
