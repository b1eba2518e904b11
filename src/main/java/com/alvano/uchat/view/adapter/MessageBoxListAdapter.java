/*
 * Adapter for a message thread. Each row shows one MessageBean either as the user's own bubble
 * (type "2") or as the other party's bubble, with a time label unless show is "0". Rows are
 * disabled for the list itself, so all interaction goes through listeners added to the visible
 * bubble layout. A long press on a bubble highlights its text and opens an options dialog, in
 * which only the copy entry does anything.
 */
package com.alvano.uchat.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.bean.MessageBean;
import com.alvano.uchat.uitl.Tools;

import java.util.List;

public class MessageBoxListAdapter extends BaseAdapter {

	private static final String TAG = null;
	private Context ctx;
	/**
	 * Dialog entries in order: forward, copy, delete, view detail. Only index 1 (copy) is handled
	 * in showListDialog.
	 */
	private String[] newtan;
	private LayoutInflater vi;
	private List<MessageBean> mbList;

	public MessageBoxListAdapter(Context context, List<MessageBean> mbList) {
		this.ctx = context;
		this.vi = LayoutInflater.from(ctx);
		this.mbList = mbList;
		newtan = new String[] { ctx.getString(R.string.forward),
				ctx.getString(R.string.copytext), ctx.getString(R.string.delete),
				ctx.getString(R.string.viewdetail) };
	}

	@Override
	public int getCount() {
		return mbList.size();
	}

	@Override
	public Object getItem(int position) {
		return mbList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes rows unselectable as list items, so only the
		// bubble listeners react to touches.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = vi.inflate(R.layout.list_say_he_item, null);

			holder = new ViewHolder();
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			holder.tvText = (TextView) convertView.findViewById(R.id.messagedetail_row_text);
			holder.meText = (TextView) convertView.findViewById(R.id.me_text);

			holder.layouth = (LinearLayout) convertView.findViewById(R.id.layout_hbj);
			holder.layoutm = (LinearLayout) convertView.findViewById(R.id.layout_mbj);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MessageBean mb = mbList.get(position);
		// Type "2" shows the right-hand bubble and hides the other. The listeners go on whichever
		// layout is visible, so a reused row is rebound each time.
		if (mb.getType().equalsIgnoreCase("2")) {
			holder.layouth.setVisibility(View.GONE);
			holder.layoutm.setVisibility(View.VISIBLE);
			holder.meText.setText(mb.getText());
			addListener(holder.meText, holder.layoutm, mb);
		} else {
			holder.layouth.setVisibility(View.VISIBLE);
			holder.layoutm.setVisibility(View.GONE);
			holder.tvText.setText(mb.getText());
			addListener(holder.tvText, holder.layouth, mb);
		}

		if (mb.getShow().equals("0")) {
			holder.tvTime.setVisibility(View.GONE);
		} else {
			// The stored date string is parsed as a long before formatting, so it must hold only
			// digits.
			holder.tvTime.setText(Tools.getDatefromTime(ctx,
					Long.parseLong(mb.getDate())));
			holder.tvTime.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void addListener(final TextView tvText, final LinearLayout layout_bj,
			final MessageBean mb) {
		// The empty click listener only makes the layout clickable.
		layout_bj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		layout_bj.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				tvText.setTextColor(Color.WHITE);
				showListDialog(newtan, mb);
				return true;
			}
		});
		layout_bj.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move turn the text white, and any other action (such as up or cancel)
				// turns it back to black. Returning false lets the long-click listener still fire.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					tvText.setTextColor(Color.WHITE);
					break;

				default:
					tvText.setTextColor(Color.BLACK);
					break;
				}
				return false;
			}
		});
	}

	private void showListDialog(String[] items, final MessageBean mb) {
		new AlertDialog.Builder(ctx).setTitle(R.string.msgopt).setItems(items,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 1:
							// Uses the older android.text.ClipboardManager to put the message text
							// on the clipboard.
							ClipboardManager cmb = (ClipboardManager) ctx
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(mb.getText());
							break;
						}
					}
				}).show();
	}

	public class ViewHolder {
		public TextView tvTime;
		public TextView tvText;
		public TextView meText;
		public LinearLayout layouth;
		public LinearLayout layoutm;
	}
}
