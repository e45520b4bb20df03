// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the ReviewCommentSet call.
package com.nortatec.android.fpslibrary;

public class FPSReviewCommentSetObj {
    private String referenceId;
    private String comment;

    public void setReferenceId(String value) {
        referenceId = value;
    }

    public void setComment(String value) {
        comment = value;
    }
}
