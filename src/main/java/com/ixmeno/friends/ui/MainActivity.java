/*
 * Hosts the questionnaire fragments in R.id.content, together with a toolbar and a floating action
 * button that are exposed through the implemented interfaces. On first creation it shows the forms
 * list or, in demo mode, the question editor for the first stored form. The back stack count
 * controls the toolbar's up arrow. For the whole life of the activity, a local "data.send"
 * broadcast starts SenderService.
 */
package com.ixmeno.friends.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;

import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.service.SenderService;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsActivity;
import com.ixmeno.lib.exchange.common.Log;

//активити-контейнер фрагментов анкет
public class MainActivity extends GoogleAnalyticsActivity implements FragmentManager.OnBackStackChangedListener, IFormsEditWorkspace, IColorToolbarActivity, IFabActivity {

    private FloatingActionButton oFab;
    private BroadcastReceiver oReceiver;
    private boolean bDemoMode=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        oFab = (FloatingActionButton) findViewById(R.id.fab);
        // The button starts hidden, and fragments can show it through getFab.
        oFab.hide();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // This call must come after setSupportActionBar, because it uses getSupportActionBar.
        shouldDisplayHomeUp();

        // Registered here and removed in onDestroy, so send commands are handled even while the
        // activity is stopped.
        registerReceivers();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The initial fragment is never added to the back stack, so the count includes only
        // fragments pushed on top of it. When the activity is recreated with pushed entries, the
        // restored fragments are kept and nothing new is added.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            FragmentTransaction oTrans = getSupportFragmentManager().beginTransaction();
            Fragment oFragment;
            // Only the presence of the extra matters. LoginActivity's guest path always sets it.
            if (getIntent()!=null && getIntent().hasExtra("demo_mode")){//демо режим: открываем первую анкету
                bDemoMode=true;
                oFragment=EditFormQuestionsFragment.getInstance(null);
                Bundle oArgs=new Bundle();
                oArgs.putBoolean("demo_mode", true);
                // Takes the id column of the first row. If there are no rows or no id column,
                // form_id is left out of the arguments.
                Cursor oCursor=DBForms.getInstance(getApplicationContext()).getCursor("");
                if (oCursor!=null && oCursor.getCount()>0){
                    int nIdx=oCursor.getColumnIndex("id");
                    if (nIdx!=-1 && oCursor.moveToFirst()){
                        oArgs.putInt("form_id", oCursor.getInt(nIdx));
                    }
                }
                // The cursor is closed whether or not a row was read.
                if (oCursor!=null) oCursor.close();
                oFragment.setArguments(oArgs);
            }else oFragment = FormsListFragment.getInstance();
            oTrans.replace(R.id.content, oFragment);
            oTrans.commit();
        }else{
            if (SettingsExchange.toLog)
                Log.d("В активности уже есть фрагменты ("+getSupportFragmentManager().getBackStackEntryCount()+").");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    //если меняется количество фрагментов, то просим перерисовать кнопку назад
    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    public void shouldDisplayHomeUp(){
        // The up arrow is shown only while at least one fragment sits above the initial one.
        boolean bHasEntries=getSupportFragmentManager().getBackStackEntryCount() > 0;
        getSupportActionBar().setDisplayHomeAsUpEnabled(bHasEntries);
    }

    //переопределение действия кнопки назад в стрелке на тулбаре
    @Override
    public boolean onSupportNavigateUp() {
        // popBackStack is asynchronous. onBackStackChanged then refreshes the arrow, and returning
        // true marks the navigation as handled.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void closeAllAndShowList() {
        // In demo mode, finishing returns to LoginActivity, which then shows its sign-in prompt.
        if (bDemoMode){ finish();
        }
        else {//чистим все бэкстеки
            // Popping with a null name and INCLUSIVE clears every entry. The list is then put in
            // without a back stack entry, so the count is 0 and the arrow hides.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction oTrans = getSupportFragmentManager().beginTransaction();
            Fragment oFragment = FormsListFragment.getInstance();
            oTrans.replace(R.id.content, oFragment);
            oTrans.commit();
        }
    }

    /* Методы управления внешним видом тулбара */

    @Override
    public void setToolbarColor(int nColor) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(nColor));
    }

    @Override
    public void setToolbarColor(int nColor1, int nColor2) {
        // Paints the bar with a gradient that runs from nColor1 on the left to nColor2 on the
        // right.
        getSupportActionBar().setBackgroundDrawable(
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {nColor1, nColor2}));
    }


    /* Отправка данных */

    private void registerReceivers(){
        oReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("received SEND command");
                // Every broadcast calls startService. If SenderService is already running, it
                // receives another start command.
                startService(new Intent(MainActivity.this, SenderService.class));
            }
        };

        IntentFilter oFilter = new IntentFilter("data.send");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(oReceiver, oFilter);
    }

    private void unregisterReceivers(){
        //отключение приемника команд отправки
        if (oReceiver!=null)LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(oReceiver);
    }

    @Override
    public FloatingActionButton getFab() {
        return oFab;
    }
}
