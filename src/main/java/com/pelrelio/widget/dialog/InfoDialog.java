/*
 * Builds a centered, content-sized dialog from a fixed layout, configured through chained setters
 * that each return the dialog. bindViews looks up the layout's views and is what assigns the
 * fields the setters use, so it must have run before any setter is called. setInput can place a
 * single-line text field with length, character and pattern filters in the content container, and
 * getInputText, setInputText and clearInputText read or change that field. The built-in ok and
 * cancel buttons and the back key are routed to optional listeners, while addButton appends extra
 * buttons that dismiss the dialog before calling their own listener.
 */
package com.pelrelio.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrelio.R;
import com.nordaren.utils.InputFilterUtil;
import com.nordaren.utils.StringUtil;

public class InfoDialog extends BaseDialog implements View.OnClickListener {

    public interface CancelListener {

        void onCancel();
    }

    public interface ConfirmListener {

        void onConfirm();
    }

    /**
     * Stays null until setInput or setPasswordMode creates it; the input accessors check for null
     * and do nothing or return "" in that case.
     */
    private EditText inputView = null;

    private Button cancelButton;

    private Button okButton;

    /**
     * May be null; onClick and onKeyUp check for null before calling it, and its presence decides
     * how the back key is handled.
     */
    private CancelListener cancelListener = null;

    private ConfirmListener okListener = null;

    /**
     * The constructor overwrites this starting value with half the display height.
     */
    private int maxHeight = 400;

    private int offset = 0;

    /**
     * Assigned in bindViews as 1 pixel wide, parent height (-1 is MATCH_PARENT) and weight 0; the
     * same params object is reused for every divider that addButton adds.
     */
    private LinearLayout.LayoutParams dividerParams;

    private RelativeLayout inputContainer;

    private FrameLayout dividerView;

    /**
     * When true, an ok click runs okListener but leaves the dialog open, so the caller has to
     * dismiss it.
     */
    private boolean keepOpenOnOk;

    private LinearLayout buttonLayout;

    private TextView titleView;

    private TextView contentView;

    private ScrollView scrollView;

    private FrameLayout titleLine;

    private FrameLayout titleLineSpread;


    private WebView webView;


    private ProgressBar progressBar;

    public InfoDialog(Context context) {
        super(context, R.style.PwDialog, R.layout.dialog_info);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        WindowManager ww = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        window.setGravity(Gravity.CENTER);
        attributes.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Dividing by 2f and then casting truncates, so a 1281-pixel display height gives 640.
        maxHeight = (int) (ww.getDefaultDisplay().getHeight() / 2f);
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * set title text
     *
     * @param resId
     * @return
     */
    public InfoDialog setTitleText(int resId) {
        titleView.setText(resId);
        return this;
    }

    /**
     * set title text
     *
     * @param text
     * @return
     */
    public InfoDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    /**
     * Looks up the string resource and passes it to the String overload, so both overloads build
     * the same kind of button.
     */
    public InfoDialog addButton(int id, View.OnClickListener onClickListener) {
        return addButton(getContext().getString(id), onClickListener);
    }

    public InfoDialog addButton(String name, final View.OnClickListener onClickListener) {
        // Wraps the caller's listener so the dialog is dismissed first and the caller's code runs
        // after dismissal.
        View.OnClickListener onNewOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InfoDialog.this.dismiss();
                onClickListener.onClick(v);
            }
        };
        // Each call creates a new divider and stores it in this field, so the field only refers to
        // the most recently added divider.
        dividerView = new FrameLayout(getContext());
        dividerView.setBackgroundColor(Color.argb(255, 102, 102, 102));
        Button button = new Button(getContext());
        button.setOnClickListener(onNewOnClickListener);
        button.setText(name);
        button.setTextColor(getContext().getResources().getColor(R.color.color_primary_black));
        // getDimension already returns pixels, so the size is applied in pixels to avoid scaling
        // it a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dimen_pelrelio_text_small));
        button.setBackgroundResource(R.drawable.dialog_btn_selector);
        // Weight 1 with a width of WRAP_CONTENT makes added buttons share the remaining row width.
        LinearLayout.LayoutParams lbs = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // A divider is added in front of every new button, which separates it from whatever the
        // button row already holds.
        buttonLayout.addView(dividerView, dividerParams);
        buttonLayout.addView(button, lbs);
        return this;
    }

    /**
     * set cancel text
     *
     * @param txt
     * @param cancelListener
     * @return
     */
    public InfoDialog setCancelButton(int txt, CancelListener cancelListener) {
        cancelButton.setText(txt);
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * set cancel text
     *
     * @param txt
     * @param cancelListener
     * @return
     */
    public InfoDialog setCancelButton(String txt, CancelListener cancelListener) {
        // A null text keeps the layout's label, but the listener is replaced either way.
        if (txt != null) {
            cancelButton.setText(txt);
        }
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * set Ok text
     *
     * @param txt
     * @param okListener
     * @return
     */
    public InfoDialog setOkButton(int txt, ConfirmListener okListener) {
        okButton.setText(txt);
        this.okListener = okListener;
        return this;
    }

    /**
     * set ok text
     *
     * @param txt
     * @param okListener
     * @return
     */
    public InfoDialog setOkButton(String txt, ConfirmListener okListener) {
        // As with the cancel button, a null text leaves the current label and only the listener
        // changes.
        if (txt != null) {
            okButton.setText(txt);
        }
        this.okListener = okListener;
        return this;
    }

    public InfoDialog setKeepOpenOnOk(boolean keepOnOpen) {
        this.keepOpenOnOk = keepOnOpen;
        return this;
    }

    public InfoDialog setInput(boolean enable, int hintResId) {
        return setInput(enable, getContext().getResources().getString(hintResId));
    }

    public InfoDialog setInput(boolean enable, String hintText) {
        // A length of -1 and null filters mean no length or character filter is installed, so only
        // the hint and layout change.
        return setInput(enable, hintText, -1, false, null, null);
    }

    /**
     * Delegates with strlenBytesMode set to true, so a positive maxInputLength is enforced by
     * ByteLengthFilter rather than by a character count.
     */
    public InfoDialog setInput(boolean enable, String hintText, int maxInputLength,
                               String specialCharFilter, String patternFilter) {
        // 默认Byte模式
        return setInput(enable, hintText, maxInputLength, true, specialCharFilter, patternFilter);
    }

    /**
     * When enable is false nothing happens, so an input set up earlier stays as it is. The same
     * EditText is reused across calls once it exists.
     */
    public InfoDialog setInput(boolean enable, String hintText, final int maxInputLength,
                               boolean strlenBytesMode, String specialCharFilter, final String patternFilter) {
        if (enable) {
            if (inputView == null) {
                inputView = new EditText(getContext());
                inputView.setId(R.id.dialog_content_id);
            }
            inputView.setHint(hintText);
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.CENTER_IN_PARENT);
            inputView.setBackgroundDrawable(null);
            inputView.setSingleLine();
            // filters
            InputFilter[] filters = new InputFilter[(maxInputLength > 0 ? 1 : 0)
                    + (TextUtils.isEmpty(specialCharFilter) ? 0 : 1)];
            int pos = 0;
            if (maxInputLength > 0) {
                // Chooses between a byte-length limit and the platform character-length limit,
                // depending on strlenBytesMode.
                filters[pos++] = strlenBytesMode ? new InputFilterUtil.ByteLengthFilter(maxInputLength)
                        : new InputFilter.LengthFilter(maxInputLength);
            }
            if (!TextUtils.isEmpty(specialCharFilter)) {
                filters[pos++] = new InputFilterUtil.SpecialCharFilter(specialCharFilter);
            }
            // With zero filters, setFilters is skipped and the view keeps any filters it already
            // had.
            if (filters.length > 0) {
                inputView.setFilters(filters);
            }
            inputView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Runs the pattern filter over the whole text after each change. The setText
                    // below triggers this method again, but that second pass finds src equal to
                    // dst and stops.
                    if (!TextUtils.isEmpty(patternFilter)) {
                        String src = inputView.getText().toString();
                        String dst = StringUtil.filterText(src, patternFilter);
                        if (!src.equals(dst)) {
                            // Number of characters the pattern filter removed, used below to move
                            // the caret back.
                            int absCount = src.length() - dst.length();
                            inputView.setText(dst);
                            // This puts the caret after the kept part of the edit. For example,
                            // inserting "1!" at position 2 of "ab" with '!' filtered out gives 2 +
                            // 2 - 1 = 3.
                            inputView.setSelection(start + count
                                    - absCount);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            FrameLayout lineView = new FrameLayout(getContext());
            RelativeLayout.LayoutParams llps = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // Puts the 1-pixel underline directly beneath the input, which relies on the id given
            // to inputView when it was created.
            llps.addRule(RelativeLayout.BELOW, inputView.getId());
            lineView.setBackgroundColor(Color.argb(255, 102, 102, 102));
            // Clears the container first so that repeated calls replace its contents instead of
            // stacking more inputs and lines.
            inputContainer.removeAllViews();
            inputContainer.addView(inputView, lps);
            inputContainer.addView(lineView, llps);
        }
        return this;
    }

    @Override
    public void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.dialog_progress);
        webView = (WebView) findViewById(R.id.dialog_webview);
        titleLineSpread = (FrameLayout) findViewById(R.id.titlelinespreate);
        titleLine = (FrameLayout) findViewById(R.id.titleline);
        titleView = (TextView) findViewById(R.id.dialog_title);
        contentView = (TextView) findViewById(R.id.dialog_content);
        scrollView = (ScrollView) findViewById(R.id.dialog_scroll);
        // content ID
        contentView.setId(R.id.dialog_content_id);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
        okButton = (Button) findViewById(R.id.dialog_ok);
        buttonLayout = (LinearLayout) findViewById(R.id.dialog_btn_layout);
        inputContainer = (RelativeLayout) findViewById(R.id.dialog_content_layout);
        dividerParams = new LinearLayout.LayoutParams(1, -1, 0f);
        // Both built-in buttons share onClick, which tells them apart by view id.
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public InfoDialog hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
        return this;
    }

    public InfoDialog setContentText(int stringId) {
        contentView.setText(stringId);
        return this;
    }

    public InfoDialog setContentText(String contentString) {
        contentView.setText(contentString);
        return this;
    }

    /**
     * Switch the input between hidden and visible password mode.
     *
     * @param enabled
     */
    public void setPasswordMode(boolean enabled) {
        // Creates the field if it is missing but does not add it to the layout; only setInput puts
        // it in the container.
        if (inputView == null) {
            inputView = new EditText(getContext());
            inputView.setId(R.id.dialog_content_id);
        }
        if (enabled) {
            // The password variation, together with PasswordTransformationMethod, masks the
            // characters. The visible-password branch shows them in plain text.
            inputView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputView.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
        } else {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            inputView.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
        }
    }

    /**
     * Does nothing when there is no input; otherwise sets the text and moves the caret to its end.
     */
    public InfoDialog setInputText(String inputText) {
        if (inputView != null) {
            inputView.setText(inputText);
            Editable text = inputView.getText();
            Selection.setSelection(text, text.length());
        }
        return this;
    }

    public String getInputText() {
        return inputView != null ? inputView.getText().toString() : "";
    }

    public void clearInputText() {
        if (inputView != null) {
            inputView.setText(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Any id other than the two buttons skips both cases and goes straight to dismiss.
        switch (v.getId()) {
            case R.id.dialog_cancel:
                if (cancelListener != null)
                    cancelListener.onCancel();
                break;
            case R.id.dialog_ok:
                if (okListener != null) {
                    okListener.onConfirm();
                }
                // Returning here skips the dismiss call below, so the dialog stays open after the
                // ok listener has run.
                if (keepOpenOnOk) {
                    return;
                }
                break;
        }
        // Reached after the cancel listener, or after the ok listener when keepOpenOnOk is false.
        // The listener always runs before dismissal.
        dismiss();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // With a cancel listener set, the back key calls only onCancel and consumes the event
        // without dismissing here. Without one, the superclass handles the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelListener != null) {
            cancelListener.onCancel();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Both setTitle overrides update the window title and also the layout's own title view, so the
     * two stay in sync.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        setTitleText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleText(title.toString());
    }
}
