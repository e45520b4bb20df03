/*
 * Displays the two prints and the optional photo of the Transaction passed as the serialized
 * "Transaction" extra. Each image is read from its file path into bytes and decoded for its view.
 * The same bytes go to DisplayImageActivity when the image is tapped, so the second screen does
 * not read the file again.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

/**
 * Shows a transaction's two prints with their finger labels and its association photo, if any;
 * tapping one opens it in DisplayImageActivity.
 */
public class ViewPrintsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_prints);

        Transaction oTransaction = (Transaction) getIntent().getSerializableExtra("Transaction");
        showImage(R.id.lblFinger1, R.id.imgFinger1, Common.getFingerLabel(oTransaction.getFinger1()), oTransaction.getFinger1FileNameBMP());
        showImage(R.id.lblFinger2, R.id.imgFinger2, Common.getFingerLabel(oTransaction.getFinger2()), oTransaction.getFinger2FileNameBMP());
        // An empty photo path hides both the label and the image, leaving only the two prints.
        if (oTransaction.getAssociationFrontViewFileName().isEmpty()) {
            findViewById(R.id.lblPhoto).setVisibility(View.GONE);
            findViewById(R.id.imgPhoto).setVisibility(View.GONE);
        } else {
            showImage(R.id.lblPhoto, R.id.imgPhoto, "Photo", oTransaction.getAssociationFrontViewFileName());
        }
    }

    private void showImage(int iLabelId, int iImageId, final String sName, String sFileName) {
        TextView oLabel = findViewById(iLabelId);
        ImageView oImage = findViewById(iImageId);
        oLabel.setText(sName);
        try {
            // Any read failure, such as a missing file, lands in the catch: the label shows the
            // error, and no tap handler is set.
            final byte[] oBytes = Files.readAllBytes(new File(sFileName).toPath());
            // decodeByteArray returns null rather than throwing for bytes it cannot decode, which
            // leaves the view blank but still tappable.
            oImage.setImageBitmap(BitmapFactory.decodeByteArray(oBytes, 0, oBytes.length));
            oImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent oIntent = new Intent(ViewPrintsActivity.this, DisplayImageActivity.class);
                    // The extras carry the label and the raw file bytes.
                    oIntent.putExtra("Name", sName);
                    oIntent.putExtra("Image", oBytes);
                    startActivity(oIntent);
                }
            });
        } catch (Exception ex) {
            oLabel.setText(sName + ": " + ex.getMessage());
        }
    }
}
