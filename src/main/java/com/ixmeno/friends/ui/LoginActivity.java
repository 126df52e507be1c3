/*
 * Shows the sign-in screen, lets the provider helpers sign the user in through Firebase, and
 * passes the signed-in user on to the PIN screen. onCreate sets up Firebase and the helpers. The
 * auth state listener is attached in onStart and removed in onStop. Whenever Firebase reports a
 * current user, it calls setUserAndContinue, which saves the profile in SettingsFriends, posts it
 * to the server in the background and opens PassActivity. Results from the providers' sign-in
 * activities are routed to the helpers through onActivityResult. The guest button opens
 * MainActivity in demo mode, and when the user comes back here a dialog asks them to sign in.
 */
package com.ixmeno.friends.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixmeno.friends.R;
import com.ixmeno.friends.ui.auth.AuthHelperFB;
import com.ixmeno.friends.ui.auth.AuthHelperGP;
import com.ixmeno.friends.ui.auth.AuthHelperVK;
import com.ixmeno.friends.utils.PacketsFriends;
import com.ixmeno.friends.utils.SettingsFriends;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.nezabudka.ACTIVITIES;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsActivity;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.exchange.tapjoy.TapjoyUtils;

import org.json.JSONArray;

public class LoginActivity extends GoogleAnalyticsActivity implements View.OnClickListener
{
    //бэкэнд под FireBase
    public FirebaseAuth mAuth;
    /**
     * Created in initFirebase during onCreate, so it already exists when onStart registers it.
     * Firebase also calls it right after registration with the current state, so a user who is
     * already signed in is forwarded straight away.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;

    private View oRootView;
    private View oBtnLoginGuest;
    /**
     * Set by loginGuest and read in onResume, so the sign-in dialog appears once when the user
     * returns from the demo.
     */
    private boolean bDemoMode=false;

    //помощники авторизации
    private AuthHelperFB oHelperFB;
    /**
     * Helpers are created lazily by initAuthHelpers. A null helper means that provider was not set
     * up, and onActivityResult skips it.
     */
    private AuthHelperGP oHelperGP;
    private AuthHelperVK oHelperVK;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(R.style.AppTheme_Launcher_Login);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        oRootView=findViewById(R.id.activity_login);

        //инициализация Firebase авторизации
        initFirebase();

        //инициализация Tapjoy
        TapjoyUtils.connectTapjoy(getApplicationContext());

        EventCollector.createEventActivityOpen(ACTIVITIES.ACT_PORTAL);

        // Passing false creates only the helper for the provider saved at the last sign-in, unless
        // no provider is saved yet.
        initAuthHelpers(false);
    }

    //инициализация помощников для авторизации (все или только котороые надо)
    public void initAuthHelpers(boolean bForceInitAll){

        // Reads the provider id that setUserAndContinue stored. On first run it is empty, which
        // forces every helper. For example, a saved "vk.com" creates only oHelperVK, and
        // "facebook.com" creates only oHelperFB. The null checks let a later call with true add
        // the missing helpers without replacing the existing ones.
        String sProvider=SettingsFriends.getStringValue("user_scheme","");
        if (sProvider.isEmpty()) bForceInitAll=true;
        //инициализация авторизации в FaceBook
        if ((bForceInitAll || sProvider.equals("facebook.com")) && oHelperFB==null){
            oHelperFB=new AuthHelperFB(LoginActivity.this);
        }

        //инициализация Google+ авторизации
        if ((bForceInitAll || sProvider.equals("google.com")) && oHelperGP==null){
            oHelperGP=new AuthHelperGP(LoginActivity.this);
        }

        //инициализация VKontakte авторизации
        if ((bForceInitAll || sProvider.equals("vk.com")) && oHelperVK==null){
            oHelperVK=new AuthHelperVK(LoginActivity.this);
            // wakeUpLogin runs only when VK is the saved provider, not when the VK helper is built
            // just because all helpers were forced.
            if (sProvider.equals("vk.com"))oHelperVK.wakeUpLogin();
        }

    }


    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has set the layout, so every button it looks up already exists.
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so sign-in events reach this screen only while it is
        // started.
        mAuth.addAuthStateListener(mAuthListener);

        EventCollector.createGAEvent(this.getClass().getSimpleName(), "");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener!=null){
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bDemoMode is true only after loginGuest. Since this activity stays alive under
        // MainActivity, leaving the demo returns here and shows the prompt. Clearing the flag
        // keeps later resumes from showing it again.
        if (bDemoMode){//показать диалог входа
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.action_sign_in_short)
                    .setMessage(R.string.action_login_needed)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
            bDemoMode=false;
        }
    }

    //инициализация Firebase авторизации
    private void initFirebase(){
        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A null user means the user is signed out. That case is only logged, and the
                // screen stays open.
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    String sUserName=user.getDisplayName();
                    String sUserMail=user.getEmail();
                    String sUserID=user.getUid();
                    Uri sUserPhoto=user.getPhotoUrl();
                    String sProviderGroup=user.getProviderId();
                    // The first linked provider id, for example "google.com", becomes user_scheme
                    // and decides which helper initAuthHelpers builds on the next launch.
                    String sProvider=user.getProviders().get(0);
                    // A missing photo is passed as an empty string, so the settings value and the
                    // packet always get a non-null photo string.
                    setUserAndContinue(sProviderGroup, sProvider, sUserID, sUserName, sUserMail, sUserPhoto!=null ? sUserPhoto.toString() : "");
                } else {
                    Log.d("onAuthStateChanged:signed_out");
                }

            }
        };
    }

    public void setUserAndContinue(String sProviderGroup, String sProvider, String sUserID, String sUserName, String sUserMail, String sUserPhoto){

        if (SettingsExchange.toLog)Log.d("onAuthStateChanged:signed_in:"
                +"\nProviderGroup - "+sProviderGroup
                +"\nProvider - "+sProvider
                +"\nID - "+sUserID
                +"\nname - "+sUserName
                +"\nmail - "+sUserMail
                +"\nphoto - "+sUserPhoto);

        //сохраняем в настройках
        SettingsFriends.setStringValue("user_scheme_group", sProviderGroup);
        // initAuthHelpers reads user_scheme to pick the helper to create.
        SettingsFriends.setStringValue("user_scheme", sProvider);
        SettingsFriends.setStringValue("user_id", sUserID);
        SettingsFriends.setStringValue("user_name", sUserName);
        SettingsFriends.setStringValue("user_mail", sUserMail);
        SettingsFriends.setStringValue("user_photo",sUserPhoto);

        // The registration packet is sent through ExchangeCommander with 300 as its second
        // argument. The activity goes on to PassActivity without waiting, so user_uid is filled in
        // later, and only when the response code is OK and at least one message came back.
        // Otherwise the stored uid keeps its previous value.
        ExchangeCommander.execute(new Runnable() {
            @Override
            public void run() {
                Response oResponse=ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketPostRegInfo(sProviderGroup, sProvider, sUserID, sUserName, sUserMail, sUserPhoto));
                //парсим ответ и записываем в настройки присланный uid
                if (oResponse!=null && oResponse.isResponceCodeOk()){
                    JSONArray aMessages=oResponse.getMessages();
                    if (aMessages!=null && aMessages.length()>=1){
                        // optInt returns 0 when the first message has no uid field, so 0 is stored
                        // in that case.
                        int nUid=aMessages.optJSONObject(0).optInt("uid");
                        SettingsFriends.setIntValue("user_uid", nUid);
                    }
                }
            }
        }, 300);
        //открываем экран введения PIN и связи с основным портлом
        Intent oIntent = new Intent(LoginActivity.this, PassActivity.class);
        startActivity(oIntent);
        // Finishing removes the login screen from the task, so Back from PassActivity does not
        // return to it.
        finish();
    }

    //передача результатов Activity входа помощникам авторизации
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helpers are asked in the order FB, GP, VK. The first one that returns true consumes
        // the result, and the later ones are not called. For example, if GP handles it, VK never
        // sees it. super gets the result only when no existing helper handled it.
        if ((oHelperFB==null || !oHelperFB.onActivityResult(requestCode, resultCode, data))
                && (oHelperGP==null || !oHelperGP.onActivityResult(requestCode, resultCode, data))
                && (oHelperVK==null || !oHelperVK.onActivityResult(requestCode, resultCode, data)))
                super.onActivityResult(requestCode, resultCode, data);
    }


    //отрисовка Activity
    private void initView(){
        // API 21 and later get the ic_login_* drawables. Older versions get the _np variants of
        // the same three buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ImageButton) findViewById(R.id.btn_login_vk)).setImageResource(R.drawable.ic_login_vk);
            ((ImageButton) findViewById(R.id.btn_login_fb)).setImageResource(R.drawable.ic_login_fb);
            ((ImageButton) findViewById(R.id.btn_login_gplus)).setImageResource(R.drawable.ic_login_gplus);
        }else {
            ((ImageButton) findViewById(R.id.btn_login_vk)).setImageResource(R.drawable.ic_login_vk_np);
            ((ImageButton) findViewById(R.id.btn_login_fb)).setImageResource(R.drawable.ic_login_fb_np);
            ((ImageButton) findViewById(R.id.btn_login_gplus)).setImageResource(R.drawable.ic_login_gplus_np);
        }

        //обработка нажатий кнопок
        oBtnLoginGuest=findViewById(R.id.btn_login_guest);
        // Only the guest button gets a click listener here, so onClick handles just that id.
        oBtnLoginGuest.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //вход гостем
            case R.id.btn_login_guest: {
                Snackbar.make(view, "Clicked onto GPlus", Snackbar.LENGTH_LONG).show();
                loginGuest();
            }
            break;
        }
    }

    //вход с демо режимом
    private void loginGuest(){
        Intent oIntent = new Intent(LoginActivity.this, MainActivity.class);
        // MainActivity checks only that the extra is present, not its value.
        oIntent.putExtra("demo_mode", true);
        startActivity(oIntent);
        // The login screen is not finished here, so it resumes when the demo closes, and onResume
        // then shows the sign-in prompt.
        bDemoMode=true;
    }


    //ошибка входа
    public void onUserLoginFailed(String sErrorText){
        // Shows the error text over the root view found in onCreate, so it must not be called
        // before onCreate has run.
        Snackbar.make(oRootView, sErrorText, Snackbar.LENGTH_LONG).show();
    }
}
