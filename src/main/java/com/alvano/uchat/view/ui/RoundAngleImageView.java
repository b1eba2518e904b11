/*
 * Clips the image to a rounded rectangle that covers the whole view, with corner radii taken from
 * layout attributes. Each onDraw rebuilds the one reused path from the current size, so a resized
 * view needs no extra call.
 */
package com.alvano.uchat.view.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvano.uchat.R;

/**
 * ImageView drawn with rounded corners of roundWidth x roundHeight (attrs, default 5dp).
 */
public class RoundAngleImageView extends ImageView {

	private float roundWidth;
	private float roundHeight;
	private Path path = new Path();
	private RectF rect = new RectF();

	public RoundAngleImageView(Context context) {
		this(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default radius is 5dp converted to pixels; at density 2.0 that is 10px on each axis.
		float def = 5 * context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, def);
		roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, def);
		// The TypedArray has to be recycled once both dimensions have been read.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw because getWidth() and getHeight() may have changed
		// since the last one.
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		// save/restore limits the clip to this view's own drawing, so anything drawn on the canvas
		// afterwards is not cut off at the rounded corners.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
