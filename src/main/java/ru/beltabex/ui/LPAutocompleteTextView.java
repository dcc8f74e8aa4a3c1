/*
 * Autocomplete text field that remembers which adapter item the user picked from the input
 * method's completion list, kept in selectedObject for callers to read.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;

public class LPAutocompleteTextView extends AutoCompleteTextView {
    public Object selectedObject;

    public LPAutocompleteTextView(Context context) {
        super(context);
        selectedObject = null;
    }

    public LPAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedObject = null;
    }

    public LPAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectedObject = null;
    }

    @Override
    public void onCommitCompletion(CompletionInfo completion) {
        // The completion id is cast from long to int and used as an adapter position, before the
        // normal commit runs.
        selectedObject = getAdapter().getItem((int) completion.getId());
        super.onCommitCompletion(completion);
    }
}
