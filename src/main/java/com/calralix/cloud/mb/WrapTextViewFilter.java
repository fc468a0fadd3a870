package com.calralix.cloud.mb;

import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * WrapTextViewフィルタ
 * 
 * @see WrapTextView
 *
 */
class WrapTextViewFilter implements InputFilter {

    /** TextView */
    private final TextView view;

    /**
     * コンストラクタ<br>
     *
     * @param view TextView
     */
    public WrapTextViewFilter(TextView view) {
        // The paint and layout width are read from this view on every filter call, so wrapping
        // follows the view's current settings.
        this.view = view;
    }

    /* (非 Javadoc)
     * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // TextPaintを取得
        TextPaint textPaint = view.getPaint();

        // TextViewの幅を取得 (the laid-out width; before the first layout it is not positive and nothing is wrapped)
        int viewWidth = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();

        // The width is measured from where the current line starts in source through character i.
        int lineStart = start;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = start; i < end; i++) {
        	// 行幅
            float width = Layout.getDesiredWidth(source, lineStart, i + 1, textPaint);
            // 行幅がTEXTVIEWの幅以上になった場合
            if (viewWidth > 0 && width > viewWidth) {
                // 挿入文字列を追加
                ssb.append(source.subSequence(lineStart, i));
                ssb.append("\n");
                // Character i did not fit, so it becomes the first character of the next line.
                lineStart = i;
                continue;
            // 改行の場合
            } else {
                // A newline ends a line. lineStart is set onto the newline itself, so the newline is
                // copied at the head of the next segment.
                if (source.charAt(i) == '\n') {
                    ssb.append(source.subSequence(lineStart, i));
                    lineStart = i;
                    continue;
                }
            }
        }
        // Append whatever follows the last break.
        if (lineStart < end) {
            ssb.append(source.subSequence(lineStart, end));
        }
        
        return ssb;
    }
}
