/*
 * Checks the path from UnityMainActivity through TakePhotoActivity to Unity, acting as the camera,
 * gallery and crop apps by hand. Before each test, launchUnity points external storage at a
 * temporary folder and builds a fresh UnityMainActivity. Each test then calls TakePhoto, and
 * startRequested turns the intent that call recorded into a live TakePhotoActivity. Every request
 * that activity starts is popped from its shadow and answered with receiveResult. Outcomes are
 * read from the crop intent's extras, the files under file(), and the messages that unityMessages
 * collects from the UnityPlayer log tag.
 */
package cc.lordavio.scanme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {
    /**
     * The fake media item returned by the gallery pick. The crop data must equal it, so the picked
     * Uri is expected to reach the crop request unchanged.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    /** One storage root for the whole run: FileProvider keeps the root it first resolved. */
    private static Path storage;

    /**
     * Rebuilt before every test, so recorded intents never carry over from one test to the next.
     */
    private UnityMainActivity unity;

    @Before
    public void launchUnity() throws Exception {
        // The temporary folder is made only on the first test and reused afterwards. Each test
        // still sets it again on a fresh environment.
        if (storage == null) {
            storage = Files.createTempDirectory("scanme-storage");
        }
        // This must come before the activity is built, so that every path derived from
        // getExternalStorageDirectory lands inside storage.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        unity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
    }

    /** Starts the TakePhotoActivity that UnityMainActivity asked for. */
    private TakePhotoActivity startRequested() {
        Intent request = shadowOf(unity).getNextStartedActivity();
        // Checks the recorded intent's target before building from it, so a wrong target fails
        // here with a clear message.
        assertEquals(TakePhotoActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(TakePhotoActivity.class, request).setup().get();
    }

    /** Answers the gallery pick with PICKED and returns the crop request that follows. */
    private static Intent pickAndGetCrop(TakePhotoActivity photo) {
        Intent pick = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The expected pick request is a gallery pick over external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        // The crop request only exists after the pick result is delivered, so the shadow is read
        // again at this point.
        return shadowOf(photo).getNextStartedActivity();
    }

    /**
     * Size extras default to -1, so a missing extra never matches the positive sizes these tests
     * expect. The crop output is expected to be the file Uri of image.png whatever the source.
     */
    private static void assertCrop(Intent crop, Uri source, int aspectX, int aspectY, int outputX, int outputY) {
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        assertEquals(aspectX, crop.getIntExtra("aspectX", -1));
        assertEquals(aspectY, crop.getIntExtra("aspectY", -1));
        assertEquals(outputX, crop.getIntExtra("outputX", -1));
        assertEquals(outputY, crop.getIntExtra("outputY", -1));
        assertEquals(Uri.fromFile(file("image.png")), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    private static File file(String name) {
        // With an empty name this gives the files folder itself, which the DeleteFile test relies
        // on.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/cc.lordavio.scanme/files/" + name);
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launcherOpensUnityMainActivity() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cc.lordavio.scanme");
        assertEquals(UnityMainActivity.class.getName(), launch.getComponent().getClassName());
        UnityMainActivity activity = Robolectric.buildActivity(UnityMainActivity.class, launch).setup().get();
        // After setup, the activity is expected to hold itself as its context.
        assertSame(activity, activity.mContext);
    }

    @Test
    public void cameraCapturesCropsAndReportsToUnity() throws Exception {
        unity.TakePhoto("Camera", "PhotoPanel", "OnPhoto");
        TakePhotoActivity photo = startRequested();

        Intent capture = shadowOf(photo).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through a FileProvider content Uri. Writing three bytes through it
        // must create temp.jpg under file(), which shows the provider resolves into that folder.
        assertEquals("content://cc.lordavio.scanme.fileProvider/files/temp.jpg", output.toString());
        try (OutputStream out = photo.getContentResolver().openOutputStream(output)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertTrue(file("temp.jpg").isFile());
        // A real camera returns no intent when it was given an output Uri, so null is passed here.
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(photo).getNextStartedActivity();
        // The three-argument TakePhoto is expected to use a 1x1 aspect and a 300x300 output.
        assertCrop(crop, output, 1, 1, 300, 300);
        // With return-data false the crop app writes image.png and returns no intent.
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, null);

        // The camera's temporary file is expected to be gone once the crop succeeds.
        assertFalse(file("temp.jpg").exists());
        assertEquals(List.of("UnitySendMessage(PhotoPanel, OnPhoto, image.png)"), unityMessages());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void galleryPicksCropsAndReportsToUnity() {
        unity.TakePhoto("Album", "PhotoPanel", "OnPhoto");
        TakePhotoActivity photo = startRequested();

        Intent crop = pickAndGetCrop(photo);
        assertCrop(crop, PICKED, 1, 1, 300, 300);
        // The gallery crop is answered with an empty intent rather than null. It must still report
        // image.png, just as the camera path does.
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent());

        assertEquals(List.of("UnitySendMessage(PhotoPanel, OnPhoto, image.png)"), unityMessages());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void cropTakesTheOverloadsSizes() {
        unity.TakePhoto("Album", "PhotoPanel", "OnPhoto", 4, 3);
        // The five-argument form keeps the 300x300 output. Each startRequested call pops the
        // intent recorded by the TakePhoto call just before it.
        assertCrop(pickAndGetCrop(startRequested()), PICKED, 4, 3, 300, 300);

        unity.TakePhoto("Album", "PhotoPanel", "OnPhoto", 16, 9, 640, 360);
        assertCrop(pickAndGetCrop(startRequested()), PICKED, 16, 9, 640, 360);
    }

    @Test
    public void cancelFinishesWithoutUnity() {
        unity.TakePhoto("Camera", "PhotoPanel", "OnPhoto");
        TakePhotoActivity camera = startRequested();
        // A cancelled capture must finish the activity and start no crop request.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        assertNull(shadowOf(camera).getNextStartedActivity());

        unity.TakePhoto("Album", "PhotoPanel", "OnPhoto");
        TakePhotoActivity gallery = startRequested();
        // Here the cancel comes at the crop step, after a successful pick.
        shadowOf(gallery).receiveResult(pickAndGetCrop(gallery), Activity.RESULT_CANCELED, new Intent());
        assertTrue(gallery.isFinishing());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Neither cancelled flow may send anything to Unity.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void saveBitmapWritesPng() throws Exception {
        unity.TakePhoto("Album", "PhotoPanel", "OnPhoto");
        // SaveBitmap is called directly on a 4x4 bitmap, with no camera or crop step in between.
        startRequested().SaveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        byte[] signature = new byte[4];
        try (FileInputStream in = new FileInputStream(file("image.png"))) {
            assertEquals(4, in.read(signature));
        }
        // These are the first four bytes of the PNG file signature, so image.png must be written
        // in PNG format.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, signature);
    }

    @Test
    public void deleteFileRefusesMissingPathsAndFolders() {
        unity.TakePhoto("Album", "PhotoPanel", "OnPhoto");
        TakePhotoActivity photo = startRequested();

        // DeleteFile must return false both for a path that does not exist and for a folder.
        assertFalse(photo.DeleteFile(file("missing.png").getPath()));
        assertFalse(photo.DeleteFile(file("").getPath()));
        // The refused folder delete must leave the files folder in place.
        assertTrue(file("").isDirectory());
    }
}
