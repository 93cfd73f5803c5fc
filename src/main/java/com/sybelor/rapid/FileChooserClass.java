/*
 * Builds the file picker that a WebView page opens. It is a chooser listing content providers for
 * the page's accepted MIME types, plus a photo or video capture option that writes to a new file
 * in public storage. onShowFileChooser serves the newer callback that takes a Uri array, and
 * openFileChooser serves the older single-Uri one. Both keep the page's callback and the capture
 * target in static fields and start the chooser with INPUT_FILE_REQUEST_CODE, so the
 * activity-result handler reads these statics to answer the page. clearStatics resets them.
 */
package com.sybelor.rapid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileChooserClass {

    Activity activity;
    public FileChooserClass(Activity a)
    {
        activity = a;
    }

    /**
     * This is an instance method that empties static state, so the reset is seen by every
     * FileChooserClass instance, not just this one.
     */
    public void clearStatics()
    {
        mUploadMessage = null;
        mCapturedCameraURI = null;
        mFilePathCallback = null;
        mCameraPhotoPath = null;
        cameraFile = null;
    }
    /** File OutPut for Camera Image */
    public static String mCameraPhotoPath;
    /**
     * Holds the capture target of the latest request, or null when none could be created.
     */
    public static File cameraFile;
    /** Upload file to server Logic */
    public static ValueCallback<Uri> mUploadMessage;
    public static Uri mCapturedCameraURI;
    public static ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Both pickers pass this request code to startActivityForResult, so the result handler can
     * tell these results apart from others.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * Returning true tells the WebView the app has taken the request, so filePathCallback must
     * later receive a value, null included.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Answering the old callback with null closes that earlier request before the static is
        // overwritten, so it is never left waiting.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();

        String acceptType = "";

        for(int i=0;i<acceptTypes.length;i++)
        {
            if(acceptTypes[i] != null)
            {
                if(acceptTypes[i].length() != 0)
                {
                    acceptType+= acceptTypes[i]+";";
                }
            }
        }
        if(acceptType.length() == 0)
        {
            acceptType = "*/*";
        }

        Intent takePictureIntent;

        //CAMERA

        if(acceptType.contains("video")) {
            acceptType = "video/*";
            takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        else
        {
            // The picker keeps to images when the page asks for images alone, and else offers every file.
            acceptType = acceptType.matches("(\\s*image/[^,;]*[,;]?)+") ? "image/*" : "*/*";
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }


        // The capture file is prepared only when some app can handle the capture intent. If
        // creating the file throws, cameraFile stays null and the capture option is dropped by
        // nulling the intent.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            cameraFile = null;
            try {
                cameraFile = createCameraFile(acceptType);
                takePictureIntent.putExtra("Rapid", mCameraPhotoPath);
            } catch (IOException e) {
                // Error occurred while creating the File
            }
            if (cameraFile != null) {
                mCameraPhotoPath = "file:" + cameraFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));

            } else {
                takePictureIntent = null;
            }
        }
        // The content picker gets the reduced type, so providers offer only images, only video, or
        // any file.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType(acceptType);

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.selectfile));
        // EXTRA_INITIAL_INTENTS lists the capture intent alongside the content providers. An empty
        // array leaves only the providers.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

        return true;

    }
    /**
     * This is the older entry point. It stores the single-Uri callback and always adds a capture
     * option without checking for a camera app. It names the file with the epoch milliseconds
     * instead of going through createCameraFile.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

        mUploadMessage = uploadMsg;


        cameraFile = null;
        Intent captureCameraIntent;
        Intent content;

        if(acceptType.contains("video")) {
            acceptType = "video/*";
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES)
                    , "Rapid");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            // The resulting file is VID_ followed by the current millisecond count and .mp4,
            // inside the Rapid folder under the public Movies directory.
            cameraFile = new File(imageStorageDir + File.separator + "VID_"
                    + String.valueOf(System.currentTimeMillis())
                    + ".mp4");

            mCapturedCameraURI = Uri.fromFile(cameraFile);
            captureCameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            captureCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedCameraURI);


        }
        else
        {
            acceptType = acceptType.matches("(\\s*image/[^,;]*[,;]?)+") ? "image/*" : "*/*";

            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "Rapid");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            cameraFile = new File(imageStorageDir + File.separator + "IMG_"
                    + String.valueOf(System.currentTimeMillis())
                    + ".jpg");

            mCapturedCameraURI = Uri.fromFile(cameraFile);
            captureCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedCameraURI);

        }

        content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType(acceptType);

        Intent chooserIntent = Intent.createChooser(content, activity.getString(R.string.selectfile));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureCameraIntent});

        activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

    }
    /**
     * Chooses the prefix, extension and public directory from whether the type mentions video.
     * File.createTempFile then adds a unique number between prefix and extension, so two captures
     * in the same second do not collide. Its IOException is caught in onShowFileChooser, which
     * then leaves out the camera option.
     */
    private File createCameraFile(String acceptType) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileFileName;
        String fileFileExtension;
        File storageDir;
        if(acceptType.contains("video"))
        {
            fileFileName = "VID_" + timeStamp + "_";
            fileFileExtension = ".mp4";
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        else
        {
            fileFileName = "IMG_" + timeStamp + "_";
            fileFileExtension = ".jpg";
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        return File.createTempFile(fileFileName, fileFileExtension, storageDir);
    }

}
