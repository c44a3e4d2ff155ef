/*
 * Exercises CheckGroup with a CheckOptionWrapper in single and multiple choice mode. Taps go
 * through performItemClick on the main thread, followed by a new layout so the rows show the
 * wrapper's state. The shown state is read from the first child of each row as a CheckView, and
 * every position the change listener reports is collected in reported. In single choice a tap
 * moves the only check and is reported, while putting a new state in by code reports nothing; in
 * multiple choice a tap flips only that option.
 */
package com.pelrelio.widget.checkBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelrelio.widget.checkBox.option.CheckOptionWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckGroupTest {

    private CheckGroup group;
    /**
     * Holds positions in the order the listener fired; JUnit builds a fresh instance per test, so
     * it starts empty.
     */
    private final List<Integer> reported = new ArrayList<>();

    private void showOptions(final CheckOptionWrapper wrapper) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                // Built in code with a null AttributeSet.
                group = new CheckGroup(RuntimeEnvironment.getApplication(), null);
                group.setOnChangeListener(new CheckGroup.OnCheckChangeListener() {
                    @Override
                    public void onCheckChanged(AdapterView<?> parent, View view, int position) {
                        reported.add(position);
                    }
                });
                group.setOptionWrapper(wrapper);
                // Without a measure and layout pass the group has no child rows for getChildAt to
                // return.
                layout();
            }
        });
    }

    private void layout() {
        // Exactly 480 wide with an unspecified height, so the group measures to its content, and
        // layout uses that height so every row is placed.
        group.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        group.layout(0, 0, 480, group.getMeasuredHeight());
    }

    private void tap(final int position) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                // The position is passed as both position and id; the layout afterwards rebinds
                // the rows to the changed wrapper.
                group.performItemClick(group.getChildAt(position), position, position);
                layout();
            }
        });
    }

    private boolean shownChecked(int position) {
        // Expects each row to be a ViewGroup whose first child is a CheckView; a different row
        // layout makes these casts fail.
        return ((CheckView) ((ViewGroup) group.getChildAt(position)).getChildAt(0)).isChecked();
    }

    @Test
    public void singleChoiceTapChecksOnlyTheTappedOptionAndReadBackStaysSilent() {
        // With true only one option may be checked, as the asserts below show; the no-argument
        // wrapper in the other test allows several.
        CheckOptionWrapper wrapper = new CheckOptionWrapper(true);
        wrapper.setOptions(Arrays.asList("on", "off"));
        wrapper.setCheckedPositions(new Integer[]{1});
        showOptions(wrapper);
        assertEquals(2, group.getChildCount());
        assertFalse(shownChecked(0));
        assertTrue(shownChecked(1));
        // Setting the initial checked positions before display fires no listener call.
        assertTrue(reported.isEmpty());

        tap(0);
        assertEquals(Arrays.asList(0), reported);
        assertTrue(wrapper.isChecked(0));
        assertFalse(wrapper.isChecked(1));
        assertTrue(shownChecked(0));
        assertFalse(shownChecked(1));

        // Checking position 1 and unchecking 0 puts back the starting state; binding it again must
        // not add a report, so the size stays 1.
        wrapper.setCheckedPositions(new Integer[]{1});
        wrapper.setUncheckedPosition(0);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                group.setOptionWrapper(wrapper);
                layout();
            }
        });
        assertEquals(1, reported.size());
        assertFalse(shownChecked(0));
        assertTrue(shownChecked(1));
    }

    @Test
    public void multipleChoiceTapFlipsOnlyTheTappedOption() {
        CheckOptionWrapper wrapper = new CheckOptionWrapper();
        wrapper.setOptions(Arrays.asList("a", "b", "c"));
        wrapper.setCheckedPositions(new Integer[]{0, 2});
        showOptions(wrapper);

        // Tapping 2 unchecks it and tapping 1 checks it while 0 stays untouched, leaving {0, 1}
        // checked and reports in tap order.
        tap(2);
        tap(1);
        assertEquals(Arrays.asList(2, 1), reported);
        assertTrue(wrapper.isChecked(0));
        assertTrue(wrapper.isChecked(1));
        assertFalse(wrapper.isChecked(2));
        assertFalse(shownChecked(2));
    }
}
