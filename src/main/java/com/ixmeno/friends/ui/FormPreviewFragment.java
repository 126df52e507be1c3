/*
 * Shows one saved form as a two-column list: a header, a capped run of replies, and in short mode
 * the form's first questions and its theme. The form comes from the local database when the
 * fragment is created, and fillData rebuilds the list from the database each time it runs.
 * updateData asks the form and reply stores to update behind the swipe-refresh spinner, and
 * fillData runs again on every forms-changed broadcast that matches this form. Taps on the FAB,
 * the header, reply cards and the "more" button all go to onClick, which shares the form, renames
 * it, expands the list or opens a reply. The adapter renders only the shared aItems list, and
 * fillData replaces that list in a runnable posted to the RecyclerView.
 */
package com.ixmeno.friends.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.ixmeno.friends.db.DBFormReplies;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.model.ItemBase;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemFormTheme;
import com.ixmeno.friends.model.ItemQuestion;
import com.ixmeno.friends.model.ItemQuestionUser;
import com.ixmeno.friends.model.ItemReply;
import com.ixmeno.friends.model.ItemViewHeader;
import com.ixmeno.friends.model.ItemViewMore;
import com.ixmeno.friends.model.ItemViewSeparator;
import com.ixmeno.friends.model.ItemViewTitle;
import com.ixmeno.friends.purchase.PurchaseHelper;
import com.ixmeno.friends.ui.base.BaseFragment;
import com.ixmeno.friends.utils.CompatUtilities;
import com.ixmeno.friends.utils.Intents;
import com.ixmeno.friends.utils.SettingsFriends;
import com.ixmeno.friends.utils.ViewUtilities;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.UICommander;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class FormPreviewFragment extends BaseFragment implements View.OnClickListener, PurchaseHelper.IPurchaseResultReceiver {
	
	/**
	 * In short mode, the most reply rows shown before the "more" row is added.
	 */
	private static final int MAX_REPLIES = 4;
	/**
	 * In short mode, the most questions listed.
	 */
	private static final int MAX_QUESTIONS = 8;

	/**
	 * Replaced by each fillData run. The header, theme and reply bindings all read the form's
	 * title, counts, theme and questions from here.
	 */
	private ItemForm oItemForm;

	private RecyclerView oRecyclerView;
	private RecyclerView.Adapter oAdapter;
	private GridLayoutManager oLayoutManager;
	private SwipeRefreshLayout oSwipeContainer;
	private BroadcastReceiver oReceiver;
	
	/**
	 * Set in onCreate but not read anywhere in this class.
	 */
	private int nRepliesToShowMax;
	/**
	 * Starts true. The "more" button sets it to false, which lifts the reply cap and drops the
	 * question and theme sections.
	 */
	private boolean bModeShort = true;

	/**
	 * The adapter's data. It is cleared and refilled only in a runnable posted to the
	 * RecyclerView, so the list does not change during a layout.
	 */
	private ArrayList<ItemBase> aItems = new ArrayList<>();
	private ArrayList<String> aItemsSelected = new ArrayList<>();
	/**
	 * One instance is created in initView and reused by every fillData run, so a header bitmap
	 * loaded once survives later refills and renames.
	 */
	private ItemViewHeader oHeaderItem;
	/**
	 * Read from settings in initView with -1 as the default, and overwritten by onSuccess.
	 */
	private int nDefValue;
	
	private int nUserCode;

	/**
	 * Only "id" is put in the arguments, so initView's reads of "user_code", "form_name" and
	 * "form_date" fall back to 0, the no-name string and the current time.
	 */
	public static Fragment getInstance(int nFormId) {
		Fragment oRes = new FormPreviewFragment();
		Bundle oArgs = new Bundle();
		oArgs.putInt("id", nFormId);
		oRes.setArguments(oArgs);
		return oRes;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Loaded before any view exists because getTitle reads from it.
		oItemForm = DBForms.getInstance(getContext()).getInfo(getArguments().getInt("id"));

		nRepliesToShowMax = MAX_QUESTIONS;
		
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_preview_form, container, false);
	}
	
	@Override
	public void onViewCreated(View view,
			@Nullable Bundle savedInstanceState) {
		
		initView(view);

	}

	@Override
	public void onResume() {
		super.onResume();

		int nColor = CompatUtilities.getColor(getContext(), R.color.color_toolbar_new_form);

		// The host activity must implement both IColorToolbarActivity and IFabActivity, or these
		// casts throw.
		IColorToolbarActivity oActivity = (IColorToolbarActivity) getActivity();
		oActivity.setToolbarColor(nColor);
		FloatingActionButton oFab = ((IFabActivity)getActivity()).getFab();
		oFab.setImageResource(R.drawable.ic_form_share_big);
		oFab.setBackgroundTintList(ColorStateList.valueOf(nColor));
		// The shared FAB is re-pointed at this fragment on each resume, so its clicks reach
		// onClick with the id fab.
		oFab.setOnClickListener(this);
		oFab.show();
	}
	
	@Override
	public void onPause() {
		((IFabActivity)getActivity()).getFab().hide();
		
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		if(oReceiver != null) {
			// Unregisters the receiver registered by initView, so broadcasts stop rebuilding a
			// list whose views are gone.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oReceiver);
		}
		
		super.onDestroyView();
	}

	@Override
	protected String getTitle() {
		return oItemForm.getTitle();
	}
	
	private void initView(View oView) {
		oSwipeContainer = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
		oSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateData();
			}
		});
		// Configure the refreshing colors
		oSwipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
		
		// Stored but not read again in this class.
		nUserCode = getArguments().getInt("user_code", 0);

		String sTitleName = getArguments().getString("form_name", getString(R.string.form_name_noname));
		long nDateCreate = getArguments().getLong("form_date", Dates.getTimeNow());
		oHeaderItem = new ItemViewHeader(sTitleName, nDateCreate);


		final Context oContext = oView.getContext();
		oRecyclerView = (RecyclerView) oView.findViewById(R.id.list);
		oRecyclerView.setHasFixedSize(true);
		
		oLayoutManager = new GridLayoutManager(oContext, 2);
		
		// This lookup reads oAdapter, which is assigned a few lines below. That works because span
		// sizes are only asked for during layout, after setAdapter.
		oLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				
				// replies take half the width, everything else the full row
				int nRes = 2;
				switch (oAdapter.getItemViewType(position)) {
				case ItemReply.VIEW_TYPE:
					nRes = 1;
					break;
				default:
					break;
				}
				return nRes;
			}
		});
		
		oRecyclerView.setLayoutManager(oLayoutManager);

		oAdapter = new NewFormAdapter();
		oRecyclerView.setAdapter(oAdapter);
		
		// fillData puts the current database contents on screen right away. updateData then
		// refreshes the stores, and a later matching broadcast makes the receiver call fillData
		// again.
		nDefValue = SettingsFriends.getIntValue("def_value", -1);

		createAndRegisterReceiver();
		
		updateData();
		
		fillData();
	}
	
	private void createAndRegisterReceiver() {
		oReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Precedence makes this "no form_id extra, OR an extra equal to this form's id". A
				// broadcast without an id refreshes every open preview, and one for another form
				// is ignored.
				if(!intent.hasExtra("form_id") || intent.hasExtra("form_id") 
						&& intent.getIntExtra("form_id", -1) == oItemForm.getId()) {
					Log.d("Received notification");
					fillData();
				}
			}
		};
		
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(oReceiver, new IntentFilter("database.changed.forms"));
	}

	private void updateData() {
		// The spinner changes go through oSwipeContainer.post so they run on the view's UI thread.
		// Each store update has its own try, so an exception in the forms update still lets the
		// replies update run, and the spinner is cleared in either case.
		ExchangeCommander.execute(new Runnable() {
			@Override
			public void run() {
				oSwipeContainer.post(new Runnable() {
					@Override
					public void run() {
						oSwipeContainer.setRefreshing(true);
					}
				});
				try {
					DBForms.getInstance(getContext()).update(oItemForm.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					DBFormReplies.getInstance(getContext()).update(oItemForm.getId());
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
	
	private void fillData() {
		
		UICommander.execute(new Runnable() {
			@Override
			public void run() {
				
				// The new list is built separately from aItems and only swapped in on the UI
				// thread at the end, so the adapter never sees a half-built list.
				final ArrayList<ItemBase> aNewItems = new ArrayList<>(); 
				
				final ItemForm oNewItemForm = DBForms.getInstance(getContext()).getInfo(getArguments().getInt("id"));
				
				aNewItems.add(oHeaderItem);
				
				aNewItems.add(new ItemViewTitle(getString(R.string.form_replies_title)));
				
				int nAddedCounter = 0;
				Cursor oCursor = DBFormReplies.getInstance(getContext()).getCursor(oNewItemForm.getId(), 0, "");
				if(oCursor != null) {
					int nRecCount = oCursor.getCount();
					if(SettingsExchange.toLog) Log.d("found "+nRecCount+" records");
					try {
						if(oCursor.moveToFirst()) {
							do {
								ItemReply oItem = new ItemReply(oCursor);
								if(SettingsExchange.toLog) Log.d("adding to list " + oItem);
								aNewItems.add(oItem);
								nAddedCounter++;
							} while((!bModeShort || nAddedCounter < MAX_REPLIES) && oCursor.moveToNext());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						oCursor.close();
					}

					// The count covers all matching rows, not just the ones added. A 10-row cursor
					// in short mode therefore gets no "no replies" row but does get the "more"
					// row, while exactly 4 rows get neither. A null cursor adds no reply rows, no
					// "no replies" row and no "more" row.
					if(nRecCount == 0) {
						// An empty first title sends the message to the holder's second text view,
						// following the ItemViewTitle binding.
						aNewItems.add(new ItemViewTitle("", getString(R.string.form_replies_no_replies)));
					}
					
					if(bModeShort && nRecCount > MAX_REPLIES) {
						aNewItems.add(new ItemViewMore());
					}
				}
				
				if(bModeShort) {
					aNewItems.add(new ItemViewSeparator());
					
					aNewItems.add(new ItemViewTitle(getString(R.string.form_questions_title)));
					nAddedCounter = 0;
					for(ItemQuestion oQuestion: oNewItemForm.getQuestions()) {
						aNewItems.add(oQuestion);
						nAddedCounter++;
						// Caps the list at MAX_QUESTIONS. A form with 12 questions shows its first
						// 8.
						if(nAddedCounter >= MAX_QUESTIONS) {
							break;
						}
					}
					
					aNewItems.add(new ItemViewSeparator());
					
					aNewItems.add(new ItemViewTitle(getString(R.string.form_theme_title)));
					aNewItems.add(oNewItemForm.getTheme());
				}

				oRecyclerView.post(new Runnable() {
					@Override
					public void run() {
						// The form is swapped here together with the items, so the bindings read
						// the form that the list was built from.
						oItemForm = oNewItemForm;
						aItems.clear();
						
						aItems.addAll(aNewItems);
						
						oAdapter.notifyDataSetChanged();			
					}
				});
			}
		});
		
	}

	@Override
	public void onClick(final View view) {
		
		if(view.getId() == R.id.tv_title_name) {
			
			View oDlgView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_text, null, false);
			final EditText oEdTitle = (EditText) oDlgView.findViewById(R.id.ed_text);
			oEdTitle.setText(oHeaderItem.getTitle());
			oEdTitle.selectAll();
			
			new AlertDialog.Builder(getContext())
				.setCancelable(true)
				.setTitle(R.string.form_name_title)
				.setView(oDlgView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String sNewTitle = oEdTitle.getText().toString();
						// The new title is written to both the header item and the in-memory form,
						// and the header rebinds from the form. Position 0 is always the header
						// because fillData adds it first.
						oHeaderItem.setTitle(sNewTitle);
						oItemForm.setTitle(sNewTitle);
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
				.create().show();
			
			// Posted so the keyboard request runs after the dialog has been shown and the field is
			// attached.
			oEdTitle.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(oEdTitle, InputMethodManager.SHOW_IMPLICIT);
				}
			});
			
		} else if(view.getId() == R.id.fab) {

			Intents.sendShareIntent(getActivity(), oItemForm.getUrl(), oItemForm.getId());
			
		} else if(view.getId() == R.id.btn_more) {
			
			// Clearing short mode and refilling shows every reply and drops the "more" row and the
			// question and theme sections. There is no path in this class that sets it back to
			// true.
			bModeShort = false;
			fillData();
			
		} else {
			
			// Reply cards register their root view as the click target. Their ItemReply tag is set
			// in onBindViewHolder, so walking up to root_item finds the reply even when a child
			// view was tapped.
			final View oItemRoot = ViewUtilities.getParentById(view, R.id.root_item); 
			
			if(oItemRoot != null && oItemRoot.getTag() != null && oItemRoot.getTag() instanceof ItemReply) {
				
				ItemReply oItemReply = (ItemReply) oItemRoot.getTag();
				
				if(SettingsExchange.toLog) Log.d("found " + oItemReply);
				
				Bundle oArgs = new Bundle();
				oArgs.putString("reply_id", oItemReply.getKey());
				oArgs.putInt("form_id", oItemForm.getId());
				
				openFragment(ReplyPreviewFragment.getInstance(oArgs));
				
			}
		}
	}

	private void openFragment(Fragment oFragment) {
			// Replaces the shared content container and pushes a back-stack entry named after the
			// fragment's class, so Back returns to this preview.
			getFragmentManager().beginTransaction()
				.replace(R.id.content, oFragment)
				.addToBackStack(oFragment.getClass().getSimpleName())
				.commit();
	}

	/**
	 * Climbs the parent chain from v and returns the first ItemQuestion tag it finds. It returns
	 * null when the chain ends with no match. The question holders set this tag on their root
	 * views.
	 */
	public ItemQuestion getItemQuestionTag(View v){

	    if( v.getTag()!=null && v.getTag() instanceof ItemQuestion) {
	        return (ItemQuestion)v.getTag();
        }else if( v.getParent()==null )
            return null;

        return getItemQuestionTag((View)v.getParent());
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.preview_form_edit_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == R.id.menu_edit) {
			
			// Archived forms only get an explanation dialog. Any other form opens the question
			// editor keyed by its id.
			if(oItemForm.isArchived()) {
				new AlertDialog.Builder(getContext())
					.setTitle(R.string.forms_archive)
					.setMessage(R.string.form_archive_restrict)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					})
					.create().show();
			} else {
				
				Bundle oArgs = new Bundle();
				oArgs.putInt("form_id", oItemForm.getId());
				
				openFragment(EditFormQuestionsFragment.getInstance(oArgs));
			}
			

			
		}
		// Reached for every item, including after handling the edit item here, so the super call
		// decides the return value.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Finds only the views that each type's layout has, so fields for other types stay null, and
	 * binding must follow nViewType. Reply cards, the header's small image and the "more" button
	 * register the fragment as their click listener, which routes their taps to onClick.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		
		private TextView oTvTitle, oTvTitle2, oTvTitle1, oTvAnswer1, oTvAnswer2, oTvAnswer3;
		private TextView oTvStatReplies, oTvStatShares;
		private EditText  oEdTitle;
		private ImageView oImage, oImageSmall;
		private final int nViewType;
		private final View oRootView;
		
		public ViewHolder(View oView, int nViewType) {
			super(oView);
			oRootView = oView;
			this.nViewType = nViewType;
			
			switch (nViewType) {
			case ItemQuestion.VIEW_TYPE:
				oTvTitle = (TextView) oView.findViewById(R.id.tv_title);
				break;
			case ItemReply.VIEW_TYPE:
				oTvTitle = (TextView) oRootView.findViewById(R.id.tv_title_name);
				oTvTitle1 = (TextView) oRootView.findViewById(R.id.tv_title_date);
				oTvTitle2 = (TextView) oRootView.findViewById(R.id.tv_title_time);
				
				oTvAnswer1 = (TextView) oRootView.findViewById(R.id.tv_answer_sample_1);
				oTvAnswer2 = (TextView) oRootView.findViewById(R.id.tv_answer_sample_2);
				oTvAnswer3 = (TextView) oRootView.findViewById(R.id.tv_answer_sample_3);
				oImage = (ImageView) oRootView.findViewById(R.id.im_image);
				oRootView.setOnClickListener(FormPreviewFragment.this);
				break;
			case ItemFormTheme.VIEW_TYPE:
				oTvTitle = (TextView) oRootView.findViewById(R.id.tv_title);
				oImage = (ImageView) oRootView.findViewById(R.id.im_theme);
				break;
			case ItemQuestionUser.VIEW_TYPE:
				oEdTitle = (EditText) oView.findViewById(R.id.tv_title);
				break;
			case ItemViewTitle.VIEW_TYPE:
				oTvTitle = (TextView) oView.findViewById(R.id.tv_title);
				oTvTitle2 = (TextView) oView.findViewById(R.id.tv_title2);
				break;
			case ItemViewHeader.VIEW_TYPE:
				oTvTitle = (TextView) oView.findViewById(R.id.tv_title_name);
				oTvTitle1 = (TextView) oView.findViewById(R.id.tv_title_date);
				oTvStatReplies = (TextView) oView.findViewById(R.id.tv_stat_replies);
				oTvStatShares = (TextView) oView.findViewById(R.id.tv_stat_shares);
				oImage = (ImageView) oView.findViewById(R.id.im_big);
				oImageSmall = (ImageView) oView.findViewById(R.id.im_small);
				oImageSmall.setOnClickListener(FormPreviewFragment.this);
				break;
			case ItemViewMore.VIEW_TYPE:
				oRootView.findViewById(R.id.btn_more).setOnClickListener(FormPreviewFragment.this);
				break;
			default:
				break;
			}
		}
	}
	
	private class NewFormAdapter extends RecyclerView.Adapter<ViewHolder> {
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int nViewType) {
			
			// Each view type maps to its own layout. Separators get a holder with no view fields
			// because there is nothing to bind.
			int nRes = 0;
			if(nViewType == ItemQuestion.VIEW_TYPE) {
				nRes = R.layout.formin_item_question;
			} else if(nViewType == ItemViewSeparator.VIEW_TYPE) {
				nRes = R.layout.formin_item_separator;
			} else if(nViewType == ItemFormTheme.VIEW_TYPE) {
				nRes = R.layout.formin_item_theme;
			}  else if(nViewType == ItemViewTitle.VIEW_TYPE) {
				nRes = R.layout.form_item_title;
			} else if(nViewType == ItemViewHeader.VIEW_TYPE) {
				nRes = R.layout.form_item_header;
			} else if(nViewType == ItemQuestionUser.VIEW_TYPE) {
				nRes = R.layout.formin_item_question_add;
			} else if(nViewType == ItemReply.VIEW_TYPE) {
				nRes = R.layout.form_item_reply;
			}else if(nViewType == ItemViewMore.VIEW_TYPE) {
				nRes = R.layout.form_item_more;
			}

				View oView = LayoutInflater.from(getContext()).inflate(nRes, parent, false);
				return new ViewHolder(oView, nViewType);
		}

		@Override
		public void onBindViewHolder(final ViewHolder oHolder, int position) {
			
			if(oHolder.nViewType == ItemQuestion.VIEW_TYPE) {
				
				ItemQuestion oItem = (ItemQuestion) aItems.get(position); 

				oHolder.oRootView.setSelected(true);
				oHolder.oRootView.setTag(oItem);
				
				oHolder.oTvTitle.setText(oItem.getTitle());
				
			} else if(oHolder.nViewType == ItemQuestionUser.VIEW_TYPE) {

				ItemQuestionUser oItem = (ItemQuestionUser) aItems.get(position);

				oHolder.oRootView.setSelected(true);
				oHolder.oRootView.setTag(oItem);

				oHolder.oEdTitle.setText(oItem.getTitle());
				
			} else if(oHolder.nViewType == ItemViewTitle.VIEW_TYPE) {
				
				ItemViewTitle oItem = (ItemViewTitle) aItems.get(position);
				
				if(!TextUtils.isEmpty(oItem.getTitle())) {
					if(oItem.getBackgroundColor() != 0) {
						oHolder.oRootView.setBackgroundColor(oItem.getBackgroundColor());
					}
					oHolder.oTvTitle.setText(oItem.getTitle());
					oHolder.oTvTitle.setVisibility(View.VISIBLE);
					oHolder.oTvTitle2.setVisibility(View.GONE);
				} else {
					oHolder.oTvTitle2.setText(oItem.getTitle2());
					oHolder.oTvTitle.setVisibility(View.GONE);
					oHolder.oTvTitle2.setVisibility(View.VISIBLE);
				}
				
			} else if(oHolder.nViewType == ItemViewHeader.VIEW_TYPE) {
				
				ItemViewHeader oItem = (ItemViewHeader) aItems.get(position);
				
				// Title, date and counts come from the current oItemForm, not the header item, so
				// they follow every refill and rename.
				oHolder.oTvTitle.setText(oItemForm.getTitle());
				oHolder.oTvTitle1.setText(oItemForm.getCreated());
				
				String sStatReplies = getString(R.string.stat_count_replies, oItemForm.getReplyCount());
				String sStatShares = getString(R.string.stat_count_shares, oItemForm.getShareCount());

				// From API 24 the two-argument fromHtml is used, in legacy mode; the
				// one-argument form is deprecated there.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					oHolder.oTvStatReplies.setText(Html.fromHtml(sStatReplies, Html.FROM_HTML_MODE_LEGACY));
					oHolder.oTvStatShares.setText(Html.fromHtml(sStatShares, Html.FROM_HTML_MODE_LEGACY));
				} else {
					oHolder.oTvStatReplies.setText(Html.fromHtml(sStatReplies));
					oHolder.oTvStatShares.setText(Html.fromHtml(sStatShares));
				}
				
				// With no bitmap yet, the theme preview is loaded and stored in the shared header
				// item, and the header is rebound. That second bind takes this bitmap branch, so
				// the load is not repeated.
				if (oItem.getBitmap() != null) {
					oHolder.oImage.setImageBitmap(oItem.getBitmap());
					oHolder.oImageSmall.setImageBitmap(oItem.getBitmap());
				} else if(oItemForm.getTheme() != null){
					
					Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oItemForm.getTheme().getPreviewFileName(), new Imaginerium.ILoadCallback() {
						@Override
						public void onStartLoad() {
						}
						
						@Override
						public void onStartDownload() {
						}
						
						@Override
						public void onNoFile() {
						}
						
						@Override
						public void onFinishLoad(Bitmap oBitmap) {
							Log.d("загружен файл картинки шапки");
							
							if(oBitmap != null) {
								oHeaderItem.setBitmap(oBitmap);
								oAdapter.notifyItemChanged(0);
							}
						}
						
						@Override
						public void onErrorLoad() {
						}
					});
				}
				
			} else if(oHolder.nViewType == ItemFormTheme.VIEW_TYPE) {
				
				if(SettingsExchange.toLog) Log.d("pos:"+position+", holder:"+oHolder);
				
				oHolder.oRootView.setSelected(true);
				// The theme row's content also comes from oItemForm, not from the item stored in
				// aItems.
				oHolder.oRootView.setTag(oItemForm.getTheme());
				oHolder.oTvTitle.setText(oItemForm.getTheme().getTitle());

				Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oItemForm.getTheme().getPreviewFileName(), new ImageLoadCallback(oHolder, oItemForm.getTheme().getPreviewFileName()));
				
			} else if(oHolder.nViewType == ItemReply.VIEW_TYPE) {
				
				if(SettingsExchange.toLog) Log.d("pos:"+position+", holder:"+oHolder);
				
				ItemReply oItem = (ItemReply) aItems.get(position);
				
				oHolder.oRootView.setTag(oItem);
				
				String sUserName = oItem.getUserName();
				if(TextUtils.isEmpty(sUserName)) {
					// Falls back to a fixed placeholder name when the reply has no user name.
					sUserName = "Неизвестный пользователь";
				}
				oHolder.oTvTitle.setText(sUserName);
				oHolder.oTvTitle1.setText(oItem.getDate());
				oHolder.oTvTitle2.setText(oItem.getTime());

				// show two consecutive questions picked at random, with this reply's answers; a form
				// with fewer questions shows those it has
				int nQuestions = oItemForm.getQuestions().size();
				// Picks a start index from 0 to n-2. With 5 questions, random*3 rounds to 0
				// through 3, so the pair at worst ends at the last question. With 1 question the
				// index is 0 and only the first text is set. With 0 questions both texts stay
				// null.
				int nAnsNum = (int) Math.round(Math.random()*Math.max(nQuestions - 2, 0)); 
				Spanned sText1 = null;
				if(nQuestions > nAnsNum) {
					ItemQuestion oItemQ_1 = oItemForm.getQuestions().get(nAnsNum);
					sText1 = ViewUtilities.mergeQuestionAndAnswer(String.valueOf(nAnsNum+1)+". ", oItemQ_1, oItem.getAnswers().get(oItemQ_1.getId()));
				}
				
				Spanned sText2 = null;
				if(nQuestions > nAnsNum+1) {
					ItemQuestion oItemQ_2 = oItemForm.getQuestions().get(nAnsNum+1);
					sText2 = ViewUtilities.mergeQuestionAndAnswer(String.valueOf(nAnsNum+2)+". ", oItemQ_2, oItem.getAnswers().get(oItemQ_2.getId()));
				}

				oHolder.oTvAnswer2.setText(sText1);
				oHolder.oTvAnswer3.setText(sText2);

				// Each bind gets a fresh callback tagged with this reply's photo name. That lets a
				// late result for a recycled holder be told apart from the current one.
				Imaginerium.loadImageThroughCache(SettingsExchange.SERVER_PIC, oItem.getUserPhoto(), new ImageLoadCallback(oHolder, oItem.getUserPhoto()));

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
	
	@Override
	public void onSuccess() {
		
		//сделать уникальное для устройства значение
		nDefValue = getActivity().getPackageName().hashCode() + SettingsFriends.getIntValue("user_uid", -1);
		SettingsFriends.setIntValue("def_value", nDefValue);
		
	}

	@Override
	public void onFail() {
	}
	
	/**
	 * Holds one holder's image views. im_wait and pb_wait are looked up by id and may be null when
	 * that layout lacks them.
	 */
	private class ImageLoadCallback implements Imaginerium.ILoadCallback {

		private final ImageView oImage;
		private final View oPBWait;
		private final ImageView oImageWait;
		private final String sTag;
		
		ImageLoadCallback(ViewHolder oHolder, String sTag) {
			oImage = oHolder.oImage;
			oImageWait = (ImageView) oHolder.oRootView.findViewById(R.id.im_wait);
			oPBWait = oHolder.oRootView.findViewById(R.id.pb_wait);
			this.sTag = sTag;
		}
		
		@Override
		public void onStartLoad() {
			if(oImageWait != null) oImageWait.setVisibility(View.VISIBLE);
			if(oPBWait != null) oPBWait.setVisibility(View.VISIBLE);
			// Tags the image with this load's name. onFinishLoad compares against this tag before
			// it shows a bitmap.
			oImage.setTag(sTag);
		}

		@Override
		public void onStartDownload() {
			
			if(SettingsExchange.toLog) Log.d("начали загрузку " + sTag);
			
			Drawable oImageDraw;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				oImageDraw = getResources().getDrawable(R.drawable.images_waiting, getActivity().getTheme());
			} else {
				oImageDraw = getResources().getDrawable(R.drawable.images_waiting);
			}
			// The waiting drawable is started only when it is animatable.
			oImageWait.setImageDrawable(oImageDraw);
			if(oImageDraw instanceof Animatable) {
				((Animatable) oImageDraw).start();
			}
		}

		@Override
		public void onNoFile() {
			Log.d("нет файла");
			oImage.setImageResource(R.drawable.reply_w_no_photo);
			oImageWait.setImageResource(R.drawable.logo_transp);
			if(oPBWait != null) {
				oPBWait.setVisibility(View.GONE);
			}
		}

		@Override
		public void onFinishLoad(Bitmap oBitmap) {
			if(SettingsExchange.toLog) Log.d("загружен файл " + sTag);
			
			// A result is applied only while the image still carries this load's name. A holder
			// rebound to another item has a new tag, so an old load that finishes late is dropped.
			if(oBitmap != null && sTag.equals(oImage.getTag())) {
				if(oImageWait != null) oImageWait.setVisibility(View.GONE);
				if(oPBWait != null) oPBWait.setVisibility(View.GONE);
				oImage.setImageBitmap(oBitmap);
			}
		}
		
		@Override
		public void onErrorLoad() {
			Log.d("ошибка загрузки");
			if(oPBWait != null) {
				oPBWait.setVisibility(View.GONE);
			}
			// Errors and missing files both show the same no-photo and transparent-logo images.
			oImage.setImageResource(R.drawable.reply_w_no_photo);
			oImageWait.setImageResource(R.drawable.logo_transp);
		}
		
	}
}
