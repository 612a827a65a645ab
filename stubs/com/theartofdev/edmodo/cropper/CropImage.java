// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no registry serves
// here: only the members this project calls (under the library's own names), cropping for real.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts a crop of an image Uri in CropImageActivity. */
public class CropImage {

    static final String SOURCE = "crop_source", OUTPUT = "crop_output", TITLE = "crop_title",
            DONE = "crop_done", ASPECT = "crop_aspect", SIZE = "crop_size", GUIDELINES = "crop_guidelines";

    /** Starts a crop request for the source image. */
    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The crop request builder. */
    public static class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra(SOURCE, source);
        }

        /** Guidelines over the crop window. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            intent.putExtra(GUIDELINES, guidelines == CropImageView.Guidelines.ON);
            return this;
        }

        /** Activity title. */
        public ActivityBuilder setActivityTitle(String title) {
            intent.putExtra(TITLE, title);
            return this;
        }

        /** Crop shape (only the rectangle is known here). */
        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        /** Text of the done button. */
        public ActivityBuilder setCropMenuCropButtonTitle(String doneTitle) {
            intent.putExtra(DONE, doneTitle);
            return this;
        }

        /** The cropped image is shrunk to fit inside this size. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            intent.putExtra(SIZE, new int[]{width, height});
            return this;
        }

        /** Where the crop is written (jpg, or png when the path ends with .png). */
        public ActivityBuilder setOutputUri(Uri output) {
            intent.putExtra(OUTPUT, output);
            return this;
        }

        /** Fixed aspect ratio of the crop window. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            intent.putExtra(ASPECT, new int[]{aspectX, aspectY});
            return this;
        }

        /** Opens the crop screen; the activity gets RESULT_OK after the crop is written. */
        public void start(Activity activity, int requestCode) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
