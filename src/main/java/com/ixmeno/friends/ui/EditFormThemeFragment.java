/*
 * Shows a two-column grid where the user picks a theme for a form and edits its title, then passes
 * the choice on to a preview screen. initView reads the fragment arguments, builds the header item
 * and registers a local broadcast receiver, then calls fillData. fillData builds a header, a
 * section title and one item per stored theme, and swaps them into aItems on the main thread.
 * Clicking the header title opens a rename dialog; clicking a theme card sets oTheme, records its
 * position in nSelectedPos and refreshes the old card and the header picture. The continue menu
 * item requires a theme and replaces this fragment with ReplyPreviewFragment, carrying the
 * collected values.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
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

import com.ixmeno.friends.R;
import com.ixmeno.friends.db.DBFormThemes;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.model.ItemBase;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemFormTheme;
import com.ixmeno.friends.model.ItemViewHeader;
import com.ixmeno.friends.model.ItemViewTitle;
import com.ixmeno.friends.ui.base.BaseFragment;
import com.ixmeno.friends.utils.CompatUtilities;
import com.ixmeno.friends.utils.ViewUtilities;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.UICommander;

import java.util.ArrayList;

/**
 * выбор оболочки (шаблона) формы
 *
 */
public class EditFormThemeFragment extends BaseFragment implements View.OnClickListener
{
	private RecyclerView 				oRecyclerView;			// основной список с темами
	private GridLayoutManager 			oLayoutManager;			// менеджер списка
	private RecyclerView.Adapter 		oAdapter;				// адаптер списка
	private BroadcastReceiver			oReceiver;				// получатель оповещений об изменении шаблонов форм
	/**
	 * Replaced in initView by the "questions" argument, which Bundle returns as null when the key
	 * is absent; it is passed on unchanged to the preview.
	 */
	private ArrayList<String>			aSelectedQuestions = new ArrayList<String>();	// список выбранных вопросов
	private ItemForm					oItemForm;				// форма редактируемая
	/**
	 * Comes from the loaded form, from the "theme" argument or from a click on a card. While it is
	 * null, continuing is blocked by a dialog.
	 */
	private ItemFormTheme				oTheme;					// шаблон текущий для формы
	/**
	 * As filled by fillData, position 0 is always the header, position 1 the section title, and
	 * the themes follow from position 2.
	 */
	private ArrayList<ItemBase> 		aItems = new ArrayList<ItemBase>();	//список элементов для отображения
	private ItemViewHeader				oHeaderItem;			// заголовок формы в списке
	/**
	 * Index in aItems of the highlighted theme, or -1 before any match. Both onClick and
	 * onBindViewHolder update it.
	 */
	private int 						nSelectedPos = -1;		// выбранный шаблон в списке

	/**
	 * The arguments must carry the keys read in initView; every key has a default except the
	 * questions list.
	 */
	public static Fragment getInstance(Bundle oArgs)
	{
		Fragment oRes = new EditFormThemeFragment();
		oRes.setArguments(oArgs);
		return oRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the continue item never appears.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View oView = inflater.inflate(R.layout.fragment_edit_form, container, false);

		return oView;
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
		// initView registers a new receiver each time the view is created, so it is unregistered
		// here to keep registrations paired with views.
		if(oReceiver != null)
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oReceiver);
		super.onDestroyView();
	}

	@Override
	protected String getTitle()
	{
		return getString(R.string.new_form);
	}

	private void initView(View oView)
	{
		// Only a positive id loads an existing form; 0 or a missing key leaves oItemForm null,
		// which means a new form. It loads once, so a view rebuilt on Back keeps the chosen theme.
		int nFormId = getArguments().getInt("form_id", -1);
		if(nFormId > 0 && oItemForm == null)
		{
			oItemForm = DBForms.getInstance(getContext()).getInfo(nFormId);
			oTheme    = oItemForm.getTheme();
		}

		Context oContext = oView.getContext();
		oRecyclerView = (RecyclerView) oView.findViewById(R.id.list);
		oRecyclerView.setHasFixedSize(true);

		// Two spans: the SpanSizeLookup gives the title and the header both columns and each theme
		// one, so themes sit two per row.
		oLayoutManager = new GridLayoutManager(oContext, 2);
		oLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				// oAdapter is assigned only later, at 151; this works because the lookup is first
				// called during layout, after the adapter is set.
				switch(oAdapter.getItemViewType(position))
				{
					case ItemViewTitle.VIEW_TYPE:		// заголовок
					case ItemViewHeader.VIEW_TYPE:		// шапка формы
						return 2;
					default:
						return 1;
				}
			}
		});
		oRecyclerView.setLayoutManager(oLayoutManager);

		oAdapter = new NewFormAdapter();
		oRecyclerView.setAdapter(oAdapter);
		aSelectedQuestions = getArguments().getStringArrayList("questions");
		int nSelectedThemeId = getArguments().getInt("theme", -1);
		// A "theme" argument of 0 or more replaces any theme taken from the loaded form; the
		// default of -1 keeps that theme.
		if(nSelectedThemeId >= 0)
			oTheme = DBFormThemes.getInstance(getContext()).getInfo(nSelectedThemeId);

		String sTitleName = getArguments().getString("form_name", getString(R.string.form_name_noname));
		// When no "form_date" is passed, the header shows the current time.
		long nDateCreate  = getArguments().getLong("form_date", Dates.getTimeNow());
		// Made once, so a view rebuilt on Back keeps the typed title.
		if(oHeaderItem == null)
			oHeaderItem = new ItemViewHeader(sTitleName, nDateCreate);
		// Each "database.changed.themes" broadcast reruns fillData, so the grid follows edits to
		// the theme table.
		createAndRegisterReceiver();
		fillData();
	}

	/** создаем получатель изменений шаблонов форм */
	private void createAndRegisterReceiver()
	{
		oReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d("Received notification");
				fillData();
			}
		};

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(oReceiver, new IntentFilter("database.changed.themes"));
	}

	/** заносим данные в список для отображения */
	private void fillData()
	{
		// The list is built inside the runnable handed to UICommander.execute, and aItems is
		// touched only inside oRecyclerView.post, which runs on the main thread. The same
		// oHeaderItem object is reused, so an edited title and a loaded picture survive a refresh.
		UICommander.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final ArrayList<ItemBase> aNewItems = new ArrayList<ItemBase>();
				aNewItems.add(oHeaderItem);
				aNewItems.add(new ItemViewTitle(getString(R.string.formin_choose_theme)));
				Cursor oCursor = DBFormThemes.getInstance(getContext()).getCursor("");
				if(oCursor != null)
					try
					{
						if(oCursor.moveToFirst())
						do
						{
							aNewItems.add(new ItemFormTheme(oCursor));
						} while (oCursor.moveToNext());
					}catch(Exception e)
					{
						e.printStackTrace();
					}finally
					{
						oCursor.close();
					}

				oRecyclerView.post(new Runnable()
				{
					@Override
					public void run()
					{
						// notifyDataSetChanged rebinds every row, and binding recomputes
						// nSelectedPos from oTheme, so positions stay right after the list
						// changes.
						aItems.clear();
						aItems.addAll(aNewItems);
						oAdapter.notifyDataSetChanged();
					}
				});

			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.create_form_continue_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean fResult = true;
		// The continue item opens the preview; any other item apart from menu_save falls through
		// to the superclass.
		if(item.getItemId() == R.id.menu_continue)
		{
			checkAndOpenPreviewForm();
		}
		else if(item.getItemId() == R.id.menu_save)
		{
		}

		else
			fResult = super.onOptionsItemSelected(item);

		return fResult;
	}

	/** проверяем и создаем превью формы */
	private void checkAndOpenPreviewForm()
	{
		if(oTheme == null)	//не выбрали шаблон
		{
			new AlertDialog.Builder(getContext()).setTitle(R.string.action_main_create)
					.setMessage(R.string.error_theme_needed)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
						}
					})
					.create().show();
		}
		else	//go go
		{
			Bundle oArgs = new Bundle();

			// 0 as form_id marks a new form, matching initView, which loads a form only for a
			// positive id.
			if(oItemForm != null)
				oArgs.putInt("form_id",   oItemForm.getId());
			else
				oArgs.putInt("form_id",   0);
			oArgs.putInt("theme_id",  oTheme.getId());
			oArgs.putStringArrayList("questions", aSelectedQuestions);
			oArgs.putString("title",  oHeaderItem.getTitle());
			oArgs.putLong  ("date",   oHeaderItem.getDateLong());
			oArgs.putInt("reply_id",  0);
			oArgs.putBoolean("preview", true);
			Fragment oFragment = ReplyPreviewFragment.getInstance(oArgs);
			openFragment(oFragment);
		}
	}

	/** открываем указанный фрагмент */
	private void openFragment(Fragment oFragment)
	{
		// replace with addToBackStack keeps this fragment instance. Pressing Back rebuilds its
		// view and runs initView again, while fields such as oItemForm and oHeaderItem keep their
		// values.
		getFragmentManager().beginTransaction()
				.replace(R.id.content, oFragment)
				.addToBackStack(oFragment.getClass().getSimpleName())
				.commit();
	}

	/** собитие нажатия на тему или заголовок */
	@Override
	public void onClick(View view)
	{
		// tv_title_name exists only in the header layout, which gets its own listener at 402.
		// Every other click comes from a row's root view.
		if(view.getId() == R.id.tv_title_name)	//нажимаем на заголовок
		{
			//диалог ввода названия
			View oDlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_text, null, false);
			final EditText oEdTitle = (EditText) oDlgView.findViewById(R.id.ed_text);
			oEdTitle.setText(oHeaderItem.getTitle());
			// Selecting the whole current title lets the first keystroke replace it.
			oEdTitle.selectAll();
			new AlertDialog.Builder(getContext()).setCancelable(true)
					.setTitle(R.string.form_name_title)
					.setView(oDlgView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// The text is stored as typed, empty included, and only position 0 is
							// rebound, because the header is always first.
							oHeaderItem.setTitle(oEdTitle.getText().toString());
							dialogInterface.dismiss();
							oAdapter.notifyItemChanged(0);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
						}
					}).create().show();

			//покажем клавиатуру
			oEdTitle.post(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(oEdTitle, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		else	//нажимаем на шаблон
		{
			View oItemRoot = ViewUtilities.getParentById(view, R.id.root_item);
			// Only theme rows receive a tag, in onBindViewHolder, so a tag on the climbed-to root
			// identifies a theme click.
			if(oItemRoot != null && oItemRoot.getTag() != null)
			{
				int nOldSelectedPos = nSelectedPos;

				ItemFormTheme oItem = (ItemFormTheme) oItemRoot.getTag();
				oTheme = oItem;
				oItemRoot.setSelected(true);
				// Looks the position up by theme id rather than by holder. Example: with header,
				// title, theme id 5 and theme id 7 in aItems, clicking id 7 gives nSelectedPos 3.
				for(int i = 0; i < aItems.size(); i++)
					if(aItems.get(i) instanceof ItemFormTheme && aItems.get(i).getId() == oItem.getId())
					{
						nSelectedPos = i;
						break;
					}

				//устанавливаем, что для предыдущего выбранного шаблона в списке больше селекции нет
				if(nSelectedPos != nOldSelectedPos && nOldSelectedPos != -1)
					oAdapter.notifyItemChanged(nOldSelectedPos);
				//выбран другой шаблон - сбрасываем картинку шапки и перерисовываем её
				if(nSelectedPos != nOldSelectedPos)
				{
					// Clearing the cached picture makes the next header bind load the preview of
					// the newly chosen theme.
					oHeaderItem.setBitmap(null);
					oAdapter.notifyItemChanged(0);
				}
				if(SettingsExchange.toLog)
				{
					Log.d("old selected pos = " + nOldSelectedPos);
					Log.d("new selected pos = " + nSelectedPos);
				}

			}
		}
	}

	/** контейнер для всех элементов списка */
	private class ViewHolder extends RecyclerView.ViewHolder
	{
		private final View oRootView;
		private final int  nViewType;
		/**
		 * Holds the theme or section name, or for the header the editable title name.
		 */
		private TextView  oTvTitle;
		/**
		 * Used only by the header, for its date.
		 */
		private TextView  oTvTitle1;
		/**
		 * Used by theme cards and the header; the section title has no image.
		 */
		private ImageView oImage;

		public ViewHolder(View oView, int nViewType)
		{
			super(oView);
			oRootView = oView;
			// Every row's root forwards clicks to the fragment's onClick, which sorts them by id
			// and tag.
			oRootView.setOnClickListener(EditFormThemeFragment.this);
			this.nViewType = nViewType;
			switch (nViewType)
			{
				case ItemFormTheme.VIEW_TYPE:		// шаблон
					oTvTitle = (TextView) oRootView.findViewById(R.id.tv_title);
					oImage   = (ImageView) oRootView.findViewById(R.id.im_theme);
					break;
				case ItemViewTitle.VIEW_TYPE:		// заголовок
					oTvTitle = (TextView) oView.findViewById(R.id.tv_title);
					break;
				case ItemViewHeader.VIEW_TYPE:		// шапка формы
					oTvTitle = (TextView) oView.findViewById(R.id.tv_title_name);
					oTvTitle.setOnClickListener(EditFormThemeFragment.this);
					oTvTitle1= (TextView) oView.findViewById(R.id.tv_title_date);
					oImage   = (ImageView) oView.findViewById(R.id.im_theme);
					break;
			}
		}

		@Override
		public String toString()
		{
			return "t:" + this.nViewType + " r:" + this.oRootView + " ttl:" + this.oTvTitle + " im:" + this.oImage;
		}
	}

	/** адаптер для списка шаблонов */
	private class NewFormAdapter extends RecyclerView.Adapter<ViewHolder>
	{
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int nViewType)
		{
			int nRes = 0;
			if(nViewType == ItemFormTheme.VIEW_TYPE)
				nRes = R.layout.formin_item_theme;
			else if(nViewType == ItemViewTitle.VIEW_TYPE)
				nRes = R.layout.formin_item_title;
			else if(nViewType == ItemViewHeader.VIEW_TYPE)
				nRes = R.layout.formin_item_header;
			// The layout is picked from the view type: theme card, section title or header.
			View oView = LayoutInflater.from(getContext()).inflate(nRes, parent, false);
			ViewHolder oHolder = new ViewHolder(oView, nViewType);
			return oHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder oHolder, int position)
		{
			if(oHolder.nViewType == ItemFormTheme.VIEW_TYPE)	//шаблон
			{
				if(SettingsExchange.toLog)
					Log.d("pos:" + position + ", holder:" + oHolder);
				ItemFormTheme oItem = (ItemFormTheme) aItems.get(position);
				// The highlight is derived from oTheme's id on every bind, and nSelectedPos is
				// updated here. A loaded form or a refilled list therefore shows the right card as
				// selected.
				if(oTheme != null && oTheme.getId() == oItem.getId())	//выбранный
				{
					nSelectedPos = position;
					oHolder.oRootView.setSelected(true);
				}
				else
					oHolder.oRootView.setSelected(false);
				// onClick reads this tag back to recover the theme behind a clicked card.
				oHolder.oRootView.setTag(oItem);
				oHolder.oTvTitle.setText(oItem.getTitle());
				// The callback is keyed by the preview file name, so a recycled holder can
				// recognise and drop a picture meant for another theme.
				Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oItem.getPreviewFileName(), new ImageLoadCallback(oHolder, oItem.getPreviewFileName()));

			}
			else if(oHolder.nViewType == ItemViewTitle.VIEW_TYPE)	//заголовок
			{
				ItemViewTitle oItem = (ItemViewTitle) aItems.get(position);
				// A background colour of 0 keeps the colour from the layout.
				if(oItem.getBackgroundColor() != 0)
					oHolder.oRootView.setBackgroundColor(oItem.getBackgroundColor());
				oHolder.oTvTitle.setText(oItem.getTitle());
			}
			else if(oHolder.nViewType == ItemViewHeader.VIEW_TYPE)	//первый заголовок с датой и картинкой
			{
				ItemViewHeader oItem = (ItemViewHeader) aItems.get(position);
				oHolder.oTvTitle.setText(oItem.getTitle());
				oHolder.oTvTitle1.setText(oItem.getDate());
				// A cached header picture is shown directly; with no picture and no chosen theme,
				// nothing is loaded.
				if(oItem.getBitmap() != null)
					oHolder.oImage.setImageBitmap(oItem.getBitmap());
				else if(oTheme != null)
				{
					// Captures the theme at request time, so onFinishLoad can tell whether it is
					// still the chosen one.
					final ItemFormTheme oLoadedTheme = oTheme;
					Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oTheme.getPreviewFileName(), new Imaginerium.ILoadCallback()
					{
						@Override
						public void onNoFile()
						{

						}

						@Override
						public void onStartLoad()
						{

						}

						@Override
						public void onErrorLoad()
						{

						}

						@Override
						public void onStartDownload()
						{

						}

						@Override
						public void onFinishLoad(Bitmap oBitmap)
						{
							Log.d("загружен файл картинки шапки");
							// A null bitmap leaves the header unchanged and uncached, so the next
							// bind tries again; so does a picture of a theme no longer chosen.
							if(oBitmap != null && oLoadedTheme.getId() == oTheme.getId())
							{
								oHeaderItem.setBitmap(oBitmap);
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
			// The item's own view type drives both the layout choice in onCreateViewHolder and the
			// span size in initView.
			return aItems.get(position).getViewType();
		}
	}

	/** коллбэк загрузки картинки */
	private class ImageLoadCallback implements Imaginerium.ILoadCallback
	{
		private final ImageView oImage;
		private final ImageView oImageWait;
		private final View 		oPBWait;
		private final String 	sTag;

		/**
		 * Looks up the wait image and progress views on the row's root, once per bind.
		 */
		ImageLoadCallback(ViewHolder oHolder, String sTag)
		{
			this.oImage     = oHolder.oImage;
			this.oImageWait = (ImageView)oHolder.oRootView.findViewById(R.id.im_wait);
			this.oPBWait	= oHolder.oRootView.findViewById(R.id.pb_wait);
			this.sTag       = sTag;
		}

		@Override
		public void onNoFile()
		{
			Log.d("нет файла");
			oImageWait.setImageResource(R.drawable.smile_sad);
			oPBWait.setVisibility(View.GONE);
		}

		@Override
		public void onStartLoad()
		{
			oImageWait.setVisibility(View.VISIBLE);
			oPBWait.setVisibility(View.VISIBLE);
			// Stamps the image view with the requested file name. Example: if the holder is
			// rebound to theme B while A's picture loads, the tag becomes B's name, and A's result
			// fails the check in onFinishLoad.
			oImage.setTag(sTag);
		}

		@Override
		public void onErrorLoad()
		{
			Log.d("ошибка загрузки");
			oImage.setImageResource(R.drawable.smile_sad);
			oImageWait.setImageResource(R.drawable.logo_transp);
		}

		@Override
		public void onStartDownload()
		{
			if(SettingsExchange.toLog)Log.d("начали загрузку " + sTag);

			Drawable oImageDraw;
			// The two-argument getDrawable that takes a theme exists from API 21; older releases
			// use the one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				oImageDraw = getResources().getDrawable(R.drawable.images_waiting, getActivity().getTheme());
			}
			else
			{
				oImageDraw = getResources().getDrawable(R.drawable.images_waiting);
			}
			oImageWait.setImageDrawable(oImageDraw);
			// Only an Animatable drawable is started; any other drawable is shown still.
			if (oImageDraw instanceof Animatable)
			{
				((Animatable)oImageDraw).start();
			}
		}

		@Override
		public void onFinishLoad(Bitmap oBitmap)
		{
			if(SettingsExchange.toLog)Log.d("загружен файл " + sTag);
			// Only a non-null bitmap whose name still matches the view's tag replaces the wait
			// indicators; otherwise they stay as they are.
			if(oBitmap != null && sTag.equals(oImage.getTag()))
			{
				oImageWait.setVisibility(View.GONE);
				oPBWait.setVisibility(View.GONE);
				oImage.setImageBitmap(oBitmap);
			}
		}
	}

}
