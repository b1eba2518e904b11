/*
 * Dial page: each key appends its character to the number field, delete drops the last character,
 * and the call button starts Callphone for a result with the dialled number and the contact name.
 * The number and name fields carry state from that click to onActivityResult, which on RESULT_OK
 * writes an outgoing call log entry and reloads the list. loadCallLog is the one reload path, used
 * at view creation, after a call, and from MyChatHandler, which the fragment registers with the
 * application so other components can post what 1 or 54321 to it.
 */
package com.alvano.uchat.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.service.TelServices;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.adapter.PhoneLogAdapter;

/**
 * Dial tab: a dial pad that calls through Callphone, above the system call log.
 */
public class DialFragment extends Fragment {

	/**
	 * KEY_IDS[i] must line up with the character at KEYS index i: index 10 (dialx) appends "*",
	 * index 11 (dialj) appends "#". Both hold 12 entries, and a key added to one needs its partner
	 * in the other.
	 */
	private static final int[] KEY_IDS = { R.id.dialNum0, R.id.dialNum1, R.id.dialNum2, R.id.dialNum3, R.id.dialNum4,
			R.id.dialNum5, R.id.dialNum6, R.id.dialNum7, R.id.dialNum8, R.id.dialNum9, R.id.dialx, R.id.dialj };
	private static final String KEYS = "0123456789*#";

	private View root;
	private EditText num_input;
	private PhoneLogAdapter adapter;
	private UchatApp application;
	/**
	 * The number and name last dialled, for the call log entry written in onActivityResult.
	 */
	private String number, name;

	/**
	 * what 1 and 54321 reload the call log.
	 */
	public final class MyChatHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1 || msg.what == 54321) {
				loadCallLog();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.home_dial_page, container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		application = (UchatApp) getActivity().getApplication();
		// A new handler is set on each view creation, so the application's chat handler always
		// reaches the loadCallLog of the latest view.
		application.setChatHandler(new MyChatHandler());

		num_input = (EditText) root.findViewById(R.id.num_input);
		for (int i = 0; i < KEY_IDS.length; i++) {
			// Taken as a final local in each pass, so each listener keeps its own character rather
			// than the loop index.
			final String key = KEYS.substring(i, i + 1);
			root.findViewById(KEY_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					num_input.append(key);
				}
			});
		}

		root.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable text = num_input.getText();
				// An empty field is left as is; otherwise one character goes from the end, e.g.
				// "123" becomes "12".
				if (text.length() > 0) {
					text.delete(text.length() - 1, text.length());
				}
			}
		});

		//拨打电话
		root.findViewById(R.id.phone_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				number = num_input.getText().toString();
				// An empty field starts nothing and leaves the last number and name in place.
				if (number.length() > 0) {
					name = Tools.getPersonNameByNumber(getActivity(), number);
					Intent intent = new Intent(getActivity(), Callphone.class);
					intent.putExtra("number", number);
					intent.putExtra("name", name);
					intent.putExtra("call", "2");
					// onActivityResult checks only resultCode, not this request code 1.
					startActivityForResult(intent, 1);
				}
			}
		});

		adapter = new PhoneLogAdapter(getActivity());
		((ListView) root.findViewById(R.id.call_log_list)).setAdapter(adapter);
		// First load, once the adapter is attached to the list.
		loadCallLog();
	}

	/**
	 * Runs the call log query, then hands the application's phone log list to the adapter and
	 * redraws the rows.
	 */
	private void loadCallLog() {
		TelServices.initCallLogQurey();
		adapter.assignment(application.getPhoneLogBeanList());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// The result Uri's text is the connected time in ms; the log keeps whole seconds.
		if (resultCode == Activity.RESULT_OK) {
			// Example: a Uri text of "65432" gives 65 seconds; the division drops the 432 ms. The
			// entry uses the number and name stored at the last call click.
			Contactinfo.insertCallLog(getActivity(), number, name, Long.parseLong(i.getData().toString()) / 1000, CallLog.Calls.OUTGOING_TYPE, "0");
			loadCallLog();
		}
	}
}
