/*
 * List adapter for a contact's phone numbers. It binds each PersonalBean's number and where it is
 * from into recycled rows that keep their views in a ViewHolder. assignment swaps the list
 * reference, and the caller calls notifyDataSetChanged.
 */
package com.alvano.uchat.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.bean.PersonalBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a contact's numbers with where each is from.
 */
public class ContactAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<PersonalBean> list;

	public ContactAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Empty until assignment, so getCount starts at 0.
		list = new ArrayList<PersonalBean>();
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void assignment(List<PersonalBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PersonalBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without attaching; the holder is kept in the tag for reuse.
			convertView = mInflater.inflate(R.layout.personal_contact_item, parent, false);
			holder = new ViewHolder();
			holder.phone_num = (TextView) convertView.findViewById(R.id.phone_num);
			holder.Attribution = (TextView) convertView.findViewById(R.id.Attribution);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PersonalBean pb = list.get(position);
		holder.phone_num.setText(pb.getPhoneNum());
		holder.Attribution.setText(pb.getAttribution());
		return convertView;
	}

	public final class ViewHolder {
		public TextView phone_num;
		public TextView Attribution;
	}
}
