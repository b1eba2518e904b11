/*
 * Adapter for the call-log list of one contact. Each PhoneLogBean becomes a row with a time, a
 * call-type icon and a duration label chosen by its type code. assignment stores the caller's list
 * reference itself, so add and remove change that same list. None of these methods call
 * notifyDataSetChanged.
 */
package com.alvano.uchat.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.bean.PhoneLogBean;

import java.util.ArrayList;
import java.util.List;

public class PhoneLogAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<PhoneLogBean> list;
	private List<PhoneLogBean> allContactList;
	private Context context;

	public PhoneLogAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		list = new ArrayList<PhoneLogBean>();
		this.context = context;
	}

	/**
	 * Both fields point at the given list, with no copy, replacing the empty list made in the
	 * constructor.
	 */
	public void assignment(List<PhoneLogBean> list) {
		allContactList = list;
		this.list = allContactList;
	}

	public void add(PhoneLogBean ci) {
		list.add(ci);
	}

	/**
	 * Removes by index, not by bean id.
	 */
	public void remove(int id) {
		list.remove(id);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PhoneLogBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.phonelog_list_item, parent, false);
			holder = new ViewHolder();
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.call_type = (ImageView) convertView.findViewById(R.id.call_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PhoneLogBean pb = list.get(position);
		holder.time.setText(pb.getDate());
		// Colours are reset to black on every bind because a missed-call row turns them red and
		// views are recycled.
		holder.time.setTextColor(Color.BLACK);
		holder.duration.setTextColor(Color.BLACK);
		String dur = pb.getDuration();
		// Type "1" is incoming, "2" outgoing and "3" missed. For example, type "1" with duration
		// "45" reads "呼入45秒", and type "2" with "0" reads "未接通". Any other type leaves the icon
		// and duration text as the reused row had them.
		if (pb.getType().equals("1")) {
			holder.call_type.setBackgroundResource(R.drawable.ic_calllog_incomming_normal);
			holder.duration.setText("呼入" + dur + "秒");
		} else if (pb.getType().equals("2")) {
			holder.call_type.setBackgroundResource(R.drawable.ic_calllog_outgoing_nomal);
			if (dur.equals("0")) {
				holder.duration.setText("未接通");
			} else {
				holder.duration.setText("呼出" + dur + "秒");
			}
		} else if (pb.getType().equals("3")) {
			holder.call_type.setBackgroundResource(R.drawable.ic_calllog_missed_normal);
			holder.duration.setText("响铃" + pb.getDuration() + "秒");
			holder.time.setTextColor(Color.RED);
			holder.duration.setTextColor(Color.RED);
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView duration;
		public TextView time;
		public ImageView call_type;
	}
}
