/*
 * List adapter for a contact's call history. It binds PersonalLogBean rows into recycled item
 * views, keeping the child views in a ViewHolder stored in each row's tag. assignment only swaps
 * the list reference, so the caller calls notifyDataSetChanged for the rows to change.
 */
package com.alvano.uchat.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.bean.PersonalLogBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a contact's call history: call type icon, number, where it is from, and time.
 */
public class CallLogAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<PersonalLogBean> list;

	public CallLogAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Starts empty, so the list shows no rows until assignment.
		list = new ArrayList<PersonalLogBean>();
	}

	/**
	 * Keeps the caller's list itself; later changes to it appear after notifyDataSetChanged.
	 */
	public void assignment(List<PersonalLogBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PersonalLogBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without attaching, so the ListView adds the row itself. The holder is kept
			// in the tag, so a recycled row needs no more findViewById calls.
			convertView = mInflater.inflate(R.layout.calllog_list_item, parent, false);
			holder = new ViewHolder();
			holder.call_type = (ImageView) convertView.findViewById(R.id.call_type);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.Attribution = (TextView) convertView.findViewById(R.id.Attribution);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PersonalLogBean pb = list.get(position);
		// Type "1" incoming, "2" outgoing, "3" missed; other types show no icon.
		int icon = 0;
		if ("1".equals(pb.getType())) {
			icon = R.drawable.ic_calllog_incomming_normal;
		} else if ("2".equals(pb.getType())) {
			icon = R.drawable.ic_calllog_outgoing_nomal;
		} else if ("3".equals(pb.getType())) {
			icon = R.drawable.ic_calllog_missed_normal;
		}
		holder.call_type.setBackgroundResource(icon);
		holder.number.setText(pb.getNumber());
		holder.Attribution.setText(pb.getAttribution());
		holder.time.setText(pb.getDate());
		return convertView;
	}

	public final class ViewHolder {
		public ImageView call_type;
		public TextView number;
		public TextView Attribution;
		public TextView time;
	}
}
