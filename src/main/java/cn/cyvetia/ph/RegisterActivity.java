/*
 * Phone-number registration screen. Typing exactly 11 characters that form a valid number asks the
 * server whether the phone is already registered. The get-code button is enabled only for an
 * unregistered number while no countdown is running. Requesting an SMS code disables the button
 * and, on success, starts a 60-second countdown that countdownRunnable drives through mHandler.
 * Registering checks phone, code and password locally, then calls UserApi.register. On success it
 * saves the returned user, asks the chat service to log in and moves to SetUsernameActivity. One
 * clickListener serves the register, code, login and protocol buttons, dispatching by view id.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.users.SetUsernameActivity;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.NetworkUtil;
import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/** 
 * 注册界面
 * 
 */
public class RegisterActivity extends BaseActivity {

	/* 内部属性 */
	private Context mContext = null;
	private EditText phoneEdit = null;
	private EditText codeEdit = null;
	private Button codeButton = null;
	private EditText passwordEdit = null;	
	private ProgressButton registerButton = null;
	
	// 用于倒计时
	private int index = 60;
	private Runnable countdownRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Each run lowers index by one and reschedules itself 1000 ms later. Starting from 60,
			// the button shows 59 down to 1. The next run sees index 1, resets it to 60 and
			// re-enables the button.
			if ( index > 1 ) {
				index--;
				codeButton.setEnabled( false );
				codeButton.setText( index + getString( R.string.register_sending_code_label ) );
				mHandler.postDelayed( this, 1000L );
			} else {
				index = 60;
				codeButton.setEnabled( true );
				codeButton.setText( R.string.register_get_code_label );
			}
		}
	};
	
	/* 点击事件监听器 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick( View v ) {
			switch ( v.getId() ) {
			case R.id.register_button_register: // 注册
				
				String phone = phoneEdit.getText().toString();
				String code = codeEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				// The checks run in order and stop at the first failure, so only one warning
				// shows: phone, then empty code, then non-numeric code, then password length.
				if ( !ValidationUtils.isValidPhoneNumber( phone ) ) {
					Toaster.showWarning( getString( R.string.register_phone_error ) );
				} else if ( TextUtils.isEmpty( code ) ) {
					Toaster.showWarning( getString( R.string.register_code_error ) );
				} else if ( !codeIsInteger( code ) ) {
					Toaster.showWarning( getString( R.string.register_code_error ) );
				} else if ( !ValidationUtils.isValidLengthDefault( password ) ) {
					Toaster.showWarning( getString( R.string.register_password_error ) );
				} else {
										
					// Offline, no request is sent and the no-network error is shown instead.
					if ( NetworkUtil.isNetworkAvailable( mContext ) ) {
						UserApi.register( phone, code, password, new JsonRequestCallback<UserEntity>() {

							@Override
							public void onStart() {
								// onStart puts the button in its loading state and onComplete
								// returns it to normal, so the button shows progress while the
								// request is in flight.
								registerButton.showLoadingState();
							};
							
							@Override
							public UserEntity parseResponse( boolean fromOnline, int statusCode, 
									                         Map<String, List<String>> responseHeaders, String responseText ) {
								// A new Gson reads the whole response body straight into a
								// UserEntity.
								return new Gson().fromJson( responseText, UserEntity.class );
							};

							@Override
							public void onSuccess( int statusCode, Map<String, List<String>> responseHeaders,
									                   UserEntity responseObj ) {
								// The user is saved before sendLogin is called. If the chat
								// service can't be reached, the exception is dropped and
								// navigation still goes ahead.
								UserApi.getInstance().saveUser( responseObj );
								Toaster.showSuccess( getString( R.string.register_success ) );

								try {
									ChatServiceManager.getInstance().getChatService().sendLogin();
								} catch ( Exception e ) {
									// nothing to do here.
								}
								
								Intent intent = new Intent( mContext, SetUsernameActivity.class );
								// Sends has_password as true. finish() then closes this screen so
								// Back doesn't return to registration.
								intent.putExtra( "has_password", true );								
								startActivity( intent ); // 跳转到补全用户名
								finish();
							};

							@Override
							public void onError( int statusCode, Map<String, List<String>> responseHeaders, String responseText ) {
								Toaster.showError( mContext, statusCode, responseText, true );
							};
							
							@Override
							public void onComplete( boolean fromOnline, int statusCode, Map<String, List<String>> responseHeaders, String responseText ) {
								registerButton.showNormalState();
							};

						});
					} else {
						Toaster.showError( getString( R.string.no_network ) );
					}
									
				}				
				
				break;
			case R.id.register_button_code: // 获取验证码
				// Reuses the phone variable declared in the register case, since every case shares
				// the switch's scope.
				phone = phoneEdit.getText().toString();
				if ( !ValidationUtils.isValidPhoneNumber( phone ) ) {					
					Toaster.showWarning( getString( R.string.register_phone_error ) );
				} else {
					UserApi.sendSmsCode( phone, new JsonRequestCallback< String >() {
						@Override
						public void onStart() {
							// Disabled when the request starts. onError re-enables it, while
							// success leaves it disabled for the countdown to manage.
							codeButton.setEnabled( false ); // 进入禁用模式
						};

						@Override
						public String parseResponse( boolean fromOnline, int statusCode, 
								                     Map<String, List<String>> responseHeaders, String responseText ) {
							// The SMS endpoint's body isn't used, so nothing is parsed.
							return null;
						};
						
						@Override
						public void onComplete( boolean fromOnline, int statusCode, Map<String, List<String>> responseHeaders, String responseText ) {}
						
						@Override
						public void onSuccess( int statusCode, Map<String, List<String>> responseHeaders, String responseObject ) {
							mHandler.post( countdownRunnable ); // 启动倒计时
							Toaster.showSuccess( getString( R.string.register_send_code_success_label ) );
						}

						@Override
						public void onError( int statusCode, Map<String, List<String>> responseHeaders, String responseText ) {
							codeButton.setEnabled( true ); // 退出禁用模式
							Toaster.showError( mContext, statusCode, responseText, true );
						}

					});
				}
				break;
			case R.id.register_button_login: // 跳转到登陆页
				Intent loginIntent = new Intent( mContext, LoginActivity.class );
				startActivity( loginIntent );
				finish();
				break;
			case R.id.register_button_protocol: // 查看协议
				Intent intent = new Intent( mContext, WebActivity.class );
				intent.putExtra( "url", UserApi.getProtocolHtml() );
				startActivity( intent );
				break;			
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.register_activity );
		initContext();
		initViews();
	}
	
	/* 初始化成员变量 */
	private void initContext() {
		mContext = this;
	}
	
	/* 初始化控件 */
	private void initViews() {
		initToolbar( R.id.register_toolbar );
		phoneEdit = ( EditText ) findViewById( R.id.register_edit_phone );
		phoneEdit.addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {}
			
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
			
			@Override
			public void afterTextChanged( Editable s ) {
				final String phone = s.toString();
				// Any length other than 11 only disables the code button. At 11 characters an
				// invalid number shows a warning, and a valid one is sent for the existence check.
				if ( phone.length() != 11 ) {
					codeButton.setEnabled( false );
				} else if ( !ValidationUtils.isValidPhoneNumber( phone ) ) {					
					Toaster.showWarning( getString( R.string.register_phone_error ) );
					codeButton.setEnabled( false );
				} else {
					UserApi.checkExistence( "phone", phone, new JsonRequestCallback<Integer>() {
						
						@Override
						public void onStart() {}
						
						@Override
						public Integer parseResponse( boolean fromOnline, int statusCode, 
								                      Map<String, List<String>> responseHeaders, String responseText ) {
							// The body is read as a bare integer: 0 for an unused number, 1 for a
							// taken one, and any other value is shown as a phone error. A
							// non-numeric body makes Integer.valueOf throw NumberFormatException.
							return Integer.valueOf( responseText );
						};
						
						@Override
						public void onComplete( boolean fromOnline, int statusCode, Map<String, List<String>> responseHeaders, String responseText ) {}

						@Override
						public void onSuccess( int statusCode, Map<String, List<String>> responseHeaders, Integer results ) {
							// Disabled first and re-enabled only for result 0 while index is 60.
							// If a countdown is running, the button stays disabled until the
							// countdown ends.
							codeButton.setEnabled( false );
							if ( results.intValue() == 0 ) {
								if ( index == 60 ) {
									codeButton.setEnabled( true);
								}
								
							} else if ( results.intValue() == 1 ) {
								Toaster.showWarning( getString( R.string.register_phone_is_exist ) );
							} else {
								Toaster.showWarning( getString( R.string.register_phone_error ) );
							}
						}
						
						@Override
						public void onError( int statusCode, Map<String, List<String>> responseHeaders, String responseText ) {
							Toaster.showError( mContext, statusCode, responseText, true );
						}
					});					
				}
			}
		});
		codeEdit = ( EditText ) findViewById( R.id.register_edit_code );
		
		codeButton = ( Button ) findViewById( R.id.register_button_code );
		codeButton.setOnClickListener( clickListener ); // 获取验证码
		
		passwordEdit = ( EditText ) findViewById( R.id.register_edit_password );
		registerButton = ( ProgressButton ) findViewById( R.id.register_button_register );
		registerButton.setOnClickListener( clickListener ); // 注册事件监听器
		
		findViewById( R.id.register_button_login ).setOnClickListener( clickListener ); // 跳转登陆
		findViewById( R.id.register_button_protocol ).setOnClickListener( clickListener );
	}
	
	/* 检测code是否为数字*/
	private boolean codeIsInteger( String code ){
	  boolean result = true;
	  try {
	    Integer.valueOf( code );
	  } catch ( Exception e ) {
	    result = false;
	  }
	  return result;
	}
}
