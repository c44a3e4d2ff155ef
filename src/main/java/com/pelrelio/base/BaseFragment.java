/*
 * Supplies a base for fragments that keeps the attached BaseActivity, a weak handler and an
 * optional looper handler. isAlive turns false on detach, and onDestroy clears and quits the
 * looper; the other lifecycle overrides only call super.
 */
package com.pelrelio.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.handler.IBaseComtext;
import com.nordaren.utils.handler.LooperHandler;
import com.nordaren.utils.handler.WeakHandler;

public class BaseFragment extends Fragment implements View.OnClickListener, IBaseComtext {
    protected Handler handler;
    protected Handler looperHandler = null;
    /**
     * Set once in onDetach and never reset, so a reattached fragment still reports itself not
     * alive.
     */
    protected boolean isDetached = false;
    protected PelrelioApplication application;
    protected IXmSystem xmSystem;
    /**
     * Assigned in onAttach by a cast, so the host activity must be a BaseActivity or a
     * ClassCastException is thrown.
     */
    protected BaseActivity activity;

    public BaseFragment() {
        handler = new FragmentHandler(this);
        application = PelrelioApplication.getInstance();
        xmSystem = DeviceManager.getInstance();
    }

    /**
     * Quits any previous looper before creating a new one bound to this fragment.
     */
    public void startLooper(LooperHandler.Callback callback) {
        if (looperHandler != null) {
            looperHandler.getLooper().quit();
        }
        looperHandler = LooperHandler.create(this,callback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isDetached = true;
    }

    /**
     * Clears pending messages and quits the looper before dropping the reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (looperHandler != null) {
            looperHandler.removeCallbacksAndMessages(null);
            looperHandler.getLooper().quit();
            looperHandler = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Empty; subclasses override it to handle views bound by findAndBindClick.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean isAlive() {
        return !isDetached;
    }

    /**
     * Searches the host activity's layout, not the fragment's own view. The fragment must be
     * attached and the view must exist.
     */
    protected View findAndBindClick(int viewId) {
        View view = getActivity().findViewById(viewId);
        view.setOnClickListener(this);
        return view;
    }

    protected View findViewByIdFromActivity(int viewId) {
        return getActivity().findViewById(viewId);
    }

    public void resetLooper(){
        if (looperHandler != null){
            looperHandler.getLooper().quit();
        }
        looperHandler = LooperHandler.create(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passes every message to WeakHandler's default handling; the fragment defines no message
     * codes.
     */
    private static class FragmentHandler extends WeakHandler<BaseFragment> {

        FragmentHandler(BaseFragment context) {
            super(context);
        }

        @Override
        public void handleMessage(BaseFragment ref, Message msg) {
            super.handleMessage(ref, msg);
        }
    }
}
