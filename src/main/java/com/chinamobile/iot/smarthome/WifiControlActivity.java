/*
 * Lets the user switch the router's Wi-Fi on or off and, on a local link, pick one of three
 * strength levels, then sends the choice through the protocol engine. On a local link, onCreate
 * first requests the current strength and builds the screen only when that reply arrives; on a
 * remote link it builds at once. wifiSwitch and wifiStrength hold the pending choice, which save()
 * copies into the shared RouterData and UserData before sending one of the set commands. Turning
 * Wi-Fi off locally, or saving anything remotely, first goes through a confirmation dialog.
 * Replies come back in onProtocolNotifycation, which closes the screen when a save succeeds.
 */
package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.fragment.BroadbandFragment;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.ELiveErrorCode;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterData;
import com.chinamobile.iot.smarthome.protocol.data.UserData;
import com.chinamobile.iot.smarthome.util.LogFactory;

public class WifiControlActivity extends BaseActivity implements View.OnClickListener,
        IProtocolInterface {
    private TextView vBtnRight;
    private ImageView vBtnLeft, vBtnWifiControl;
    private Button vBtnHigh, vBtnMiddle, vBtnLow;
    private TextView vTxTitle;
    private ImageView vImage;
    private TextView vImageBtn;
    private LinearLayout vStrengthVisibility;
    private RelativeLayout titleLayout;
    private String dialogMessage;
    /**
     * 1 when the pending save was started on a local link, 0 otherwise; the dialog's cancel button
     * uses it to decide whether to switch the toggle back on.
     */
    private int saveSelect;

    /**
     * wifiSwitch is 1 for on and 0 for off, as shown by the open and closed images. wifiStrength
     * is 0 for strongest, 1 for standard and 2 for saving, matching the cases in setStrengthView.
     */
    private int wifiStrength, wifiSwitch;

    /**
     * onCreate sets 1 for a local link and 2 for a remote one; save() picks its command from this
     * value.
     */
    private int iNetType = 0;

    /**
     * Copied from BroadbandFragment when the view is built; a value of 1 triggers a warning toast.
     */
    private int wifiControlGain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_control);
        mProtocolEngine.addObserver(this);
        // Neither branch runs for any other link status, so in that case the views are never
        // bound.
        if (CommonData.LOCAL_LINE == ProtocolData.getInstance().routerData.linkStatus) {
            iNetType = 1;
            // The view is built only in the CMD_GETWIFICONTROLSTRENGTH reply, so the fetched
            // strength is known before setStrengthView first runs.
            showProgressDialog(getString(R.string.refresh_message));
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETWIFICONTROLSTRENGTH);
        } else if (CommonData.REMOTE_LINE == ProtocolData.getInstance().routerData.linkStatus) {
            iNetType = 2;
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        mProtocolEngine.delObserver(this);
        super.onDestroy();
    }

    public void initView() {
        vBtnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
        vBtnRight = (TextView) findViewById(R.id.btnRight_titlelayout);
        vTxTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
        vBtnWifiControl = (ImageView) findViewById(R.id.im_wifi_control);
        vBtnHigh = (Button) findViewById(R.id.wifi_strengthr_high);
        vBtnMiddle = (Button) findViewById(R.id.wifi_strengthr_middle);
        vBtnLow = (Button) findViewById(R.id.wifi_strength_low);
        vImage = (ImageView) findViewById(R.id.wifi_image);
        vImageBtn = (TextView) findViewById(R.id.wifi_imagebtn);

        vStrengthVisibility = (LinearLayout) findViewById(R.id.ly_wifi_strength);
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);

        // A router status of 0 switches the title bar to the title colour.
        if (ProtocolData.getInstance().routerData.routerStatus == 0) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }

        vBtnLeft.setOnClickListener(this);
        vBtnRight.setOnClickListener(this);
        vBtnWifiControl.setOnClickListener(this);
        vBtnHigh.setOnClickListener(this);
        vBtnMiddle.setOnClickListener(this);
        vBtnLow.setOnClickListener(this);
        vTxTitle.setText(getString(R.string.wifi_switch));
        vBtnRight.setVisibility(View.VISIBLE);
        vBtnRight.setText(getString(R.string.save));

        wifiControlGain = BroadbandFragment.wifiControlGain;
        if (wifiControlGain == 1) {
            Toast.makeText(this, getString(R.string.wifi_gainlost), Toast.LENGTH_LONG).show();
        }

        wifiControl();
    }

    private void wifiControl() {
        // Reassigns iNetType straight from linkStatus, so the comparisons below test the raw link
        // status against 2 and 1.
        iNetType = ProtocolData.getInstance().routerData.linkStatus;
        // Remote: a router wifiStatus of 0 shows the switch as on and anything else as off, and
        // the strength row always stays hidden.
        if (iNetType == 2) {
            if (ProtocolData.getInstance().routerData.wifiStatus == 0) {
                wifiSwitch = 1;
                vBtnWifiControl.setImageResource(R.drawable.open);
            } else {
                wifiSwitch = 0;
                vBtnWifiControl.setImageResource(R.drawable.closed);
            }
            vStrengthVisibility.setVisibility(View.GONE);
        } else if (iNetType == 1) {
            if (ProtocolData.getInstance().routerData.wifiStatus == 0) {
                wifiSwitch = 1;
                vBtnWifiControl.setImageResource(R.drawable.open);
                vStrengthVisibility.setVisibility(View.VISIBLE);
            } else {
                wifiSwitch = 0;
                vBtnWifiControl.setImageResource(R.drawable.closed);
                vStrengthVisibility.setVisibility(View.GONE);
            }
            setStrengthView(wifiStrength);
        }
    }

    /**
     * Each case highlights one of the three buttons and sets a matching picture and label. Any
     * value outside 0 to 2 is drawn like 0; for example, 5 shows the top level selected.
     */
    private void setStrengthView(int strength) {
        switch (strength) {
            case 0:
                vBtnHigh.setBackgroundResource(R.drawable.superslecet);
                vBtnMiddle.setBackgroundResource(R.drawable.standard);
                vBtnLow.setBackgroundResource(R.drawable.energysaving);
                vImage.setBackgroundResource(R.drawable.energysslecet_image);
                vImageBtn.setText("超强 —— 适合3房使用");
                break;
            case 1:
                vBtnHigh.setBackgroundResource(R.drawable.superr);
                vBtnMiddle.setBackgroundResource(R.drawable.standardslecet);
                vBtnLow.setBackgroundResource(R.drawable.energysaving);
                vImage.setBackgroundResource(R.drawable.standardslecet_image);
                vImageBtn.setText("标准 —— 适合2房使用");
                break;
            case 2:
                vBtnHigh.setBackgroundResource(R.drawable.superr);
                vBtnMiddle.setBackgroundResource(R.drawable.standard);
                vBtnLow.setBackgroundResource(R.drawable.energyslecet);
                vImage.setBackgroundResource(R.drawable.super_image);
                vImageBtn.setText("节能 —— 当前房间使用");
                break;
            default:
                vBtnHigh.setBackgroundResource(R.drawable.superslecet);
                vBtnMiddle.setBackgroundResource(R.drawable.standard);
                vBtnLow.setBackgroundResource(R.drawable.energysaving);
                vImage.setBackgroundResource(R.drawable.energysslecet_image);
                vImageBtn.setText("超强 —— 适合3房使用");
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_wifi_control:

                // Changes only local state and views; nothing is sent until the save button is
                // pressed. Turning Wi-Fi back on shows the strength row only on a local link.
                if (wifiSwitch == 1) {
                    wifiSwitch = 0;
                    vBtnWifiControl.setImageResource(R.drawable.closed);
                    vStrengthVisibility.setVisibility(View.GONE);
                    vImage.setVisibility(View.GONE);
                    vImageBtn.setVisibility(View.GONE);
                } else if (wifiSwitch == 0) {
                    wifiSwitch = 1;
                    vBtnWifiControl.setImageResource(R.drawable.open);
                    vImage.setVisibility(View.VISIBLE);
                    vImageBtn.setVisibility(View.VISIBLE);
                    if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                        vStrengthVisibility.setVisibility(View.VISIBLE);
                    } else {
                        vStrengthVisibility.setVisibility(View.GONE);
                    }

                }
                break;
            case R.id.wifi_strengthr_high:
                wifiStrength = 0;
                setStrengthView(wifiStrength);
                break;
            case R.id.wifi_strengthr_middle:
                wifiStrength = 1;
                setStrengthView(wifiStrength);
                break;
            case R.id.wifi_strength_low:
                wifiStrength = 2;
                setStrengthView(wifiStrength);
                break;

            case R.id.btnLeft_titlelayout:
                this.finish();
                break;

            case R.id.btnRight_titlelayout:
                // Local: turning off needs confirmation, while turning on saves at once. Remote:
                // every save is confirmed.
                if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE) {
                    saveSelect = 1;
                    if (wifiSwitch == 0) {
                        dialogMessage = getResources().getString(R.string.fast_contorl);
                        initcreateTipDialog(getResources().getString(R.string.set_ok),
                                dialogMessage);
                    } else {
                        save(iNetType);
                    }
                } else {
                    saveSelect = 0;
                    dialogMessage = getResources().getString(R.string.fast_contorl);
                    initcreateTipDialog(getResources().getString(R.string.set_ok), dialogMessage);
                }
                break;
        }
    }

    /**
     * Writes the pending choice into the shared ProtocolData singleton, then sends the command for
     * the link type. operPara inverts wifiSwitch: on (1) is sent as "0" and off (0) as "1".
     */
    private void save(int iType) {
        RouterData routerData = ProtocolData.getInstance().routerData;
        UserData userData = ProtocolData.getInstance().userData;
        routerData.wifiControl = wifiSwitch;
        routerData.wifiStrength = wifiStrength;
        userData.devType = 0;
        userData.operType = 1;
        if (wifiSwitch == 1) {
            userData.operPara = "0";
        } else {
            userData.operPara = "1";
        }
        showProgressDialog(getString(R.string.save_message));
        mProtocolEngine.addObserver(this);
        // Local sends the strength command when on and the close command when off. Remote sends
        // one command for either state, so the states differ only in the values set above.
        switch (iType) {
            case 1:
                if (wifiSwitch == 1) {
                    mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SETWIFICONTROLSTRENGTH);
                } else {
                    mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SETWIFICONTROLCLOSE);
                }
                break;
            case 2:
                mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_SETWIFICONTROLOPEN);
                break;

            default:
                break;
        }
    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        switch (cmd) {
            case ELiveCommand.CMD_SETWIFICONTROLCLOSE:
            case ELiveCommand.CMD_SETWIFICONTROLOPEN:
                // Both switch commands share one handler: the progress dialog is always dismissed,
                // success closes the screen, and failure keeps it open for another try.
                dismissProgressDialog();
                if (errcode == 0) {
                    showToast(getString(R.string.saved_successfully));
                    finish();
                } else {
                    showToast(getString(R.string.tip_failed));
                }
                break;
            case ELiveCommand.CMD_GETWIFICONTROLSTRENGTH:
                dismissProgressDialog();
                // Only a successful reply updates wifiStrength; on an unsupported or other error
                // it keeps its previous value, 0 on first entry, so the strongest level is shown.
                if (errcode == 0) {
                    RouterData routerData = ProtocolData.getInstance().routerData;
                    wifiStrength = routerData.wifiStrength;
                } else if (errcode == ELiveErrorCode.E_R_NOTSURPORT) {
                    createTipDialog(R.string.unsupport_msg, this);
                } else {
                    showToast(getString(R.string.wifi_disconnect));
                }
                // Runs on every outcome, so the screen is built even when the fetch failed.
                initView();
                break;
            case ELiveCommand.CMD_SETWIFICONTROLSTRENGTH:

                dismissProgressDialog();
                if (errcode == 0) {
                    showToast(getString(R.string.saved_successfully));
                    finish();
                } else {
                    showToast(getString(R.string.tip_failed));
                }
                break;

            default:
                break;

        }
    }

    private void initcreateTipDialog(String sTitle, String sMsg) {
        Activity activity = this;
        // Walks up to the outermost parent activity, so the dialog is attached there when this
        // activity is embedded in another.
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        try {
            // The dialog is not cancelable, so the user must pick a button; confirm calls save
            // with the current iNetType.
            new AlertDialog.Builder(activity).setTitle(sTitle).setCancelable(false).setMessage(sMsg)
                    .setPositiveButton(getResources().getString(R.string.androuter_sure),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    save(iNetType);

                                    dialog.dismiss();
                                }

                            }).setNegativeButton(getResources().getString(R.string.androuter_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A local dialog appears only after Wi-Fi was turned off, so
                                    // cancelling it switches the toggle and its views back on. On
                                    // a remote link the views stay as the user left them.
                                    if (saveSelect == 1) {
                                        wifiSwitch = 1;
                                        vBtnWifiControl.setImageResource(R.drawable.open);
                                        vStrengthVisibility.setVisibility(View.VISIBLE);
                                        vImage.setVisibility(View.VISIBLE);
                                        vImageBtn.setVisibility(View.VISIBLE);
                                    }

                                    dialog.dismiss();
                                }

                            }).show();
        } catch (Exception e) {
            LogFactory.d("lbt", "lbt test AlertDialog  Exception:" + e.getMessage());
        }
    }
}
