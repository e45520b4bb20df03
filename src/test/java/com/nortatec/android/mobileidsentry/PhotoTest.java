/*
 * One end-to-end test of the association photo. A capture starts with the photo box ticked; a
 * photo is taken, rejected, taken again and approved. The transaction that scanTwoFingers returns
 * must then point at a file with the same bytes as stubs/photo.jpg, and the photo choice must be
 * kept in preferences.
 */
package com.nortatec.android.mobileidsentry;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PhotoTest extends AppTestBase {
    @Test
    public void aPhotoIsTakenApprovedAndStoredWithTheTransaction() throws Exception {
        MainActivity oMain = login();
        click(R.id.btnCaptureOne);
        ((CheckBox) waitFor(AssociationActivity.class).findViewById(R.id.chkCapturePhoto)).setChecked(true);
        type(R.id.txtMoniker, "Case 2");
        click(R.id.btnOK);

        CapturePhotoPreviewActivity oPreview = waitFor(CapturePhotoPreviewActivity.class);
        // No dialog is shown before the first shot, so the preview opened without an error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(R.id.btnTakePhoto);
        File oPhoto = new File(((TextView) waitFor(CapturePhotoApproveActivity.class).findViewById(R.id.captureTextFilename)).getText().toString());
        assertTrue(oPhoto.exists());
        click(R.id.captureButtonReturn);
        until(() -> m_oDriver.top() == oPreview);
        // Returning from the approve screen deletes the rejected photo's file.
        assertFalse(oPhoto.exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(R.id.btnTakePhoto);
        waitFor(CapturePhotoApproveActivity.class);
        click(R.id.captureButtonUse);

        Transaction oTransaction = scanTwoFingers(oMain);
        // The stored front-view file is compared by content with the source image, not by name.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/photo.jpg")),
                Files.readAllBytes(Paths.get(oTransaction.getAssociationFrontViewFileName())));
        assertTrue(prefs().getCaptureAssociationPhoto());
    }
}
