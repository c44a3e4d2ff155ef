/*
 * Builds a horizontal check box from a CheckView followed by a TextView label, sized and styled
 * from XML attributes, on a background drawable. When clickable, a click toggles the CheckView and
 * reports the new state to checkedListener. applyChecked and setChecked also report to the
 * listener, while updateCheckView changes the CheckView without calling it.
 */
package com.pelrelio.widget.checkBox;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;

public class PwCheckBox extends LinearLayout {
	private CheckView checkView;
	private TextView label;
	/**
	 * 10 dp in pixels, used as the default label spacing and as half the default image size.
	 */
	public int defaultPadding;

	private OnCheckedChangeListener checkedListener;

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(PwCheckBox r, boolean checked);
	}

	/**
	 * Used to read android:clickable straight from the raw attribute set, apart from the widget's
	 * own styleable.
	 */
	protected final String androidNamespace = "http://schemas.android.com/apk/res/android";

	public PwCheckBox(Context context) {
		this(context, null);
	}

	public PwCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.checkbtn);
		defaultPadding = dpToPx(context, 10);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		// A null attribute set, as from the one-argument constructor, defaults to clickable.
		boolean clickable = attrs == null ? true : attrs.getAttributeBooleanValue(androidNamespace,
				"clickable", true);
		// Passing the current padding back through the override replaces every zero side with 10
		// dp.
		setPadding(this.getPaddingLeft(), this.getPaddingTop(),
				this.getPaddingRight(), this.getPaddingBottom());
		setClickable(clickable);
		// Values are read by index, so the indices must match the attribute order in
		// R.styleable.PwCheckBox.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PwCheckBox);
		String text = a.getString(0);
		int textColor = a.getColor(1, 0xff000000);
		// The default 15 dp is already in pixels, so the label gets it with COMPLEX_UNIT_PX to
		// avoid scaling it twice.
		float textSize = a.getDimension(2,
				dpToPx(context, 15));
		int interval = a.getDimensionPixelOffset(3,
				defaultPadding);
		int imageWidth = a.getDimensionPixelOffset(10,
				defaultPadding * 2);
		int imageHeight = a.getDimensionPixelOffset(11,
				defaultPadding * 2);

		a.recycle();

		LayoutParams imageParams = new LayoutParams(imageWidth, imageHeight);
		checkView = new CheckView(context, attrs);
		LayoutParams textParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		label = new TextView(context);
		textParams.leftMargin = interval;
		label.setLayoutParams(textParams);
		label.setText(text);
		label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
				textSize);
		label.setTextColor(textColor);

		addView(checkView, imageParams);
		addView(label, textParams);
		// The click listener is attached only when the box is clickable at construction.
		if (isClickable()) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkView.toggle(true);
					if (checkedListener != null) {
						checkedListener.onCheckedChanged(PwCheckBox.this, checkView.isChecked());
					}
				}
			});
		}
	}

	public int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round; for example 10 dp at density 1.5 gives 15.5, then
		// 15 px.
		return (int) (dp * scale + 0.5f);
	}

	public void updateCheckView(boolean checked) {
		checkView.toggle(checked);
	}

	/**
	 * The listener is called whether notify is true or false; the flag only reaches CheckView.
	 */
	public void applyChecked(boolean checked, boolean notify) {
		checkView.setChecked(checked, notify);
		if (checkedListener != null) {
			checkedListener.onCheckedChanged(this, checkView.isChecked());
		}
	}

	public boolean isChecked() {
		return checkView.isChecked();
	}

	public void setChecked(boolean checked) {
		applyChecked(checked, false);
	}

	public void setCheckedColor(int color) {
		checkView.setCheckedColor(color);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedListener = listener;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Zero means use the default, so a side can't be set to zero; setPadding(0, 4, 0, 4) at
		// density 2 gives 20, 4, 20, 4.
		int defaultPadding = dpToPx(getContext(), 10);
		left = left == 0 ? defaultPadding : left;
		top = top == 0 ? defaultPadding : top;
		right = right == 0 ? defaultPadding : right;
		bottom = bottom == 0 ? defaultPadding : bottom;
		super.setPadding(left, top, right, bottom);
	}

	public void setShape(int index) {
		checkView.setShape(index);
	}

	public void setText(CharSequence text) {
		label.setText(text);
	}
}
