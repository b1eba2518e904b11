package com.alvano.uchat.view.adapter;

import android.content.Context;

import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.view.ui.QuickAlphabeticBar;

import java.util.List;

/**
 * The app users' contact list: the same rows as the home contact list.
 */
public class UchatAdapter extends ContactHomeAdapter {

	public UchatAdapter(Context context, List<ContactBean> list, QuickAlphabeticBar alpha) {
		super(context, list, alpha);
	}
}
