/*
 * Horizontal stacked bar that shows the good, moderate and bad shares of a day in their colours,
 * with rounded caps at both ends. When all shares are zero it draws a single dark rounded bar
 * instead. Values come from the setters or from layout attributes, and each setter requests a
 * redraw.
 */
package com.jalbebex.smartNursery.airPurifier.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalbebex.smartNursery.AppStyleables;
import com.jalbebex.smartnursery.R;

public class AirQualityHistoryView extends View {
	private float goodPercent;
	private float moderatePercent;
	private float badPercent;
	private Paint goodPaint;
	private Paint moderatePaint;
	private Paint badPaint;
	private Paint emptyPaint;
	private float cornerRadius;
	private RectF rect = new RectF();

	public AirQualityHistoryView(Context context) {
		super(context);
		init(null);
	}

	public AirQualityHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AirQualityHistoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		cornerRadius = dpToPx(2);
		goodPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		goodPaint.setColor(getResources().getColor(R.color.air_good));
		moderatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		moderatePaint.setColor(getResources().getColor(R.color.air_moderate));
		badPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		badPaint.setColor(getResources().getColor(R.color.air_bad));

		emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		emptyPaint.setColor(Color.parseColor("#101f49"));
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyleables.Attrs.AirQualityHistoryView);
			// Attribute indices follow the styleable's order: 1 is good, 2 is moderate and 0 is
			// bad, each defaulting to 0.
			setGoodPercent(a.getFloat(1, 0.0f));
			setModeratePercent(a.getFloat(2, 0.0f));
			setBadPercent(a.getFloat(0, 0.0f));
			a.recycle();
		}
	}

	public void setGoodPercent(float value) {
		this.goodPercent = value;
		invalidate();
	}

	public void setModeratePercent(float value) {
		this.moderatePercent = value;
		invalidate();
	}

	public void setBadPercent(float value) {
		this.badPercent = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float vpadding = dpToPx(3);
		// One percent of the width after reserving 3dp, half of it inset at each end. At density 1
		// with a 203px view, 1% is 2px, so shares of 50/30/20 draw good at 1.5–101.5, moderate at
		// 101.5–161.5 and bad at 161.5–201.5.
		float width = (getWidth() - vpadding) / 100.0f;
		float left = 0;
		float right = 0;
		float goodWidth = width * goodPercent;
		float moderateWidth = width * moderatePercent;
		float badWidth = width * badPercent;
		if (goodWidth == 0 && moderateWidth == 0 && badWidth == 0) {
			rect.set(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(rect, cornerRadius,cornerRadius, emptyPaint);
		} else {

			// The left cap takes the colour of the first non-zero share, checked in good,
			// moderate, bad order.
			Paint gradientStart = goodPaint;
			if (goodWidth > 0) {
				gradientStart = goodPaint;
			} else if (moderateWidth > 0) {
				gradientStart = moderatePaint;
			} else if (badWidth > 0) {
				gradientStart = badPaint;
			}
			// The caps are 6dp-wide rounded rectangles. The square segments drawn afterwards
			// overlap their inner part, so mainly the rounded outer ends show.
			rect.set(0, 0, 2 * vpadding, getHeight());
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, gradientStart);

			// The right cap takes the colour of the last non-zero share.
			Paint gradientEnd = badPaint;
			if (badWidth > 0) {
				gradientEnd = badPaint;
			} else if (moderateWidth > 0) {
				gradientEnd = moderatePaint;
			} else if (goodWidth > 0) {
				gradientEnd = goodPaint;
			}
			rect.set(getWidth() - 2 * vpadding, 0, getWidth(), getHeight());
			canvas.drawRoundRect(rect, cornerRadius,cornerRadius, gradientEnd);


			left = vpadding / 2;
			right = vpadding / 2 + goodWidth;
			// Each right edge is clamped to 1.5dp inside the view when the shares sum past 100.
			if (right >= getWidth()) {
				right = getWidth() - vpadding / 2;
			}
			rect.set(left, 0, right, getHeight());
			canvas.drawRect(rect, goodPaint);

			// Each segment starts where the previous one ended, so a zero share draws an empty
			// rectangle.
			left = right;
			right = goodWidth + moderateWidth + vpadding / 2;
			if (right >= getWidth()) {
				right = getWidth() - vpadding / 2;
			}
			rect.set(left, 0, right, getHeight());
			canvas.drawRect(rect, moderatePaint);

			left = right;
			right = goodWidth + moderateWidth + badWidth + vpadding / 2;
			if (right >= getWidth()) {
				right = getWidth() - vpadding / 2;
			}
			rect.set(left, 0, right, getHeight());
			canvas.drawRect(rect, badPaint);
		}
	}

	private float dpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
