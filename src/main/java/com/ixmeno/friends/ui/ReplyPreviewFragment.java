/*
 * Shows a form together with one reply to it as a scrolling list: a header row with the form
 * title, respondent name, date and two images, then each question followed by its answer. onCreate
 * loads the form and reply from the databases by the ids in the arguments, and in preview mode
 * overrides the form's theme, questions and title from the arguments. fillData turns them into the
 * flat aItems list, which NewFormAdapter binds by view type. A local broadcast for the same form
 * id rebuilds the list, and header images load through Imaginerium and feed back into the header
 * item and the toolbar color. In preview mode a save menu item stores the form as not sent and
 * asks the host to close.
 */
package com.ixmeno.friends.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.ixmeno.friends.model.ItemAnswer;
import com.ixmeno.friends.model.ItemBase;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemFormTheme;
import com.ixmeno.friends.model.ItemQuestion;
import com.ixmeno.friends.model.ItemQuestionUser;
import com.ixmeno.friends.model.ItemReply;
import com.ixmeno.friends.model.ItemViewHeader;
import com.ixmeno.friends.model.ItemViewSeparator;
import com.ixmeno.friends.model.ItemViewTitle;
import com.ixmeno.friends.ui.base.BaseFragment;
import com.ixmeno.friends.utils.CompatUtilities;
import com.ixmeno.friends.utils.ViewUtilities;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.UICommander;

import java.util.ArrayList;

public class ReplyPreviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * True when the arguments carry "preview"; it turns on the save menu and makes the header show
     * the form's creation time instead of the reply date.
     */
    private boolean isPreviewMode = false;

    private ItemForm oItemForm;
    private ItemReply oItemReply;

    /**
     * The single header row, which fillData always puts first, so title and image updates refresh
     * only position 0. It also caches the loaded bitmaps so that rebinding does not load them
     * again.
     */
    private ItemViewHeader oHeaderItem;

    /**
     * Theme colors copied by fillData; ViewHolder reads them when a holder is created, so they
     * must be set before the adapter is told about new items.
     */
    private int nColorBg;
    private int nColorTitle;
    private int nColorQuestions;
    private int nColorAnswers;
    /**
     * Toolbar color: the toolbar_new_form resource at first, replaced by the vibrant color of the
     * header image once that image is analysed.
     */
    private int nColorBorders;

    private ItemFormTheme oTheme;

    /**
     * Rows shown by the adapter, in the order header, separator, question/answer pairs, separator.
     * The list is only replaced inside a RecyclerView.post, so the adapter's reads and this write
     * happen on the UI thread.
     */
    private ArrayList<ItemBase> aItems = new ArrayList<ItemBase>();

    private RecyclerView oRecyclerView;
    private RecyclerView.Adapter oAdapter;
    private RecyclerView.LayoutManager oLayoutManager;

    private BroadcastReceiver oReceiver;

    /**
     * Arguments are attached only when given, but onCreate reads "preview", "form_id" and
     * "reply_id" from them, and in preview mode also "theme_id", "questions" and "title", so
     * callers pass a bundle.
     */
    public static Fragment getInstance(Bundle oArgs) {
        Fragment oRes = new ReplyPreviewFragment();
        if (oArgs != null)
            oRes.setArguments(oArgs);

        return oRes;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // With a retained instance, the loaded form, reply and header bitmaps stay in memory
        // across configuration changes and onCreate does not run again.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        nColorBorders = CompatUtilities.getColor(getContext(), R.color.color_toolbar_new_form);
        isPreviewMode = getArguments().getBoolean("preview", false);

        // A missing form gives an empty ItemForm, so later calls on oItemForm do not meet null.
        oItemForm = DBForms.getInstance(getContext()).getInfo(getArguments().getInt("form_id"));
        if (oItemForm == null)
            oItemForm = new ItemForm();

        // In preview the stored form is only a base: theme, questions and title come from the
        // arguments. A form without a timestamp gets the current time, so the header has a
        // creation date to show.
        if (isPreviewMode) {
            oItemForm.setThemeById(getArguments().getInt("theme_id"));
            oItemForm.setQuestions(getArguments().getStringArrayList("questions"));
            oItemForm.setTitle(getArguments().getString("title"));
            if (oItemForm.getTS() == 0)
                oItemForm.setCreatedNow();
        }

        // Without a stored reply, an empty one tied to the form's id is used. Its answers then
        // hold no entry for a question, so that question gets a blank answer row.
        oItemReply = DBFormReplies.getInstance(getContext()).getInfo(getArguments().getString("reply_id"));
        if (oItemReply == null)
            oItemReply = new ItemReply(oItemForm.getId(), "");

        // The save menu exists only in preview mode.
        setHasOptionsMenu(isPreviewMode);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View oView = inflater.inflate(R.layout.fragment_preview_reply, container, false);
        return oView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initView(view);
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view whose RecyclerView fillData updates.
        createAndRegisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbarColor();
    }

    /**
     * Casts the host activity unchecked, so an activity hosting this fragment must implement
     * IColorToolbarActivity. Called from onResume and again once the header palette is ready.
     */
    private void updateToolbarColor() {
        ((IColorToolbarActivity) getActivity()).setToolbarColor(nColorBorders);
    }

    @Override
    public void onDestroyView() {
        if (oReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oReceiver);
        super.onDestroyView();
    }

    @Override
    protected String getTitle() {
        return oItemForm.getTitle();
    }

    private void initView(View oView) {
        // The header is built from the form title here; later renames through the dialog change
        // only this item, not oItemForm.
        oHeaderItem = new ItemViewHeader(oItemForm.getTitle());

        Context oContext = oView.getContext();
        oRecyclerView = (RecyclerView) oView.findViewById(R.id.list);
        oRecyclerView.setHasFixedSize(true);
        oLayoutManager = new LinearLayoutManager(oContext);
        oRecyclerView.setLayoutManager(oLayoutManager);
        oAdapter = new NewFormAdapter();
        oRecyclerView.setAdapter(oAdapter);

        // First fill of the list; later fills come from the receiver.
        fillData();
    }

    /** Зарегистрировать на локальный ресивер изменений форм */
    private void createAndRegisterReceiver() {
        oReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every forms-change broadcast arrives here, but only one whose form_id extra
                // equals this form's id triggers a rebuild. That rebuild uses the form and reply
                // objects already held in memory.
                if (intent.hasExtra("form_id")
                        && intent.getIntExtra("form_id", -1) == oItemForm.getId()) {
                    Log.d("Received notification");
                    fillData();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(oReceiver, new IntentFilter("database.changed.forms"));
    }

    private void fillData() {

        // The list is assembled inside the Runnable handed to UICommander.execute, and only the
        // final swap is posted to the RecyclerView, which runs it on the UI thread.
        UICommander.execute(new Runnable() {


            @Override
            public void run() {
                final ArrayList<ItemBase> aNewItems = new ArrayList<ItemBase>();
                aNewItems.add(oHeaderItem);
                try {


                    aNewItems.add(new ItemViewSeparator());
                    ItemAnswer oItemAnswer;
                    // Each question is followed by exactly one answer row: the reply's answer
                    // stored under the question id, or an ItemAnswer(null) as a placeholder.
                    // Example: two questions with only the first answered give header, separator,
                    // Q1, A1, Q2, empty answer, separator, which is seven rows.
                    for (ItemQuestion oQuestion : oItemForm.getQuestions()) {
                        aNewItems.add(oQuestion);

                        oItemAnswer = oItemReply.getAnswers().get(oQuestion.getId());
                        if (oItemAnswer != null) {
                            aNewItems.add(oItemAnswer);
                        } else {
                            aNewItems.add(new ItemAnswer(null));
                        }
                    }
                    aNewItems.add(new ItemViewSeparator());
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Colors are stored before the post so that holders created after
                // notifyDataSetChanged pick up this theme in their constructor.
                nColorBg = oItemForm.getTheme().getBackgroundColor();
                nColorTitle = oItemForm.getTheme().getTitleNameColor();
                nColorQuestions = oItemForm.getTheme().getQuestionsColor();
                nColorAnswers = oItemForm.getTheme().getAnswersColor();

                oRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears and refills the same list object the adapter reads, followed by a
                        // full notify, since rows can be added or removed.
                        oRecyclerView.setBackgroundColor(nColorBg);
                        aItems.clear();
                        aItems.addAll(aNewItems);
                        oAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    //обработчик
    @Override
    public void onClick(View view) {
        // A click on the element with id tv_title_name opens a rename dialog; any other click
        // looks for the question attached to the row.
        if (view.getId() == R.id.tv_title_name) {

            View oDlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_text, null, false);

            final EditText oEdTitle = (EditText) oDlgView.findViewById(R.id.ed_text);
            oEdTitle.setText(oHeaderItem.getTitle());
            // The text is fully selected so that typing replaces the old title.
            oEdTitle.selectAll();

            new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setTitle(R.string.form_name_title)
                    .setView(oDlgView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the header item and its row at position 0 change; the form
                            // keeps its own title.
                            oHeaderItem.setTitle(oEdTitle.getText().toString());
                            dialog.dismiss();
                            oAdapter.notifyItemChanged(0);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

            // Posted so the keyboard is requested after the dialog has shown and the field is
            // attached to a window.
            oEdTitle.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(oEdTitle, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        } else {
            ItemQuestion oItemQuestion;
            // Uses the view with id root_title returned by ViewUtilities.getParentById;
            // onBindViewHolder stores the question as that root's tag.
            View oItemRoot = ViewUtilities.getParentById(view, R.id.root_title);

            if (oItemRoot != null && oItemRoot.getTag() != null) {
                oItemQuestion = (ItemQuestion) oItemRoot.getTag();
                if (SettingsExchange.toLog)
                    Log.d("found " + oItemQuestion);

                String sId;

                // A question whose id is 0 is identified by its uid string instead of a numeric
                // id.
                if (oItemQuestion.getId() != 0)
                    sId = String.valueOf(oItemQuestion.getId());
                else
                    sId = oItemQuestion.getUid();
            }
        }
    }


    /**
     * Replaces the content container and adds the transaction to the back stack under the
     * fragment's simple class name, so Back returns here.
     */
    private void openFragment(Fragment oFragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content, oFragment)
                .addToBackStack(oFragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Walks up from v through its parents and returns the first tag that is an ItemQuestion, or
     * null once it reaches a view without a parent.
     */
    public ItemQuestion getItemQuestionTag(View v) {
        if (v.getTag() != null && v.getTag() instanceof ItemQuestion)
            return (ItemQuestion) v.getTag();
        if (v.getParent() == null) return null;
        return getItemQuestionTag((View) v.getParent());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_form_save_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;
        // Save is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.menu_save) {
            saveFormAndSend();
            bRet = true;
        } else
            bRet = super.onOptionsItemSelected(item);
        return bRet;
    }


    /** Сохранить форму и отправить */
    private void saveFormAndSend() {
        // Saving runs in the Runnable given to ExchangeCommander.execute. It uses the application
        // context, so the save does not depend on the fragment still being attached.
        ExchangeCommander.execute(new Runnable() {
            @Override
            public void run() {
                // The form is flagged as not sent and stored, and then the local "data.send"
                // broadcast goes out.
                oItemForm.setNotSent();
                DBForms.getInstance(FriendsApplication.getContext()).saveInfo(oItemForm);
                FriendsApplication.sendLocalBroadcast("data.send");
                // Closing is posted back to the main thread. The activity checks cover the
                // fragment having been detached in the meantime, and a host that is not an
                // IFormsEditWorkspace stays open.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && getActivity() instanceof IFormsEditWorkspace)
                            ((IFormsEditWorkspace) getActivity()).closeAllAndShowList();
                    }
                });
            }
        }, 0);
    }






    /**
     * Adapter over aItems: getItemViewType takes each item's own view type, onCreateViewHolder
     * maps that type to a layout, and ViewHolder maps it to child views.
     */
    private class NewFormAdapter extends RecyclerView.Adapter<ViewHolder> {


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int nViewType) {

            int nRes = 0;

            if (nViewType == ItemQuestion.VIEW_TYPE) {
                nRes = R.layout.reply_item_question;
            } else if (nViewType == ItemViewSeparator.VIEW_TYPE) {
                nRes = R.layout.reply_item_separator;
            } else if (nViewType == ItemFormTheme.VIEW_TYPE) {
                nRes = R.layout.formin_item_theme;
            } else if (nViewType == ItemViewTitle.VIEW_TYPE) {
                nRes = R.layout.formin_item_title;
            } else if (nViewType == ItemViewHeader.VIEW_TYPE) {
                nRes = R.layout.reply_item_header;
            } else if (nViewType == ItemQuestionUser.VIEW_TYPE) {
                nRes = R.layout.formin_item_question_add;
            } else if (nViewType == ItemAnswer.VIEW_TYPE) {
                nRes = R.layout.reply_item_answer;
            }

            View v = LayoutInflater.from(getContext()).inflate(nRes, parent, false);
            ViewHolder vh = new ViewHolder(v, nViewType);
            return vh;
        }


        @Override
        public void onBindViewHolder(ViewHolder oHolder, int position) {

            // Each branch casts the item at this position according to the holder's view type, so
            // aItems must hold the class that matches each type.
            if (oHolder.nViewType == ItemQuestion.VIEW_TYPE) {
                ItemQuestion oItem = (ItemQuestion) aItems.get(position);

                // The tag lets onClick and getItemQuestionTag find the question from a clicked
                // view.
                oHolder.oRootView.setTag(oItem);




                // Example: order number 3 and title "Age" show as "3. Age".
                oHolder.oTvTitle.setText(oItem.getOrderNum() + ". " + oItem.getTitle());

            } else if (oHolder.nViewType == ItemQuestionUser.VIEW_TYPE) {
                ItemQuestionUser oItem = (ItemQuestionUser) aItems.get(position);

                oHolder.oRootView.setTag(oItem);

                oHolder.oEdTitle.setText(oItem.getTitle());
            } else if (oHolder.nViewType == ItemViewTitle.VIEW_TYPE) {
                ItemViewTitle oItem = (ItemViewTitle) aItems.get(position);

                // Zero means the item has no color of its own, so the row keeps the theme
                // background set in the holder.
                if (oItem.getBackgroundColor() != 0)
                    oHolder.oRootView.setBackgroundColor(oItem.getBackgroundColor());

                oHolder.oTvTitle.setText(oItem.getTitle());
            } else if (oHolder.nViewType == ItemAnswer.VIEW_TYPE) {

                ItemAnswer oItem = (ItemAnswer) aItems.get(position);

                oHolder.oTvTitle.setText(oItem.getAnswerText());
                // Web addresses in the answer become clickable links, colored with the answer
                // color set in ViewHolder.
                Linkify.addLinks(oHolder.oTvTitle, Linkify.WEB_URLS);
            } else if (oHolder.nViewType == ItemViewHeader.VIEW_TYPE) {

                ItemViewHeader oItem = (ItemViewHeader) aItems.get(position);

                // The title is wrapped in quotes, so Trip shows as "Trip"; the line below shows
                // the respondent's name.
                oHolder.oTvTitle.setText("\"" + oItem.getTitle() + "\"");

                oHolder.oTvTitle1.setText(oItemReply.getUserName());

                if (isPreviewMode)
                    oHolder.oTvTitle2.setText(oItemForm.getCreated());
                else
                    oHolder.oTvTitle2.setText(oItemReply.getDate());

                // A cached bitmap is used first. Otherwise the theme preview image is loaded from
                // SettingsExchange.SERVER_PIC, and its callback stores the bitmap and rebinds
                // position 0. That rebind then takes this branch, so a successful load is not
                // repeated on later binds.
                if (oItem.getBitmap() != null)
                    oHolder.oImage.setImageBitmap(oItem.getBitmap());
                else if (oItemForm.getTheme() != null) {
                    Imaginerium.ILoadCallback oCallBack = new Imaginerium.ILoadCallback() {
                        @Override
                        public void onStartLoad() {

                        }

                        @Override
                        public void onNoFile() {

                        }

                        @Override
                        public void onStartDownload() {

                        }

                        @Override
                        public void onFinishLoad(Bitmap oBitmap) {

                            Log.d("загружен файл картинки шапки");

                            if (oBitmap != null) {
                                oHeaderItem.setBitmap(oBitmap);
                                oAdapter.notifyItemChanged(0);

                                // Palette runs asynchronously. A vibrant color becomes the toolbar
                                // color, applied at once only while the fragment is added, and
                                // otherwise on the next onResume.
                                Palette.from(oBitmap).generate(new Palette.PaletteAsyncListener() {
                                    @Override
                                    public void onGenerated(Palette palette) {
                                        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();

                                        if (vibrantSwatch != null) {
                                            nColorBorders = vibrantSwatch.getRgb();
                                            if (isAdded())
                                                updateToolbarColor();
                                        }

                                    }
                                });
                            }
                        }

                        @Override
                        public void onErrorLoad() {

                        }
                    };
                    Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oItemForm.getTheme().getPreviewFileName(), oCallBack);
                }


                // A cached avatar is cropped to fill its frame, and the card gets elevation 4.
                // Otherwise the reply's user photo is loaded the same way and cached on the header
                // through setBitmapSec.
                if (oItem.getBitmapSec() != null) {
                    oHolder.oImageSmall.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    oHolder.oImageSmall.setImageBitmap(oItem.getBitmapSec());

                    CardView oFrame = (CardView) oHolder.oRootView.findViewById(R.id.im_ava_frame);
                    oFrame.setCardElevation(4);
                } else if (oItemReply.getUserPhoto() != null) {
                    Imaginerium.ILoadCallback oCallBack = new Imaginerium.ILoadCallback() {
                        @Override
                        public void onStartLoad() {

                        }

                        @Override
                        public void onNoFile() {

                        }

                        @Override
                        public void onStartDownload() {

                        }

                        @Override
                        public void onFinishLoad(Bitmap oBitmap) {

                            Log.d("загружен файл картинки шапки");

                            if (oBitmap != null) {
                                oHeaderItem.setBitmapSec(oBitmap);
                                oAdapter.notifyItemChanged(0);
                            }
                        }

                        @Override
                        public void onErrorLoad() {

                        }
                    };
                    Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oItemReply.getUserPhoto(), oCallBack);
                }
            }


        }

        @Override
        public int getItemCount() {
            return aItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return aItems.get(position).getViewType();
        }
    }

    /**
     * Holds the child views for one row type; fields for other types stay null, so
     * onBindViewHolder only touches those that belong to the holder's own type.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {


        public View oUnderline;
        private EditText oEdTitle;
        private ImageView oImage;
        private ImageView oImageSmall;
        private final View oRootView;
        private final int nViewType;
        private TextView oTvTitle;
        private TextView oTvTitle1;
        private TextView oTvTitle2;


        public ViewHolder(View v, int nViewType) {

            super(v);
            oRootView = v;
            // Every row sends its clicks to the fragment's onClick.
            oRootView.setOnClickListener(ReplyPreviewFragment.this);

            this.nViewType = nViewType;


            switch (nViewType) {
                case ItemViewTitle.VIEW_TYPE:
                    // Rows other than the header get the theme background, and question and answer
                    // text get their theme colors, read from the fields at creation time.
                    oRootView.setBackgroundColor(nColorBg);
                    oTvTitle = (TextView) v.findViewById(R.id.tv_title);
                    break;
                case ItemQuestion.VIEW_TYPE:
                    oRootView.setBackgroundColor(nColorBg);
                    oTvTitle = (TextView) v.findViewById(R.id.tv_title);
                    oTvTitle.setTextColor(nColorQuestions);
                    break;
                case ItemAnswer.VIEW_TYPE:
                    oRootView.setBackgroundColor(nColorBg);
                    oTvTitle = (TextView) v.findViewById(R.id.tv_value);
                    oUnderline = v.findViewById(R.id.underline);
                    oTvTitle.setTextColor(nColorAnswers);
                    oTvTitle.setLinkTextColor(nColorAnswers);
                    oUnderline.setBackgroundColor(nColorAnswers);
                    break;
                case ItemQuestionUser.VIEW_TYPE:
                    oRootView.setBackgroundColor(nColorBg);
                    oEdTitle = (EditText) v.findViewById(R.id.tv_title);
                    break;
                case ItemViewHeader.VIEW_TYPE:
                    oTvTitle1 = (TextView) v.findViewById(R.id.tv_title_name);
                    oTvTitle = (TextView) v.findViewById(R.id.tv_title);
                    oTvTitle2 = (TextView) v.findViewById(R.id.tv_title_date);
                    oImage = (ImageView) v.findViewById(R.id.im_big);
                    oImageSmall = (ImageView) v.findViewById(R.id.im_small);
                    break;
                default:
                    break;
            }
        }
    }
}
