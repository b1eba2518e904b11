package com.alvano.uchat.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvano.uchat.R;

/**
 * Pull-to-refresh ListView. The header (R.layout.head) is hidden above the first row by a
 * negative top padding. Pulling down while the first row is shown and releasing once the pull,
 * divided by RATIO, reaches the header's height calls onRefresh() once; the header then stays
 * shown until onRefreshComplete().
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** Finger distance per pixel of header shown. */
	private static final int RATIO = 2;

	private View headView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private int headContentHeight;
	private int state = DONE;
	private boolean recording;
	private int startY;
	private OnRefreshListener refreshListener;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		addHeaderView(headView, null, false);
		showState(DONE, 0);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		showState(DONE, 0);
	}

	/**
	 * Watches every touch here rather than in onTouchEvent, because a row that handles touches
	 * itself takes the ACTION_DOWN before the list sees it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (refreshListener != null) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				recording = getFirstVisiblePosition() == 0;
				startY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!recording && getFirstVisiblePosition() == 0) {
					recording = true;
					startY = y;
				}
				if (recording && state != REFRESHING) {
					int pull = (y - startY) / RATIO;
					if (pull <= 0) {
						showState(DONE, 0);
					} else if (pull < headContentHeight) {
						showState(PULL_TO_REFRESH, pull);
					} else {
						showState(RELEASE_TO_REFRESH, pull);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recording = false;
				if (state == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
					showState(REFRESHING, headContentHeight);
					refreshListener.onRefresh();
				} else if (state != REFRESHING) {
					showState(DONE, 0);
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * shown is how many pixels of the header are pulled into view.
	 */
	private void showState(int newState, int shown) {
		state = newState;
		headView.setPadding(0, shown - headContentHeight, 0, 0);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == RELEASE_TO_REFRESH) {
			tipsTextView.setText("松开加载更多");
		} else if (state == REFRESHING) {
			tipsTextView.setText("正在加载...");
		} else {
			tipsTextView.setText("下拉加载更多");
		}
	}
}
