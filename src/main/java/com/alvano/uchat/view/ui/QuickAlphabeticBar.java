package com.alvano.uchat.view.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvano.uchat.R;

import java.util.HashMap;

/**
 * Letter bar beside a contact list: "#", "A".."Z" top to bottom. Touching a letter selects the
 * first row of that letter (from the adapter's indexer) and shows the letter in an overlay.
 */
public class QuickAlphabeticBar extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private TextView overlay;
	private ListView list;
	private int hight;
	private HashMap<String, Integer> alphaIndexer;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Overlay R.id.fast_position inside the fragment's root view. */
	public void init(View root) {
		overlay = (TextView) root.findViewById(R.id.fast_position);
		overlay.setVisibility(View.GONE);
	}

	/** Overlay R.id.fast_position2 of the activity. */
	public void init(Activity ctx) {
		overlay = (TextView) ctx.findViewById(R.id.fast_position2);
		overlay.setVisibility(View.GONE);
	}

	public void setListView(ListView list) {
		this.list = list;
	}

	/** 0 means: use the view's own height when touched. */
	public void setHight(int hight) {
		this.hight = hight;
	}

	/** Letter to the adapter position of its first row. */
	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int h = hight > 0 ? hight : getHeight();
		int idx = (int) (event.getY() / h * LETTERS.length);
		idx = Math.max(0, Math.min(LETTERS.length - 1, idx));
		String letter = LETTERS[idx];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			overlay.setText(letter);
			overlay.setVisibility(View.VISIBLE);
			Integer position = alphaIndexer.get(letter);
			if (position != null) {
				list.setSelection(position + list.getHeaderViewsCount());
			}
			break;
		default:
			overlay.setVisibility(View.GONE);
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float slot = (float) getHeight() / LETTERS.length;
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(slot * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, slot * (i + 0.8f), paint);
		}
	}
}
