package com.nordaren.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.toast.ToastCompat;
import com.nordaren.utils.toast.ToastView;

/**
 * Shows toasts either through the platform Toast or through one shared ToastView. Calls from
 * threads other than the main thread are routed through the main-looper handler.
 */
public class ToastUtils {
    /**
     * This is captured once at class load. Each show method compares the caller's thread id with
     * it to decide whether it can draw at once or must go through the handler.
     */
    public static final long mainThreadId = Looper.getMainLooper().getThread().getId();
    /**
     * prepareToast creates this on first use and every later toast reuses it, so a new message
     * replaces the text of the shared toast instead of adding another.
     */
    public static ToastView currentToast = null;



    /**
     * The handler is bound to the main looper, so handleMessage always runs on the UI thread
     * whatever thread sent the message. Messages whose obj is not a ToastMessage are ignored.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof ToastMessage) {
                ToastMessage message = (ToastMessage) msg.obj;
                switch (msg.what) {
                    case 1:
                        displayToast(message.context, message.text, Toast.LENGTH_SHORT);
                        break;
                    case 2:
                        displayToast(message.context, message.text, Toast.LENGTH_LONG);
                        break;
                    case 3:
                        // For codes 3 and 4 the resource id travels in ToastMessage.duration and
                        // text is empty.
                        displayToast(message.context, message.duration, Toast.LENGTH_SHORT);
                        break;
                    case 4:
                        displayToast(message.context, message.duration, Toast.LENGTH_LONG);
                        break;
                    case 5:
                        // Codes 5 to 8 bypass the shared toast and use a fresh platform Toast each
                        // time.
                        showDirectShort(message.context, message.text);
                        break;
                    case 6:
                        showDirectLong(message.context, message.text);
                        break;
                    case 7:
                        showDirectShort(message.context, message.text);
                        break;
                    case 8:
                        showDirectLong(message.context, message.text);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Zero means no custom layout, and prepareToast then falls back to ToastCompat.makeText.
     */
    private static int customLayoutId = 0;

    /**
     * This is only read while currentToast is still null. Once the shared toast exists, changing
     * it has no effect.
     */
    public static void setCustomLayoutId(int customLayoutId) {
        ToastUtils.customLayoutId = customLayoutId;
    }

    /**
     * Writes text into the custom view's android.R.id.text1 when the view has one, otherwise it
     * defers to ToastCompat.
     */
    public static class MyToast extends ToastCompat {

        MyToast(Context context) {
            super(context);
        }

        @Override
        public ToastView setText(int resId) {
            View rawView = getView();
            TextView textView = null;
            if (rawView != null) {
                textView = (TextView) rawView.findViewById(android.R.id.text1);
            }
            if (textView != null) {
                textView.setText(resId);
            } else {
                return super.setText(resId);
            }
            return this;

        }

        @Override
        public ToastView setText(String s) {

            TextView textView = null;
            View rawView = getView();
            if (rawView != null) {
                textView = (TextView) rawView.findViewById(android.R.id.text1);
            }
            if (textView != null) {
                textView.setText(s);
            } else {
                return super.setText(s);
            }

            return this;
        }
    }

    /**
     * <p>Prepare a Toast to display. </p>
     */
    private static void prepareToast(Context context) {
        // Uses the application context because the toast is kept in a static field.
        context = context.getApplicationContext();

        TextView textView;
        View rawView = null;
        // A custom layout without an android.R.id.text1 TextView is treated as no custom layout.
        if (customLayoutId != 0) {
            rawView = LayoutInflater.from(context).inflate(customLayoutId, null);
            if (rawView != null) {

                textView = rawView.findViewById(android.R.id.text1);
                if (textView != null) {
                    // This is placeholder text; displayToast sets the real text before show.
                    textView.setText("TestToast");
                } else {
                    rawView = null;
                }
            }
        }

        // Only the first call builds the toast; every later call keeps the existing one.
        if (currentToast == null) {


            if (rawView != null) {
                Logger2.debug("Toast", "----MyToast create--------");
                currentToast = new MyToast(context);
            } else {
                Logger2.debug("Toast", "----ToastCompat create--------");
                currentToast = ToastCompat.makeText(context, "", Toast.LENGTH_SHORT);
            }

            currentToast.setView(rawView);


            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            //获取屏幕高度
            int height = wm.getDefaultDisplay().getHeight();

            currentToast.setGravity(1, 0, 20);

        }
    }

    /**
     * <p>Display the message to the UI (User Interface) with a short time period.</p>
     * <p>The message from resource id will display with a short time period.</p>
     *
     * @param context Context.
     * @param message Resource ID.
     */
    public static void showShort(final Context context, final int message) {
        Context appContext = context.getApplicationContext();
        // With the flag set the toast is always posted, even from the main thread, so it appears
        // only after the current main-thread work returns.
        if (AppFlags.useSystemToast()) {
            final Context finalAppContext = appContext;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(finalAppContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The main thread draws at once; other threads enqueue so the view work still happens
            // on the UI thread.
            if (Thread.currentThread().getId() == mainThreadId) {
                displayToast(appContext, message,  Toast.LENGTH_SHORT);
            } else {
                enqueueShort(appContext, message);
            }
        }
    }

    /**
     * <p>Display the message to the UI (User Interface) with a short time period.</p>
     * <p>The message text will display with a short time period.</p>
     *
     * @param context Context.
     * @param message Message text.
     */
    public static void showShort(final Context context, final String message) {
        Context appContext = context.getApplicationContext();
        if (AppFlags.useSystemToast()) {
            final Context finalAppContext = appContext;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(finalAppContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (Thread.currentThread().getId() == mainThreadId) {
                displayToast(appContext, message, Toast.LENGTH_SHORT);
            } else {
                enqueueShort(appContext, message);
            }
        }
    }

    /**
     * <p>Display the message to the UI (User Interface) with a longer time period.</p>
     * <p>The message from the given resource id will display with a longer time period.</p>
     *
     * @param context Context.
     * @param message Resource ID.
     */
    public static void showLong(final Context context, final int message) {

        Context appContext = context.getApplicationContext();

        if (AppFlags.useSystemToast()) {
            final Context finalAppContext = appContext;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(finalAppContext, message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            if (Thread.currentThread().getId() == mainThreadId) {
                prepareToast(appContext);
                displayToast(appContext, message, Toast.LENGTH_LONG);
            } else {
                enqueueLong(appContext, message);
            }
        }
    }

    /**
     * <p>Display the message from resource id to UI (User Interface).</p>
     *
     * @param context  Context.
     * @param message  Resource ID.
     * @param duration If {@code duration} equals 1 then it will display for a longer time period.
     *                 If {@code duration} not equals 1 then it will display for a short time period.
     */
    private static void displayToast(Context context, int message, int duration) {

        // prepareToast makes sure currentToast is non-null before the three calls below.
        prepareToast(context);
        // duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG, widened to long for ToastView.
        currentToast.setDuration((long) duration);
        currentToast.setText(message);
        currentToast.show();

    }

    /**
     * <p>Display the message text to UI (User Interface).</p>
     *
     * @param context  Context.
     * @param message  Message text.
     * @param duration If {@code duration} equals 1 then it will display for a longer time period.
     *                 If {@code duration} not equals 1 then it will display for a short time period.
     */
    private static void displayToast(Context context, String message, int duration) {
        prepareToast(context);
        currentToast.setDuration((long) duration);
        currentToast.setText(message);
        currentToast.show();

    }

    /**
     * <p>Display the message with a short time period to UI (User Interface).</p>
     * enqueue by using handler
     *
     * @param context    Context.
     * @param resourceId Resource ID.
     */
    private static void enqueueShort(Context context, int resourceId) {
        Message message = handler.obtainMessage();
        // The resource id is stored in the duration field, matching handler codes 3 and 4.
        message.obj = new ToastMessage(context, "", resourceId);
        message.what = 3;
        handler.sendMessage(message);
    }

    /**
     * <p>Display the message with a longer time period to UI (User Interface).</p>
     * enqueue by using handler
     *
     * @param context    Context.
     * @param resourceId Resource ID.
     */
    private static void enqueueLong(Context context, int resourceId) {
        Message message = handler.obtainMessage();
        message.obj = new ToastMessage(context, "", resourceId);
        message.what = 4;
        handler.sendMessage(message);
    }

    /**
     * <p>Display the message with a short time period to UI (User Interface).</p>
     * enqueue by using handler
     *
     * @param context Context.
     * @param message Message text.
     */
    private static void enqueueShort(Context context, String message) {
        Message message1 = handler.obtainMessage();
        // The 0 is unused because code 1 reads only text.
        message1.obj = new ToastMessage(context, message, 0);
        message1.what = 1;
        handler.sendMessage(message1);
    }

    private static void showDirectShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private static void showDirectLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * <p>The object store the message data temporally.</p>
     */
    private static class ToastMessage {
        Context context;
        String text;
        int duration;

        public ToastMessage(Context context, String text, int duration) {
            this.context = context;
            this.text = text;
            this.duration = duration;
        }
    }
}
