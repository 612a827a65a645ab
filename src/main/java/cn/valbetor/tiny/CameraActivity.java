/*
 * Full-screen camera screen that takes one photo, writes it to filePath/fileName, registers it in
 * the media store and hands the path back to its caller. onCreate reads the logoType, fileName and
 * filePath extras, then finds views, wires button listeners, the CameraView callback and the
 * orientation listener, in that order because later steps use the views found first. A shutter tap
 * calls takePicture, and the camera answers through onPictureTaken. processPicture then saves on
 * an io thread and returns RESULT_OK with an imagePath extra before finishing, while a failed save
 * restarts the preview and re-enables the button. The orientation field is written by the
 * orientation listener and read by fixPictureRotation on the io thread; onResume and onPause open
 * and close the camera, onStop drops the listeners and onStart rebuilds them.
 */
package cn.valbetor.tiny;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.FileUtil;
import cn.valbetor.tiny.util.ImageUtil;

import com.google.android.cameraview.CameraView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.ResourceSubscriber;

import java.io.File;
import java.io.IOException;

/**
 * 拍照的activity
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity {

    /**
     * Content URI of external images; saveToGallery updates or inserts the photo's row here.
     */
    public static final Uri mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Only the value "card" changes the screen, by showing the card frame in findViews.
     */
    private String logoType;
    private ImageView logoCardImage; // 银行卡边框

    /**
     * Directory and name of the output photo, replaced in onCreate by the intent extras; the
     * result path is filePath + "/" + fileName, e.g. "/sdcard/pics" and "a.jpg" give
     * "/sdcard/pics/a.jpg".
     */
    private String filePath = "";
    private String fileName = "";

    private ImageView backButton;

    private CameraView cameraView; //自定义的相机
    private ImageView takePicButton;//拍照按钮 图标获取
    private ImageView lightButton; //闪光灯按钮
    private ImageView switchCameraButton; //切换摄像头按钮

    //保存旋转动画Animator
    private ObjectAnimator backAnimator;
    /**
     * Last animators built by rotateButtons, kept so cancelAnimators can stop them in onDestroy;
     * they stay null until the first orientation change.
     */
    private ObjectAnimator takePicAnimator;
    private ObjectAnimator lightAnimator;
    private ObjectAnimator switchAnimator;

    /**
     * Loading overlay: hidden in initCameraView and shown while a photo is saved. It is hidden
     * again only on a save error, since a successful save finishes the activity.
     */
    private LinearLayout loadingLayout;

    //位置方向变化，监听
    private SensorManager sensorManager;
    /**
     * Held so onStop can unregister it; onStart treats a null orientationListener as the sign that
     * initSensors must run again.
     */
    private SensorEventListener sensorListener;
    private OrientationEventListener orientationListener;

    /**
     * Last snapped angle, one of 0, 90, 180, 270 or 360 as chosen by the orientation listener;
     * fixPictureRotation reads it to decide how far to turn the saved image.
     */
    private int orientation = 0; //初始方向向着正上方

    //拍镜头回调
    private CameraView.Callback cameraCallback = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {
            TinyLog.i("CameraActivity", "onCameraOpened");
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            TinyLog.i("CameraActivity", "onCameraClosed");
        }

        // Delivers the picture bytes after cameraView.takePicture; everything after the shutter
        // tap continues from here in processPicture.
        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            TinyLog.i("CameraActivity", "onPictureTaken " + data.length);
            processPicture(data);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏显示

        setContentView(R.layout.tiny_camera);

        Intent intent = getIntent();
        logoType = intent.getStringExtra("logoType");
        fileName = intent.getStringExtra("fileName");
        filePath = intent.getStringExtra("filePath");

        // The order matters: setListeners and initCameraView use the views found here, and
        // initCameraView sets the light button's tag that its click handler parses.
        findViews();
        setListeners();
        initCameraView();
        initSensors();

    }

    /**
     * Turns the four buttons to match a snapped device orientation. 270 is replaced by 90, so both
     * 90 and 270 leave the buttons at 90 degrees, while 0, 180 and 360 are used as given. Each
     * animator starts and ends at the same value, so a button takes the angle at once and holds it
     * for the 500 ms duration.
     */
    private void rotateButtons(int orientation) {

        TinyLog.w("CameraActivity", String.format("orientation:%s", orientation));

        if (orientation == 270) {
            orientation = 90;
        }

        backAnimator = ObjectAnimator.ofFloat(backButton, "Rotation", orientation, orientation);
        takePicAnimator = ObjectAnimator.ofFloat(takePicButton, "Rotation", orientation, orientation);
        lightAnimator = ObjectAnimator.ofFloat(lightButton, "Rotation", orientation, orientation);
        switchAnimator = ObjectAnimator.ofFloat(switchCameraButton, "Rotation", orientation, orientation);

        backAnimator.setDuration(500).start();
        takePicAnimator.setDuration(500).start();
        lightAnimator.setDuration(500).start();
        switchAnimator.setDuration(500).start();
    }

    private void findViews() {

        // Any logoType other than "card", or none at all, leaves the frame untouched and
        // logoCardImage null.
        if (logoType != null && !"".equals(logoType)) { //判断是不是支持银行卡扫描
            if(logoType.equals("card")){
                logoCardImage = (ImageView) findViewById(R.id.logo_card); //银行卡扫描框
                logoCardImage.setVisibility(View.VISIBLE);
            }
        }

        loadingLayout = (LinearLayout) findViewById(R.id.lt_loading);

        backButton = (ImageView) findViewById(R.id.backbtn); //返回按钮

        takePicButton = (ImageView) findViewById(R.id.takepic_btn); //拍照按钮

        lightButton = (ImageView) findViewById(R.id.light); //闪灯按钮

        switchCameraButton = (ImageView) findViewById(R.id.switch_camera); //切换摄像头按钮

    }

    /**
     * Called from onCreate, and again from onStart after onStop has released both listeners.
     */
    private void initSensors() {
        // Registers an accelerometer listener and an orientation listener that onStop undoes, so
        // each onStop/onStart pair leaves one of each registered.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) { //重力方向改变
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // The listener reports the device angle in degrees from 0 to 359, or ORIENTATION_UNKNOWN
        // when the angle cannot be determined.
        orientationListener = new OrientationEventListener(CameraActivity.this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {

                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Snaps the raw angle into windows with exclusive bounds. A reading in a gap, such
                // as 10, 65 or 350, returns early and keeps the last orientation. Examples: 45
                // gives 360, 90 gives 270, 180 gives 180, 270 gives 90 and 330 gives 0.
                int newOrientation = 0;

                if (orientation < 60 && orientation > 30) {
                    newOrientation = 360;
                } else if (orientation > 70 && orientation < 110) {
                    newOrientation = 270;
                } else if (orientation > 160 && orientation < 200) {
                    newOrientation = 180;
                } else if (orientation > 240 && orientation < 300) {
                    newOrientation = 90;
                } else if (orientation > 320 && orientation < 340) {
                    newOrientation = 0;
                } else {
                    return;
                }

                // 360 and 0 are different values, so moving from a reading of 45 to one of 330
                // still calls rotateButtons. The field is written after the buttons turn and is
                // read later by fixPictureRotation.
                if (CameraActivity.this.orientation != newOrientation) {
                    rotateButtons(newOrientation);
                    CameraActivity.this.orientation = newOrientation;
                }
            }
        };

        // No callbacks arrive until enable is called; onStop calls disable.
        orientationListener.enable();
    }

    private void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        takePicButton.setOnClickListener(new View.OnClickListener() { //拍照按钮
            @Override
            public void onClick(View view) {

                // Clickable is set to false only when the camera is open, and set back to true
                // only in the save error path. A successful save finishes the activity instead.
                if (cameraView != null && cameraView.isCameraOpened()) {
                    takePicButton.setClickable(false); //防止多次点击，暂估屏蔽，拍完照后在释放，即设true
                }
                takePicture();

            }
        });

        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (cameraView != null) { //判断是否拍照 对象存在

                    // The tag is the Integer 0 or 1 set in initCameraView and here, parsed through
                    // toString. Flash mode, tag and icon are switched together so the three stay
                    // in step.
                    int tag = Integer.parseInt(lightButton.getTag().toString()); //获取当前灯的状态，0 为关闭，1 为打开

                    if (tag == 0) {
                        cameraView.setFlash(CameraView.FLASH_ON);
                        lightButton.setTag(1);
                        lightButton.setImageResource(R.drawable.light_on);
                    } else {
                        cameraView.setFlash(CameraView.FLASH_OFF);
                        lightButton.setTag(0);
                        lightButton.setImageResource(R.drawable.light_off);
                    }

                }

            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() { //切换镜头按钮
            @Override
            public void onClick(View view) {

                if (cameraView != null) {
                    // Front goes to back, and any other facing goes to front.
                    int facing = cameraView.getFacing();
                    cameraView.setFacing(facing == CameraView.FACING_FRONT ? //前置 后置摄像头装换
                            CameraView.FACING_BACK : CameraView.FACING_FRONT);
                }

            }
        });
    }

    private void initCameraView() {

        cameraView = (CameraView) findViewById(R.id.cameraView);
        cameraView.addCallback(cameraCallback);

        // Starting at 0 matches the FLASH_OFF set next; the light button's click handler parses
        // this tag.
        lightButton.setTag(0); //初始状态为 0 即关闭状态

        cameraView.setFlash(CameraView.FLASH_OFF); //设置关闭闪光灯状态

        // The overlay only reappears in processPicture while a photo is being saved.
        loadingLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * 设置相机参数已近时确保在调用
     */
    public void takePicture() {
        // When the camera is not open this does nothing, and the click handler has left the button
        // clickable, so another tap is possible.
        if (cameraView != null && cameraView.isCameraOpened()) { //判断是否拍照
            playShutterSound();
            cameraView.takePicture();
        }
    }

    /**
     * Created lazily on the first audible shutter and reused after that; onDestroy releases it.
     */
    private MediaPlayer shutterPlayer;
    public void playShutterSound() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as volume 0, and a notification volume of 0 is treated as
        // mute, so no sound plays.
        int curVolume = audio != null ? audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) : 0;
        boolean isMute = curVolume == 0;
        if (!isMute) {
            if (shutterPlayer == null) {
                // MediaPlayer.create returns null when the file cannot be opened or prepared. The
                // field then stays null, and creation is tried again on the next shot.
                shutterPlayer = MediaPlayer.create(CameraActivity.this,
                        Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            if (shutterPlayer != null) {
                shutterPlayer.start();
            }
        }
    }

    private void processPicture(byte[] data) {
        //保存到文件中
        if (!cameraView.getCameraType().equals("Camera1")){//非Camera1实现时先停止预览
            cameraView.stop();
        }
        loadingLayout.setVisibility(View.VISIBLE);
        // The save runs on an io thread, and the result or error is handled on the main thread,
        // where views may be changed and the activity finished.
        Disposable disposable = (Disposable) Flowable.just(data)
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return savePictureAndGetPath((byte[]) o);
                    }

                    public String savePictureAndGetPath(byte[] data) {
                        // Title and display name are both fileName, and the date is the time the
                        // save starts. A RuntimeException thrown inside reaches onError below.
                        saveToGallery(fileName,
                                System.currentTimeMillis(), fileName, data);
                        // Built the same way as the path saveToGallery writes, so the returned
                        // path names the file just saved.
                        return filePath + "/" + fileName;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ResourceSubscriber() {
                    @Override
                    public void onNext(final Object o) {
                        returnResult((String) o);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Restarts the preview, re-enables the shutter button disabled on tap and
                        // hides the loading overlay, leaving the screen ready for another shot.
                        cameraView.start();
                        takePicButton.setClickable(true);
                        loadingLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onComplete() {
                    }

                    // The caller receives the saved file's path under the "imagePath" extra with
                    // RESULT_OK.
                    public void returnResult(String path) {
                        Intent intent = new Intent();
                        intent.putExtra("imagePath", path);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });

    }

    /**
     * Title and display name are both fileName. An existing file of that name is replaced, and its
     * media store row is updated rather than a second one inserted. An IOException is printed and
     * rethrown unchecked.
     */
    private void saveToGallery(String title, long dateTaken, String displayName, byte[] photo) {
        // This exact string is the DATA value used both to find an existing media store row and to
        // fill a new one.
        String path = filePath + "/" + displayName;

        File pathFile = new File(filePath);
        // mkdirs also creates any missing parent directories.
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        File mCurrentPhotoFile = new File(filePath, displayName);
        try {
            if (mCurrentPhotoFile.exists()) {
                mCurrentPhotoFile.delete();
            }
            // When createNewFile returns false, nothing is written or rotated, yet the media store
            // row below is still updated or inserted.
            if (mCurrentPhotoFile.createNewFile()) {
                String picPath = FileUtil.save2File(photo, mCurrentPhotoFile).getPath();
                // The rotation is fixed on the written file in place, on this io thread, using the
                // orientation last snapped by the listener.
                fixPictureRotation(picPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        long date = dateTaken;
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, path);
        // Update comes first and insert happens only when no row matched, so repeated saves to the
        // same path keep a single row.
        int updated = getContentResolver().update(mediaStoreUri, values,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        if (updated == 0) {
            getContentResolver().insert(mediaStoreUri, values);
        }
    }

    /**
     * Each animator is null until rotateButtons first runs, hence the checks.
     */
    private void cancelAnimators() {
        if (backAnimator != null) {
            backAnimator.cancel();
        }

        if (takePicAnimator != null) {
            takePicAnimator.cancel();
        }

        if (lightAnimator != null) {
            lightAnimator.cancel();
        }

        if (switchAnimator != null) {
            switchAnimator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running button rotations and releases the shutter player before the
        // activity is torn down.
        cancelAnimators();
        if (shutterPlayer != null) {
            shutterPlayer.release();
            shutterPlayer = null;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null only after onStop released the listeners. On the first start after onCreate they
        // already exist, so they are not registered twice.
        if (orientationListener == null) {
            initSensors();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera whenever the activity returns to the foreground; it is paired with
        // onPause, which closes it.
        if (cameraView != null && !cameraView.isCameraOpened()) {
            cameraView.start();
        }
    }

    @Override
    protected void onPause() {
        if (cameraView != null && cameraView.isCameraOpened()) {
            cameraView.stop();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        // Nulling these fields is what makes onStart call initSensors again.
        orientationListener = null;
        sensorManager = null;
        sensorListener = null;
    }

    private boolean isSamsungDevice() {
        return AndroidUtils.isSamSung();
    }

    /**
     * Picks a rotation from the snapped orientation and two device checks, then rewrites the image
     * in place. 90 gives 270, or 0 when isSamSung() is true. 270 gives 90, or 180 when isSamSung()
     * is true. 0, 180 and 360 give 0. When isSamSungJ() is true, 90 is added, so 270 on a device
     * where only isSamSungJ() holds becomes 180.
     */
    private void fixPictureRotation(String picPath) {
        int rotateOffset = 0;
        if (orientation == 90 || orientation == 270) {
            if (orientation == 90) {
                if (!isSamsungDevice()) {
                    rotateOffset = 270;
                }
            } else {
                rotateOffset = isSamsungDevice() ? 180 : 90;
            }
        }
        if (AndroidUtils.isSamSungJ()) {
            rotateOffset = 90 + rotateOffset;
        }
        // An offset of 0 skips decoding entirely. Otherwise the full image is decoded into memory,
        // rotated and written back to the same path, and a null rotated bitmap leaves the file as
        // first written.
        if (rotateOffset != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(picPath, options);
            bitmap = rotateBitmap(bitmap, rotateOffset);
            if (bitmap != null) {
                ImageUtil.saveBitmap2File(picPath, bitmap);
            }
        }
    }

    /**
     * Rotates about the origin, and createBitmap fits the transformed bounds into a new bitmap, so
     * 90 or 270 swaps width and height. Filtering smooths the result, and an OutOfMemoryError
     * yields null instead of propagating.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotateOffset) {
        Bitmap returnBitmap = null;
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(rotateOffset);
        try {
            returnBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        return returnBitmap;
    }


}
