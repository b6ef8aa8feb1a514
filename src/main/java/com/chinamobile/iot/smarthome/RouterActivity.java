/*
 * Lists the routers known to the protocol layer, lets the user pick which one to control, and runs
 * the binding of the local router to the user's account. onCreate registers this activity as
 * protocol observer and network-change listener, then requests the local device list; every reply
 * comes back through onProtocolNotifycation, keyed by command. The displayed list and
 * radioButtonFlag are rebuilt together by initRadioButtonState, and the new flag array is handed
 * to the adapter each time. Binding is a chain: admin password dialog, then CMD_GETROUTERPASSWORD,
 * then CMD_BOUNDDEV, with check flags so that only replies to requests sent here are acted on.
 */
package com.chinamobile.iot.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.adapter.RouterRemoveAdapter;
import com.chinamobile.iot.smarthome.application.AndRouterApplication;
import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.interfaces.NetChangeListener;
import com.chinamobile.iot.smarthome.model.NetContent;
import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.RouterListItemData;
import com.chinamobile.iot.smarthome.util.LogFactory;
import com.chinamobile.iot.smarthome.util.NetWorkUtil;
import com.chinamobile.iot.smarthome.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的路由器列表展示和删除功能
 */
public class RouterActivity extends BaseActivity implements View.OnClickListener,
        IProtocolInterface, NetChangeListener {
    /**
     * One entry per row of mRouterListItemDataList: 1 marks the selected router, 0 the rest;
     * initRadioButtonState reallocates it to the list's current length.
     */
    private int[] radioButtonFlag;
    private RelativeLayout titleLayout;
    /**
     * Gate for CMD_UNBOUNDDEV replies: they are handled only while this is true, and it is cleared
     * on the first one handled.
     */
    public boolean unBoundDevCheck = false;
    /**
     * 我的路由器列表数据
     */
    private ArrayList<RouterListItemData> mRouterListItemDataList = null;
    /**
     * 适配器
     */
    private RouterRemoveAdapter mRouterAdapter = null;

    /**
     * 登陆框
     */
    private AlertDialog mLoginDialog = null;
    /**
     * 录入管理者admin的密码对话框
     */
    private AlertDialog inputAdminPwdDialog = null;
    /**
     * 添加按钮"+"
     */
    private TextView btnRight = null;

    /**
     * Set just before the matching request is sent and cleared when its reply arrives, so replies
     * this activity did not ask for are ignored.
     */
    private boolean boundDevCheck = false;
    private boolean getPwdCheck = false;
    /**
     * Set true by initRadioButtonState when any row matches the remembered or current router; the
     * unbind path reads false as "nothing matched" and selects row 0.
     */
    private boolean isConnect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);

        // Dismissed when the CMD_GETLOCALDEVLIST reply arrives, or after a handled unbind reply.
        showProgressDialog(getString(R.string.refresh_message));
        // Registered before any request is sent, so the list reply requested at the end of
        // onCreate reaches this observer.
        mProtocolEngine.addObserver(this);
        AndRouterApplication.appInstance.addNetChangeNotify(this);
        inputAdminPwdDialog = createInputDialog();
        // mLoginDialog is still null here, so createRegisterDialog builds a new dialog instead of
        // reusing one.
        mLoginDialog = createRegisterDialog();

        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        // 左上角按钮
        ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft_titlelayout);
        btnLeft.setImageResource(R.drawable.back_selector);
        // 右上角按钮
        btnRight = (TextView) findViewById(R.id.btnRight_titlelayout);
        btnRight.setBackgroundResource(R.drawable.device_add);

        if (ProtocolData.getInstance().routerData.routerStatus == 0) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
        }
        // The "+" add button is offered only on the local link and only while the router has no
        // bound account.
        if (ProtocolData.getInstance().routerData.linkStatus == CommonData.LOCAL_LINE
                && !mProtocolData.routerData.hasAccount) {
            btnRight.setVisibility(View.VISIBLE);
        } else {
            btnRight.setVisibility(View.INVISIBLE);
        }

        // 标题
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle_titlelayout);
        MyListView mLvFolow = (MyListView) findViewById(R.id.lvFollow_account);

        tvTitle.setText(getString(R.string.setting_myrouter));
        // Starts empty, so initRadioButtonState below yields a zero-length flag array until the
        // list reply fills it.
        mRouterListItemDataList = new ArrayList<RouterListItemData>();

        isConnect = false;
        initRadioButtonState();
        // 适配器
        mRouterAdapter = new RouterRemoveAdapter(context, mRouterListItemDataList, radioButtonFlag);
        // 设置适配器
        mLvFolow.setAdapter(mRouterAdapter);
        mLvFolow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the row that is already selected does nothing; otherwise the flags
                // become exclusive, e.g. {1,0,0} with position 2 tapped becomes {0,0,1}.
                if (radioButtonFlag[position] != 1) {
                    for (int i = 0; i < radioButtonFlag.length; i++) {

                        if (position == i) {
                            radioButtonFlag[i] = 1;
                        } else {
                            radioButtonFlag[i] = 0;
                        }

                    }
                    // The tapped device id becomes the controlled router in both NetContent and
                    // ProtocolData, and the gateway address is re-read before the local-service
                    // check is sent.
                    RouterListItemData mRouterInfo = mRouterListItemDataList.get(position);
                    String devId = mRouterInfo.devID;
                    LogFactory.e("RouterActivity", " devID=" + devId);
                    NetContent.controlRouterSn = devId;
                    ProtocolData.getInstance().userData.devID = devId;
                    AndRouterApplication.ipGatway = NetWorkUtil
                            .getGateWay(RouterActivity.this.getApplicationContext());

                    mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ISLOCALSERVICE);
                    mRouterAdapter.notifyDataSetChanged();
                }

            }
        });

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        // The shared list is emptied before it is requested again, so the reply does not start
        // from entries left over from an earlier request.
        mProtocolData.routerListData.routerList.clear();
        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
    }

    @Override
    protected void onDestroy() {
        // Undoes the observer and net-change registrations made in onCreate.
        mProtocolEngine.delObserver(this);
        AndRouterApplication.appInstance.removeNetChangeNotify(this);
        super.onDestroy();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 返回
            case R.id.btnLeft_titlelayout:
                // Going back with no routers while not on the local link finishes the home
                // activity, if it exists, and starts a new one before this screen closes.
                if ((mProtocolData.routerListData.routerList.size() == 0)
                        && (ProtocolData.getInstance().routerData.linkStatus != CommonData.LOCAL_LINE)) {
                    if (HomePageActicvity.mainActivity != null) {
                        HomePageActicvity.mainActivity.finish();
                        Intent intent = new Intent(RouterActivity.this, HomePageActicvity.class);
                        startActivity(intent);
                    }
                }
                finish();

                break;
            case R.id.btnRight_titlelayout:
                // A missing userID or a false stored login flag leads to the login/register
                // prompt; only a logged-in user gets the admin password dialog.
                boolean hadLogin = AndRouterApplication.appInstance.getAppSharedPreferences()
                        .getBoolean(CommonData.IS_HAD_LOGIN, false);
                if (TextUtils.isEmpty(ProtocolData.getInstance().userData.userID) || !hadLogin) {
                    mLoginDialog.show();
                } else {
                    inputAdminPwdDialog.show();
                    // AlertDialog.getButton returns null before the dialog is shown, so OK is
                    // disabled after show(); mTextWatcher enables it once text is typed.
                    Button btn = inputAdminPwdDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btn.setEnabled(false);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Appends a placeholder row (LAN name, devStatus 3) for the router stored under
     * "current_connect_sn" when devList lacks it, changing devList in place. Example: devList [A,
     * B] with stored C gives [A, B, C]. With an empty stored value nothing is added.
     */
    public void addCurentRouter(List<RouterListItemData> devList) {
        String currentConnectSn = AndRouterApplication.appInstance.getAppSharedPreferences()
                .getString("current_connect_sn", "");
        if (!currentConnectSn.equals("")) {
            boolean isContains = false;
            for (int i = 0; i < devList.size(); i++) {
                RouterListItemData router = devList.get(i);
                if (router.devID.equals(currentConnectSn)) {
                    isContains = true;
                    break;
                }
            }
            if (!isContains) {
                RouterListItemData curentRouter = new RouterListItemData();
                curentRouter.devID = currentConnectSn;
                curentRouter.devName = getString(R.string.lan);
                curentRouter.devStatus = 3;
                devList.add(curentRouter);
            }
        }
    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        switch (cmd) {
            case ELiveCommand.CMD_ISROUTERBOUNDED:

                // Reply to the bound-state query sent from netChangeNotify: the add button shows
                // only while the router has no account.
                if (mProtocolData.routerData.hasAccount) {
                    btnRight.setVisibility(View.INVISIBLE);
                } else {
                    btnRight.setVisibility(View.VISIBLE);
                }
                break;
            case ELiveCommand.CMD_BOUNDDEV:
                if (boundDevCheck) {
                    boundDevCheck = false;
                    if (errcode == 0) {
                        if (btnRight.getVisibility() == View.VISIBLE) {
                            btnRight.setVisibility(View.INVISIBLE);
                        }
                        // After a successful bind, hasAccount is set and the list is requested
                        // again so the newly bound router appears.
                        mProtocolData.routerData.hasAccount = true;
                        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETLOCALDEVLIST);
                        showToast(getString(R.string.binding_success));

                    } else {

                        showErrorToast(errcode);
                    }
                }
                break;
            case ELiveCommand.CMD_UNBOUNDDEV:
                if (unBoundDevCheck) {
                    unBoundDevCheck = false;
                    if (errcode == 0) {

                        // Removes from the shared list the first entry whose id equals
                        // unboundDevId, re-adds the current-connection placeholder, then copies
                        // the result into the displayed list.
                        List<RouterListItemData> unboundedDevList = mProtocolData.routerListData.routerList;

                        if (unboundedDevList != null) {

                            for (int i = 0; i < unboundedDevList.size(); i++) {
                                RouterListItemData item = unboundedDevList.get(i);
                                if (!TextUtils.isEmpty(mProtocolData.userData.unboundDevId)) {
                                    if (item.devID.equals(mProtocolData.userData.unboundDevId)) {
                                        unboundedDevList.remove(i);
                                        break;
                                    }
                                }

                            }
                            addCurentRouter(unboundedDevList);
                            mRouterListItemDataList.clear();
                            mRouterListItemDataList.addAll(unboundedDevList);

                            isConnect = false;

                            initRadioButtonState();
                            // When no row matched the remembered or current router, row 0 is
                            // selected and made the controlled router, with the same steps as a
                            // row tap.
                            if (!isConnect && mRouterListItemDataList.size() != 0) {
                                radioButtonFlag[0] = 1;
                                RouterListItemData mRouterInfo = mRouterListItemDataList.get(0);
                                String devId = mRouterInfo.devID;
                                LogFactory.e("RouterActivity", " devID=" + devId);
                                NetContent.controlRouterSn = devId;
                                ProtocolData.getInstance().userData.devID = devId;
                                AndRouterApplication.ipGatway = NetWorkUtil
                                        .getGateWay(RouterActivity.this.getApplicationContext());
                                mProtocolEngine
                                        .sendHttpRequest(ELiveCommand.CMD_ISLOCALSERVICE);
                            }

                            mRouterAdapter.setRadioButtonFlag(radioButtonFlag);
                            mRouterAdapter.notifyDataSetChanged();
                        }
                        if (btnRight.getVisibility() == View.INVISIBLE) {
                            btnRight.setVisibility(View.VISIBLE);
                        }
                    }
                    // Dismissed whatever the error code, but only for an unbind reply this
                    // activity was waiting for.
                    dismissProgressDialog();
                }
                break;
            case ELiveCommand.CMD_GETROUTERPASSWORD:
                if (getPwdCheck) {
                    getPwdCheck = false;
                    if (errcode == 0) {
                        // boundDevCheck is set before the bind request goes out so its reply is
                        // not ignored.
                        boundDevCheck = true;
                        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_BOUNDDEV);
                    } else {

                        showErrorToast(errcode);
                    }
                }

                break;
            case ELiveCommand.CMD_GETLOCALDEVLIST:

                dismissProgressDialog();
                List<RouterListItemData> devList = mProtocolData.routerListData.routerList;
                // The placeholder is added before the empty check, so a stored current-connection
                // id alone gives the screen one row.
                addCurentRouter(devList);

                if (devList == null || devList.isEmpty()) {
                    break;
                }
                mRouterListItemDataList.clear();
                // Rows with devStatus 3 are moved to the front in their original order and the
                // rest follow; i-- keeps the index right after each removal. Example: [A(1), B(3),
                // C(3)] shows as [B, C, A]. The shared list keeps only the other entries, and the
                // back button's size check reads that list.
                for (int i = 0; i < devList.size(); i++) {
                    if (devList.get(i).devStatus == 3) {

                        mRouterListItemDataList.add(devList.get(i));
                        devList.remove(i--);
                    }
                }
                mRouterListItemDataList.addAll(devList);

                isConnect = false;

                // The flag array is rebuilt for the new list length and given to the adapter
                // before redrawing.
                initRadioButtonState();
                mRouterAdapter.setRadioButtonFlag(radioButtonFlag);
                mRouterAdapter.notifyDataSetChanged();

                break;

            default:
                break;
        }
    }

    /**
     * 创建管理员密码输入框
     */
    public AlertDialog createInputDialog() {
        View view = LayoutInflater.from(RouterActivity.this).inflate(
                R.layout.dialog_admin_pwd_input, null);
        final EditText editText = (EditText) view.findViewById(R.id.admin_edit);
        // mTextWatcher is attached so typing enables the OK button that onClick disables each time
        // the dialog is shown.
        editText.addTextChangedListener(mTextWatcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.please_enter_administrator_password));
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String pwd = editText.getText().toString();
                // An empty password only closes the dialog; otherwise it is stored in
                // runData.adminPassword and the field is cleared before the request is sent, so
                // the dialog reopens empty.
                if (!TextUtils.isEmpty(pwd)) {
                    ProtocolData.getInstance().runData.adminPassword = pwd;
                    editText.setText("");
                    getPwdCheck = true;
                    mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_GETROUTERPASSWORD);
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                editText.setText("");
            }
        });
        builder.setView(view);

        return builder.create();
    }

    /**
     * 创建弹出注册对话框
     */
    public AlertDialog createRegisterDialog() {
        // The dialog is built once and reused; only its message is set on every call.
        if (mLoginDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(getString(R.string.login_in),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RouterActivity.this, LoginActivity.class);
                            // Both choices pass REGISTER_FOR_BOUND_CODE as the "requestCode" extra
                            // and as the request code.
                            intent.putExtra("requestCode", CommonData.REGISTER_FOR_BOUND_CODE);
                            startActivityForResult(intent, CommonData.REGISTER_FOR_BOUND_CODE);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getString(R.string.registration),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RouterActivity.this, RegisterActivity.class);
                            intent.putExtra("requestCode", CommonData.REGISTER_FOR_BOUND_CODE);
                            startActivityForResult(intent, CommonData.REGISTER_FOR_BOUND_CODE);
                            dialog.dismiss();
                        }
                    });
            mLoginDialog = builder.create();
        }
        mLoginDialog.setMessage(getString(R.string.account_information_not_found));
        return mLoginDialog;
    }

    /**
     * 根据上次控制的路由设置各项的单选标志位
     */
    public void initRadioButtonState() {
        // The remembered router is read under the key userID + "_pre_contr_sn". A row is marked
        // when its devID equals that value; only when the value is empty does it match
        // userData.devID instead. Example: stored "R2" with rows [R1, R2] gives {0, 1} and
        // isConnect true. isConnect is never reset here, so callers set it false first.
        radioButtonFlag = new int[mRouterListItemDataList.size()];
        SharedPreferences sp = AndRouterApplication.appInstance.getAppSharedPreferences();

        LogFactory.e(
                "test1",
                "pre_contr_sn----"
                        + sp.getString(ProtocolData.getInstance().userData.userID
                                + "_pre_contr_sn", ""));
        LogFactory.e("test", "userData.devID" + ProtocolData.getInstance().userData.devID);
        for (int i = 0; i < mRouterListItemDataList.size(); i++) {
            // 标记上次控制的路由，若无记录则标记当前路由
            RouterListItemData mRouterInfo = mRouterListItemDataList.get(i);
            if (sp.getString(ProtocolData.getInstance().userData.userID + "_pre_contr_sn", "")
                    .equals(mRouterInfo.devID)) {
                radioButtonFlag[i] = 1;
                isConnect = true;
            } else if (sp.getString(ProtocolData.getInstance().userData.userID + "_pre_contr_sn",
                    "").equals("") &&

            ProtocolData.getInstance().userData.devID.equals(mRouterInfo.devID)) {
                radioButtonFlag[i] = 1;
                isConnect = true;
            } else {
                radioButtonFlag[i] = 0;
            }

        }
    }

    /**
     * Only enables OK on non-empty text and never disables it; disabling happens when the dialog
     * is shown from onClick.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && !TextUtils.isEmpty(s.toString())) {
                inputAdminPwdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }

    };

    @Override
    public void netChangeNotify(int netType) {
        // On the local link the bound state is requested, and its reply sets the add button's
        // visibility; on any other network the button is hidden.
        if (CommonData.LOCAL_LINE == netType) {
            mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_ISROUTERBOUNDED);
        } else {
            btnRight.setVisibility(View.INVISIBLE);
        }
    }
}
