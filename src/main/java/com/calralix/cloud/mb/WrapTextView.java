package com.calralix.cloud.mb;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自動改行対応TextView
 *
 */
class WrapTextView extends TextView {
    /** 原文 (set by the superclass constructor's setText, so it has no initializer to reset it) */
    private CharSequence mOrgText;
    
    /** 原文バッファタイプ */
    private BufferType mOrgBufferType;
    
    /**
     * コンストラクタ
     *
     * @param context
     */
    public WrapTextView(Context context) {
        // Every constructor installs the wrapping filter, so text set later through setText is
        // broken into lines to fit the view width.
        super(context);
        // フィルタを設定
        setFilters(new InputFilter[]{new WrapTextViewFilter(this)});
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public WrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // フィルタを設定
        setFilters(new InputFilter[]{new WrapTextViewFilter(this)});
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public WrapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // フィルタを設定
        setFilters(new InputFilter[]{new WrapTextViewFilter(this)});
    }

    /* (非 Javadoc)
     * @see android.widget.TextView#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // フィルタを再適用
        setText(mOrgText, mOrgBufferType);
    }

    /* (非 Javadoc)
     * @see android.widget.TextView#setText(java.lang.CharSequence, android.widget.TextView.BufferType)
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // 原文を保持 (null shows as empty text, as in TextView)
        mOrgText = text == null ? "" : text;
        // The unwrapped text and its type are kept so getText and length report the caller's text,
        // not the copy with inserted newlines. onLayout can also re-wrap from it after the size
        // changes.
        mOrgBufferType = type;

        // The superclass runs the input filters here, so the displayed text can differ from
        // mOrgText.
        super.setText(text, type);
    }
    
    /* (非 Javadoc)
     * @see android.widget.TextView#getText()
     */
    @Override
    public CharSequence getText() {
        // 原文を返信
        return mOrgText;
    }
    
    /* (非 Javadoc)
     * @see android.widget.TextView#length()
     */
    @Override
    public int length() {
        // 原文の長さを返信
        return mOrgText.length();
    }
}
