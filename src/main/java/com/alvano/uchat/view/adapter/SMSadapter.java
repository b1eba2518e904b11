/*
 * List adapter for the SMS thread list. Each RecentContactBean row shows the contact name for its
 * number, the latest body, a formatted time, and an unread mark. Rows are recycled through a
 * ViewHolder kept in the view's tag. assignment and remove change the list but do not notify, so
 * the caller calls notifyDataSetChanged.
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
import com.alvano.uchat.bean.RecentContactBean;
import com.alvano.uchat.uitl.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the SMS threads: who, latest body, its time, and an unread mark.
 */
public class SMSadapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<RecentContactBean> list;
	private Context context;

	public SMSadapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Empty until assignment, so the list starts with no rows.
		list = new ArrayList<RecentContactBean>();
		this.context = context;
	}

	/**
	 * Stores the caller's list itself; remove changes that same list.
	 */
	public void assignment(List<RecentContactBean> list) {
		this.list = list;
	}

	public void remove(int position) {
		// The adapter keeps the caller's list, so this removes from that list too; it does not
		// redraw on its own.
		list.remove(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public RecentContactBean getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.home_sms_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.read_bo = (ImageView) convertView.findViewById(R.id.read_bo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RecentContactBean rcb = list.get(position);
		// The name is looked up by number on each bind, not stored in the bean.
		holder.name.setText(Tools.getPersonNameByNumber(context, rcb.getNumber()));
		holder.content.setText(rcb.getContent());
		// The raw date is formatted by Tools.getsmsTime when bound.
		holder.time.setText(Tools.getsmsTime(context, rcb.getDate()));
		// read is the thread's count of unread messages.
		holder.read_bo.setVisibility(rcb.getRead() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView content;
		public TextView time;
		public ImageView read_bo;
	}
}
