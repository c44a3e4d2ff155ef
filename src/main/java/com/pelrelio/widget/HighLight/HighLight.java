/*
 * Draws a dimmed overlay over a parent view, cuts a bordered hole over each registered target and
 * places an inflated tip layout next to each hole. Callers set options through the chained
 * setters, register targets with addHighLight, then call show(). show() picks the parent, measures
 * each target in the parent's coordinates, asks that target's callback for tip margins, and adds
 * the tips and the overlay to the parent. The inner Overlay reads the outer border fields each
 * time it draws, and its touch handling calls remove(). remove() detaches the overlay and clears
 * the targets so show() can run again.
 */
package com.pelrelio.widget.HighLight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Guide overlay: dims the anchor, cuts out the target views with a border and shows a tip layout beside each. */
public class HighLight {
    public enum BorderStyle {
        FULL_LINE, DASH_LINE
    }

    public interface HighLightListener {
        void onClick();
    }

    /** Gets the target's rectangle in the anchor and its margins to the anchor's right and bottom edges. */
    public interface HighLightLayoutCallback {
        /**
         * rightMargin and bottomMargin are the gaps from the target's right and bottom edges to
         * the parent's. For example, a parent 1080 wide and a rect.right of 900 give a rightMargin
         * of 180. The callback writes the tip's margins into options.
         */
        void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLightOptions options);
    }

    /**
     * Any right or bottom value other than zero moves the tip's gravity to that edge in show().
     */
    public static class HighLightOptions {
        public float leftMargin;
        public float topMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    private static class Target {
        View view;
        int layoutId;
        HighLightLayoutCallback callback;
    }

    private final Activity activity;
    private final List<Target> targets = new ArrayList<>();
    private View anchor;
    private boolean clickOutside;
    private boolean shake;
    private boolean showAnimation;
    /**
     * When true the overlay consumes touches. When false, onTouchEvent returns false on
     * ACTION_DOWN, so Android stops sending that gesture to the overlay, and removal has to happen
     * on the down event.
     */
    private boolean intercept = true;
    private BorderStyle borderStyle = BorderStyle.FULL_LINE;
    /**
     * Given in dp; onDraw multiplies it by the display density.
     */
    private float borderWidth = 1f;
    private int borderColor = Color.WHITE;
    private HighLightListener listener;
    private Overlay overlay;

    public HighLight(Activity activity) {
        this.activity = activity;
    }

    public HighLight clickOutside(boolean clickOutside) {
        this.clickOutside = clickOutside;
        return this;
    }

    public HighLight shakeAnimation(boolean shake) {
        this.shake = shake;
        return this;
    }

    public HighLight showAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
        return this;
    }

    public HighLight borderStyle(BorderStyle style) {
        this.borderStyle = style;
        return this;
    }

    public HighLight borderWidth(float width) {
        this.borderWidth = width;
        return this;
    }

    public HighLight borderColor(int color) {
        this.borderColor = color;
        return this;
    }

    /**
     * A ViewGroup anchor becomes the overlay's parent. Any other anchor, including null, falls
     * back to the window's decor view.
     */
    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    public void setClickListener(HighLightListener listener) {
        this.listener = listener;
    }

    /**
     * The callback must not be null, because show() calls it unconditionally. The layout is
     * inflated only when show() runs.
     */
    public void addHighLight(View target, int layoutId, HighLightLayoutCallback callback) {
        Target t = new Target();
        t.view = target;
        t.layoutId = layoutId;
        t.callback = callback;
        targets.add(t);
    }

    public void show() {
        // Keeps a second show() from stacking another overlay while one is attached.
        if (overlay != null) {
            return;
        }
        ViewGroup parent = anchor instanceof ViewGroup ? (ViewGroup) anchor
                : (ViewGroup) activity.getWindow().getDecorView();
        overlay = new Overlay(activity);
        List<RectF> rects = new ArrayList<>();
        int[] parentLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        for (Target t : targets) {
            int[] loc = new int[2];
            t.view.getLocationInWindow(loc);
            // Window positions minus the parent's position give coordinates inside the parent. A
            // target at (200, 500) in a parent at (0, 75) gets top 425. A target not yet laid out
            // has width and height 0, so its hole is empty.
            RectF rect = new RectF(loc[0] - parentLoc[0], loc[1] - parentLoc[1],
                    loc[0] - parentLoc[0] + t.view.getWidth(), loc[1] - parentLoc[1] + t.view.getHeight());
            rects.add(rect);
            HighLightOptions options = new HighLightOptions();
            t.callback.getPosition(parent.getWidth() - rect.right, parent.getHeight() - rect.bottom, rect, options);
            // Inflates with the overlay as the root but not attached, so the tip gets FrameLayout
            // parameters; these are then replaced by lp.
            View tip = LayoutInflater.from(activity).inflate(t.layoutId, overlay, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) options.leftMargin;
            lp.topMargin = (int) options.topMargin;
            lp.rightMargin = (int) options.rightMargin;
            lp.bottomMargin = (int) options.bottomMargin;
            // A zero rightMargin keeps the tip on the left, positioned by leftMargin. Otherwise
            // the tip is anchored to the right edge by rightMargin, and the same choice is made
            // between top and bottom.
            lp.gravity = (options.rightMargin != 0 ? Gravity.RIGHT : Gravity.LEFT)
                    | (options.bottomMargin != 0 ? Gravity.BOTTOM : Gravity.TOP);
            overlay.addView(tip, lp);
            if (shake) {
                // Moves the tip up to 20 px down and back; CycleInterpolator(2) repeats this twice
                // over 1000 ms.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 20);
                anim.setDuration(1000);
                anim.setInterpolator(new CycleInterpolator(2));
                tip.startAnimation(anim);
            }
        }
        // Set before the overlay is attached, so the first draw already has the holes.
        overlay.rects = rects;
        parent.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (showAnimation) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(300);
            overlay.startAnimation(fade);
        }
    }

    private void remove() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        targets.clear();
    }

    /**
     * Fills its parent from (0, 0), so its own touch coordinates match the rects measured in
     * show().
     */
    private class Overlay extends FrameLayout {
        List<RectF> rects = new ArrayList<>();
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; this turns drawing back on.
            setWillNotDraw(false);
            // Draws into its own software layer, so CLEAR erases only the overlay's dim fill and
            // lets the content underneath show through the holes.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            borderPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // An alpha of 0xCC (204 of 255) dims the parent to about 80 percent.
            canvas.drawColor(0xCC000000);
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth * getResources().getDisplayMetrics().density);
            borderPaint.setPathEffect(borderStyle == BorderStyle.DASH_LINE ? new DashPathEffect(new float[]{10, 10}, 0) : null);
            for (RectF r : rects) {
                // Clearing first and stroking second keeps the whole border. The stroke is centred
                // on the edge, so clearing afterwards would erase its inner half.
                canvas.drawRect(r, clearPaint);
                canvas.drawRect(r, borderPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            // Without clickOutside only a tap on a highlighted target removes the guide.
            boolean onTarget = false;
            for (RectF r : rects) {
                onTarget |= r.contains(event.getX(), event.getY());
            }
            // Removal happens on ACTION_UP, or on ACTION_DOWN when touches are not intercepted,
            // because that down event is the last one the overlay receives.
            if ((clickOutside || onTarget) && (action == MotionEvent.ACTION_UP
                    || (!intercept && action == MotionEvent.ACTION_DOWN))) {
                remove();
                if (listener != null) {
                    listener.onClick();
                }
            }
            return intercept;
        }
    }
}
