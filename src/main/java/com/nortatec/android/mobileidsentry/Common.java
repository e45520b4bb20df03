/*
 * Maps finger numbers to their full and two-letter labels and back, using two parallel arrays
 * indexed by finger number. A number out of range gives "", and a label that matches nothing gives
 * 0, so 0 acts as the "no finger" answer in both directions.
 */
package com.nortatec.android.mobileidsentry;

/**
 * Finger numbers 1 to 10 are right thumb, index, middle, ring and little, then left thumb to
 * left little; 0 is no finger, with an empty label.
 */
public class Common {
    private static final String[] FINGER_LABELS = {"", "Right Thumb", "Right Index", "Right Middle", "Right Ring", "Right Little",
            "Left Thumb", "Left Index", "Left Middle", "Left Ring", "Left Little"};
    private static final String[] FINGER_LABELS_TWO_CHARACTER = {"", "RT", "RI", "RM", "RR", "RL", "LT", "LI", "LM", "LR", "LL"};

    public static String getFingerLabel(int iFinger) {
        return (iFinger > 0 && iFinger < FINGER_LABELS.length) ? FINGER_LABELS[iFinger] : "";
    }

    public static String getFingerLabelTwoCharacter(int iFinger) {
        return (iFinger > 0 && iFinger < FINGER_LABELS_TWO_CHARACTER.length) ? FINGER_LABELS_TWO_CHARACTER[iFinger] : "";
    }

    public static int getFingerNumberByLabel(String sLabel) {
        return indexOf(FINGER_LABELS, sLabel);
    }

    public static int getFingerNumberByLabelTwoCharacter(String sLabel) {
        return indexOf(FINGER_LABELS_TWO_CHARACTER, sLabel);
    }

    /**
     * The search starts at 1 so the empty label at index 0 can never match. The match ignores case
     * and surrounding spaces, so " rt " gives 1, and a null label gives 0.
     */
    private static int indexOf(String[] sLabels, String sLabel) {
        for (int i = 1; sLabel != null && i < sLabels.length; i++) {
            if (sLabels[i].equalsIgnoreCase(sLabel.trim())) return i;
        }
        return 0;
    }
}
