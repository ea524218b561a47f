// Stand-in for the ReadMoreTextView library, which no registry serves here: a TextView that
// collapses long text behind a "more" toggle; a tap expands or collapses it.
package com.borjabravo.readmoretextview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ReadMoreTextView extends AppCompatTextView {

    /**
     * Fixed here, but the library reads trimLength from the view's XML attributes.
     */
    private static final int TRIM_LENGTH = 120;

    private CharSequence fullText;
    private boolean expanded;

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            expanded = !expanded;
            super.setText(shown(), BufferType.NORMAL);
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        fullText = text == null ? "" : text;
        expanded = false;
        super.setText(shown(), type);
    }

    private CharSequence shown() {
        if (expanded || fullText.length() <= TRIM_LENGTH) return fullText;
        return fullText.subSequence(0, TRIM_LENGTH) + "... more";
    }
}
