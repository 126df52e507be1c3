/*
 * Shows the signed-in user's name and avatar, and allows entry to MainActivity through a local
 * password. The password is stored as the hashCode of the entered text under "password", and 0
 * means none has been set. initView loads the avatar from a file cache or downloads it, and starts
 * building the question and theme databases in the background. The keyboard's Done key and the
 * button both end up in onClick. onClick either creates a password after a confirmation dialog,
 * checks the entered one, or lets the user in with an empty entry when no password is set.
 */
package com.ixmeno.friends.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBFormThemes;
import com.ixmeno.friends.db.DBQuestions;
import com.ixmeno.friends.utils.SettingsFriends;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsActivity;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.UICommander;

import java.net.URI;
import java.net.URISyntaxException;

public class PassActivity extends GoogleAnalyticsActivity implements View.OnClickListener, TextView.OnEditorActionListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        initView();
    }

    private void initView(){
        // 0 means no password is set yet, so the hint changes to the create-password text.
        int nKey=SettingsFriends.getIntValue("password", 0);
        Button oBtnLogin=((Button) findViewById(R.id.btn_pass));
        if (nKey==0){
            TextInputLayout oTIL=(TextInputLayout)findViewById(R.id.frame_ed_pass);
            oTIL.setHint(getString(R.string.action_pass_create));
        }
        oBtnLogin.setOnClickListener(this);
        ((EditText) findViewById(R.id.ed_pass)).setOnEditorActionListener(this);

        String sUserName=SettingsFriends.getStringValue("user_name", "");
        String sUserPhoto=SettingsFriends.getStringValue("user_photo", "");

        ((TextView)findViewById(R.id.tv_name)).setText(sUserName);

        UICommander.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache name comes from the photo URL's hashCode, so the same URL reuses
                    // its file and a different URL gives a new one. For example, a hash of -12345
                    // gives "ava_-12345.pic".
                    String sAvaFileName = "ava_"+(sUserPhoto.hashCode())+".pic";
                    String sAvaFilePath = getFilesDir().getAbsolutePath() + "/";
                    String sAvaFullFileName=sAvaFilePath+sAvaFileName;
                    boolean haveFile = Files.isFileExists(sAvaFullFileName);
                    if (!haveFile){
                        // Downloads only when no cached file exists. The returned flag tells
                        // whether the file is now available.
                        haveFile = ConnectionUnit.getFileGet(new URI(sUserPhoto), sAvaFilePath, sAvaFileName);
                    }
                    // The bitmap is decoded inside the UICommander task, and the views are changed
                    // only on the UI thread through runOnUiThread. Once the avatar is shown, the
                    // photo button is hidden.
                    if (haveFile){
                        final Bitmap oBmp = Imaginerium.loadPhotoFromSD(sAvaFullFileName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.im_ava)).setImageBitmap(oBmp);
                                findViewById(R.id.btn_photo).setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (URISyntaxException e) {
                    // Only a malformed URL is caught here, and in that case the default avatar
                    // stays.
                    e.printStackTrace();
                }
            }
        });

        //создание по возможности БД вопросов и тем форм
        ExchangeCommander.execute(new Runnable() {
            @Override
            public void run() {
                // getInstance is called only for its side effect of opening or creating the
                // databases early. The returned objects are not kept.
                DBQuestions.getInstance(getApplicationContext());
                DBFormThemes.getInstance(getApplicationContext());                                
            }
        }, 0);

    }

    //действия нажатий со встроенной цлавиатуры
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        boolean bHandled=false;
        // Done on the password field hides the keyboard and acts like a press of the button. Any
        // other action returns false, so the default handling still runs.
        if (view.getId() == R.id.ed_pass && actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            onClick(findViewById(R.id.btn_pass));
            bHandled=true;
        }
        return bHandled;
    }

    //действия экранных кнопок
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_pass){
            int nKey = SettingsFriends.getIntValue("password", 0);
            final String sPass=((EditText)findViewById(R.id.ed_pass)).getText().toString();
            // There are four cases. Empty entry with no password: enter. Empty entry with a
            // password: show a hint. New text with no password: confirm it and store it. Text with
            // a password: compare the hashes.
            if (sPass.isEmpty()){
                if (nKey==0){//входим без пароля
                    startMainActivity();
                }
                else{//нужно показать
                    Snackbar.make(view, R.string.action_pass_needed, Snackbar.LENGTH_LONG).show();
                }
            }
            else
            if (nKey==0){
                AlertDialog.Builder oDlg=new AlertDialog.Builder(PassActivity.this);
                // The dialog cannot be cancelled, so the only way out is OK. OK stores the
                // password and opens the forms screen.
                oDlg
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the hash is kept. For example, the password "1" is stored
                                // as 49.
                                SettingsFriends.setIntValue("password", sPass.hashCode());
                                startMainActivity();
                            }
                        })
                        .setMessage("Введен пароль `"+sPass+"`.\nЗапомни его!")
                        .show();
            }
            else{
                // The check compares the hash of the entered text with the stored value, never the
                // text itself.
                if (sPass.hashCode()==nKey){
                    startMainActivity();
                }else{
                    Snackbar.make(view, R.string.action_pass_fail, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    //запуск экрана с анкетами
    private void startMainActivity(){
        Intent oIntent = new Intent(this, MainActivity.class);
        startActivity(oIntent);
        // Finishing means Back from MainActivity does not return to the password screen.
        finish();
    }


}
