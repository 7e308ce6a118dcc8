/*
 * Stand-in for the EasyImage picker library, which no registry here serves: the members this app
 * calls. openChooser starts the system's image chooser; handleActivityResult copies the chosen
 * images into files and reports them, a cancel or an error to the callbacks.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick images and hands them back as files, but its chooser lists only image
 * documents, with no camera capture as EasyImage's own chooser offers. openChooser stores a
 * pending flag through the state handler before starting the chooser; handleActivityResult acts
 * only while that flag is set, clears it, then copies each chosen image into the cache folder and
 * reports the files, a cancel or an error.
 */
public class EasyImage {
    private static final int REQUEST_PICK = 34961;
    private static final String KEY_PENDING = "pending";

    public interface EasyImageStateHandler {
        Bundle restoreEasyImageState();

        void saveEasyImageState(Bundle easyImageState);
    }

    public interface Callbacks {
        void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

        void onImagePickerError(Throwable error, MediaSource source);

        void onCanceled(MediaSource source);
    }

    public static class Builder {
        private final Context context;
        private String chooserTitle = "";
        private boolean allowMultiple;
        private EasyImageStateHandler stateHandler;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChooserTitle(String chooserTitle) {
            this.chooserTitle = chooserTitle;
            return this;
        }

        public Builder allowMultiple(boolean allowMultiple) {
            this.allowMultiple = allowMultiple;
            return this;
        }

        public Builder setStateHandler(EasyImageStateHandler stateHandler) {
            this.stateHandler = stateHandler;
            return this;
        }

        public EasyImage build() {
            return new EasyImage(this);
        }
    }

    private final Builder settings;

    private EasyImage(Builder settings) {
        this.settings = settings;
    }

    public void openChooser(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, settings.allowMultiple);
        Bundle state = new Bundle();
        state.putBoolean(KEY_PENDING, true);
        settings.stateHandler.saveEasyImageState(state);
        activity.startActivityForResult(Intent.createChooser(pick, settings.chooserTitle), REQUEST_PICK);
    }

    /** Handles the result of the chooser this picker started; other results are left alone. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        Bundle state = settings.stateHandler.restoreEasyImageState();
        if (requestCode != REQUEST_PICK || state == null || !state.getBoolean(KEY_PENDING)) {
            return;
        }
        settings.stateHandler.saveEasyImageState(new Bundle());
        if (resultCode != Activity.RESULT_OK || data == null || (data.getData() == null && data.getClipData() == null)) {
            callbacks.onCanceled(MediaSource.CHOOSER);
            return;
        }
        ClipData clip = data.getClipData();
        int count = clip == null ? 1 : clip.getItemCount();
        MediaFile[] files = new MediaFile[count];
        try {
            for (int i = 0; i < count; i++) {
                files[i] = new MediaFile(copy(activity, clip == null ? data.getData() : clip.getItemAt(i).getUri()));
            }
        } catch (IOException | RuntimeException e) {
            callbacks.onImagePickerError(e, MediaSource.CHOOSER);
            return;
        }
        callbacks.onMediaFilesPicked(files, MediaSource.CHOOSER);
    }

    private static File copy(Context context, Uri uri) throws IOException {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        File file = File.createTempFile("picked", ".jpg", dir);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            FileUtils.copy(in, out);
        }
        return file;
    }
}
