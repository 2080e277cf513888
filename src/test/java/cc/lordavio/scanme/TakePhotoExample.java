/*
 * Runs the whole photo flow once under Robolectric, driven by system properties. It resolves the
 * launcher intent and builds UnityMainActivity from it. It calls whichever TakePhoto overload the
 * given properties select, then builds TakePhotoActivity from the intent that call recorded. Each
 * request the activity starts after that is answered in turn, as a camera, gallery or crop app
 * would answer it. At the end it prints the messages logged under the UnityPlayer tag, whether the
 * activity is finishing, and the files left in the app's external files folder.
 */
package cc.lordavio.scanme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The start: plays the hosts around the plug-in. Android's launcher opens UnityMainActivity, a Unity
 * script calls TakePhoto on it, and the phone's camera, gallery and crop apps answer the requests of
 * TakePhotoActivity. Run by the README's start command; the values come as -D properties:
 * actionType, gameObject, callback, aspect (e.g. 4x3), output (e.g. 640x480), photo (a file),
 * cancel (1 or 2: that request is cancelled).
 */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoExample {

    @Test
    public void run() throws Exception {
        String actionType = System.getProperty("actionType", "Camera");
        String gameObject = System.getProperty("gameObject", "PhotoPanel");
        String callback = System.getProperty("callback", "OnPhoto");
        String aspect = System.getProperty("aspect");
        String output = System.getProperty("output");
        // The photo property has no default, and new File(null) throws NullPointerException, so
        // -Dphoto must always be given.
        File photo = new File(System.getProperty("photo"));
        // The default 0 matches no step, since steps are counted from 1, so by default every
        // request is answered as successful.
        int cancel = Integer.parseInt(System.getProperty("cancel", "0"));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cc.lordavio.scanme");
        System.out.println("launcher opens " + launch.getComponent().getClassName());
        UnityMainActivity unity = Robolectric.buildActivity(UnityMainActivity.class, launch).setup().get();

        // The overload follows from the properties. With output set, the seven-argument form is
        // called and aspect falls back to 1x1. With only aspect set, the five-argument form is
        // called. With neither, the three-argument form is called. For example, -Daspect=4x3
        // -Doutput=640x480 calls TakePhoto(..., 4, 3, 640, 480).
        if (output != null) {
            int[] aspectSize = size(aspect == null ? "1x1" : aspect);
            int[] outputSize = size(output);
            unity.TakePhoto(actionType, gameObject, callback, aspectSize[0], aspectSize[1], outputSize[0], outputSize[1]);
        } else if (aspect != null) {
            int[] aspectSize = size(aspect);
            unity.TakePhoto(actionType, gameObject, callback, aspectSize[0], aspectSize[1]);
        } else {
            unity.TakePhoto(actionType, gameObject, callback);
        }
        // The shadow pops the intent that TakePhoto recorded on the Unity activity, so the request
        // is read here rather than ever being launched.
        Intent start = shadowOf(unity).getNextStartedActivity();
        System.out.println("TakePhoto starts " + start.getComponent().getClassName() + " " + start.getExtras());
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class, start).setup().get();

        Intent request;
        // Answering a request through receiveResult can make the activity record its next request,
        // which the following pass then pops. The loop stops once nothing more was started.
        for (int step = 1; (request = shadowOf(activity).getNextStartedActivity()) != null; step++) {
            // This extra is null for the gallery pick, which names no output.
            Uri target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            System.out.println("request " + step + ": " + request.getAction() + " data=" + request.getData()
                    + " output=" + target);
            // Only the crop request carries a "crop" extra. Any size extra it lacks prints as 0.
            if (request.hasExtra("crop")) {
                System.out.println("  crop aspect=" + request.getIntExtra("aspectX", 0) + "x"
                        + request.getIntExtra("aspectY", 0) + " output=" + request.getIntExtra("outputX", 0)
                        + "x" + request.getIntExtra("outputY", 0));
            }
            // For example, -Dcancel=2 lets the first request succeed and cancels the second.
            if (step == cancel) {
                System.out.println("  answered: cancelled");
                shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
                continue;
            }
            // Result stays null for the camera, which answers RESULT_OK with no intent and leaves
            // the picture at the output Uri.
            Intent result = null;
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
                // The camera app writes its picture through the output Uri.
                write(activity, Files.readAllBytes(photo.toPath()), target);
            } else if (Intent.ACTION_PICK.equals(request.getAction())) {
                // The gallery answer is a file Uri of the photo itself, not a media content Uri.
                result = new Intent().setData(Uri.fromFile(photo));
            } else {
                // The crop app writes the source's bytes (it crops nothing here) to its output Uri.
                try (InputStream in = activity.getContentResolver().openInputStream(request.getData())) {
                    write(activity, in.readAllBytes(), target);
                }
                // The crop answer names its output Uri as the result's data.
                result = new Intent().setData(target);
            }
            System.out.println("  answered: " + (result == null ? "ok" : "ok with " + result.getData()));
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        }

        // ShadowLog keeps the log entries written during the run, so the messages sent to Unity
        // can be read back here in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("reached Unity: " + item.msg);
        }
        System.out.println("TakePhotoActivity finishing: " + activity.isFinishing());
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/cc.lordavio.scanme/files");
        // File.list returns null when the folder does not exist, so this loop relies on the flow
        // having created it.
        for (String name : dir.list()) {
            System.out.println("file " + name + ": " + new File(dir, name).length() + " bytes");
        }
    }

    /** "4x3" as {4, 3}. */
    private static int[] size(String value) {
        // Splits on a lower-case x only. "4X3", or a value with no x, ends in an exception rather
        // than a size.
        String[] parts = value.split("x");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    private static void write(Activity activity, byte[] bytes, Uri target) throws Exception {
        // Writing goes through the content resolver, so the same helper serves both file Uris and
        // FileProvider content Uris. The stream is closed before the result is delivered.
        try (OutputStream out = activity.getContentResolver().openOutputStream(target)) {
            out.write(bytes);
        }
    }
}
