/*
 * Runs a two-page login and registration screen. A ViewPager holds the login page and the register
 * page, and the tab headers and swipes keep the highlighted tab and currentTabIndex in step. One
 * submit icon runs login() or register() depending on that index. Each action checks its form,
 * signs its values with an MD5 over them plus the key from funNa, and passes a GET request to
 * sendRequest with a code: 1 for login, 2 for register, 3 for the SMS code. The OkHttp callback
 * stores the reply text and posts that code to responseHandler, which parses it on the main thread
 * and shows the result.
 */
package com.telvoro.fuyun;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telvoro.fuyun.fragment.LoginFragment;
import com.telvoro.fuyun.fragment.SimpleFragment;
import com.telvoro.fuyun.jsonData.GetYZM;
import com.telvoro.fuyun.jsonData.Login;
import com.telvoro.fuyun.jsonData.Regs;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.util.funNa;
import com.telvoro.fuyun.view.ChoiceDialog;
import com.telvoro.fuyun.view.LoadingDialog;
import com.telvoro.fuyun.view.MessageDialog;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, so every view given setOnClickListener(this) needs a
 * matching case in onClick, which dispatches by view id.
 */
public class Window_login extends FragmentActivity implements  View.OnClickListener {
    private LinearLayout loginTab;
    private LinearLayout registerTab;

    private ImageView backButton;
    private ImageView submitButton;
    private ViewPager pager;
    private FragmentTabAdapter pagerAdapter;

    private LoginFragment loginFragment;
    private  SimpleFragment registerFragment;

    /**
     * The order in this list is the page index used everywhere else: 0 is the login page and 1 is
     * the register page.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Only selectTab writes this value, and the submit icon reads it to choose between login() and
     * register().
     */
    private int currentTabIndex = 0;
    private TextView registerTabLabel;
    private TextView loginTabLabel;
    private TextView titleText;
    /**
     * These stay null until the register page is first selected. register(), showGenderDialog and
     * startCountdown are only reached after that, because their triggers need these views or their
     * listeners.
     */
    private TextView sendCodeButton;
    private TextView genderText;
    private TextView statusBarView;
    /**
     * Each call to startCountdown replaces this timer with a new one.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac);

        // The views are looked up after setContentView, because the views do not exist until the
        // layout is inflated and findViewById would return null before then.
        loginTab = (LinearLayout) findViewById(R.id.ke);
        registerTab = (LinearLayout) findViewById(R.id.el);
        statusBarView= (TextView) findViewById(R.id.kj);

        backButton = (ImageView) findViewById(R.id.c8);
        submitButton = (ImageView) findViewById(R.id.hx);
        titleText = (TextView)findViewById(R.id.ak);
        loginTabLabel = (TextView)findViewById(R.id.kf);
        registerTabLabel = (TextView)findViewById(R.id.en);
        pager = (ViewPager) findViewById(R.id.ft);


        CommonUtils.applyStatusBarStyle(this, statusBarView, getString(R.string.b8),getString(R.string.b7));
        // Starts page timing for the statistics SDK under the name shown. onPause records the end.
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageStart(this,"登录软件");
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        loginTab.setOnClickListener(this);
        registerTab.setOnClickListener(this);

        loginFragment = new LoginFragment();
        registerFragment= new SimpleFragment();
        fragments.add(loginFragment);
        fragments.add(registerFragment);

        // The adapter shows the fragments in list order, so index 0 is the login page.
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages' views alive while the other page is shown, so the text
        // typed in either form is kept.
        pager.setOffscreenPageLimit(2);
        // The listener is attached after this call, so the starting page fires no onPageSelected
        // and selectTab does not run. The tab colours start as the layout defines them.
        pager.setCurrentItem(0);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // selectTab calls setCurrentItem with the page that is already current. ViewPager
                // treats that as no change, so this does not fire onPageSelected again.
                selectTab(position);
                // the register page's views exist only once that page has been shown
                if(position==1 && sendCodeButton==null && genderText==null){
                    // Both fields are checked, so the lookups and listener setup run only once,
                    // the first time page 1 is selected.
                    sendCodeButton = (TextView)findViewById(R.id.gd);
                    genderText = (TextView)findViewById(R.id.ge);
                    genderText.setOnClickListener(Window_login.this);
                    sendCodeButton.setOnClickListener(Window_login.this);
                }
            }
        });

    }
    @Override
    protected void onPause() {
        // Ends the statistics page timing that onCreate started.
        super.onPause();
        com.xiaomi.mistatistic.sdk.MiStatInterface.recordPageEnd();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are passed to the login fragment unchanged. Any other request code
        // goes no further than the superclass.
        if(requestCode==11101){
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }else if(requestCode==101010){
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Gives the chosen tab's label a white background and the other label the colour from
     * R.string.b7, records the index for the submit icon, and then moves the pager. An index other
     * than 0 or 1 leaves the colours and currentTabIndex as they were, but it is still passed to
     * the pager.
     */
    public void selectTab(int index){
        switch (index){
            case 0:
                loginTabLabel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                registerTabLabel.setBackgroundColor(Color.parseColor(getString(R.string.b7)));
                currentTabIndex = 0;
                break;
            case 1:
                registerTabLabel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                loginTabLabel.setBackgroundColor(Color.parseColor(getString(R.string.b7)));
                currentTabIndex = 1;
                break;
            default: break;
        }
        pager.setCurrentItem(index);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.c8: finish(); break;
            case R.id.ke: selectTab(0); break;
            case R.id.el: selectTab(1); break;
            // R.id.gd and R.id.ge only reach this method after onPageSelected has attached the
            // listener to them.
            case R.id.gd: requestRegCode();break;
            case R.id.ge: showGenderDialog(); break;
            // One submit icon serves both pages, and currentTabIndex decides which form it sends.
            case R.id.hx:
                switch (currentTabIndex){
                    case 0: login(); break;
                    case 1: register(); break;
                    default : break;
                }break;
            default: break;
        }
    }



    /**
     * These are overwritten by every login or register attempt. The reply handler reads them to
     * save the credentials or to refill the login form.
     */
    private String username;
    private String password;
    /**
     * Written on OkHttp's callback thread and read in responseHandler. Only the most recent reply
     * is held, because each reply overwrites the field.
     */
    private String responseBody;
    private String requestUrl;
    /**
     * Proxy.NO_PROXY makes every call connect directly and ignore any proxy set on the system.
     */
    private OkHttpClient httpClient = new OkHttpClient()
                   .newBuilder()
                    .proxy(Proxy.NO_PROXY)
                    .build();
    private funNa apiKeyProvider = new funNa();
    private Gson jsonParser = new Gson();
    private LoadingDialog loadingDialog = new  LoadingDialog();

    /**
     * Sends nothing and shows a toast if the account is empty or the password is shorter than 6 or
     * longer than 16 characters. Otherwise it signs and sends the request with code 1.
     */
    public void login(){
        EditText userEdit = (EditText) findViewById(R.id.dz);
        EditText passwordEdit = (EditText) findViewById(R.id.dy);


        if(userEdit.getText().length()<1){
            Toast.makeText(this,"请输入正确的账号",Toast.LENGTH_SHORT).show();
        }else if(passwordEdit.getText().length()<6 || passwordEdit.getText().length()>16){
            Toast.makeText(this, "请输入正确的密码(6-16位字母或数字)", Toast.LENGTH_LONG).show();
        }else {
            String userNumber = userEdit.getText().toString();
            // The URL and this.password carry the hash of the password, not the typed text.
            String secureStr =CommonUtils.md5(passwordEdit.getText().toString());
            this.username=userNumber;
            this.password=secureStr;

            // A new timestamp in seconds and a new random value go into both the URL (as code and
            // auth) and the signature. This makes the signature differ on every attempt, even for
            // the same account.
            String timestamp = Long.toString( CommonUtils.currentTimeSeconds() );
            String randomCode = CommonUtils.randomCode(false, 32);
            // signature over the request parameters and the API key
            String verifyKey = CommonUtils.md5("u_login" +userNumber+secureStr+timestamp+randomCode+apiKeyProvider.getUserAPIKey(this));

            // For account abc, the signed string is "u_login" + "abc" + hash + timestamp + random
            // + key. The URL carries each of these values except the key, and the signature
            // travels as open.
            this.requestUrl = AppConfig.apiBaseUrl +"userapi.php";
            requestUrl +="?id=u_login";
            requestUrl +="&userid="+userNumber;
            requestUrl+="&passwd="+secureStr;
            requestUrl +="&code="+timestamp;
            requestUrl +="&auth="+randomCode;
            requestUrl +="&open="+verifyKey;

            // The loading dialog stays up until responseHandler dismisses it, which happens
            // whether the reply arrives or the request fails.
            loadingDialog.show(this,false,true);
            sendRequest( new Request.Builder()
                    .url(requestUrl)
                    .build(),1 );
        }

    }
    /**
     * Checks run in order: phone at least 11 characters, password 6 to 16 characters, SMS code at
     * least 4 characters. The first check that fails shows its toast and nothing is sent.
     */
    public void register(){
        EditText phoneNumberEdit = (EditText) findViewById(R.id.gg);
        EditText passwordEdit =  (EditText) findViewById(R.id.gf);
        EditText smsCodeEdit =  (EditText) findViewById(R.id.gh);

        if(phoneNumberEdit.getText().length()<11){
            Toast.makeText(this,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
        }else  if(passwordEdit.getText().length()<6 ||passwordEdit.getText().length()> 16 ){
            Toast.makeText(this, "请设置正确的密码(6-16位字母或数字)", Toast.LENGTH_LONG).show();
        } else if(smsCodeEdit.getText().length()<4){
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
        }else{

            String phoneNum = phoneNumberEdit.getText().toString();
            String securePassword =CommonUtils.md5( passwordEdit.getText().toString());
            this.username = phoneNum;
            // The typed password, not securePassword, is stored here so the reply handler can put
            // it into the login form. login() then hashes it like any typed password, so the
            // passwd file still ends up with the hash.
            this.password = passwordEdit.getText().toString();

            String smsCode = smsCodeEdit.getText().toString();
            // The device id is sent as uuid and is also part of the signature.
            String imei = CommonUtils.getDeviceId(this);
            String timestamp = Long.toString( CommonUtils.currentTimeSeconds() );
            String randomCode = CommonUtils.randomCode(false, 32);
            String apiKey = apiKeyProvider.getUserAPIKey(this);
            // This is the label showGenderDialog last set, or the view's starting text if no
            // choice has been made. The label text itself is sent and signed.
            String gender = genderText.getText().toString();
            // The signature covers nine values in this order: u_regs, phone, password hash, SMS
            // code, device id, gender, timestamp, random value and key. The URL carries all of
            // them except the key.
            String verifyKey = CommonUtils.md5( "u_regs"+phoneNum+securePassword+smsCode+imei+gender+timestamp+randomCode+apiKey );

            this.requestUrl = AppConfig.apiBaseUrl +"userapi.php";
            requestUrl+="?id=u_regs";
            requestUrl+="&userid="+phoneNum;
            requestUrl+="&passwd="+securePassword;
            requestUrl+="&smscode="+smsCode;
            requestUrl+="&uuid="+imei;
            requestUrl+="&code="+timestamp;
            requestUrl+="&auth="+randomCode;

            requestUrl+="&gender="+gender;
            requestUrl+="&open="+verifyKey;

            loadingDialog.show(this,false,true);
            // Code 2 routes the reply to the register branch of responseHandler.
            sendRequest( new Request.Builder()
                    .url(requestUrl)
                    .build(),2 );
        }

    }
    /**
     * Only needs a phone number of at least 11 characters. It signs getRegCode, the phone number,
     * the timestamp, the random value and the key, then sends with code 3. A successful reply
     * starts the countdown on the send button.
     */
    public void requestRegCode(){
        EditText phoneNumberEdit = (EditText) findViewById(R.id.gg);

        if(phoneNumberEdit.getText().length()<11){
            Toast.makeText(this,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
        } else{
            String phoneNum = phoneNumberEdit.getText().toString();
            String timestamp = Long.toString( CommonUtils.currentTimeSeconds() );
            String randomCode = CommonUtils.randomCode(false, 32);
            String verifyKey = CommonUtils.md5("getRegCode"+phoneNum+timestamp+randomCode+apiKeyProvider.getUserAPIKey(this));

            this.requestUrl = AppConfig.apiBaseUrl +"userapi.php";
            this.requestUrl +="?id=getRegCode";
            this.requestUrl +="&phone="+phoneNum;
            this.requestUrl +="&code="+timestamp;
            this.requestUrl +="&auth="+randomCode;
            this.requestUrl +="&open="+verifyKey;

            loadingDialog.show(this,false,true);
            sendRequest( new Request.Builder()
                    .url(requestUrl)
                    .build(),3 );
        }
    }


    public void showGenderDialog(){
        // icons and genderTexts are parallel arrays, and the chosen index is used on genderTexts,
        // so the three entries must stay in step.
        final int[] icons = new int[]{R.drawable.fl, R.drawable.fm, R.drawable.fn};
        final String[] genderTexts = new String[]{"男生","女生","妖怪"};
        ChoiceDialog genderDialog = new ChoiceDialog(this);
        genderDialog.setItems(icons, genderTexts);
        genderDialog.show();
        // The listener is attached after show(). A choice can only arrive as a later click on the
        // main thread, so the listener is already in place by then.
        genderDialog.setOnItemChosenListener(new ChoiceDialog.OnItemChosenListener() {
            @Override
            public void onItemChosen(Dialog dialog, int chosenIndex) {
                dialog.dismiss();

                Window_login.this.genderText.setText(genderTexts[chosenIndex]);
            }
        });
  }


  /**
   * Created as a field, so the handler binds to the looper of the thread that builds the activity,
   * which is the main thread. The network callback therefore posts a message here instead of
   * touching views from its own thread.
   */
  private Handler responseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The loading dialog is closed first for every message, including unknown codes.
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }

                switch (msg.what){
                    case 1:
                        Login jsonLoginData;
                        try {
                            jsonLoginData = jsonParser.fromJson(responseBody,Login.class);
                            // A null result or a missing msg is turned into an exception so it
                            // takes the same path as unreadable JSON: a generic failure dialog,
                            // then break.
                            if (jsonLoginData == null || jsonLoginData.msg == null) throw new JsonSyntaxException("empty reply");
                        }catch (Exception e ){
                            MessageDialog messageDialog = new MessageDialog(Window_login.this);
                            messageDialog.setNegativeText(null);
                            messageDialog.setTitle("提示");
                            messageDialog.setMessage("网络好像不太通畅，登录失败，请稍后重试一次");
                            messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                            break;
                        }

                        // Only the exact string "true" counts as success. Any other msg leads to
                        // an error dialog whose text is nr.
                        if ( jsonLoginData.msg.equals("true")) {

                            // Reply fields are copied as they stand into AppConfig's static
                            // fields. Several target names do not match the source names, so the
                            // pairings must stay exactly as written.
                            AppConfig.userId=jsonLoginData.userid;
                            AppConfig.money=jsonLoginData.money;

                            AppConfig.postCount=jsonLoginData.tie_num;
                            AppConfig.shareTitle=jsonLoginData.tie_msg_num;
                            AppConfig.shareText=jsonLoginData.username;
                            AppConfig.nameColor=jsonLoginData.nameColor;
                            AppConfig.pendingFilePaths =jsonLoginData.medal_images;
                            AppConfig.loginToken=jsonLoginData.token;
                            AppConfig.pushChannelId=jsonLoginData.gender;
                            AppConfig.updateUrl=jsonLoginData.tie_exp;
                            AppConfig.pageEnd=jsonLoginData.jinyan_time;
                            AppConfig.downloadPath=jsonLoginData.zc_time;
                            // These two raw flags are replaced just below by display labels.
                            AppConfig.deviceImei=jsonLoginData.isbdQQ;
                            AppConfig.deviceModel=jsonLoginData.isbdWX;
                            AppConfig.adminFlag=jsonLoginData.tie_admin;

                            // A flag of "0" becomes a prompt to bind QQ (and WeChat just below).
                            // Any other value becomes the bound label.
                            if(jsonLoginData.isbdQQ.equals("0")){
                                AppConfig.deviceImei="点击绑定QQ";
                            }else{
                                AppConfig.deviceImei="已绑定";
                            }
                            if(jsonLoginData.isbdWX.equals("0")){
                                AppConfig.deviceModel="点击绑定微信";
                            }else{
                                AppConfig.deviceModel="已绑定";
                            }
                            // intCounter is set to 1 and avatarUrl is updated only when the reply
                            // has an avatar URL. Otherwise both keep their earlier values.
                            if(jsonLoginData.usertxUrl!=null){
                                AppConfig.intCounter =1;
                                AppConfig.avatarUrl =jsonLoginData.usertxUrl;
                            }

                            // The credentials are saved under the file names userid, passwd and
                            // logintype. passwd receives this.password, which on this path always
                            // holds the hash set by login().
                            AppConfig.isLoggedIn = true;
                            CommonUtils.writeInternalFile(Window_login.this, username, "userid");
                            CommonUtils.writeInternalFile(Window_login.this, password, "passwd");
                            CommonUtils.writeInternalFile(Window_login.this, "user", "logintype");
                            // The push alias is the server's user id, set before finish() closes
                            // the screen.
                            com.xiaomi.mipush.sdk.MiPushClient.setAlias(Window_login.this, AppConfig.userId, null);
                            finish();
                        } else{
                            // Error code 10001 gets a second button, labelled for a forgotten
                            // password, that opens Window_Gaimi. Every other failure passes null
                            // as the negative text and shows nr.
                            if("10001".equals(jsonLoginData.errorCode)){

                                    MessageDialog messageDialog = new MessageDialog(Window_login.this);
                                    messageDialog.setNegativeText("忘记密码");
                                    messageDialog.setTitle("提示");
                                    messageDialog.setMessage(jsonLoginData.nr);
                                    messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick(Button button, AlertDialog dialog) {
                                            dialog.dismiss();
                                        }
                                        @Override
                                        public void onNegativeClick(Button button, AlertDialog dialog) {
                                            dialog.dismiss();
                                            Intent intent =new Intent();
                                            intent.setClass(Window_login.this,Window_Gaimi.class);
                                            startActivity(intent);
                                        }
                                    });

                            }else{
                                MessageDialog messageDialog = new MessageDialog(Window_login.this);
                                messageDialog.setNegativeText(null);
                                messageDialog.setTitle("提示");
                                messageDialog.setMessage(jsonLoginData.nr);
                                messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                    @Override
                                    public void onPositiveClick(Button button, AlertDialog dialog) {
                                        dialog.dismiss();
                                    }
                                    @Override
                                    public void onNegativeClick(Button button, AlertDialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                        break;
                    case 2:
                        Regs jsonRegisterData;

                        try {
                            jsonRegisterData = jsonParser.fromJson(responseBody, Regs.class);
                            if (jsonRegisterData == null || jsonRegisterData.msg == null) throw new JsonSyntaxException("empty reply");
                        }catch (Exception e ){
                            MessageDialog messageDialog = new MessageDialog(Window_login.this);
                            messageDialog.setNegativeText(null);
                            messageDialog.setTitle("提示");
                            messageDialog.setMessage("网络好像不太通畅，注册失败了，请稍后重试一次");
                            messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                            break;
                        }

                        if ( jsonRegisterData.msg.equals("true") ){
                            MessageDialog messageDialog = new MessageDialog(Window_login.this);
                            messageDialog.setNegativeText(null);
                            messageDialog.setTitle("提示");
                            messageDialog.setMessage(jsonRegisterData.nr);
                            // show() returns at once, so the login form is filled below before
                            // either button can be pressed. Pressing a button then runs login() on
                            // those values, which sends a code-1 request.
                            messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss(); login();
                                }
                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss(); login();

                                }
                            });

                            // fill the login page with the new account so login() can use it
                            pager.setCurrentItem(0);
                            // Moving the pager above fires onPageSelected(0), which runs
                            // selectTab(0). This sets currentTabIndex back to 0 and updates the
                            // tab colours to match.
                            EditText userEdit = (EditText)findViewById(R.id.dz);
                            EditText passwordEdit = (EditText)findViewById(R.id.dy);
                            userEdit.setText(username);
                            passwordEdit.setText(password);
                        }else {
                            MessageDialog messageDialog = new MessageDialog(Window_login.this);
                            messageDialog.setNegativeText(null);
                            messageDialog.setTitle("提示");
                            messageDialog.setMessage(jsonRegisterData.nr);
                            messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        break;
                    case 3:

                        GetYZM simpleJsonData;
                        try {
                            simpleJsonData = jsonParser.fromJson(responseBody, GetYZM.class);
                            if (simpleJsonData == null || simpleJsonData.msg == null) throw new JsonSyntaxException("empty reply");
                        }catch (Exception e ){
                            MessageDialog messageDialog = new MessageDialog(Window_login.this);
                            messageDialog.setNegativeText(null);
                            messageDialog.setTitle("提示");
                            messageDialog.setMessage("网络好像不太通畅，获取验证码失败，请重试一次");
                            messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                            break;
                        }
                        // On success, the server's nr text is shown as a toast and the send button
                        // is locked for 60 seconds. On failure, nr is shown in a dialog and the
                        // button stays enabled.
                        if ( simpleJsonData.msg.equals("true") ) {

                            Toast.makeText(Window_login.this, simpleJsonData.nr, Toast.LENGTH_SHORT).show();
                            startCountdown();

                        } else{
                            MessageDialog messageDialog = new MessageDialog(Window_login.this);
                            messageDialog.setNegativeText(null);
                            messageDialog.setTitle("提示");
                            messageDialog.setMessage(simpleJsonData.nr);
                            messageDialog.show(false,false, new MessageDialog.DialogButtonListener() {
                                @Override
                                public void onPositiveClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                                @Override
                                public void onNegativeClick(Button button, AlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }

                // Returning false lets the Handler's own handleMessage run as well, and that
                // method does nothing here.
                return false;
            }
       });

    /**
     * Puts the call on OkHttp's dispatcher and returns without blocking. Either outcome only sets
     * responseBody and posts newWhat, so all parsing and UI work happens in responseHandler.
     */
    public void sendRequest(Request requestInstance , final int newWhat){
        httpClient.newCall(requestInstance).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // The failure stands in for the body, which the parser rejects as unreadable.
                        responseBody = e.toString();
                        responseHandler.sendEmptyMessage(newWhat);
                    }
                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // The body is read whatever the HTTP status is, so an error page goes to
                        // the parser like any other reply. string() reads the whole body and
                        // closes it.
                        responseBody= response.body().string();
                        responseHandler.sendEmptyMessage(newWhat);
                    }
                }
        );
    }

    /**
     * Disables the send button for 60000 ms with ticks every 1000 ms. The label uses integer
     * division, so 45600 ms left shows "45S". onFinish re-enables the button and restores its
     * text, colour and background.
     */
    public void startCountdown(){
        sendCodeButton.setEnabled(false);
        countDownTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The grey colours are applied again on every tick, and onFinish restores the
                // accent colour and the drawable background.
                sendCodeButton.setTextColor(Color.parseColor("#555555"));
                sendCodeButton.setBackgroundColor(Color.parseColor("#C2C2C2"));
                sendCodeButton.setText((millisUntilFinished / 1000) + "S");
            }
            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setTextColor(Color.parseColor(getString(R.string.b7)));
                sendCodeButton.setBackgroundResource(R.drawable.by);
                sendCodeButton.setText("获取验证码");
            }
        };
        countDownTimer.start();
    }

}
