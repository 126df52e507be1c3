/*
 * Screen for choosing which questions go into a new or edited form. initView reads the arguments
 * and either loads an existing form or seeds default selections, then registers a local broadcast
 * receiver and calls fillData. fillData rebuilds the header, title and question rows and swaps
 * them into aItems on the main thread. NewFormAdapter and ViewHolder render aItems and send every
 * row click back to onClick, which toggles ids in aItemsSelected under the mandatory, used and
 * count rules. The continue menu item passes the selection, name and date to
 * EditFormThemeFragment, and PurchaseHelper reports back through onSuccess or onFail.
 */
package com.ixmeno.friends.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.Toast;

import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBFormThemes;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.db.DBQuestions;
import com.ixmeno.friends.model.ItemBase;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemFormTheme;
import com.ixmeno.friends.model.ItemQuestion;
import com.ixmeno.friends.model.ItemQuestionUser;
import com.ixmeno.friends.model.ItemViewHeader;
import com.ixmeno.friends.model.ItemViewSeparator;
import com.ixmeno.friends.model.ItemViewTitle;
import com.ixmeno.friends.purchase.PurchaseHelper;
import com.ixmeno.friends.ui.base.BaseFragment;
import com.ixmeno.friends.utils.CompatUtilities;
import com.ixmeno.friends.utils.SettingsFriends;
import com.ixmeno.friends.utils.ViewUtilities;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.UICommander;

import java.util.ArrayList;

/**
 * Фрагмент выбора вопросов при создании или редактировании анкеты
 */
public class EditFormQuestionsFragment extends BaseFragment implements View.OnClickListener, PurchaseHelper.IPurchaseResultReceiver
{
	private RecyclerView.Adapter 	oAdapter;
	private RecyclerView			oRecyclerView;
	private RecyclerView.LayoutManager oLayoutManager;
	/**
	 * The adapter reads this list by position; fillData only replaces its contents inside a
	 * runnable posted to the main looper.
	 */
	private ArrayList<ItemBase> 		aItems = new ArrayList<>(); //элементы списка - карточки и заголовоки
	/**
	 * Ids in this list cannot be deselected; initView resets it to hold only "1".
	 */
	private ArrayList<String> 		aItemsMandatory = new ArrayList<>(); //обязательные вопросы
	/**
	 * Selection ids are strings: the numeric question id, or the uid when that id is 0, matching
	 * how onClick and onBindViewHolder build them.
	 */
	private ArrayList<String> 		aItemsSelected = new ArrayList<>(); //id выбранных вопросов
	/**
	 * Filled only when an edited form already has at least one reply; onClick refuses to deselect
	 * these ids.
	 */
	private ArrayList<String> 		aItemsUsed = new ArrayList<>(); //id вопросов анкеты, на которую уже есть ответы
	private ItemViewHeader 			oHeaderItem; //заголовок
	/**
	 * Source of the header preview image when the header item has no bitmap yet.
	 */
	private ItemFormTheme			oTheme = null; //выбранная тема
	private int						nDefValue;
	private BroadcastReceiver		oReceiver;
	/**
	 * Read from the "user_code" argument and compared with the stored "def_value" setting to
	 * decide whether the 15-question cap applies.
	 */
	private int 					nUserCode;
	/**
	 * Non-null only in edit mode; it decides where the theme comes from and what the continue
	 * action passes on.
	 */
	private ItemForm				oItemForm;

	/**
	 * Метод для создания нового экземпляра фрагмента
	 */
	public static Fragment getInstance(Bundle oArgs)
	{
		Fragment oRes = new EditFormQuestionsFragment();
		// initView reads getArguments() without a null check, so callers must supply a bundle.
		if(oArgs != null)
		{
			oRes.setArguments(oArgs);
		}
		return oRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked and the continue item never
		// appears.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_edit_form, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		initView(view);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((IColorToolbarActivity) getActivity()).setToolbarColor(CompatUtilities.getColor(getContext(), R.color.color_toolbar_new_form));
	}

	@Override
	public void onDestroyView()
	{
		// The receiver is registered on every initView, so it is unregistered here to stop
		// broadcasts from calling fillData once the view is gone.
		if(oReceiver != null)
		{
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oReceiver);
		}
		super.onDestroyView();
	}

	@Override
	protected String getTitle()
	{
		return getString(R.string.new_form);
	}

	/**
	 * Инициализация списка вопросов
	 */
	private void initView(View oView)
	{
		// The "form_name" and "form_date" arguments fill the header for a new form; in edit mode
		// they are overwritten below by the stored form's title and timestamp.
		nUserCode = getArguments().getInt("user_code", 0);
		String sTitleName = getArguments().getString("form_name", getString(R.string.form_name_noname));
		long nDate = getArguments().getLong("form_date", Dates.getTimeNow());
		oHeaderItem = new ItemViewHeader(sTitleName, nDate);

		Context oContext = oView.getContext();
		oRecyclerView = (RecyclerView) oView.findViewById(R.id.list);
		oRecyclerView.setHasFixedSize(true);
		oLayoutManager = new LinearLayoutManager(oContext);
		oRecyclerView.setLayoutManager(oLayoutManager);
		aItemsMandatory.clear();
		aItemsMandatory.add("1");
		oAdapter = new NewFormAdapter();
		oRecyclerView.setAdapter(oAdapter);
		nDefValue = SettingsFriends.getIntValue("def_value", -1);
		aItemsSelected.clear();

		// A form id of 0 or more means editing; -1, the default, means creating.
		int nFormId = getArguments().getInt("form_id", -1);
		if(nFormId >= 0)
		{//для редактирования анкеты
			oItemForm = DBForms.getInstance(getContext()).getInfo(nFormId);
			for(ItemQuestion q : oItemForm.getQuestions())
			{
				String sId = String.valueOf(q.getId());
				// Duplicate question ids in the stored form are added only once.
				if(!aItemsSelected.contains(sId))
				{
					aItemsSelected.add(sId);
					// Reply count is a property of the whole form, so either every question of the
					// form is locked or none is.
					if(oItemForm.getReplyCount() > 0)
					{
						aItemsUsed.add(sId);
					}
				}
			}
			oTheme = oItemForm.getTheme();
			oHeaderItem.setTitle(oItemForm.getTitle());
			oHeaderItem.setTS(oItemForm.getTS());
		}
		else
		{//для новой анкеты
			// New forms start with "1", "2" and "3" selected; only "1" is mandatory, so the other
			// two can still be deselected.
			for(String sId : aItemsMandatory)
			{
				if(!aItemsSelected.contains(sId))
				{
					aItemsSelected.add(sId);
				}
			}
			if(!aItemsSelected.contains("2"))
			{
				aItemsSelected.add("2");
			}
			if(!aItemsSelected.contains("3"))
			{
				aItemsSelected.add("3");
			}
		}

		int nSelectedThemeId = getArguments().getInt("theme", -1);
		// The "theme" argument is only honoured for new forms; an edited form keeps the theme it
		// already has.
		if ((oItemForm == null) && (nSelectedThemeId >= 0))
		{
			oTheme = DBFormThemes.getInstance(getContext()).getInfo(nSelectedThemeId);
		}
		// The receiver is registered before the first fill so that later question changes also
		// trigger a rebuild.
		createAndRegisterReceiver();
		fillData();
	}

	/** Создание и регистрация ресивера для получения изменения вопросов*/
	private void createAndRegisterReceiver()
	{
		oReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context oContext, Intent oIntent)
			{
				Log.d("Received notification");
				// Any "database.changed.questions" broadcast rebuilds the whole list rather than
				// patching single rows.
				fillData();
			}
		};
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(oReceiver, new IntentFilter("database.changed.questions"));
	}

	/**
	 * Заполнение списка вопросов
	 */
	private void fillData()
	{
		UICommander.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The rows are built in a fresh list so aItems stays consistent for the
					// adapter until the swap on the main thread.
					final ArrayList<ItemBase> aNewItems = new ArrayList<>();

					//заголовок
					aNewItems.add(oHeaderItem);

					//разделитель "Выбери вопросы"
					aNewItems.add(new ItemViewTitle(getString(R.string.formin_choose_questions)));

					//вопросы
					Cursor oCursor = DBQuestions.getInstance(getContext()).getCursor("");
					// With a null cursor the list holds only the header and the title row.
					if(oCursor != null)
					{
						try
						{
							// An exception while reading rows keeps the rows already read, and the
							// finally block always closes the cursor.
							if(oCursor.moveToFirst())
							{
								do
								{
									ItemQuestion dataItem = ItemQuestion.createQuestion(oCursor);
									aNewItems.add(dataItem);
								}
								while(oCursor.moveToNext());
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							oCursor.close();
						}
					}


					if(SettingsExchange.toLog)
					{
						Log.d("items to add - " + aNewItems.size());
					}

					// RecyclerView adapters must be changed and notified on the main thread, so
					// the swap is posted to the main looper.
					Handler oHandler = new Handler(Looper.getMainLooper());
					oHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							aItems.clear();
							aItems.addAll(aNewItems);
							oAdapter.notifyDataSetChanged();
							if(SettingsExchange.toLog)
							{
								Log.d("items added - " + aItems.size());
							}
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/** Клик по карточке вопроса*/
	@Override
	public void onClick(View oView)
	{
		// The header title view has its own click listener, so its id is checked first; every
		// other click comes from a row root.
		if(oView.getId() == R.id.tv_title_name)
		{//Клик по заголовку анкеты - изменение названия
			View oDlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_text, null, false);
			final EditText oEdTitle = (EditText) oDlgView.findViewById(R.id.ed_text);
			oEdTitle.setText(oHeaderItem.getTitle());
			oEdTitle.selectAll();
			new AlertDialog.Builder(getContext())
				.setCancelable(true)
				.setTitle(R.string.form_name_title)
				.setView(oDlgView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface oDialogInterface, int i)
					{
						oHeaderItem.setTitle(oEdTitle.getText().toString());
						oDialogInterface.dismiss();
						// The header is always at position 0 because fillData adds it first.
						oAdapter.notifyItemChanged(0);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface oDialogInterface, int i)
					{
						oDialogInterface.dismiss();
					}
				})
				.create()
				.show();
			// Showing the keyboard is posted so it runs after the dialog is attached and the field
			// can take focus.
			oEdTitle.post(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(oEdTitle, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		else
		{
			// The click view is walked up to the row root whose tag was set in onBindViewHolder;
			// untagged rows such as titles are ignored.
			View oItemRoot = ViewUtilities.getParentById(oView, R.id.root_title);
			if(oItemRoot != null && oItemRoot.getTag() != null)
			{//айтем-вопрос
				ItemQuestion oItemQuestion = (ItemQuestion) oItemRoot.getTag();
				if(SettingsExchange.toLog) Log.d("found " + oItemQuestion);
				String sId;
				// A question with id 0 is identified by its uid instead.
				if(oItemQuestion.getId() != 0)
				{
					sId = String.valueOf(oItemQuestion.getId());
				}
				else
				{
					sId = oItemQuestion.getUid();
				}
				// Deselection order: mandatory ids are refused first, then ids locked by existing
				// replies, and only then is the id removed.
				if(aItemsSelected.contains(sId))
				{//вопрос уже выбран
					if(aItemsMandatory.contains(sId))
					{//если обязательный - его нельзя убрать
						Toast.makeText(getContext(), R.string.formin_choose_questions_mandatory, Toast.LENGTH_LONG).show();
					}
					else if(aItemsUsed.contains(sId))
					{//если использованный - его нельзя убрать
						Toast.makeText(getContext(), R.string.formin_choose_questions_used, Toast.LENGTH_LONG).show();
					}
					else
					{
						aItemsSelected.remove(sId);
						oItemRoot.setSelected(false);
						if(SettingsExchange.toLog) Log.d("set selected 'false'");
					}
				}
				else
				{
					// Example: with 15 ids selected, tapping a 16th shows the purchase dialog and
					// returns without selecting, unless the stored "def_value" equals nUserCode;
					// with 14 selected the 15th is added normally.
					if (aItemsSelected.size() >= 15)
					{
						int nPur = SettingsFriends.getIntValue("def_value", -1);
						if (nPur != nUserCode)
						{
							new AlertDialog.Builder(getContext())
								.setTitle(R.string.pur_title)
								.setMessage(getString(R.string.pur_message_questions, 15))
								.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialogInterface, int i)
									{
										// The purchase result comes back to this fragment through
										// onSuccess or onFail.
										new PurchaseHelper(getActivity()).purchase("full_premium", EditFormQuestionsFragment.this);
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialogInterface, int i)
									{
										dialogInterface.dismiss();
									}
								})
								.show();
							return;
						}
					}

					aItemsSelected.add(sId);
					oItemRoot.setSelected(true);
					Log.d("set selected 'true'");
				}
			}
		}
	}

	/** Открытие фрагмента с добавлением в back stack с помощью FragmentManager*/
	private void openFragment(Fragment oFragment)
	{
		// Replaces the content container and records the step in the back stack under the
		// fragment's simple class name, so Back returns to this screen.
		getFragmentManager()
			.beginTransaction()
				.replace(R.id.content, oFragment)
				.addToBackStack(oFragment.getClass().getSimpleName())
			.commit();
	}

	/**
	 * Получение ItemQuestion, хранящейся в тэге view или ближайшего из её родителей
	 */
	public ItemQuestion getItemQuestionTag(View oView)
	{
		// Recursively checks the view and then each parent for an ItemQuestion tag, and returns
		// null once it passes the root.
		return oView.getTag() != null && oView.getTag() instanceof ItemQuestion ? (ItemQuestion) oView.getTag() :
			(oView.getParent() == null ? null : getItemQuestionTag((View) oView.getParent()));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater oInflater)
	{
		super.onCreateOptionsMenu(menu, oInflater);

		oInflater.inflate(R.menu.create_form_continue_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRes;
		if(item.getItemId() == R.id.menu_continue)
		{
			//продолжить
			Bundle oArgs = new Bundle();
			// The live selection list goes into the bundle; in edit mode the form id is passed,
			// otherwise theme is sent as -1.
			oArgs.putStringArrayList("questions", aItemsSelected);
			if(oItemForm != null)
			{
				oArgs.putInt("form_id", oItemForm.getId());
			}
			else
			{
				oArgs.putInt("theme", -1);
			}
			oArgs.putString("form_name", oHeaderItem.getTitle());
			oArgs.putLong("form_date", oHeaderItem.getDateLong());
			openFragment(EditFormThemeFragment.getInstance(oArgs));
			bRes = true;
		}
		else
		{
			bRes = super.onOptionsItemSelected(item);
		}
		return bRes;
	}

	@Override
	public void onSuccess()
	{
		// Stores the package name hash plus the saved "user_uid" (-1 if absent) under "def_value";
		// later cap checks in onClick read this setting.
		nDefValue = getActivity().getPackageName().hashCode() + SettingsFriends.getIntValue("user_uid", -1);
		SettingsFriends.setIntValue("def_value", nDefValue);
	}

	@Override
	public void onFail()
	{

	}

	/**
	 * Адаптер списка вопросов
	 */
	private class NewFormAdapter extends RecyclerView.Adapter<ViewHolder>
	{

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup oParent, int viewType)
		{
			View oView;
			int nRes = 0;
			// Each view type gets its own layout, and ViewHolder looks up the matching child views
			// for that type.
			if(viewType == ItemQuestion.VIEW_TYPE)
			{
				nRes = R.layout.formin_item_question;
			}
			else if(viewType == ItemViewSeparator.VIEW_TYPE)
			{
				nRes = R.layout.formin_item_separator;
			}
			else if(viewType == ItemFormTheme.VIEW_TYPE)
			{
				nRes = R.layout.formin_item_theme;
			}
			else if(viewType == ItemViewTitle.VIEW_TYPE)
			{
				nRes = R.layout.formin_item_title;
			}
			else if(viewType == ItemViewHeader.VIEW_TYPE)
			{
				nRes = R.layout.formin_item_header;
			}
			else if(viewType == ItemQuestionUser.VIEW_TYPE)
			{
				nRes = R.layout.formin_item_question_add;
			}
			oView = LayoutInflater.from(getContext()).inflate(nRes, oParent, false);
			ViewHolder oHolder = new ViewHolder(oView, viewType);
			return oHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder oHolder, int position)
		{
			if(oHolder.nViewType == ItemQuestion.VIEW_TYPE)
			{
				ItemQuestion oItem = (ItemQuestion) aItems.get(position);
				// Plain questions are matched by numeric id only when their selected state is
				// restored.
				oHolder.oRootView.setSelected(aItemsSelected.contains(String.valueOf(oItem.getId())));
				oHolder.oRootView.setTag(oItem);
				oHolder.oTvTitle.setText(oItem.getTitle());
			}
			else if(oHolder.nViewType == ItemQuestionUser.VIEW_TYPE)
			{
				ItemQuestionUser oItem = (ItemQuestionUser) aItems.get(position);
				// User questions with id 0 are matched by uid, the same rule onClick uses when
				// toggling.
				String sItemId = oItem.getId() != 0 ? String.valueOf(oItem.getId()) : oItem.getUid();
				oHolder.oRootView.setSelected(aItemsSelected.contains(sItemId));
				oHolder.oRootView.setTag(oItem);
				oHolder.oEdTitle.setText(oItem.getTitle());
			}
			else if(oHolder.nViewType == ItemViewTitle.VIEW_TYPE)
			{
				ItemViewTitle oItem = (ItemViewTitle) aItems.get(position);
				// A background colour of 0 leaves the layout's own background.
				if(oItem.getBackgroundColor() != 0)
				{
					oHolder.oRootView.setBackgroundColor(oItem.getBackgroundColor());
				}
				oHolder.oTvTitle.setText(oItem.getTitle());
			}
			else if(oHolder.nViewType == ItemViewHeader.VIEW_TYPE)
			{
				ItemViewHeader oItem = (ItemViewHeader) aItems.get(position);
				oHolder.oTvTitle.setText(oItem.getTitle());
				oHolder.oTvTitle1.setText(oItem.getDate());
				// A cached bitmap is shown directly; otherwise the theme preview is loaded, and
				// nothing is shown when there is no theme.
				if(oItem.getBitmap() != null)
				{
					oHolder.oImage.setImageBitmap(oItem.getBitmap());
				}
				else if(oTheme != null)
				{
					Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oTheme.getPreviewFileName(), new Imaginerium.ILoadCallback()
					{
						@Override
						public void onStartLoad()
						{

						}

						@Override
						public void onErrorLoad()
						{

						}

						@Override
						public void onNoFile()
						{

						}

						@Override
						public void onStartDownload()
						{

						}

						@Override
						public void onFinishLoad(Bitmap bitmap)
						{
							Log.d("загружен файл картинки шапки");
							if(bitmap != null)
							{
								// Caching the bitmap on the header makes the rebind take the first
								// branch, so the image is loaded only once.
								oHeaderItem.setBitmap(bitmap);
								oAdapter.notifyItemChanged(0);
							}
						}
					});
				}
			}

		}

		@Override
		public int getItemCount()
		{
			return aItems.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			// The item's own view type drives onCreateViewHolder and the branch chosen in
			// onBindViewHolder.
			return aItems.get(position).getViewType();
		}
	}

	/**
	 * Холдер списка вопросов
	 */
	private class ViewHolder extends RecyclerView.ViewHolder
	{
		private final View oRootView;
		private TextView oTvTitle;
		private EditText oEdTitle;
		private TextView oTvTitle1;
		private ImageView oImage;
		private final int nViewType;

		public ViewHolder(View oView, int viewType)
		{
			super(oView);
			oRootView = oView;
			// Every row root reports clicks to the fragment; onClick then decides from the view id
			// and tag what the click means.
			oRootView.setOnClickListener(EditFormQuestionsFragment.this);
			this.nViewType = viewType;
			switch(viewType)
			{
				case ItemQuestionUser.VIEW_TYPE:
					oEdTitle = (EditText) oView.findViewById(R.id.tv_title);
					break;
				case ItemQuestion.VIEW_TYPE:
				case ItemViewTitle.VIEW_TYPE:
					oTvTitle = (TextView) oView.findViewById(R.id.tv_title);
					break;
				case ItemViewHeader.VIEW_TYPE:
					oTvTitle = (TextView) oView.findViewById(R.id.tv_title_name);
					// The header title gets a listener of its own so the rename branch in onClick
					// can recognise it by its id.
					oTvTitle.setOnClickListener(EditFormQuestionsFragment.this);
					oTvTitle1 = (TextView) oView.findViewById(R.id.tv_title_date);
					oImage = (ImageView) oView.findViewById(R.id.im_theme);
					break;
			}
		}
	}
}
