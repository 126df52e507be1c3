/*
 * Shows the user's forms as a single-column RecyclerView: a profile header, the active forms, an
 * add button, then the archived forms, all read from DBForms whenever the list is rebuilt.
 * initView wires up the swipe refresh, the adapter and a local broadcast receiver, then calls
 * fillData. fillData builds a fresh item list and swaps it into aItems on the main thread, and the
 * receiver calls it again on every "database.changed.forms" broadcast, including the one sent
 * after this fragment archives a form. FormAdapter chooses layouts and binds rows by view type.
 * Its ViewHolder sends clicks and long clicks back to the fragment, which opens previews, shares
 * links, renames the header or starts the create flow. Creating forms beyond the first active one
 * depends on checkCount, which compares a stored value with one derived from the package name and
 * user_uid; onSuccess writes that value after a purchase.
 */
package com.ixmeno.friends.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBFormReplies;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.model.ItemBase;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemViewAdd;
import com.ixmeno.friends.model.ItemViewHeader;
import com.ixmeno.friends.model.ItemViewTitle;
import com.ixmeno.friends.purchase.PurchaseHelper;
import com.ixmeno.friends.ui.base.BaseFragment;
import com.ixmeno.friends.utils.CompatUtilities;
import com.ixmeno.friends.utils.Intents;
import com.ixmeno.friends.utils.SettingsFriends;
import com.ixmeno.friends.utils.ViewUtilities;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.UICommander;

import java.util.ArrayList;

/**
 * One instance is the click, long-click and purchase-result listener for every row holder, so all
 * row handling comes back to onClick, onLongClick and onSuccess.
 */
public class FormsListFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, PurchaseHelper.IPurchaseResultReceiver {

    public static Fragment getInstance() {
        return new FormsListFragment();
    }

    private SwipeRefreshLayout oSwipeContainer;
    private GridLayoutManager oLayoutManager;
    private RecyclerView.Adapter oAdapter;
    private RecyclerView oRecyclerView;
    /**
     * Backing list for FormAdapter; it is replaced wholesale only on the main thread by fillData,
     * and the header is always at index 0, which every notifyItemChanged(0) call relies on.
     */
    private ArrayList<ItemBase> aItems = new ArrayList<>();
    /**
     * The same object is put first on every rebuild, so a renamed title or a downloaded photo
     * bitmap stored on it survives each fillData.
     */
    private ItemViewHeader oHeaderItem;
    private BroadcastReceiver oReceiver;
    private int nColorActive;
    private int nColorArchive;
    private boolean isProfileLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_list_form, container, false);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the toolbar takes the list colour again when Back returns here;
        // the cast throws ClassCastException if the host activity does not implement
        // IColorToolbarActivity.
        super.onResume();
        ((IColorToolbarActivity) getActivity()).setToolbarColor(CompatUtilities.getColor(getContext(), R.color.color_toolbar_list));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initView(view);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in initView: each new view registers a new receiver, so
        // removing it here keeps fillData from running after the view is gone and keeps receivers
        // from piling up across re-creations.
        if (oReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oReceiver);
        }
        super.onDestroyView();
    }

    /*--INITIALISATION-----------------------*/

    private void initView(View oView) {

        oSwipeContainer = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
        // Pulling down runs updateData, which refreshes DBForms; the rows are redrawn only when
        // fillData runs afterwards.
        oSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateData();
            }
        });
        oSwipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        Context oContext = oView.getContext();
        oRecyclerView = (RecyclerView) oView.findViewById(R.id.list);
        // Tells RecyclerView that adapter changes never change its own size, so updates do not
        // force a relayout of the RecyclerView itself.
        oRecyclerView.setHasFixedSize(true);
        // A grid with a single span behaves as a one-column list.
        oLayoutManager = new GridLayoutManager(oContext, 1);
        oRecyclerView.setLayoutManager(oLayoutManager);
        oAdapter = new FormAdapter();
        oRecyclerView.setAdapter(oAdapter);

        // Resolved once per view; nColorActive colours form rows and add buttons, nColorArchive
        // only the archive section title.
        nColorActive = CompatUtilities.getColor(getContext(), R.color.color_bg_forms_active);
        nColorArchive = CompatUtilities.getColor(getContext(), R.color.color_bg_forms_archive);
        // The name edited in the header dialog takes priority over user_name; an empty edited
        // name, including one saved empty from the dialog, falls back, e.g. edited "" and
        // user_name "Club" gives "Club".
        String sTitleName = SettingsFriends.getStringValue("user_name_edited", "");
        if (TextUtils.isEmpty(sTitleName)) {
            sTitleName = SettingsFriends.getStringValue("user_name", "");
        }
        oHeaderItem = new ItemViewHeader(sTitleName);

        isProfileLoaded = !DBForms.getInstance(getContext()).shouldUpdate();
        createAndRegisterReceiver();

        // Fills the list at once from whatever DBForms already holds, without waiting for a
        // broadcast or a refresh.
        fillData();
    }

    /* register receiver */
    private void createAndRegisterReceiver() {
        // Ignores the intent's contents and rebuilds the whole list from the database on each
        // "database.changed.forms" broadcast.
        oReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Received notification");
                if(!isProfileLoaded){
                    isProfileLoaded = true;
                }
                fillData();
            }
        };
        LocalBroadcastManager
                .getInstance(getContext())
                .registerReceiver(oReceiver, new IntentFilter("database.changed.forms"));

    }

    private void updateData() {

        // The work is handed to ExchangeCommander with a delay argument of 0; the spinner changes
        // are posted to the SwipeRefreshLayout so they run on its UI thread whichever thread runs
        // this task.
        ExchangeCommander.execute(new Runnable() {
            @Override
            public void run() {

                oSwipeContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        oSwipeContainer.setRefreshing(true);
                    }
                });

                // A failure in updateAll is only printed, so the spinner is still switched off
                // below and the list keeps its previous rows.
                try {
                    DBForms.getInstance(getContext()).updateAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                oSwipeContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        oSwipeContainer.setRefreshing(false);
                    }
                });

            }
        }, 0);

    }

    /* get data from database */
    private void fillData() {

        UICommander.execute(new Runnable() {
            @Override
            public void run() {

                // Built in a local list and swapped in later, so the adapter never sees aItems
                // half filled. Order: header, active title (only if active forms exist), active
                // forms, add button, archive title (only if archived forms exist), archived forms;
                // e.g. 2 active and 1 archived give 7 items.
                final ArrayList<ItemBase> aNewItems = new ArrayList<>();
                aNewItems.add(oHeaderItem);

                Cursor oCursor;
                //add active forms
                oCursor = DBForms.getInstance(getContext()).getCursorActive("");
                if (oCursor != null) {

                    try {
                        if (oCursor.getCount() != 0) {
                            aNewItems.add(new ItemViewTitle(getString(R.string.forms_forms), nColorActive)); //if exist forms
                        }
                        // moveToFirst is false on an empty cursor, so the do-while runs only when
                        // at least one row exists; each ItemForm reads the cursor's current row.
                        if (oCursor.moveToFirst()) {
                            do {
                                aNewItems.add(new ItemForm(oCursor));
                            }
                            while (oCursor.moveToNext());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closed in finally so an exception while reading releases the cursor;
                        // rows added before the failure stay in the new list.
                        oCursor.close();
                    }
                }

                // Always present, between active and archived forms; with no forms at all it is
                // item 1 of 2, which getItemViewType turns into the first-form layout.
                aNewItems.add(new ItemViewAdd());

                //--add archive forms
                oCursor = DBForms.getInstance(getContext()).getCursorArchive("");
                if (oCursor != null) {
                    try {
                        if (oCursor.getCount() > 0) {
                            aNewItems.add(new ItemViewTitle(getString(R.string.forms_archive), nColorArchive));
                        }
                        if (oCursor.moveToFirst()) {
                            do {
                                aNewItems.add(new ItemForm(oCursor));
                            }
                            while (oCursor.moveToNext());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        oCursor.close();
                    }
                }

                // Posting to the main looper keeps every change to aItems and every adapter
                // notification on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        aItems.clear();
                        aItems.addAll(aNewItems);
                        // A full notify, because the new list can differ at any position.
                        oAdapter.notifyDataSetChanged();
                    }
                });
            }
        });


    }


    //--------------------------------------//

    @Override
    public void onClick(View view) {


        if (view.getId() == R.id.btn_create) {

            // When checkCount refuses, the purchase prompt is shown instead of the question
            // editor.
            if (checkCount()) {
                Bundle oArgs = new Bundle();
                // The package name's hash plus user_uid (-1 when unset), added in int arithmetic
                // that wraps on overflow; e.g. hash 1000 and uid 5 give 1005, the same sum
                // checkCount and onSuccess compute.
                oArgs.putInt("user_code",
                        getActivity().getPackageName().hashCode() + SettingsFriends.getIntValue("user_uid", -1));
                openFragment(EditFormQuestionsFragment.getInstance(oArgs));
            } else {
                openPremium();
            }

        } else if (view.getId() == R.id.tv_title_name) {

            // Inflated with no parent because the dialog supplies the container for the view.
            final View oDlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_text, null, false);
            final EditText oEdTitle = (EditText) oDlgView.findViewById(R.id.ed_text);
            oEdTitle.setText(oHeaderItem.getTitle());
            oEdTitle.selectAll();
            new AlertDialog.Builder(getContext()).setCancelable(true)
                    .setTitle(R.string.form_name_title)
                    .setView(oDlgView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String sTitle = oEdTitle.getText().toString();
                            // Stored under user_name_edited so initView prefers it next time; only
                            // row 0 is redrawn because the header is always first.
                            oHeaderItem.setTitle(sTitle);
                            SettingsFriends.setStringValue("user_name_edited", sTitle);
                            dialogInterface.dismiss();
                            oAdapter.notifyItemChanged(0);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
            // Posted to the EditText so the keyboard request runs after the dialog has been shown
            // and the field can take input.
            oEdTitle.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(oEdTitle, InputMethodManager.SHOW_IMPLICIT);
                }
            });

        } else if (view.getId() == R.id.im_small) {
            // clicks on the small header image are ignored

        } else if (view.getId() == R.id.frame_share) {

            // The share frame sits inside a form row; the ItemForm comes from the tag
            // onBindViewHolder puts on R.id.root_item, and nothing happens if no tagged root is
            // found.
            final View oItemRoot = ViewUtilities.getParentById(view, R.id.root_item);
            if (oItemRoot != null && oItemRoot.getTag() != null) {
                ItemForm oItemForm = (ItemForm) oItemRoot.getTag();
                shareFormLink(oItemForm);
            }

        } else if (view.getId() == R.id.root_item) {

            // Only form rows carry this click listener, and each is tagged in onBindViewHolder, so
            // the tag here is an ItemForm.
            final ItemForm oItemForm = (ItemForm) view.getTag();
            openFormForPreview(oItemForm);

        }


    }

    private void openPremium() {
        // The value 1 is formatted into the message; checkCount allows creation without the
        // purchase only while fewer than 1 form is active.
        new AlertDialog.Builder(getContext()).setTitle(R.string.pur_title)
                .setMessage(getString(R.string.pur_message_forms, 1))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The outcome comes back to this fragment through onSuccess or onFail.
                        PurchaseHelper oPH = new PurchaseHelper(getActivity());
                        oPH.purchase("full_premium", FormsListFragment.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    private boolean checkCount() {
        // True while there are no active forms, or once def_value equals the package hash plus
        // user_uid that onSuccess stores; e.g. with 0 active forms creation is allowed, with 1 it
        // depends on def_value.
        return DBForms.getInstance(getContext()).getCountActive()<1 ||
                SettingsFriends.getIntValue("def_value", -1) == getActivity().getPackageName().hashCode() + SettingsFriends.getIntValue("user_uid", -1);
    }

    private void openFormForPreview(ItemForm oItemForm) {
        // The preview is opened by form id, replacing this list and adding to the back stack.
        Fragment oFragment = FormPreviewFragment.getInstance(oItemForm.getId());
        openFragment(oFragment);
    }

    private void shareFormLink(final ItemForm oItemForm) {
        // Passes the form's URL and id to the share helper; the form itself is not changed.
        Intents.sendShareIntent(getActivity(), oItemForm.getUrl(), oItemForm.getId());
    }

    @Override
    public boolean onLongClick(View view) {

        // Starts as handled; it becomes false only when the view is not inside a tagged form row,
        // so the long press then falls through to default handling.
        boolean bHandled = true;
        final View oItemRoot = ViewUtilities.getParentById(view, R.id.root_item);
        if (oItemRoot != null && oItemRoot.getTag() != null) {

            final ItemForm oItemForm = (ItemForm) oItemRoot.getTag();

            int nResItems = 0;
            DialogInterface.OnClickListener oClickListener = null;

            // Active and archived forms get different action lists; the case numbers below must
            // follow the entry order in form_actions and form_actions_arc, since setItems reports
            // the tapped index.
            if (!oItemForm.isArchived()) {

                nResItems = R.array.form_actions;
                oClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                shareFormLink(oItemForm);
                                break;
                            case 1:
                                openFormForPreview(oItemForm);
                                break;
                            case 2:
                                // Archiving asks for confirmation first, and nothing changes if
                                // the user cancels there.
                                sendFormToArchive(oItemForm);
                                break;
                            default:
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                };
            } else {

                nResItems = R.array.form_actions_arc;
                oClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                openFormForPreview(oItemForm);
                                break;
                            default:
                                break;
                        }
                        dialogInterface.dismiss();
                    }
                };
            }


            new AlertDialog.Builder(getContext()).setCancelable(true)
                    .setTitle(oItemForm.getTitle())
                    .setItems(nResItems, oClickListener)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();

        } else {
            bHandled = false;
        }


        return bHandled;
    }

    private void sendFormToArchive(final ItemForm oItemForm) {

        new AlertDialog.Builder(getContext()).setCancelable(true).setTitle(R.string.form_archive)
                .setMessage(getString(R.string.form_archive_ask_sure, oItemForm.getTitle()))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The form is marked archived and not sent, then saved; "database.changed.forms"
                // reaches this fragment's receiver, which rebuilds the list so the form moves to
                // the archive section, and "data.send" is for other listeners.
                oItemForm.setArchived();
                oItemForm.setNotSent();
                DBForms.getInstance(getContext()).saveInfo(oItemForm);
                dialogInterface.dismiss();

                FriendsApplication.sendLocalBroadcast("database.changed.forms");
                FriendsApplication.sendLocalBroadcast("data.send");
            }
        }).create().show();

    }


    private void openFragment(Fragment oFragment) {
        // Replaces the content container and records the step on the back stack under the new
        // fragment's class name, so Back returns here and onViewCreated rebuilds this list.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, oFragment)
                .addToBackStack(oFragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /* view types: 4 - title, 5 - form, 9 - header, 10 - add button, 11 - first-form add button */
    private class FormAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int nViewType) {
            // Type 11 is the add button shown when the list has no forms, as chosen in
            // getItemViewType.
            int nRes = 0;

            if (nViewType == ItemForm.VIEW_TYPE) {
                nRes = R.layout.form_item;
            } else if (nViewType == ItemViewTitle.VIEW_TYPE) {
                nRes = R.layout.formin_item_title;
            } else if (nViewType == ItemViewHeader.VIEW_TYPE) {
                nRes = R.layout.profile_item_header;
            } else if (nViewType == ItemViewAdd.VIEW_TYPE) {
                nRes = R.layout.form_item_add;
            } else if (nViewType == 11) {
                nRes = R.layout.fragment_create_first;
            }

            View oView = LayoutInflater.from(getContext()).inflate(nRes, parent, false);
            return new ViewHolder(oView, nViewType);
        }


        @Override
        public void onBindViewHolder(final ViewHolder oHolder, final int position) {

            // Each branch casts aItems.get(position) to the class of the holder's type; this holds
            // because getItemViewType takes the type from the same item.
            if (oHolder.nViewType == ItemForm.VIEW_TYPE) {

                final ItemForm oItem;
                if(SettingsExchange.toLog) {
                    Log.d("pos:" + position + ", holder:" + oHolder);
                }
                oItem = (ItemForm) aItems.get(position);
                // The tag lets onClick, the share frame and onLongClick find the form from any
                // view inside the row.
                oHolder.oRootView.setTag(oItem);
                oHolder.oTvTitle.setText(oItem.getTitle());
                oHolder.oTvTitle1.setText(oItem.getCreated());
                oHolder.oTvTitleStat2.setText(String.valueOf(oItem.getShareCount()));
                oHolder.oTvTitleStat3.setText(String.valueOf(oItem.getReplyCount()));

                //установить цвет ленты
                oHolder.oRootView.setBackgroundColor(nColorActive);

                // The theme preview is requested only when the form has a theme; otherwise no load
                // starts and the ImageView is not touched here.
                if(oItem.getTheme() != null) {
                    Imaginerium.loadImageThroughCache(
                            SettingsExchange.SERVER_PIC,
                            oItem.getTheme().getPreviewFileName(),
                            new ImageLoadCallback(oHolder, oItem.getTheme().getPreviewFileName()));
                }

            } else if (oHolder.nViewType == ItemViewAdd.VIEW_TYPE || oHolder.nViewType == 11) {
                //установить цвет кнопки
                oHolder.oRootView.setBackgroundColor(nColorActive);
            } else if (oHolder.nViewType == ItemViewTitle.VIEW_TYPE) {

                ItemViewTitle oItem = (ItemViewTitle) aItems.get(position);
                // A colour of 0 is treated as unset and leaves the layout's own background.
                if (oItem.getBackgroundColor() != 0) {
                    oHolder.oRootView.setBackgroundColor(oItem.getBackgroundColor());
                }
                oHolder.oTvTitle.setText(oItem.getTitle());
            } else if (oHolder.nViewType == ItemViewHeader.VIEW_TYPE) {

                ItemViewHeader oItem = (ItemViewHeader) aItems.get(position);
                oHolder.oTvTitle.setText(oItem.getTitle());
                oHolder.oTvTitle1.setText(oItem.getDate());

                // The counts are queried on every bind of the header, so each rebuild or
                // notifyItemChanged(0) shows fresh totals.
                String sStatForms = getString(R.string.stat_count_forms, DBForms.getInstance(getContext()).getCount());
                String sStatShares = getString(R.string.stat_count_shares, DBForms.getInstance(getContext()).getCountShares());
                String sStatReplies = getString(R.string.stat_count_replies, DBFormReplies.getInstance(getContext()).getCount(-1, 0, ""));

                // The flag overload of Html.fromHtml exists only from Android N; older versions
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    oHolder.oTvTitleStat1.setText(Html.fromHtml(sStatForms, Html.FROM_HTML_MODE_LEGACY));
                    oHolder.oTvTitleStat2.setText(Html.fromHtml(sStatShares, Html.FROM_HTML_MODE_LEGACY));
                    oHolder.oTvTitleStat3.setText(Html.fromHtml(sStatReplies, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    oHolder.oTvTitleStat1.setText(Html.fromHtml(sStatForms));
                    oHolder.oTvTitleStat2.setText(Html.fromHtml(sStatShares));
                    oHolder.oTvTitleStat3.setText(Html.fromHtml(sStatReplies));
                }

                // A bitmap cached on oHeaderItem is reused; only when it is missing is user_photo
                // loaded, and nothing loads if no photo name is stored.
                if (oItem.getBitmap() != null) {
                    oHolder.oImage.setImageBitmap(oItem.getBitmap());
                    oHolder.oImageSmall.setImageBitmap(oItem.getBitmap());
                } else {
                    String sFileName = SettingsFriends.getStringValue("user_photo", "");
                    if (!TextUtils.isEmpty(sFileName)){
                        Imaginerium.loadImageThroughCache(
                                SettingsExchange.SERVER_PIC,
                                sFileName,
                                new Imaginerium.ILoadCallback() {
                            @Override
                            public void onNoFile() {
                            }

                            @Override
                            public void onStartLoad() {
                            }

                            @Override
                            public void onErrorLoad() {
                            }

                            @Override
                            public void onStartDownload() {
                            }

                            @Override
                            public void onFinishLoad(Bitmap oBitmap) {
                                Log.d("загружен файл картинки шапки");
                                if(oBitmap != null)
                                {
                                    // The bitmap is cached before notifyItemChanged(0), so the
                                    // rebind takes the cached branch and does not start another
                                    // load; a null bitmap changes nothing.
                                    oHeaderItem.setBitmap(oBitmap);
                                    oAdapter.notifyItemChanged(0);
                                }
                            }
                        });
                    }
                }

            }

        }

        @Override
        public int getItemCount() {
            return aItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The add button of a list with no forms takes the large first-form layout under a type
            // of its own (11), so its holder is not reused once forms exist.
            int nType = aItems.get(position).getViewType();
            // E.g. only the header and add button give size 2 and type 11; one form of either kind
            // brings its section title too, making at least 4 items, so the plain add type is
            // returned.
            return (nType == ItemViewAdd.VIEW_TYPE && aItems.size() == 2) ? 11 : nType;
        }
    }

    /**
     * Looks up only the views its type uses; fields for other types stay null, so binding may
     * touch only the fields set in the matching case. Listeners are attached once here, not on
     * every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private final View oRootView;
        private final int nViewType;
        private TextView oTvTitle;
        private TextView oTvTitle1;
        private TextView oTvTitleStat1;
        private TextView oTvTitleStat2;
        private TextView oTvTitleStat3;
        private ImageView oImage;
        private ImageView oImageSmall;

        /**
         * Used by the debug log in onBindViewHolder.
         */
        public String toString() {
            return "t:" + nViewType + " r:" + oRootView + " ttl:" + oTvTitle+ " im:" + oImage;
        }

        public ViewHolder(View oView, int nViewType) {
            super(oView);
            oRootView = oView;
            this.nViewType = nViewType;

            switch (nViewType) {

                case ItemViewTitle.VIEW_TYPE:
                    oTvTitle = (TextView) oView.findViewById(R.id.tv_title);
                    break;

                case ItemForm.VIEW_TYPE:
                    oTvTitle = (TextView) oView.findViewById(R.id.tv_title_name);
                    oTvTitle1 = (TextView) oView.findViewById(R.id.tv_title_date);
                    oTvTitleStat2 = (TextView) oView.findViewById(R.id.tv_stat_shares);
                    oTvTitleStat3 = (TextView) oView.findViewById(R.id.tv_stat_replies);
                    oImage = (ImageView) oView.findViewById(R.id.im_image);
                    // A row click opens the preview, the share frame shares, and a long press
                    // opens the action list; all three find the form through the root view's tag.
                    oRootView.setOnClickListener(FormsListFragment.this);
                    oRootView.findViewById(R.id.frame_share).setOnClickListener(FormsListFragment.this);
                    oRootView.setOnLongClickListener(FormsListFragment.this);
                    break;

                case ItemViewHeader.VIEW_TYPE:

                    oTvTitle = (TextView) oView.findViewById(R.id.tv_title_name);
                    // Tapping the name opens the rename dialog in onClick.
                    oTvTitle.setOnClickListener(FormsListFragment.this);

                    oTvTitle1 = (TextView) oView.findViewById(R.id.tv_title_date);
                    oTvTitleStat1 = (TextView) oView.findViewById(R.id.tv_stat_forms);
                    oTvTitleStat2 = (TextView) oView.findViewById(R.id.tv_stat_shares);
                    oTvTitleStat3= (TextView) oView.findViewById(R.id.tv_stat_replies);

                    oImage = (ImageView) oView.findViewById(R.id.im_big);
                    oImageSmall = (ImageView) oView.findViewById(R.id.im_small);
                    // Taps on the small image are consumed; onClick has an empty branch for it.
                    oImageSmall.setOnClickListener(FormsListFragment.this);

                    break;

                case ItemViewAdd.VIEW_TYPE:
                case 11:
                    // Both add layouts contain btn_create, so either one starts the create flow.
                    oView.findViewById(R.id.btn_create).setOnClickListener(FormsListFragment.this);
                    break;

                default:
                    break;
            }


        }
    }

    @Override
    public void onSuccess() {
        // Stores the same package-hash plus user_uid sum that checkCount compares, so further
        // active forms can be created afterwards; e.g. hash 1000 and uid 5 store 1005.
        int nDefValue = getActivity().getPackageName().hashCode() + SettingsFriends.getIntValue("user_uid", -1);
        SettingsFriends.setIntValue("def_value", nDefValue);
    }

    @Override
    public void onFail() {

    }

    /**
     * A new instance is made on each bind of a themed form row; it holds that row's views and the
     * preview file name as sTag.
     */
    private class ImageLoadCallback implements Imaginerium.ILoadCallback {

        private final String sTag;
        private final ImageView oImage;
        private final ImageView oImageWait;
        private final View oPBWait;

        ImageLoadCallback(ViewHolder oHolder, String sTag) {
            this.oImage = oHolder.oImage;
            // im_wait and pb_wait come from the form row layout; this callback is only built for
            // form holders.
            this.oImageWait = (ImageView) oHolder.oRootView.findViewById(R.id.im_wait);
            this.oPBWait = oHolder.oRootView.findViewById(R.id.pb_wait);
            this.sTag = sTag;
        }

        @Override
        public void onNoFile() {
            Log.d("нет файла");
            // A missing file is shown like a load error: the sad image goes into im_wait and the
            // progress bar is hidden.
            oImageWait.setImageResource(R.drawable.smile_sad);
            oPBWait.setVisibility(View.GONE);
        }

        @Override
        public void onStartLoad() {
            oImageWait.setVisibility(View.VISIBLE);
            oPBWait.setVisibility(View.VISIBLE);
            // Marks the ImageView with this load's file name; onFinishLoad shows a bitmap only
            // while the tag still matches, so a row rebound to another form ignores this late
            // result.
            oImage.setTag(sTag);
        }

        @Override
        public void onErrorLoad() {
            Log.d("ошибка загрузки");
            oImageWait.setImageResource(R.drawable.smile_sad);
            oPBWait.setVisibility(View.GONE);
        }

        @Override
        public void onStartDownload() {
            if(SettingsExchange.toLog) {
                Log.d("начали загрузку " + sTag);
            }

            Drawable oImageDraw;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The theme-aware getDrawable overload exists from Lollipop; earlier versions use
                // the single-argument one.
                oImageDraw = getResources().getDrawable(R.drawable.images_waiting, getActivity().getTheme());
            } else {
                oImageDraw = getResources().getDrawable(R.drawable.images_waiting);
            }

            oImageWait.setImageDrawable(oImageDraw);
            // Only an animated drawable is started; a static one is simply shown.
            if (oImageDraw instanceof Animatable) {
                ((Animatable) oImageDraw).start();
            }
        }

        @Override
        public void onFinishLoad(Bitmap oBitmap) {
            if(SettingsExchange.toLog) {
                Log.d("загружен файл " + sTag);
            }

            // A null bitmap or a changed tag leaves the image and the waiting views unchanged.
            if (oBitmap != null && sTag.equals(oImage.getTag())) {
                oImageWait.setVisibility(View.GONE);
                oPBWait.setVisibility(View.GONE);
                oImage.setImageBitmap(oBitmap);
            }
        }
    }
}
