/*
 * Runs one capture-or-pick step, then a crop step, for a Unity caller, and reports back when done.
 * onCreate reads the caller's extras and launches either the camera, which writes to a temp JPEG
 * under the app folder on external storage, or the gallery picker. onActivityResult routes each
 * returned request code onward: camera and gallery results go to StartPhotoZoom, which asks a crop
 * activity to write image.png in the same folder. The crop result deletes the temp file and calls
 * BackToUnity. The aspect and output fields set in onCreate are the state the crop request reads.
 */
package cc.lordavio.scanme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePhotoActivity extends Activity {
    /**
     * Name of the crop output file, also the string sent to Unity as the callback argument.
     */
    private static final String FILE_NAME = "image.png";
    private static final String FILE_TEMP_NAME = "temp.jpg";
    private static final String FILE_PREFIX = "/Android/data/cc.lordavio.scanme/files/";

    private static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
     */
    private static final int PHOTOHRAPH = 1;
    private static final int PHOTOZOOM = 2;
    private static final int PHOTORESOULT = 3;

    private String mGameObject = "";
    private String mCallback = "";
    /**
     * Crop defaults, kept when the launching intent lacks the matching extra: a 1:1 ratio at 300
     * by 300 pixels.
     */
    private int aspectX = 1;
    private int aspectY = 1;
    private int outputX = 300;
    private int outputY = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folder must exist before the camera or crop activity is asked to write into it.
        CreateFileDir();

        Bundle bundle = this.getIntent().getExtras();
        // Any value other than "Camera", including a missing extra, opens the gallery.
        String actionType = bundle.getString("ActionType", "Album");
        mGameObject = bundle.getString("GameObject");
        mCallback = bundle.getString("Callback");
        aspectX = bundle.getInt("AspectX", aspectX);
        aspectY = bundle.getInt("AspectY", aspectY);
        outputX = bundle.getInt("OutputX", outputX);
        outputY = bundle.getInt("OutputY", outputY);

        if (actionType.equals("Camera")) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File picture = new File(Environment.getExternalStorageDirectory(), FILE_PREFIX + FILE_TEMP_NAME);
                Uri imageUri = FileProvider.getUriForFile(this, "cc.lordavio.scanme.fileProvider", picture);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, PHOTOHRAPH);
            } else {
                Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), FILE_PREFIX + FILE_TEMP_NAME));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, PHOTOHRAPH);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            startActivityForResult(intent, PHOTOZOOM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling any step (camera, picker or crop) ends the whole flow with no message to
        // Unity.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            // The camera writes to the temp file rather than returning data, so the same path is
            // rebuilt here and passed on to the crop step.
            if (requestCode == PHOTOHRAPH) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File picture = new File(Environment.getExternalStorageDirectory(), FILE_PREFIX + FILE_TEMP_NAME);
                    Uri imageUri = FileProvider.getUriForFile(this, "cc.lordavio.scanme.fileProvider", picture);
                    StartPhotoZoom(imageUri);
                } else {
                    File picture = new File(Environment.getExternalStorageDirectory() + FILE_PREFIX + FILE_TEMP_NAME);
                    StartPhotoZoom(Uri.fromFile(picture));
                }
            }

            // The crop result is let through even when data is null, because return-data is false
            // and its output went to a file rather than into the returned intent.
            if (data != null || requestCode == PHOTORESOULT) {
                if (requestCode == PHOTOZOOM) {
                    StartPhotoZoom(data.getData());
                }

                if (requestCode == PHOTORESOULT) {
                    // The temp file is not needed once the crop has run; after a gallery pick no
                    // temp file exists, and DeleteFile just returns false.
                    DeleteFile(Environment.getExternalStorageDirectory() + FILE_PREFIX + FILE_TEMP_NAME);
                    BackToUnity();
                }

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Crop ratio and size come from the fields set in onCreate; return-data false asks the cropper
     * to write to EXTRA_OUTPUT instead of putting a bitmap in the result.
     */
    public void StartPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("return-data", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up the input may be a content URI, so read and write grants are given
            // both explicitly and through the intent flags.
            this.grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Both branches write the crop to image.png; they differ only in the permission grants
            // above.
            Uri saveUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), FILE_PREFIX + FILE_NAME));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
            startActivityForResult(intent, PHOTORESOULT);
        } else {

            Uri saveUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), FILE_PREFIX + FILE_NAME));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
            startActivityForResult(intent, PHOTORESOULT);
        }

    }

    private void CreateFileDir() {
        String path = Environment.getExternalStorageDirectory() + FILE_PREFIX;
        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
    }

    /**
     * Writes the bitmap as a full-quality PNG to image.png, creating the folder if needed. A
     * failure to open the file is rethrown, while flush and close errors are only logged.
     */
    public void SaveBitmap(Bitmap bitmap) throws IOException {
        FileOutputStream fOut = null;
        String path = Environment.getExternalStorageDirectory() + FILE_PREFIX;

        try {
            File destDir = new File(path);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            fOut = new FileOutputStream(path + "/" + FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when path names an existing regular file that was deleted; directories and
     * missing paths give false.
     */
    public boolean DeleteFile(String path) {
        Boolean flag = false;
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * Calls the method named by mCallback on the GameObject named by mGameObject, passing only the
     * file name, then closes this activity.
     */
    void BackToUnity() {
        UnityPlayer.UnitySendMessage(mGameObject, mCallback, FILE_NAME);
        finish();
    }

}
