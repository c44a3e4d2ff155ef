/*
 * The wrapper owns the options and their checked state, and the inner adapter draws one PwCheckBox
 * row per option from it. On a tap the wrapper updates its state first, then the adapter is told
 * to redraw every row, then the listener is called. With no wrapper the list is empty and taps are
 * ignored.
 */
package com.pelrelio.widget.checkBox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelrelio.widget.checkBox.option.CheckOptionWrapper;

/** A list of checkable options; a tap checks the option as its wrapper says and tells the listener. */
public class CheckGroup extends ListView {
    public interface OnCheckChangeListener {
        void onCheckChanged(AdapterView<?> parent, View view, int position);
    }

    private CheckOptionWrapper wrapper;
    private OnCheckChangeListener listener;
    private final OptionAdapter adapter = new OptionAdapter();

    public CheckGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (wrapper == null) {
                    return;
                }
                // The wrapper alone decides the new checked state; the list only redraws
                // afterwards to show it.
                wrapper.click(position);
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onCheckChanged(parent, view, position);
                }
            }
        });
    }

    public void setOptionWrapper(CheckOptionWrapper wrapper) {
        this.wrapper = wrapper;
        adapter.notifyDataSetChanged();
    }

    public void setOnChangeListener(OnCheckChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with a huge size makes the list measure its rows and take their full
        // height instead of scrolling. The value is shifted right by 2 because the top two bits of
        // a measure spec hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    private class OptionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return wrapper == null ? 0 : wrapper.getOptions().size();
        }

        @Override
        public Object getItem(int position) {
            return wrapper.getOptions().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PwCheckBox row = (PwCheckBox) convertView;
            if (row == null) {
                row = new PwCheckBox(getContext());
                // Making rows non-clickable lets the tap reach the list's item click handler
                // instead of being consumed by the row.
                row.setOnClickListener(null);
                row.setClickable(false);
            }
            // Every bind resets the shape, the check state and the text, so a reused row never
            // shows another option's state. The shape is a circle for single choice and a square
            // otherwise.
            row.setShape(wrapper.isSingleChoice() ? CheckView.SHAPE_CIRCLE : CheckView.SHAPE_SQUARE);
            row.setChecked(wrapper.isChecked(position));
            row.setText(wrapper.getOptions().get(position));
            return row;
        }
    }
}
