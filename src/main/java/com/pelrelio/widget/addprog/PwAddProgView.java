/*
 * Draws a pulsing ring effect with three identical ring views, stacked centered and hidden, whose
 * idle members wait in a queue. A repeating DelayedTask takes an idle ring and posts it to a
 * handler, which runs a fade-in, grow and fade-out animation on it. The animation listener shows
 * the ring at start, then hides it and puts it back in the queue at the end, so the rings cycle
 * and at most three pulses overlap. The loop starts in the constructor and is cancelled when the
 * view is detached.
 */
package com.pelrelio.widget.addprog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.timer.DelayedTask;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PwAddProgView extends RelativeLayout {
	
	/**
	 * Messages carry the ring inside a WeakReference, and the handler acts only on what == 1.
	 */
	private Handler handler = new AnimationMessageHandler(this);
	
	private View ringTwo;
	
	private View ringThree;
	
	private View ringOne;
	
	/**
	 * Only three rings exist, so with capacity 4 the offer in onAnimationEnd always finds room.
	 */
	private BlockingQueue<View> viewQueue = new ArrayBlockingQueue<View>(4);

	public PwAddProgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PwAddProgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ringTwo = new View(context);
		ringTwo.setBackgroundResource(R.drawable.round_bound_bg);
		ringThree = new View(context);
		ringThree.setBackgroundResource(R.drawable.round_bound_bg);
		ringOne = new View(context);
		ringOne.setBackgroundResource(R.drawable.round_bound_bg);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(ringOne, layoutParams);
		addView(ringTwo, layoutParams);
		addView(ringThree, layoutParams);

		ringOne.setVisibility(View.INVISIBLE);
		ringTwo.setVisibility(View.INVISIBLE);
		ringThree.setVisibility(View.INVISIBLE);
		
		// Insertion order decides which ring pulses first.
		viewQueue.add(ringOne);
		viewQueue.add(ringTwo);
		viewQueue.add(ringThree);
		
		// Pulses start as soon as the view is constructed, before it is attached to a window.
		startLoop();
	}

	/**
	 * 创建一个动画
	 * */
	public AnimationSet createAnimation(float beginZoom, float endZoom,
			int duration, float beginAlpha, float endAlpha) {
		// Scaling pivots on the view's center (0.5 of its own width and height).
		ScaleAnimation scaleAnimation = new ScaleAnimation(beginZoom, endZoom,
				beginZoom, endZoom, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnimationBegin = new AlphaAnimation(0, beginAlpha);
		AlphaAnimation alphaAnimationEnd = new AlphaAnimation(beginAlpha,
				endAlpha);

		// Timeline: the first 500 ms fade from 0 to beginAlpha, and from 500 ms the scale and the
		// fade to endAlpha run for duration - 500. With the handler's 3000 ms this gives a 500 ms
		// fade-in, then 2500 ms growing from 0.7 to 1.0 while fading from 1.0 to 0.1.
		alphaAnimationBegin.setDuration(500);
		alphaAnimationEnd.setStartOffset(500);
		scaleAnimation.setStartOffset(500);
		alphaAnimationEnd.setDuration(duration - 500);
		scaleAnimation.setDuration(duration - 500);

		// Passing true shares the set's interpolator with all three children, so the
		// accelerate-decelerate curve applies to each.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(alphaAnimationBegin);
		set.addAnimation(scaleAnimation);
		set.addAnimation(alphaAnimationEnd);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		return set;
	}

	public void startLoop() {
		task = new DelayedTask(true) {
			@Override
			public void onTick() {
				// 从当前获得一个显示的view
				View view = null;
				try {
					// Waits up to 200 ms for an idle ring; when all three are animating it gets
					// null and this tick does nothing.
					view = viewQueue.poll(200, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (view != null) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = new WeakReference<View>(view);
					handler.sendMessage(msg);
				}
			}
		};
		// Calling onTick directly sends the first pulse at once, before the task is started.
		task.onTick();
		task.start(1000, true);
	}
	DelayedTask task;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling stops new ticks; animations already running still finish and return their
		// rings.
		task.cancel();
	}

	public static class AnimationMessageHandler extends WeakHandler<PwAddProgView> {

		AnimationMessageHandler(PwAddProgView owner) {
			super(owner);
		}

		@Override
		public void handleMessage(PwAddProgView owner, Message msg) {
			super.handleMessage(owner, msg);
			if (msg.what == 1) {
				try {
					WeakReference<View> ref = (WeakReference<View>) msg.obj;
					// The ring is read through the weak reference and checked for null before any
					// animation is built for it.
					if (ref != null && ref.get() != null) {
						AnimationSet set = owner.createAnimation(0.7f, 1.0f,
								3000, 1.0f, 0.1f);
						set.setAnimationListener(new VisibilityAnimationListener(ref
								.get(), owner));
						ref.get().startAnimation(set);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private static class VisibilityAnimationListener implements
			Animation.AnimationListener {
		View view;
		PwAddProgView owner;

		public VisibilityAnimationListener(View tView, PwAddProgView tOwner) {
			view = tView;
			owner = tOwner;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hiding the ring before re-queuing keeps it invisible until its next
			// onAnimationStart.
			view.setVisibility(View.INVISIBLE);
			owner.viewQueue.offer(view);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			view.setVisibility(View.VISIBLE);
		}

	}
}
