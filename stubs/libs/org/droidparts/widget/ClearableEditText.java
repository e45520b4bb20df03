// Replacement (stubs/libs) for droidparts' ClearableEditText, which no registry here serves: an
// EditText with the one constructor that layout inflation calls.
package org.droidparts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Unlike droidparts' ClearableEditText, this one shows no clear icon and never empties the field.
 */
public class ClearableEditText extends EditText {
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
