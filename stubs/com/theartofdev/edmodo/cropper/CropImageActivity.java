// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no registry serves
// here: only the members this project calls (under the library's own names), cropping for real.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen: shows the source image with a crop window; the done button writes the crop
 * (shrunk to the requested size) to the output Uri and finishes with RESULT_OK.
 */
public class CropImageActivity extends Activity {

    private CropImageView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent in = getIntent();
        if (in.getStringExtra(CropImage.TITLE) != null) setTitle(in.getStringExtra(CropImage.TITLE));
        Bitmap source = null;
        try (InputStream is = getContentResolver().openInputStream((Uri) in.getParcelableExtra(CropImage.SOURCE))) {
            source = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int[] aspect = in.getIntArrayExtra(CropImage.ASPECT);
        view = new CropImageView(this);
        view.setImage(source, aspect != null ? aspect[0] : 0, aspect != null ? aspect[1] : 0,
                in.getBooleanExtra(CropImage.GUIDELINES, false));
        Button done = new Button(this);
        done.setText(in.getStringExtra(CropImage.DONE) != null ? in.getStringExtra(CropImage.DONE) : "OK");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCrop();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    void finishWithCrop() {
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(CropImage.OUTPUT);
        Bitmap crop = view.getCroppedImage();
        int[] size = in.getIntArrayExtra(CropImage.SIZE);
        if (size != null && size[0] > 0 && size[1] > 0
                && (crop.getWidth() > size[0] || crop.getHeight() > size[1])) {
            float s = Math.min((float) size[0] / crop.getWidth(), (float) size[1] / crop.getHeight());
            crop = Bitmap.createScaledBitmap(crop, Math.max(1, Math.round(crop.getWidth() * s)),
                    Math.max(1, Math.round(crop.getHeight() * s)), true);
        }
        // The format comes from the output path's extension here, while the library uses its
        // configured compress format, which is JPEG unless set.
        boolean png = output.getPath() != null && output.getPath().toLowerCase().endsWith(".png");
        try (OutputStream os = getContentResolver().openOutputStream(output)) {
            crop.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write ends with RESULT_CANCELED here, while the library reports its own
            // error result code along with the exception.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The output Uri is the result's only content, set as its data, while the library puts a
        // result extra that is read through CropImage.getActivityResult.
        setResult(RESULT_OK, new Intent().setData(output));
        finish();
    }
}
