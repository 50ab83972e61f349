/*
 * Runs a camera screen where the user takes a face photo or picks one from the gallery, and
 * returns an "isBadPhoto" flag saying whether the head is turned or tilted too far. The work runs
 * as AsyncScheduler sequences registered in initSequences. onStart opens the camera after the
 * permission action. The gallery button launches a picker, and the picked Uri becomes a bitmap
 * that is saved and checked by a face detector. During preview, a CameraHolder face listener tints
 * a face frame and stores the latest head angles, which onPictureTaken reads later. Both paths end
 * in setResult; onDestroy then passes that bundle, or a cancel, to the fragment tagged
 * fragment_preview.
 */
package com.norleria.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnevik.internal.baseui.AlertDialog;
import com.galnevik.internal.baseui.AsyncScheduler;
import com.galnevik.internal.baseui.PermissionsManager;
import com.galnevik.internal.baseui.PreferencesManager;
import com.galnevik.internal.baseui.camera.face.FaceProperties;
import com.galnevik.internal.baseui.widgets.CameraHolder;
import com.galnevik.internal.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraFragment extends BaseContentFragment {

    /**
     * Pairs each sequence id with the action it runs. The camera sequence runs the permission
     * action, whose id 0 is also what getPermissionsActionId returns, so the base class treats
     * that step as the permission check.
     */
    @Override
    protected final void initSequences(AsyncScheduler.Builder builder) {
        builder.withSequence(OPEN_CAMERA, CHECK_PERMISSIONS);
        builder.withSequence(GALLERY_SEQ, GALLERY_ACT);
        builder.withSequence(CAPTURE_CONFIRM_SEQUENCE, CAPTURE_CONFIRM_ACTION);
    }
    @Override
    protected final int getPermissionsActionId() {
        return CHECK_PERMISSIONS;
    }

    /**
     * Called after every action of a sequence has been handled. The camera case enables the
     * preview, and the gallery case turns the picked Uri into a result and closes the screen.
     */
    @Override
    protected final void onSequenceCompleted(int seqId, Bundle result) {
        super.onSequenceCompleted(seqId, result);
        switch (seqId) {
            case OPEN_CAMERA: {
                ((CameraHolder) getView().findViewById(R.id.preview_container)).setCameraAllowed();
                // The flag is written right after openSveta, so MainActivity's openSveta runs only
                // on the first successful camera start for this preferences store.
                if (!PreferencesManager.getDefaultSharedPreferences(getContext()).getBoolean("is_sveta_showed", false))
                {
                    ((MainActivity)getActivity()).openSveta();
                    PreferencesManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("is_sveta_showed", true).apply();
                }

            } break;
            case GALLERY_SEQ:{

                // A new detector is built for each picked image. It reports every face, not only
                // the prominent one, so the loop below can choose among them.
                FaceDetector faceDetector = new FaceDetector.Builder(getContext())
                        .setLandmarkType(FACE_DETECTOR_LANDMARK_TYPE)
                        .setClassificationType(FACE_DETECTOR_CLASSIFICATION_TYPE)
                        .setMode(FACE_DETECTOR_MODE)
                        .setMinFaceSize(FACE_DETECTOR_MIN_FACE_SIZE)
                        .setProminentFaceOnly(FACE_DETECTOR_PROMINENT_FACE_ONLY)
                        .setTrackingEnabled(FACE_DETECTOR_TRACKING_ENABLED).build();
                Bitmap b =  ImageUtils.prepareImage(getContext(), (Uri) result.getParcelable("result"), faceDetector);
                // A null bitmap shows the face-not-found message and leaves this case without
                // calling setResult, so the camera screen stays open for another try.
                if (b==null) {
                    Toast.makeText(getContext(), R.string.face_not_found, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Writes the bitmap as JPEG at quality 80 to photo.jpeg in app-private storage,
                // replacing any earlier file. Open or write failures are only logged, and the
                // angle check below still runs on the in-memory bitmap.
                FileOutputStream fout = null;
                try {
                    fout = getContext().openFileOutput("photo.jpeg", Context.MODE_PRIVATE);
                    b.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if (fout != null) try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Bundle res = new Bundle();
                // The angles come from the largest face in the picked image, as the live preview
                // judges its largest face. Bounds are inclusive, so rounded angles of -7 or 7 do not
                // count as bad.
                final SparseArray<Face> faces = faceDetector.detect(new Frame.Builder().setBitmap(b).build());
                // Strict greater-than keeps the earlier face on a tie. For example, a 200x200 face
                // (area 40000) replaces a 300x100 face (area 30000).
                Face face = faces.valueAt(0);
                for (int i = 1; i < faces.size(); i++) {
                    if (faces.valueAt(i).getWidth() * faces.valueAt(i).getHeight() > face.getWidth() * face.getHeight()) face = faces.valueAt(i);
                }
                // Rounding happens before the range test. For example, -7.4 becomes -7 and passes,
                // while 7.6 becomes 8 and marks the photo bad.
                final int eulerY = Math.round(face.getEulerY());
                final int eulerZ = Math.round(face.getEulerZ());
                boolean isBadPhoto = !(eulerY >= -7 && eulerY <= 7 && eulerZ >= -7 && eulerZ <= 7);
                Log.d("CAM", "handleImage: " + isBadPhoto);
                res.putBoolean("isBadPhoto", isBadPhoto);
                setResult(res);
            } break;
            case CAPTURE_CONFIRM_SEQUENCE: {
                super.onSequenceCompleted(seqId, result);
            } break;
        }
    }

    /**
     * Stores the bundle for onDestroy to hand on, then leaves the screen by popping the back
     * stack. mResult stays null on every path that does not reach here, which onDestroy reports as
     * a cancel.
     */
    private void setResult(Bundle bundle){
        mResult = bundle;
        getFragmentManager().popBackStack();
    }

    /**
     * A failed camera sequence closes the whole activity. A declined capture confirmation is
     * passed to the base class's completion handler along with its data.
     */
    @Override
    protected final void onSequenceFailed(int seqId, int actionId, Bundle data) {
        super.onSequenceFailed(seqId, actionId, data);
        switch (seqId) {
            case OPEN_CAMERA: {
                getActivity().finish();
            } break;
            case CAPTURE_CONFIRM_SEQUENCE: {
                super.onSequenceCompleted(seqId, data);
            } break;
        }
    }

    private static final int GALLERY_SEQ = 101;

    private static final int GALLERY_ACT = 102;

    private static final int CHECK_PERMISSIONS = 0;

    private static final int CAPTURE_CONFIRM_SEQUENCE = 107;

    private static final int CAPTURE_CONFIRM_ACTION = 107;

    private static final int OPEN_CAMERA = 100;

    /**
     * Shared settings for the detector built for gallery images. Tracking is enabled and
     * prominent-only is off.
     */
    private static final int FACE_DETECTOR_CLASSIFICATION_TYPE = 0;
    private static final int FACE_DETECTOR_LANDMARK_TYPE = 0;
    private static final float FACE_DETECTOR_MIN_FACE_SIZE = 0.1F;
    private static final int FACE_DETECTOR_MODE = 1;
    private static final boolean FACE_DETECTOR_PROMINENT_FACE_ONLY = false;
    private static final boolean FACE_DETECTOR_TRACKING_ENABLED = true;

    /**
     * Attached to the camera sequence's start arguments in onStart, so the permission action asks
     * for the camera and external storage together.
     */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static final String NAME = "fragment_camera";

    /**
     * Opens camera id, records it in camId and applies the current display orientation to the
     * camera parameters. It returns true only when Camera.open gave a non-null camera; any
     * exception, including one from the orientation step, is logged and returns false.
     */
    private boolean safeCameraOpen(int id) {
        boolean qOpened = false;
        try {
            releaseCamera();
            mCamera = Camera.open(id);
            qOpened = (mCamera != null);
            camId = id;
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            onOrientationChanged(display.getOrientation());

        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
        }

        return qOpened;
    }

    private void releaseCamera() {
    }

    private ShowcaseView mShowcaseView = null;

    private Camera mCamera;

    private CameraPreview mCameraPreview;


    private int mCamOrient = 0;

    private byte[] mPicture = null;

    private FirebaseAnalytics mFirebaseAnalytics;
    private CameraHolder previewHolder = null;


    /**
     * Result handed to the preview fragment in onDestroy; null means the user left without a
     * result.
     */
    private Bundle mResult = null;

    /**
     * Id of the camera last opened by safeCameraOpen; onOrientationChanged reads its facing and
     * sensor orientation.
     */
    private int camId = 0;

    /**
     * Chooses the starting camera id in this order: saved instance state, then the cur_cam
     * preference, then a scan for a front-facing camera.
     */
    @Override
    public void onCreate(final Bundle argBundle, final Bundle savedInstanceState) {
        super.onCreate(argBundle, savedInstanceState);

        // restore the current camera id, or pick the front-facing one
        mNumberOfCameras = Camera.getNumberOfCameras();
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            SharedPreferences sp = getActivity().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            int curCam = sp.getInt(CURRENT_CAMERA_KEY, -1);
            if (curCam == -1) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // The scan does not stop at the first match, so the last front-facing id wins.
                // With no front camera, mCurrentCamera keeps its default of 0.
                for (int i = 0; i < mNumberOfCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mDefaultCameraId = i;
                        mCurrentCamera = i;
                    }
                }
            } else {
                mCurrentCamera = curCam;
            }
        } else {
            // A saved state without the key gives 0 here.
            mCurrentCamera = savedInstanceState.getInt(CURRENT_CAMERA_KEY);
        }

        mCameraCurrentlyLocked = mCurrentCamera;
    }

    File photoFile;

    /**
     * Sets the JPEG rotation for a device orientation in degrees; the preview display rotation is
     * left alone. It needs mCamera to be open, because the parameters are read from and written
     * back to it.
     */
    public void onOrientationChanged(int orientation) {

        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(camId, info);
        // Integer math rounds to the nearest multiple of 90: 130 gives 175/90*90 = 90, and 350
        // gives 360. The modulo below then maps 360 back into 0..359.
        orientation = (orientation + 45) / 90 * 90;
        int rotation = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example with a sensor orientation of 270 and a device at 90: a front camera gives
            // (270-90+360)%360 = 180, and a back camera gives (270+90)%360 = 0.
            rotation = (info.orientation - orientation + 360) % 360;
        } else {  // back-facing camera
            rotation = (info.orientation + orientation) % 360;
        }
        Camera.Parameters p = mCamera.getParameters();
        Log.d("ROTATION", "onOrientationChanged: ");
        p.setRotation(rotation);
        mCamera.setParameters(p);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the decor view's system UI flags as they were when the fragment attached.
        sysVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();

    }

    @Override
    public void onDetach() {
        Log.e("TAG","DETACH");
        super.onDetach();
    }

    /**
     * The id written to saved state in onSaveState and to the cur_cam preference in onDestroy, and
     * read back by onCreate.
     */
    private int mCurrentCamera;
    private int mCameraCurrentlyLocked;
    private int mDefaultCameraId;
    private int mNumberOfCameras;
    private static final String CURRENT_CAMERA_KEY = "cur_cam";
    private static final String SHARED_PREFS_NAME = "cam_settings";

    private int sysVisibility=0;
    private int statusColor=0;

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_camera;
    }

    private int zStart=0;
    private int yStart = 0;
    private int zNegative = 0;
    private int yNegative = 0;
    private int zMax = 0;
    private int yMax = 0;
    private int count = 0;
    /**
     * Last rounded head angles from the preview face listener, read by onPictureTaken. They stay 0
     * until a face with nonzero bounds is reported.
     */
    private int eulerY=0;
    private int eulerZ=0;

    /**
     * Wires the buttons and, when Google Play services is available, the preview face listener
     * that drives the face frame tint.
     */
    @Override
    protected final void onCreateWidgets(View rootView, View.OnClickListener clickListener) {
        super.onCreateWidgets(rootView, clickListener);

        final String prof = PreferencesManager.getDefaultSharedPreferences(getContext()).getString("current_profile", null);
        // The back button is shown only when a non-empty current_profile preference exists;
        // otherwise it keeps its layout visibility.
        if (!TextUtils.isEmpty(prof)){
            rootView.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }

        View makePhoto = rootView.findViewById(R.id.take_picture);
        // Capturing is delegated to CameraHolder, and an analytics event is logged on each press.
        makePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraHolder)getView().findViewById(R.id.preview_container)).captureCamera();
                Constants.Analytics.logMake(getApplication(), "MakeCollection", "ok");

            }
        });
        View changeCamera = rootView.findViewById(R.id.change_camera);
        changeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraHolder)getView().findViewById(R.id.preview_container)).toggleCamera();
            }
        });

        // Starts the gallery sequence. handleAction launches the picker on the call with empty
        // data and reads the Uri when the activity result comes back.
        rootView.findViewById(R.id.openGalleryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                startSequence(GALLERY_SEQ, null);
            }
        });
        FileUtils.getCollectionsDir(getContext());
        final AppCompatImageView faceView = (AppCompatImageView) rootView.findViewById(R.id.face_t);

        final ImageView iv1 = (ImageView) rootView.findViewById(R.id.imageView1);
        final ImageView iv2 = (ImageView) rootView.findViewById(R.id.imageView2);
        final ImageView iv3 = (ImageView) rootView.findViewById(R.id.imageView3);
        final ImageView iv4 = (ImageView) rootView.findViewById(R.id.imageView4);
        final RectF viewPort = new RectF();
        final PointF lastPointf = new PointF(0,0);
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());

        previewHolder = (CameraHolder) rootView.findViewById(R.id.preview_container);
        CameraHolder.DEBUG = false;

        // Without Google Play services the listener is never installed, so this code never changes
        // the frame tint.
        if (result==ConnectionResult.SUCCESS){
               // tint the face frame green only for a frontal face inside the centered square
               previewHolder.mOnFaceChangedListener =  new CameraHolder.OnFaceChangedListener() {
                    @Override
                    public void onChanged(FaceProperties fcp, final Point s, final PointF c) {
                        if (previewHolder!=null){
                            // Bounds that are all zero are treated the same as no face.
                            if (fcp==null||(fcp.getLeft()==0&&fcp.getTop()==0&&fcp.getRight()==0&&fcp.getBottom()==0))
                                faceView.setColorFilter(Color.RED);
                            else {
                            viewPort.set(fcp.getLeft(), fcp.getTop(), fcp.getRight(), fcp.getBottom());
                            final int w = previewHolder.getWidth();
                            final int h = previewHolder.getHeight();
                                // The face must sit inside a centered square with side min(w, h).
                                // For a 1080x1920 holder, m is 1080, so the square spans x 0..1080
                                // and y 420..1500.
                                final int m = Math.min(w, h);

                                int leftP = (w-m)/2;
                                int rightP = leftP + m;
                                int topP = (h-m)/2;
                                int bottomP = topP+m;
                                eulerY = Math.round(fcp.getEulerY());
                                eulerZ = Math.round(fcp.getEulerZ());
                                // These live bounds are strict, so a rounded angle of exactly 7 or
                                // -7 turns the frame red. The stored fields are updated before
                                // this test either way.
                                if(eulerY > -7 && eulerY < 7 && eulerZ > -7 && eulerZ < 7){
                                    boolean good = viewPort.left > leftP & viewPort.right < rightP & viewPort.top > topP & viewPort.bottom < bottomP;
                                    faceView.setColorFilter(good ? Color.GREEN : Color.RED);
                                }else {
                                    faceView.setColorFilter(Color.RED);
                                }
                            }
                        }
                    }
                };
        }
    }
    @Override
    protected void onDestroyWidgets() {
        if (mShowcaseView != null) mShowcaseView.hide();
        super.onDestroyWidgets();
    }

    /**
     * Runs one action step for the sequences this fragment owns and passes everything else to the
     * base class. Returning false means the step is waiting for a dialog or activity result and
     * will be called again with that result in data.
     */
    @Override
    protected boolean handleAction(int seqId, int actionId, Bundle data) throws AsyncScheduler.AsyncSchedulerException {

        boolean handled = false;

        switch (seqId) {
            case CAPTURE_CONFIRM_SEQUENCE: {
                switch (seqId) {
                    case CAPTURE_CONFIRM_SEQUENCE: {
                        handled = captureConfirmAction(data);
                    } break;
                    default: handled = super.handleAction(seqId, actionId, data); break;
                }
            } break;
            default: {
                // Only gallery steps fall through to the branches below. Any call where neither
                // the sequence nor the action is the gallery one goes to the base class.
                if (seqId != GALLERY_SEQ && actionId != GALLERY_ACT) {
                    handled = super.handleAction(seqId, actionId, data);
                } else if (data.isEmpty()) {
                    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/jpeg");
                    startActivityForResult(intent, seqId);
                } else if (data.containsKey("on_activity_result")) {
                    final Bundle activityResult = data.getBundle("on_activity_result");
                    // A missing result code counts as cancelled.
                    final int result = activityResult.getInt("result_code", Activity.RESULT_CANCELED);
                    if (result == Activity.RESULT_OK) {
                        final Intent resultIntent = activityResult.getParcelable("result_data");
                        // Puts the picked Uri under "result", where onSequenceCompleted reads it.
                        data.putParcelable("result", resultIntent.getData());
                        handled = true;
                    } else {
                        // Cancelling the picker fails the sequence instead of completing it
                        // without an image.
                        throw new AsyncScheduler.AsyncSchedulerException(actionId, data);
                    }
                } else {
                    handled = super.handleAction(seqId, actionId, data);
                }
            } break;
        }
        return handled;
    }

    /**
     * Shows a confirmation dialog on the first call and returns false to wait. On the second call,
     * any dialog result other than OK, including a missing code (-1), fails the sequence; OK
     * returns true.
     */
    private boolean captureConfirmAction(Bundle actionData) throws AsyncScheduler.AsyncSchedulerException {
        boolean handled = true;
        if (actionData.isEmpty()) {
            final AlertDialog alertDialog = new AlertDialog();
            alertDialog.setRequestId(CAPTURE_CONFIRM_SEQUENCE);
            alertDialog.showAllowingStateLoss(Utils.getFragmentManager(getActivity(), CameraFragment.this), "AlertDialog.TAG");
            handled = false;
        } else if (actionData.getBundle("on_dialog_result").getInt("result_code", -1) != AlertDialog.ALERT_RESULT_OK) {
            throw new AsyncScheduler.AsyncSchedulerException(CAPTURE_CONFIRM_SEQUENCE, actionData);
        }
        return handled;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so permissions are checked and the camera is enabled again each
        // time the fragment becomes visible.
        startSequence(OPEN_CAMERA, PermissionsManager.attachPermissionsArgument(PERMISSIONS));
    }
    @Override
    public void onResume() {
        super.onResume();

        final Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if (mCamera!=null){
                    Log.d("TAG", "runrrrrr: " );
                }

            }
        });
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    /**
     * Releases the preview, saves the current camera id with a synchronous commit, then notifies
     * the preview fragment. mResult picks completion or cancel.
     */
    @Override
    public void onDestroy() {
        if (previewHolder != null) {
            previewHolder.release();
            previewHolder = null;
        }
        getActivity().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(CURRENT_CAMERA_KEY, mCurrentCamera)
                .commit();

        // Any Throwable is swallowed here, including a missing fragment_preview fragment or one of
        // another type, so destruction still reaches super.onDestroy.
        try{
            if (mResult!=null)
                ((PreviewFragment) getFragmentManager().findFragmentByTag("fragment_preview")).onCameraCompleted(mResult);
            else ((PreviewFragment) getFragmentManager().findFragmentByTag("fragment_preview")).onCameraCanceled();

        }catch (Throwable ex){}
        super.onDestroy();
    }

    /**
     * Saves the camera id so that onCreate, on recreation, prefers it over the stored preference.
     */
    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putInt(CURRENT_CAMERA_KEY, mCurrentCamera);
    }

    /**
     * Works out the rotation for the camera in mCurrentCamera, negated for a front-facing one.
     */
    private final Camera.PictureCallback mTakeCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            int rotation = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCamera, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = -getResultRotation(mCurrentCamera);
            } else {
                rotation = getResultRotation(mCurrentCamera);
            }
        }

    };
    /**
     * Does the same as the take-picture button: asks CameraHolder to capture and logs the
     * analytics event.
     */
    public void capture(){
        ((CameraHolder)getView().findViewById(R.id.preview_container)).captureCamera();
        Constants.Analytics.logMake(getApplication(), "MakeCollection", "ok");
    }
    /**
     * Returns the clockwise degrees to rotate the preview so it appears upright for the current
     * display rotation. A rotation value outside the four Surface constants is treated as 0.
     */
    int getResultRotation(int cameraId) {
        int rotation = ((AppCompatActivity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result=0;
        Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        // Example with the display at 90: a front sensor at 270 gives (270+90)%360 = 0, then
        // (360-0)%360 = 0. A back sensor at 90 gives (90-90+360)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = ((info.orientation + degrees) % 360);
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
    /**
     * Needs mCamera to be open; applies getResultRotation to the preview display.
     */
    void setCameraDisplayOrientation(int cameraId) {

        mCamera.setDisplayOrientation(getResultRotation(cameraId));

    }


    /**
     * Both parameters are ignored; the flag comes from the angles the preview listener stored
     * last, using inclusive bounds of -7..7. If no face was reported, both angles are 0 and the
     * photo counts as good.
     */
    public void onPictureTaken(boolean sucess, View cameraPreview) {
        Bundle res = new Bundle();
        boolean isBadPhoto = !(eulerY >= -7 && eulerY <= 7 && this.eulerZ >= -7 && this.eulerZ <= 7);
        Log.d("CAM", "handleImage: " + isBadPhoto);
        res.putBoolean("isBadPhoto", isBadPhoto);
        setResult(res);
    }



}
