/*
 * Contact list adapter grouped by the first letter of each sort key. index() builds a
 * letter-to-first-position map that the QuickAlphabeticBar shares by reference. The map is rebuilt
 * in the constructor and after each remove, so the bar always sees current positions. getView
 * shows the letter as a header when it differs from the row above, and loads each contact's photo
 * or a default image.
 */
package com.alvano.uchat.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.bean.ContactBean;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.ui.QuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

/**
 * Binds contacts sorted by sort key. The first row of each letter shows the letter as a header;
 * app users' names are blue. The letter bar gets the first position of each letter.
 */
public class ContactHomeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ContactBean> list;
	private Context context;
	/**
	 * The same map object is handed to the bar once; index() clears and refills it rather than
	 * making a new one, so the bar sees every rebuild.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

	public ContactHomeAdapter(Context context, List<ContactBean> list, QuickAlphabeticBar alpha) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		index();
		alpha.setAlphaIndexer(alphaIndexer);
	}

	/**
	 * Removes by index from the caller's list; the letter positions are recomputed.
	 */
	public void remove(int position) {
		// Changes the caller's list; the caller still calls notifyDataSetChanged.
		list.remove(position);
		index();
	}

	private void index() {
		alphaIndexer.clear();
		// Walking from the end lets lower positions overwrite higher ones, so each letter ends at
		// its first row. Example: keys "a", "b", "B" give A→0 and B→1.
		for (int i = list.size() - 1; i >= 0; i--) {
			alphaIndexer.put(letter(list.get(i).getSortKey()), i);
		}
	}

	/**
	 * The sort key's first character upper-cased, "#" when it is not A to Z.
	 */
	private static String letter(String sortKey) {
		// Example: "zhang" gives "Z", while "1abc", "" and null give "#".
		if (sortKey != null && sortKey.length() > 0) {
			char c = Character.toUpperCase(sortKey.charAt(0));
			if (c >= 'A' && c <= 'Z') {
				return String.valueOf(c);
			}
		}
		return "#";
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ContactBean getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.home_contact_list_item, parent, false);
			holder = new ViewHolder();
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.qcb = (ImageView) convertView.findViewById(R.id.qcb);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContactBean cb = list.get(position);
		holder.name.setText(cb.getDisplayName());
		// Blue for contacts flagged by isColor(), black otherwise, set on every bind so recycled
		// rows do not keep the old color.
		holder.name.setTextColor(cb.isColor() ? Color.BLUE : Color.BLACK);
		holder.number.setText(cb.getPhoneNum());

		// A null photo id is passed as 0.
		Bitmap photo = Tools.getBitmapByphoto(context, cb.getPhotoId() == null ? 0 : cb.getPhotoId());
		if (photo != null) {
			holder.qcb.setImageBitmap(photo);
		} else {
			holder.qcb.setImageResource(R.drawable.touxiang);
		}

		String letter = letter(cb.getSortKey());
		// Rows whose letter matches the row above hide the header. Example: keys "an", "bo", "bu"
		// show "A" at 0, "B" at 1, and none at 2.
		if (position == 0 || !letter.equals(letter(list.get(position - 1).getSortKey()))) {
			holder.alpha.setText(letter);
			holder.alpha.setVisibility(View.VISIBLE);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView alpha;
		public ImageView qcb;
		public TextView name;
		public TextView number;
	}
}
