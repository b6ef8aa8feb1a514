/*
 * Collects a name for a new secondary account and returns it to the calling screen, reusing the
 * find-password layout with its title replaced. Submitting a non-empty name returns RESULT_OK with
 * the name in the launch intent's "name" extra, then closes. An empty name only shows a toast. The
 * back arrow closes without setting a result.
 */
package com.chinamobile.iot.smarthome;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;

/**
 * 添加从账号
 */
public class AddAcountActivity extends BaseActivity implements View.OnClickListener{

	private EditText mEdtUserName;
	private EditText mEdtPhoneNum;
	private EditText mEdtAuthCode;
	private RelativeLayout titleLayout;
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_findpassword );
		(( TextView ) findViewById( R.id.tvTitle_titlelayout )).setText( "添加从账号" );
		Button btnSubmit = ( Button ) findViewById( R.id.btnFindPwd_submit );
		Button btnGetAuthcode = ( Button ) findViewById( R.id.btnFindPass_GetAuthcode );
		mEdtUserName = ( EditText ) findViewById( R.id.edtFindPwd_username );
		mEdtPhoneNum = ( EditText ) findViewById( R.id.edtFindPwd_phonenum );
		mEdtAuthCode = ( EditText ) findViewById( R.id.edtFindPwd_authcode );
		titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		
		// The title bar is recoloured only when the shared routerData.routerStatus is 0; otherwise
		// the layout's own background stays.
		if(ProtocolData.getInstance().routerData.routerStatus == 0){
			titleLayout.setBackgroundColor(getResources().getColor(R.color.title));
		}
		btnSubmit.setOnClickListener( this );
		btnGetAuthcode.setOnClickListener( this );
		findViewById( R.id.btnLeft_titlelayout ).setOnClickListener( this );
	}
	
	@Override
	public void onClick( View v ){
		switch( v.getId() ){
		//提交
		case R.id.btnFindPwd_submit:
			String userName = mEdtUserName.getText().toString(); 
			if( !TextUtils.isEmpty( userName ) ){
				// The result reuses the incoming intent, so any extras the caller put there come
				// back alongside "name".
				setResult( RESULT_OK, getIntent().putExtra( "name", userName ) );
				this.finish();
			}else{
				this.showToast( "请输入账号" );
			}
			break;
		//返回
		case R.id.btnLeft_titlelayout:
			this.finish();
			break;
			default:
				break;
		}
	}
	

}
