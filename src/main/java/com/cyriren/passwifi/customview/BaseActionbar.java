/*
 * Builds a custom action bar from a layout holding a left icon, a title, two right icons and a
 * search field, and routes taps and typed search text to one registered listener. Styled
 * attributes are read into fields first, and initView uses them to pick which side icons show,
 * which drawables replace the layout's and what the title says. The search field takes the title's
 * place through visibleOrGoneEt or closes through goneEt, and its trimmed text reaches the
 * listener through the text watcher, which skips repeated keys.
 */
package com.cyriren.passwifi.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyriren.passwifi.util.DelayedTextWatcher;
import com.cyriren.passwifi.util.DeviceUtil;
import com.vmb.wifipassword.view2017.R;

public class BaseActionbar extends RelativeLayout {
    /**
     * Null until setOnActionFromBaseActionbar is called; every callback checks it when the event
     * happens, so taps or text before registration are dropped.
     */
    private onActionFromBaseActionbar mOnActionFromBaseActionbar;
    private ImageView ivLeft, ivRight, ivRight2;
    private TextView tvTitle;
    private EditText et;
    private Drawable srcLeft = null, srcRight = null;
    private boolean isShowLeft = false, isShowRight = false;
    private String title = "";
    /**
     * Last trimmed search text seen by the watcher, used to skip reporting the same key twice;
     * starts empty.
     */
    private String keyOld = "";

    public BaseActionbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // Attributes are read before initView, because initView decides visibility, icons and
            // title from the fields filled here.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BaseActionbar, defStyleAttr, 0);
            setAttributes(a);
            a.recycle();
        }
        initView();
    }

    public BaseActionbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BaseActionbar);
            setAttributes(a);
            a.recycle();
        }
        initView();
    }

    public BaseActionbar(Context context) {
        super(context);
        initView();
    }

    /**
     * Each field changes only when the XML sets that attribute, so missing ones keep the defaults
     * above: no custom icons, both side icons hidden, empty title.
     */
    private void setAttributes(TypedArray a) {
        if (a.hasValue(R.styleable.BaseActionbar_actionbarIconStart)) {
            srcLeft = a.getDrawable(R.styleable.BaseActionbar_actionbarIconStart);
        }
        if (a.hasValue(R.styleable.BaseActionbar_actionbarIconRight)) {
            srcRight = a.getDrawable(R.styleable.BaseActionbar_actionbarIconRight);
        }
        if (a.hasValue(R.styleable.BaseActionbar_actionbarShowStart)) {
            isShowLeft = a.getBoolean(R.styleable.BaseActionbar_actionbarShowStart, false);
        }
        if (a.hasValue(R.styleable.BaseActionbar_actionbarShowRight)) {
            isShowRight = a.getBoolean(R.styleable.BaseActionbar_actionbarShowRight, false);
        }
        if (a.hasValue(R.styleable.BaseActionbar_actionbarTitle)) {
            title = a.getString(R.styleable.BaseActionbar_actionbarTitle);
        }
    }

    private void initView() {
        // Inflating with a null root means the root element's layout_ attributes are not applied;
        // addView gives it default layout params instead.
        View view = inflate(getContext(), R.layout.base_actionbar, null);
        addView(view);

        ivLeft = (ImageView) view.findViewById(R.id.ivMenuLeft);
        // Listeners go only on icons that are shown; a hidden icon is set GONE with no listener,
        // so making it visible later would do nothing on tap.
        if (isShowLeft) {
            ivLeft.setVisibility(VISIBLE);
            ivLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnActionFromBaseActionbar != null) {
                        mOnActionFromBaseActionbar.onClickMenuLeft();
                    }
                }
            });
            if (srcLeft != null) {
                ivLeft.setImageDrawable(srcLeft);
            }
        } else {
            ivLeft.setVisibility(GONE);
        }

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // An empty title keeps whatever text the layout already has.
        if (!title.equals("")) {
            tvTitle.setText(title);
        }

        ivRight = (ImageView) view.findViewById(R.id.ivMenuRight);
        if (isShowRight) {
            ivRight.setVisibility(VISIBLE);
            ivRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnActionFromBaseActionbar != null) {
                        mOnActionFromBaseActionbar.onClickMenuRight();
                    }
                }
            });
            if (srcRight != null) {
                ivRight.setImageDrawable(srcRight);
            }
        } else {
            ivRight.setVisibility(GONE);
        }

        ivRight2 = (ImageView) view.findViewById(R.id.ivMenuRight2);
        // Unlike the other two icons, this one always gets a listener and its visibility is left
        // to the layout.
        ivRight2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionFromBaseActionbar != null) {
                    mOnActionFromBaseActionbar.onClickMenuRight2();
                }
            }
        });

        et = (EditText) view.findViewById(R.id.et);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search key is consumed, and it just hides the keyboard, since the
                // search itself is sent by the text watcher; other actions return false so default
                // handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    DeviceUtil.hideKeyboard(getContext());
                    handled = true;
                }
                return handled;
            }
        });
        et.addTextChangedListener(new DelayedTextWatcher(500) {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChangedDelayed(Editable s) {
                // Reads and trims the field itself, so surrounding spaces never count as a change.
                // Example: with keyOld "cafe", text "cafe " gives "cafe" and no call; an emptied
                // field gives onSearch(""). Empty text is reported every time, even after an
                // earlier empty key, and keyOld is updated on every pass.
                String strNew = et.getText().toString().trim();
                if (!TextUtils.isEmpty(strNew) && !strNew.equals(keyOld)) {
                    if (mOnActionFromBaseActionbar != null) {
                        mOnActionFromBaseActionbar.onSearch(strNew);
                    }
                } else if (TextUtils.isEmpty(strNew)) {
                    if (mOnActionFromBaseActionbar != null) {
                        mOnActionFromBaseActionbar.onSearch("");
                    }
                }
                keyOld = strNew;
            }
        });

    }

    public ImageView getIvRight() {
        return ivRight;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public ImageView getIvRight2() {
        return ivRight2;
    }

    public interface onActionFromBaseActionbar {
        void onClickMenuLeft();

        void onClickMenuRight();

        void onClickMenuRight2();

        /**
         * Receives the trimmed search text, or an empty string when the field is cleared.
         */
        void onSearch(String key);
    }

    /**
     * Toggles between title and search mode, swapping the right icon between search and cancel.
     * isShown is also false when this bar or an ancestor is hidden, so then the call opens the
     * field. Clearing the text in both branches goes through the watcher, whose empty branch sends
     * onSearch("").
     */
    public void visibleOrGoneEt() {
        if (et.isShown()) {
            tvTitle.setVisibility(VISIBLE);
            ivRight.setImageResource(R.drawable.ic_search_w);
            et.setVisibility(GONE);
            et.setText("");
            DeviceUtil.hideKeyboard(getContext());
        } else {
            tvTitle.setVisibility(GONE);
            ivRight.setImageResource(R.drawable.ic_cancel_white);
            et.setVisibility(VISIBLE);
            et.setText("");
            et.requestFocus();
            DeviceUtil.showSoftKeyboard(getContext());
        }
    }

    /**
     * One-way close using the same steps as the first branch of visibleOrGoneEt; does nothing when
     * the field is not shown.
     */
    public void goneEt() {
        if (et.isShown()) {
            tvTitle.setVisibility(VISIBLE);
            ivRight.setImageResource(R.drawable.ic_search_w);
            et.setVisibility(GONE);
            et.setText("");
            DeviceUtil.hideKeyboard(getContext());
        }
    }

    public void setOnActionFromBaseActionbar(onActionFromBaseActionbar mOnActionFromBaseActionbar) {
        this.mOnActionFromBaseActionbar = mOnActionFromBaseActionbar;
    }
}
