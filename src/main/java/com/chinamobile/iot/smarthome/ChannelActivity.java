/*
 * Lets the user pick a router Wi-Fi channel from a fixed list and save it, with ProtocolData's
 * routerData carrying the channel in both directions. onCreate registers as a protocol observer
 * and requests the current channel. The reply fills mChannel and marks that row, a row tap
 * replaces mChannel, and the set button copies mChannel into routerData before sending the set
 * request. A successful save closes the screen, and onDestroy unregisters the observer.
 */
package com.chinamobile.iot.smarthome;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ELiveErrorCode;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

/**
 * Wi-Fi channel screen: reads the router's working channel (280), lists channels 1-13 with the
 * chosen one marked, and sets the chosen one (281).
 */
public class ChannelActivity extends BaseActivity implements View.OnClickListener, IProtocolInterface {

    /**
     * Row position n maps to entry n, so position 5 is channel "6"; entries are compared as
     * strings with the router's value.
     */
    private static final String[] CHANNELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"};
    private TextView cTvTips;
    private ChannelAdapter mAdapter;
    /**
     * Null until the get reply arrives or a row is tapped. Rows are marked by equals against
     * CHANNELS, so a router value matching no entry marks no row.
     */
    private String mChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        // Registered before the request below is sent, so that its reply reaches
        // onProtocolNotifycation.
        mProtocolEngine.addObserver(this);
        initView();
        // This dialog is dismissed in onProtocolNotifycation whatever the result of the get
        // request.
        showProgressDialog(getString(R.string.refresh_message));
        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GET_ROUTER_CHANNEL);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops later protocol notifications from reaching this closing activity.
        mProtocolEngine.delObserver(this);
        super.onDestroy();
    }

    private void initView() {
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        // The title colour changes only for routerStatus 0; any other value keeps the layout's own
        // colour.
        if (ProtocolData.getInstance().routerData.routerStatus == 0) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }
        ((TextView) findViewById(R.id.tvTitle_titlelayout)).setText(getString(R.string.channel_settings));
        findViewById(R.id.btnLeft_titlelayout).setOnClickListener(this);
        findViewById(R.id.btn_set).setOnClickListener(this);
        cTvTips = (TextView) findViewById(R.id.tv_tips);

        ListView lvChannels = (ListView) findViewById(R.id.rv_channels);
        mAdapter = new ChannelAdapter();
        lvChannels.setAdapter(mAdapter);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap changes only the local selection; nothing is sent until the set button is
                // pressed.
                mChannel = CHANNELS[position];
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft_titlelayout:
                finish();
                break;
            case R.id.btn_set:
                // With no router reply and no tap there is nothing to save, so the request is not
                // sent.
                if (mChannel == null) {
                    showToast("请选择信道");
                    break;
                }
                // The value goes into the shared routerData, not into the sendHttpRequest call, so
                // it has to be written before the request is sent.
                ProtocolData.getInstance().routerData.wifiChannel = mChannel;
                showProgressDialog(getString(R.string.save_message));
                mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SET_ROUTER_CHANNEL);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        switch (cmd) {
            case ELiveCommand.CMD_GET_ROUTER_CHANNEL:
                dismissProgressDialog();
                // Errors other than the unsupported code only close the dialog and leave no row
                // marked.
                if (errcode == 0) {
                    // Replaces any row the user tapped while the request was pending.
                    mChannel = ProtocolData.getInstance().routerData.wifiChannel;
                    cTvTips.setText("当前信道：" + mChannel);
                    mAdapter.notifyDataSetChanged();
                } else if (errcode == ELiveErrorCode.E_R_NOTSURPORT) {
                    createTipDialog(R.string.unsupport_msg, this);
                }
                break;
            case ELiveCommand.CMD_SET_ROUTER_CHANNEL:
                dismissProgressDialog();
                if (errcode == 0) {
                    showToast(getString(R.string.saved_successfully));
                    // Only a successful save closes the screen; after a failure the user stays
                    // here and can try again.
                    finish();
                } else if (errcode == ELiveErrorCode.E_R_NOTSURPORT) {
                    createTipDialog(R.string.unsupport_msg, this);
                } else {
                    showToast(getString(R.string.tip_failed));
                }
                break;
            default:
                break;
        }
    }

    /**
     * getView reads mChannel each time it runs, so notifyDataSetChanged after a change to mChannel
     * redraws the marks.
     */
    private class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return CHANNELS.length;
        }

        @Override
        public Object getItem(int position) {
            return CHANNELS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, but text and icon are both set on every call, so a reused row
            // never keeps an old mark.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_channel_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_channel_name)).setText("信道 " + CHANNELS[position]);
            ((ImageView) convertView.findViewById(R.id.iv_select)).setImageResource(
                    CHANNELS[position].equals(mChannel) ? R.drawable.radio_foucs : R.drawable.radio);
            return convertView;
        }
    }
}
