/*
 * Base for fragments that put their title on the activity each time they resume; subclasses
 * override getTitle(), which defaults to the app name.
 */
package com.ixmeno.friends.ui.base;

import com.ixmeno.friends.R;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsFragment;

/**
 * Базовый фрагмент: его заголовок показывается в активити
 */
abstract public class BaseFragment extends GoogleAnalyticsFragment {

	/**
	 * Заголовок фрагмента, по умолчанию - имя приложения
	 */
	protected String getTitle() {
		return getString(R.string.app_name);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so coming back to this fragment restores its title after another
		// screen changed it.
		getActivity().setTitle(getTitle());
	}
}
