/*
 * Connects an Android activity to a native game engine. initActivityInfo builds the GL surface,
 * the font canvas, the sound manager and a keyboard-height watcher; the other static methods are
 * then called for files, assets, time, network, sound, text drawing, lock devices and update
 * checks. Results from UI, timer and worker threads are parked in fixed-size static slot arrays,
 * where null or -1 marks a free slot. TGRM_returnFunMouse, TGRM_returnFunNet and
 * TGRM_returnFunInput drain these slots into the native yayo* methods. Static code reaches the
 * native methods and the Handler only through sstl, so one instance must be constructed before
 * those drains, the posted status-bar runnable or the layout listener run.
 */
package tangram.engine.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.blankj.utilcode.util.LogUtils;
import com.elrovia.core.BLELoader;
import com.velvatec.xiaodisdk4.base.Xiaodi4ApiRequestFactory;
import com.velvatec.xiaodisdk4.base.XiaodiBleFactory;
import com.velvatec.xiaodisdk4.listener.OnAddDeviceListener;
import com.velvatec.xiaodisdk4.listener.OnOpenListener;
import com.velvatec.xiaodisdk4.listener.OnResponseListener;
import com.norbenex.hubri.none.YayoGameMidlet;
import com.norbenex.njadzn.R;
import com.norbenex.njadzn.ShowImageActivity;
import com.norbenex.utils.EditTextDialog;
import com.norbenex.utils.TTEGLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared, and the one instance matters only as the receiver of native
 * calls and as the owner of systools_Handler; the OnClickListener contract is met with an empty
 * onClick.
 */
public class systools implements DialogInterface.OnClickListener {

    /**
     * Assigned by the constructor, so it always points at the most recently constructed systools;
     * it stays null until one is built, and every static path that calls a native method or posts
     * to the Handler dereferences it.
     */
    public static systools sstl = null;
    /**
     * Created in initActivityInfo; onTouchEvent fills the pointer slots, and the timer calls
     * requestRender on it.
     */
    public static YayoOpenGl3D YayoAndroidSurface;
    public static Activity tt_activity;
    /**
     * Set to the caller's path and then extended with "version0/", so every TF read or write below
     * resolves under that subdirectory; the caller's path must end in a separator for the two
     * parts to form a nested directory.
     */
    public static String tt_tfPath;
    public static sysSound tt_sound;
    /**
     * A 128x128 ARGB bitmap with its canvas and paint, reused by every TGRM_drawSysStr call; its
     * pixels are copied into mArrayColor.
     */
    public static Bitmap bmp_font;
    public static Canvas canvasTemp;
    public static Paint p_font;
    public static Typeface font_fontfu;
    public static final String familyName = "宋体";//字体
    /**
     * Six typeface slots indexed by the type argument of TGRM_drawSysStr; initActivityInfo loads
     * only slot 0 from the asset font0.otf.
     */
    public static Typeface[] font_font = new Typeface[6];
    public static int fontwsys = 0;
    public static int fontminsys = 0;
    public static LinearLayout tt_llout;
    /**
     * Pending key-down and key-up codes, where -1 means nothing is pending; TGRM_returnFunMouse
     * sends each one and then resets it to -1, so only the latest code set between two drains is
     * delivered.
     */
    public static int kdCode = -1;
    public static int kuCode = -1;
    /**
     * Per-pointer slots indexed by the pointer's index in the MotionEvent (0 to 9): down, up and
     * move coordinates, with -1 as free; onTouchEvent fills them and TGRM_returnFunMouse empties
     * them.
     */
    public static int[] mdx = new int[10];
    public static int[] muy = new int[10];
    public static int[] mdy = new int[10];
    public static int[] mux = new int[10];
    public static int[] mmx = new int[10];
    public static int[] mmy = new int[10];
    /**
     * Pointer id for each slot; when it is 0, TGRM_returnFunMouse picks the plain native mouse
     * calls, otherwise it picks the "2" variants.
     */
    public static int[] mouseID = new int[10];
    /**
     * A queue of 100 slots for topic strings and payload copies, where a null string marks a free
     * slot; TGRM_NetMessage fills it and TGRM_returnFunNet drains it.
     */
    private static String[] str_mqtt = new String[100];
    private static byte[][] payload_mqtt = new byte[100][];
    public static String input_str;
    public static int input_type;
    public static int inputkuang_type;
    public static EditText mTextView;
    /**
     * Text typed in the input dialog, 10 slots with null as free, each paired with the input_type
     * that was current when it was queued.
     */
    public static String[] lastinputstrex = new String[10];
    public static int[] lastinputtype = new int[10];
    /**
     * UDP messages with their ids and ports, 50 slots; TGRM_returnFunNet drains one per call,
     * scanning from index 49 down.
     */
    public static byte[][] msg_udp = new byte[50][];
    public static int[] udpID = new int[50];
    public static int[] udpPort = new int[50];
    private static String[] msg_http = new String[10];
    public static byte[][] msg_tcp = new byte[10][];
    public static int[] tcpID = new int[10];
    public static byte[][] msg_ble = new byte[10][];
    public static int[] bleID = new int[10];
    public static int[] eventID = new int[10];
    public static String[] eventStr = new String[10];
    public static int[] eventGamerank = new int[10];
    public static boolean peidui = true;
    /**
     * Download results, 1000 slots where an id of -1 means free; returnDown fills them and
     * TGRM_returnFunNet drains them.
     */
    public static int[] CallBackID = new int[1000];
    public static boolean[] CallBackresult = new boolean[1000];

    static final boolean isNetVersion = true;
    /**
     * Keyboard-height state for the layout listener: lowSoftHeight is the obscured height with no
     * keyboard, highSoftHeight the last height measured with the keyboard up, and shouldDown says
     * whether a closing keyboard should report height 0.
     */
    public static int lowSoftHeight = 0;
    public static int highSoftHeight = 0;
    public static boolean shouldDown = true;

    /**
     * Only one timer may run at a time; TGRM_startTimer creates it only while both fields are
     * null, and TGRM_stopTimer nulls them again.
     */
    public static Timer mTimer;
    public static TimerTask mTimerTask;

    /**
     * Holds the 128*128 = 16384 pixels of bmp_font, plus extra cells; TGRM_drawSysStr writes the
     * text width into index 16385 and the text height into 16386.
     */
    public static int[] mArrayColor = new int[16396];

    private static Calendar globalcalendar;//日历

    public static LinearLayout map_layout;//map
    public static EditTextDialog etDialog;//dialog

    /**
     * Update-result slots: a value of 1 marks a pending result whose success flag sits in
     * isSuccessUpdata at the same index; TGRM_returnFunNet forwards one per call and resets it to
     * 0.
     */
    public static byte updataResult[] = new byte[100];
    public static boolean isSuccessUpdata[] = new boolean[100];

    public static int ceshiindex = 0;
    /**
     * The last on-screen Y of the dialog's edit field sampled by Handler case 7, where 0 means no
     * sample yet; inputIsShow says whether the dialog is open.
     */
    public static int editViewoldY = 0;
    public static boolean inputIsShow = false;

    /**
     * Registering the instance here is the only way sstl gets set.
     */
    public systools() {
        sstl = this;
    }

    /**
     * Must run once before any other TGRM_ method, because it sets tt_activity, tt_tfPath and the
     * font objects that nearly every method reads.
     */
    public static void initActivityInfo(Activity tt_Activity, String tt_Path, LinearLayout tt_Llout) {
        tt_activity = tt_Activity;
        tt_tfPath = tt_Path;
        tt_llout = tt_Llout;

        // The base directory is created first, then the version0 subdirectory; mkdirs would create
        // both in one step, and both results are ignored.
        File path = new File(tt_tfPath);
        if (!path.exists()) {
            path.mkdirs();
        }

        // From here on, tt_tfPath means the version0 directory, and all TF helpers add their
        // relative names to it.
        tt_tfPath = tt_tfPath + "version0/";
        path = new File(tt_tfPath);
        if (!path.exists()) {
            path.mkdirs();
        }

        // All pointer, callback and update slots are put into their free state, so the first drain
        // finds nothing to deliver.
        for (int i = 0; i < 10; i++) {
            mdx[i] = -1;
            muy[i] = -1;
            mdy[i] = -1;
            mux[i] = -1;
            mmx[i] = -1;
            mmy[i] = -1;
            mouseID[i] = -1;
        }
        for (int i = 0; i < 1000; i++) {
            CallBackID[i] = -1;
        }

        for(int i = 0; i< 100; i++){
            updataResult[i] = 0;
            isSuccessUpdata[i] = false;
        }

        // RENDERMODE_WHEN_DIRTY draws frames only on requestRender, which the 30 ms timer started
        // by TGRM_startTimer issues.
        YayoAndroidSurface = new YayoOpenGl3D(tt_activity);
        YayoAndroidSurface.setRenderer(new NdkGLRenderer());
        YayoAndroidSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        tt_llout.addView(YayoAndroidSurface);
        YayoAndroidSurface.setFocusable(true);
        YayoAndroidSurface.setFocusableInTouchMode(true);

        //创建声音管理器
        tt_sound = new sysSound(tt_activity);


        // The canvas is filled white once here; later drawing clears it with PorterDuff CLEAR
        // instead.
        bmp_font = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        canvasTemp = new Canvas(bmp_font);
        canvasTemp.drawColor(Color.WHITE);
        p_font = new Paint();
        font_fontfu = Typeface.create(familyName, Typeface.NORMAL);
        font_font[0] = Typeface.createFromAsset(tt_activity.getAssets(), "font0.otf");  //载入字体

        //上报状态栏高度
        systools.YayoAndroidSurface.post(new Runnable() {
            @Override
            public void run() {
                int statusBarHeight = tt_activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
                sstl.yayoSetStateH(statusBarHeight);
            }
        });

        globalcalendar = Calendar.getInstance();

        // Must follow the creation of p_font and font_fontfu, because the size table is measured
        // with them.
        systools.initwToFont();

        if (isNetVersion) {
            // On every layout pass, heightDifference is the root view height minus the visible
            // frame height. Trace: a root height of 2000 with nothing obscured except 100 pixels
            // of system bars sets low = high = 100 and reports 0. When the keyboard opens to 900,
            // temph = 800 and 800/2000*1334 ≈ 533, so -533 is sent. When it falls back to 100 (<
            // 900), low becomes 100 and 0 is sent if shouldDown is true.
            tt_llout.getViewTreeObserver().addOnGlobalLayoutListener
                    (new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            tt_llout.getWindowVisibleDisplayFrame(r);
                            int screenHeight = tt_llout.getRootView().getHeight();
                            int heightDifference = screenHeight - (r.bottom - r.top);
                            try{Thread.sleep(30);}catch(Exception e){};

                            // A difference below the last keyboard height counts as the keyboard
                            // closing; TGRM_getInput clears shouldDown so that the next closing
                            // does not report 0 until the keyboard has opened once.
                            if (heightDifference < highSoftHeight) {
                                lowSoftHeight = heightDifference;

                                if (shouldDown) {
                                    systools.sstl.yayoSetInputHight(0);
                                }
                            } else {
                                // The first measurement sets the no-keyboard baseline, because
                                // lowSoftHeight starts at 0.
                                if (lowSoftHeight == 0) {
                                    lowSoftHeight = heightDifference;
                                }
                                highSoftHeight = heightDifference;

                                double temph = highSoftHeight - lowSoftHeight;
                                // 换算到1334高度的设计坐标
                                int shiji = (int) (temph * 1.0 / screenHeight * 1334.0);

                                sstl.yayoSetInputHight(-shiji);
                                shouldDown = true;
                            }
                        }
                    });
        }
    }



    //判断assets中文件是否不存在
    public static boolean TGRM_noFileForAsset(String fileName) {
        // Returns true when open throws for any reason, not only for a missing file, and prints
        // the stack trace in that case.
        try {
            InputStream in = tt_activity.getResources().getAssets().open(fileName);
            in.close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //通过文件名读取assets文件中文件
    public static byte[] TGRM_ReadAssets(String fileName, int pos, int len) {
        try {
            InputStream in = tt_activity.getResources().getAssets().open(fileName);
            // When len <= 0, the buffer is sized by available() measured before the skip. The
            // single read may fill fewer bytes than the buffer holds, and any unfilled bytes stay
            // zero. Returns null on any exception.
            byte tempbuffer[] = new byte[((len <= 0) ? (in.available()) : (len))];
            in.skip(pos);
            in.read(tempbuffer);
            in.close();
            return tempbuffer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //通过文件名获取assets文件中文件的长度
    public static int TGRM_GetAssetsLen(String name) {
        // Returns 0 both for an empty asset and for any failure, and the exception is not logged.
        try {
            InputStream in = tt_activity.getResources().getAssets().open(name);
            int len = in.available();
            in.close();
            return len;
        } catch (Exception e) {

        }
        return 0;
    }

    //通过文件名读取文件
    public static byte[] TGRM_ReadFILE(String fileName) {
        // Reads a file from the app's private internal storage in one read sized by available();
        // returns null on failure.
        try {
            FileInputStream in = tt_activity.openFileInput(fileName);
            int lenght = in.available();
            byte[] buffer = new byte[lenght];
            in.read(buffer);
            in.close();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //通过文件名写入文件
    public static void TGRM_WriteFILE(byte[] data, String fileName) {
        try {
            // MODE_PRIVATE replaces any existing content; failures are only printed.
            FileOutputStream out = tt_activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //通过文件名读取外部文件
    public static byte[] TGRM_ReadTF(String fileName, int pos, int len) {
        try {
            // Returns null when external storage is not mounted, or when the name is shorter than
            // four characters, because the substring call then throws.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {//如果sd卡存在，则读取sd中文件
                int filenamelen = fileName.length();
                fileName.substring(filenamelen-4, filenamelen);
                FileInputStream in = new FileInputStream(tt_tfPath + fileName);
                byte[] tempbuffer = new byte[((len <= 0) ? (in.available()) : (len))];
                in.skip(pos);
                in.read(tempbuffer);
                in.close();

                return tempbuffer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String TGRM_ReadTFStr(String fileName, int pos, int len) {
        // Reads like TGRM_ReadTF but decodes the bytes with the platform default charset. For
        // names ending in AllDevices.txt, it also stores the text in systoolsex.allLocalDeviceLast
        // and sets ceshi2, which TGRM_returnFunNet checks together with ceshi1.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {//如果sd卡存在，则读取sd中文件
                FileInputStream in = new FileInputStream(tt_tfPath + fileName);
                byte[] tempbuffer = new byte[((len <= 0) ? (in.available()) : (len))];
                in.skip(pos);
                in.read(tempbuffer);
                in.close();
                String laststr = new String(tempbuffer);

                if((fileName).endsWith("AllDevices.txt")){
                    systoolsex.allLocalDeviceLast = laststr;
                    systoolsex.ceshi2 = true;
                }

                return laststr;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void logLongStr(String tag, String xml) {
        // Splits long text into 2000-character chunks, each tagged with its start offset; for
        // example, 4500 characters log as "tag:0", "tag:2000" and "tag:4000", the last holding 500
        // characters.
        if(xml.length()>2000) {
            for (int i = 0; i < xml.length(); i += 2000) {
                if (i + 2000 < xml.length())
                    Log.i(tag+":"+i, xml.substring(i, i + 2000));
                else
                    Log.i(tag+":"+i, xml.substring(i, xml.length()));
            }
        } else {
            Log.i(tag+":", xml);
        }
    }

    //通过文件名获取外部文件的长度
    public static int TGRM_GetTFLen(String fileName) {
        // Returns 0 when storage is unmounted, when the file is missing or empty, or on any error.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                FileInputStream in = new FileInputStream(tt_tfPath + fileName);
                int len = in.available();
                in.close();
                return len;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    //通过文件名判断外部文件是否存在
    public static boolean TGRM_noFileForTF(String filename){
        // Returns true (missing) when storage is unmounted, when any error occurs, or when the
        // name is shorter than four characters, since the substring call then throws.
        try{
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                int filenamelen = filename.length();
                filename.substring(filenamelen-4, filenamelen);
                // Checks each directory prefix in turn before checking the file itself. For
                // "a/b/c.txt", temp1 starts as "a"; after "a" is found, allindex = 1 + 1 + 1 = 3
                // gives "a/b". After that, tempfilename "c.txt" has no slash and the loop ends. A
                // name that starts with "/" skips the loop, because indexOf returns 0.
                String temp1 = filename.substring(0, Math.max(filename.indexOf("/"), 0));
                String tempfilename = filename;
                for(tempfilename = filename; tempfilename.indexOf("/") > 0;){
                    File path = new File(tt_tfPath + temp1);
                    if(!path.exists()){
                        return true;
                    }else{
                        tempfilename = tempfilename.substring(tempfilename.indexOf("/") + 1);
                        int tempindex2 = tempfilename.indexOf("/");
                        int allindex = temp1.length() + tempindex2 + 1;
                        temp1 = filename.substring(0, allindex);
                    }
                }
                File f = new File(tt_tfPath + filename);
                if(!f.exists()){
                    return true;
                }else{
                    return false;
                }
            }else{
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    //通过byte[]和文件名存储png图片到外部文件
    public static void TGRM_WritePngToTF(byte[] data, String fileName){
        // Every image is rotated 90 degrees before saving; if getSdPath returns null (storage
        // unmounted or an error), the call returns without writing.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data,0, data.length);
        Bitmap bitmap1 = RotateImage(bitmap, 90);

        FileOutputStream loadfos = getSdPath(fileName);
        if (loadfos == null)
            return;
        try{
            // The quality value 70 has no effect for PNG, which the platform always stores
            // losslessly.
            if (bitmap1.compress(Bitmap.CompressFormat.PNG, 70, loadfos)) {
                loadfos.flush();
            }
            loadfos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //通过byte[]和文件名存储外部文件
    public static void TGRM_WriteFileToTF(byte[] data,String fileName){
        try {
            // Same prefix walk as TGRM_noFileForTF, but missing directories are created instead of
            // reported; the file is then overwritten in full. Names shorter than four characters
            // throw at the substring and nothing is written.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                int filenamelen = fileName.length();
                fileName.substring(filenamelen-4, filenamelen);
                String temp1 = fileName.substring(0,Math.max(fileName.indexOf("/"), 0));
                String tempfilename = fileName;
                for(tempfilename = fileName; tempfilename.indexOf("/") > 0;){
                    File path = new File(tt_tfPath + temp1);
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    tempfilename = tempfilename.substring(tempfilename.indexOf("/") + 1);
                    int tempindex2 = tempfilename.indexOf("/");
                    int allindex = temp1.length() + tempindex2 + 1;
                    temp1 = fileName.substring(0, allindex);
                }
                File f = new File(tt_tfPath + fileName);
                if(!f.exists()){
                    f.createNewFile();
                }

                FileOutputStream out = new FileOutputStream(f);
                out.write(data);
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //返回内部文件是否不存在
    public static byte TGRM_noFile(String fileName){
        // Returns a byte flag for the native side: 0 when the private internal file can be opened,
        // 1 otherwise.
        try {
            FileInputStream in = tt_activity.openFileInput(fileName);
            in.close();
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }


    //根据文件路径删除外部文件
    public static void TGRM_deleteDir(String pPath){
        // pPath is relative to tt_tfPath; nothing happens if it is not an existing directory.
        File dir = new File(tt_tfPath + pPath);
        deleteDirWihtFile(dir);
    }

    /**
     * Files are deleted before their parent directory, because File.delete removes only empty
     * directories; every failed delete is ignored.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }


    //打开浏览器访问URL
    public static void TGRM_openUrl(String url){
        // Launches whatever activity handles ACTION_VIEW for the URI; if none exists,
        // startActivity throws to the caller.
        Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        tt_activity.startActivity(it);
    }


    //创建外部文件夹 返回FileOutputStream
    public static FileOutputStream getSdPath(String writefile){
        // Creates every directory prefix of writefile under tt_tfPath, then creates or truncates
        // the file. Returns an open stream that the caller must close, or null when storage is
        // unmounted or any step fails.
        FileOutputStream loadfos = null;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String temp1 = writefile.substring(0,Math.max(writefile.indexOf("/"), 0));
                String tempfilename = writefile;
                for(tempfilename = writefile; tempfilename.indexOf("/") > 0;){
                    File path = new File(tt_tfPath + temp1);
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    tempfilename = tempfilename.substring(tempfilename.indexOf("/") + 1);
                    int tempindex2 = tempfilename.indexOf("/");
                    int allindex = temp1.length() + tempindex2 + 1;
                    temp1 = writefile.substring(0, allindex);
                }

                File f = new File(tt_tfPath + writefile);
                if (!f.exists()) {
                    f.createNewFile();
                }
                loadfos = new FileOutputStream(f);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return loadfos;
    }

    //获取目录下的csv文件列表  格式: 长度,个数,目录,文件名1,文件名2...
    public static byte[] TGRM_getCsvFileList(String filePath){
        // Lists the .csv files of a directory, matched case-insensitively, creating the directory
        // if it is missing. Trace: "csv/data" holding a.csv, B.CSV and x.txt gives
        // "2,csv/data,a,B", which is 14 bytes, so "14,2,csv/data,a,B" is returned. Name order
        // follows listFiles, and the length counts bytes in the default charset.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                int count = 0;
                StringBuilder fileNameStr = new StringBuilder();
                String path = tt_tfPath + filePath;
                File file = new File(path);
                if (!file.exists() && !file.isDirectory()) {
                    file.mkdirs();
                }
                for (File f : file.listFiles()) {
                    String filename = f.getName();
                    if (f.isFile() && filename.toLowerCase().endsWith(".csv")) {
                        count++;
                        if (count == 1) {
                            fileNameStr.append(filename.substring(0, filename.lastIndexOf(".")));
                        } else {
                            fileNameStr.append("," + filename.substring(0, filename.lastIndexOf(".")));
                        }
                    }
                }
                // With no matches, the list part is empty, so the result ends in a trailing comma,
                // for example "8,0,csv/dir," for a directory "csv/dir".
                String result = new String(count + "," + filePath + "," + fileNameStr.toString());
                byte[] strByte = result.getBytes();
                int len = strByte.length;
                return new String(len + "," + result).getBytes();
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //保存csv文件 文件名为空时按时间命名
    public static boolean TGRM_saveCsvFile(byte[] data, String filePath, String fileName){
        // Returns false when storage is unmounted or on any error, including a null fileName. On
        // success, an existing file is overwritten.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String path = tt_tfPath + filePath;
                String filename;
                // An empty name becomes "T", then fourteen digits of local time (year down to
                // second), then ".csv", so two saves within the same second share one file.
                if (fileName.equals("")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    filename = "T" + dateFormat.format(date) + ".csv";
                } else {
                    filename = fileName;
                }
                File p = new File(path);
                if (!p.exists() && !p.isDirectory()) {
                    p.mkdirs();
                }
                File f = new File(path + "/" + filename);
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(data);
                fos.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //保存文件到指定目录
    public static boolean TGRM_saveFileToPath(byte[] data, String filePath, String fileName){
        // Same as TGRM_saveCsvFile, except the name is used as given; with an empty filePath the
        // file lands at tt_tfPath + "/" + fileName.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String path = tt_tfPath + filePath;
                String filename = fileName;
                File p = new File(path);
                if (!p.exists() && !p.isDirectory()) {
                    p.mkdirs();
                }
                File f = new File(path + "/" + filename);
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(data);
                fos.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //旋转图片
    public static Bitmap RotateImage(Bitmap bitmap, float anle){
        // Rotates about the origin, and createBitmap shifts the result into view; a 90-degree turn
        // of a 200x100 bitmap yields 100x200, with filtering on.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(anle);
        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return rotateBitmap;
    }

    //缩放图片到指定宽高
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h){
        // Scales each axis on its own, so the aspect ratio is not kept: a 200x100 bitmap resized
        // to 100x100 uses factors 0.5 and 1.0. A width or height of 0 gives an infinite factor.
        Bitmap BitmapOrg = bitmap;
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        int newWidth = w;
        int newHeight = h;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    //下载外部文件
    public void mwlDownload(String fileUrl, String pathName,  boolean global_isdrawprec, int callbackId,int WH){
        // A non-empty local file counts as already downloaded and is reported as success without
        // any network access.
        boolean bl = false;
        File f = new File(tt_tfPath + pathName);
        if(f.exists() && f.length() > 0){
            bl =  true;
            returnDown(bl,callbackId);
        }
        else{
            try {
                String fileurlfront = "";
                int downLoadFileSize = 0;
                FileOutputStream loadfos = null;
                InputStream is = null;
                // getSdPath creates or truncates the target before the URL is checked, so every
                // later failure leaves an empty or partial file behind.
                loadfos = getSdPath(pathName);

                if(fileUrl.length() > 10){
                    fileurlfront = fileUrl.substring(0, 10);
                }

                if(fileurlfront.length() == 10 && fileurlfront.compareTo("orcscan://") == 0){
                    return;
                }

                int numread;
                int loadfileprec;
                byte[] buf;
                byte[] imgdata;
                URL myURL = new URL(fileUrl);
                URLConnection conn = myURL.openConnection();
                // Asking for identity encoding keeps the body uncompressed, so the byte count can
                // be compared with the declared Content-Length.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                int allfilelenth = conn.getContentLength();


                is = conn.getInputStream();

                // A missing or zero Content-Length is reported as failure, since both the progress
                // and the completeness check divide by it or compare with it.
                if (allfilelenth <= 0)
                {
                    bl = false;
                    returnDown(bl,callbackId);
                    return;
                }
                if (is == null)
                {
                    bl = false;
                    returnDown(bl,callbackId);
                    return;
                }
                loadfos = getSdPath(pathName);


                ByteArrayOutputStream received = new ByteArrayOutputStream();
                buf = new byte[1024];
                do
                {
                    numread = is.read(buf);
                    if (numread == -1)
                        break;
                    // Reading stops with an exception when a chunk would push the total past the
                    // declared length, and the catch below then reports failure.
                    if (numread > allfilelenth - downLoadFileSize) {
                        is.close();
                        throw new IOException("Content exceeds declared length");
                    }
                    received.write(buf, 0, numread);
                    downLoadFileSize += numread;
                    // Progress in whole percent: 51200 of 204800 bytes gives 25; it is sent to the
                    // native side only when global_isdrawprec is set.
                    loadfileprec = downLoadFileSize * 100 / allfilelenth ;

                    if (global_isdrawprec)
                        yayoGetFileprec(loadfileprec);
                } while (true);
                is.close();
                imgdata = received.toByteArray();

                Bitmap tempBitmap = null;
                Bitmap bitmap1;
                tempBitmap = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);

                // WH packs the target width in its high 16 bits and the height in its low 16;
                // 0x00010001 keeps the original size, while (320<<16)|240 resizes to 320x240. A
                // body that does not decode as an image makes tempBitmap null, the size lookup
                // throws, and failure is reported.
                if( ((WH>>16)&0xFFFF) == 1 && (WH&0xFFFF) == 1)
                    bitmap1 = resizeImage(tempBitmap,tempBitmap.getWidth(),tempBitmap.getHeight());
                else
                    bitmap1 = resizeImage(tempBitmap,(WH>>16)&0xFFFF,WH&0xFFFF);
                try {
                    // Every download is re-encoded as JPEG at quality 70 into the stream opened by
                    // the second getSdPath call, whatever format the server sent.
                    if (bitmap1.compress(Bitmap.CompressFormat.JPEG, 70, loadfos)) {
                        loadfos.flush();
                        loadfos.close();
                        loadfos = null;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

				if (downLoadFileSize == allfilelenth)
					bl = true;
            } catch (Exception ex) {
                bl = false;
                ex.printStackTrace();
            }
            returnDown(bl,callbackId);
        }
    }

    /**
     * Each call starts its own thread; the result reaches the engine only later, when
     * TGRM_returnFunNet drains the callback slots.
     */
    public static void  TGRM_DownLoad(final String strFileURLInServer, final String strFileLocalFullPath,final boolean isdrawprec, final int callbackId,final int WH) {
        new Thread() {
            @Override
            public void run(){
                sstl.mwlDownload( strFileURLInServer,  strFileLocalFullPath,isdrawprec,  callbackId, WH);
            }
        }.start();
    }

    //返回网络是否连接
    public static boolean TGRM_isNetworkConnected() {
        // True only when an active network exists and reports itself available; the state is read
        // at call time.
        ConnectivityManager manager=(ConnectivityManager)tt_activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null==manager){
            return false;
        }
        NetworkInfo networkinfo=manager.getActiveNetworkInfo();
        if(null!=networkinfo&&networkinfo.isAvailable()){
            return true;
        }else ;{
            return false;
        }
    }

	public static int TGRM_getWifiState(){
		// Converts the boolean from YayoGameMidlet.wifi_isConnect into 1 or 0 for the native side.
		return YayoGameMidlet.wifi_isConnect(YayoGameMidlet.ygm)?1:0;
	}
	
    //返回时间戳
    public static long TGRM_GetTime() {		
        return System.currentTimeMillis();
    }

    //返回年月日时分秒
    public static int TGRM_getYear(){
        // Each getter takes a fresh Calendar, so separate calls can straddle a boundary; reading
        // the minute at :59.9 and the second just after can give mismatched values.
        globalcalendar = Calendar.getInstance();
        return globalcalendar.get(Calendar.YEAR);
    }

    public static int TGRM_getMonth(){
        globalcalendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to return 1 for January through 12 for
        // December.
        return globalcalendar.get(Calendar.MONTH)+1;
    }

    public static int TGRM_getDay(){
        globalcalendar = Calendar.getInstance();
        return globalcalendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int TGRM_getHour(){
        globalcalendar = Calendar.getInstance();
        return globalcalendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int TGRM_getMinute(){
        globalcalendar = Calendar.getInstance();
        return globalcalendar.get(Calendar.MINUTE);
    }

    public static int TGRM_getSecond(){
        globalcalendar = Calendar.getInstance();
        return globalcalendar.get(Calendar.SECOND);
    }

    //判断是否处于后台
    public static boolean TGRM_isBackground() {
        // Finds this package's process and returns true only when its importance is
        // IMPORTANCE_BACKGROUND; if the process is not listed, the result is false.
        ActivityManager activityManager = (ActivityManager) tt_activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(tt_activity.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    Log.i("后台", appProcess.processName);
                    return true;
                } else {
                    Log.i("前台", appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    //退出游戏
    public static void  TGRM_ExitGame (int ed){
        // 1 asks the user through a hint dialog on the UI thread; any other value releases sounds
        // and finishes the activity at once.
        if (ed == 1){
            YayoGameMidlet.ygm.runOnUiThread(new Runnable(){
                public void run() {
                    YayoGameMidlet.onShowHintDialog();
                }
            });
        }else{
            TGRM_releaseSounds(0);
            tt_activity.finish();
        }
    }

    public static void checkInputView(){
        // Runs on the timer thread, so it only posts message 7; the geometry check is done by the
        // Handler on the looper of the thread that constructed systools.
        if(inputIsShow){
            Message m = sstl.systools_Handler.obtainMessage();
            m.what = 7;
            sstl.systools_Handler.sendMessage(m);
        }
    }

    //开启定时器
    public static void  TGRM_startTimer (int tTimeLength) {
        // The period is fixed at 30 ms with no initial delay, and tTimeLength is not read; calling
        // again while the timer runs does nothing.
        if(mTimerTask == null && mTimer == null){
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    checkInputView();
                    YayoAndroidSurface.requestRender();
                }
            };

            mTimer = new Timer();
            mTimer.schedule(mTimerTask, 0, 30);
        }
    }

    //关闭定时器
    public static void  TGRM_stopTimer (int temp) {
        // Both references are cleared after cancelling, which is what lets TGRM_startTimer create
        // a new timer later.
        if(mTimerTask!= null) mTimerTask.cancel();
        if(mTimer!= null) mTimer.cancel();
        mTimerTask = null;
        mTimer = null;
    }

    //从队列取出注入游戏处理
    public static void TGRM_returnFunMouse()
    {

        // For each slot, delivers the pending down, then the move, then the up, and frees each
        // after sending; the up also clears the slot's pointer id. After that, at most one key
        // press and one key release go out.
        for(int i=0;i<10;i++)
        {
            //检测按下
            if(mdx[i]!=-1)
            {
                if(mouseID[i] == 0)
                    sstl.yayoMouseDown(mdx[i], mdy[i]);
                else
                    sstl.yayoMouseDown2(mdx[i], mdy[i]);
                mdx[i]=-1;
            }

            //检测走动
            if(mmx[i]!=-1)
            {
                if(mouseID[i] == 0)
                    sstl.yayoMouseMove(mmx[i],mmy[i]);
                else
                    sstl.yayoMouseMove2(mmx[i],mmy[i]);
                mmx[i]=-1;
            }

            //检测抬起
            if(mux[i]!=-1)
            {
                if(mouseID[i] == 0)
                    sstl.yayoMouseUp(mux[i],muy[i]);
                else
                    sstl.yayoMouseUp2(mux[i],muy[i]);
                mux[i]=-1;
                mouseID[i] = -1;
            }


        }
        if(kdCode!=-1)
        {
            sstl.yayoKeyPress(kdCode);
            kdCode = -1;
        }
        if(kuCode!=-1)
        {
            sstl.yayoKeyRelease(kuCode);
            kuCode = -1;
        }
    }

    public static void  TGRM_debugInfo (String log){
        Log.i("TGRM_debugInfo",log);
    }

    /**
     * The first request opens the dialog through message 1 and clears shouldDown, so the layout
     * listener reports 0 only after the keyboard has been up. Later requests, while the dialog is
     * open, send message 9 to reconfigure the existing field.
     */
    public static void  TGRM_getInput(int keytype, int type, String str){
        input_type = type;
        input_str = str;
        inputkuang_type = keytype;

        if(!inputIsShow)
        {
            Message m = new Message();
            m.what = 1;
            sstl.systools_Handler.sendMessage(m);
            inputIsShow = true;
            editViewoldY = 0;
            shouldDown = false;
        }
        else
        {
            Message m = new Message();
            m.what = 9;
            sstl.systools_Handler.sendMessage(m);
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * systools; every case touches views and must therefore run on the UI thread.
     */
    protected Handler systools_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://getInput
                    onShowPromptDialog();
                    break;
                case 2://getHttp
                    Bundle data = msg.getData();
                    String type = data.getString("type");
                    String message = data.getString("message");

                    break;
                // Closes the dialog and queues key code 9 for the engine, which is the same signal
                // sent by Enter, by dismissal and by case 7.
                case 5:
                    etDialog.hide();
                    inputIsShow = false;
                    kdCode = 9;
                    editViewoldY = 0;
                    break;
                case 6:
                    // Does nothing until the dialog has been created and is showing; otherwise it
                    // hides the keyboard, then the dialog, and queues key code 9.
                    if(mTextView != null && (inputIsShow == true)) {
                        InputMethodManager immm = (InputMethodManager)tt_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if(immm.isActive())
                            immm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
                        etDialog.hide();
                        inputIsShow = false;
                        editViewoldY = 0;
                        kdCode = 9;
                    }
                    break;
                case 7:
                    // Compares the field's screen Y with the previous sample. The dialog is closed
                    // when the field has moved down and now sits within 300 pixels of
                    // YayoGameMidlet.dm.heightPixels. Example: the old Y is 900, the new Y is
                    // 1700, and the height is 1920; since 1700 > 1620, the dialog closes.
                    // Otherwise the new Y becomes the next baseline.
                    if(inputIsShow){
                        int[] location2 = {0,0};
                        etDialog.editText.getLocationOnScreen(location2);
                        int editViewY = location2[1];
                        if(editViewoldY > 0 && editViewoldY < editViewY && editViewY > YayoGameMidlet.dm.heightPixels-300){
                            etDialog.hide();
                            inputIsShow = false;
                            kdCode = 9;
                            editViewoldY = 0;
                        }else{
                            editViewoldY = editViewY;
                        }
                    }
                    break;
                case 9:
                    // Needs mTextView from an earlier onShowPromptDialog. Type 1 swaps only the
                    // key listener and keeps the previous input type, while values outside 0 to 3
                    // leave the field as it was.
                    mTextView.setKeyListener(null);
                    if(inputkuang_type==0)
                        mTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                    else if(inputkuang_type==1)
                    {
                        String digists = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
                        mTextView.setKeyListener(DigitsKeyListener.getInstance(digists));
                    }
                    else if(inputkuang_type==2)
                        mTextView.setInputType(InputType.TYPE_CLASS_PHONE);
                    else if(inputkuang_type==3)
                        mTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // A null input_str empties the field, but a non-empty one is set as the text,
                    // which the text watcher then queues to the engine and clears.
                    if(input_str != null)
                    {
                        int templen = input_str.length();
                        if(templen > 0){
                            mTextView.setText(input_str);
                            mTextView.setSelection(mTextView.getText().length());
                        }
                    }
                    else
                    {
                        mTextView.setText("");
                        mTextView.setSelection(0);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Implemented in native code and called directly on whatever thread reaches them: the UI
     * thread, the timer thread or a worker thread.
     */
    public native void yayoInitMidlet(int width, int height);
    public native void yayoRsetWindows(int width, int height);
    public native void yayoIniSucssce();
    public native void yayoResume();
    public native void yayoCallback(int eventId);
    public native void yayoGetFileprec(int param);
    public native void eventCallback(int eventId, int modelIndex, int skillId);
    public native void  eventCallbackWithStr(int eventId, String eventStr, int eventatk);
    public native void yayoMac(byte[] param);
    public native void yayoNetMessage(String paramString, byte[] paramArrayOfByte);
    public native void yayoMouseDown(int xx, int yy);
    public native void yayoMouseDown2(int xx, int yy);
    public native void yayoMouseMove(int xx, int yy);
    public native void yayoMouseMove2(int xx, int yy);
    public native void yayoMouseUp(int xx, int yy);
    public native void yayoMouseUp2(int xx, int yy);
    public native void yayoKeyPress(int i);
    public native void yayoKeyRelease(int i);
    public native void yayoInput(String instr, int inputtype);
    public native void yayoRunEvent(int v1, int v2, int v3);
    public native void  yayoUdpOut(byte[] data, int id, int port);
    public native void ORCscan(String path, int id);
    public native void yayoHttpOut(String instr);
    public native void yayoTCPOut(byte[]data, int id);
    public native void yayoBLEOut(byte[]data, int id);
    public native void  yayoSetStateH(int height);
    public native void yayoSetInputHight(int Height);
    public native void yayoDownloadResult(boolean result, int id);
    public native void  yayoExitGame();



    public void callBackWithStr(int eventID, String eventStr, int eventGamerank) {
        // Stores the event in the first slot whose string is null; when all 10 slots are full, the
        // event is dropped. A null eventStr leaves its slot looking free, so that event is never
        // delivered.
        for(int i=0;i<10;i++)
        {
            if(systools.eventStr[i]==null)
            {
                systools.eventID[i] = eventID;
                systools.eventStr[i] = eventStr;
                systools.eventGamerank[i] = eventGamerank;
                break;
            }
        }
    }

    public void bluetoothCallBack(byte[]data, int id){
        // Keeps a reference to the caller's array rather than a copy; when all 10 slots are full,
        // the data is dropped.
        for(int i=0;i<10;i++){
            if(msg_ble[i] == null){
                msg_ble[i] = data;
                bleID[i] = id;
                break;
            }
        }
    }


    //加载到队列中
    public static void TGRM_NetMessage(String str, byte[] payload){
        // Copies the payload byte by byte into the first free slot of 100, so later changes by the
        // caller do not reach the queue; a null payload throws before anything is stored.
        int len = payload.length;
        for(int i=0; i<100; i++){
            if(str_mqtt[i]==null) {
                payload_mqtt[i] = new byte[len];
                for (int j=0;j<len;j++){
                    payload_mqtt[i][j] = payload[j];
                }
                str_mqtt[i] = str;
                break;
            }
        }
    }
    public static void returnHttp(String str){
        // Fills the first free slot of 10; when all are taken, the response is lost.
        for(int i=0;i<10;i++){
            if(msg_http[i]==null) {
                msg_http[i] = str;
                break;
            }
        }
    }

    //设置回调
    public static synchronized void returnDown(boolean result, int id){
        // Synchronized so that concurrent download threads cannot claim the same free slot; an id
        // of -1 would look free and be lost.
        for(int i=0;i<1000;i++){
            if(CallBackID[i]==-1) {
                CallBackID[i] = id;
                CallBackresult[i] = result;
                break;
            }
        }
    }
    //从队列中取出注入游戏处理
    public static void  TGRM_returnFunNet () {
        // Each call delivers at most one item per queue, so a burst of messages takes several
        // calls to drain; MQTT entries go out from the lowest index up.
        for(int i=0;i<100;i++){
            if(str_mqtt[i]!=null) {
                sstl.yayoNetMessage(str_mqtt[i], payload_mqtt[i]);
                str_mqtt[i] = null;
                payload_mqtt[i] = null;
                break;
            }
        }
        // The BLE, HTTP, UDP, TCP, event and download queues are scanned from their highest index
        // down, and they fill from the lowest up. So with HTTP responses in slots 0 and 1, slot 1
        // goes out first.
        for(int i=9;i>=0;i--)
        {
            if(msg_ble[i]!=null)
            {
                sstl.yayoBLEOut(msg_ble[i], bleID[i]);
                msg_ble[i]=null;
                bleID[i] = 0;
                break;
            }
        }
        for(int i=9;i>=0;i--)
        {
            if(msg_http[i]!=null)
            {
                sstl.yayoHttpOut(msg_http[i]);
                msg_http[i]=null;
                break;
            }
        }

        for(int i=49;i>=0;i--)
        {
            if(msg_udp[i]!=null)
            {
                sstl.yayoUdpOut(msg_udp[i], udpID[i],udpPort[i]);
                msg_udp[i]=null;
                udpID[i] =0;
                break;
            }
        }
        for(int i=9;i>=0;i--)
        {
            if(msg_tcp[i]!=null)
            {
                sstl.yayoTCPOut(msg_tcp[i], tcpID[i]);
                msg_tcp[i]=null;
                tcpID[i] =0;
                break;
            }
        }
        for(int i=9;i>=0;i--)
        {
            if(eventStr[i]!=null)
            {
                sstl.eventCallbackWithStr(eventID[i], eventStr[i], eventGamerank[i]);
                eventStr[i]=null;
                break;
            }
        }

        for(int i=999;i>=0;i--)
        {
            if(CallBackID[i]!=-1)
            {
                sstl.yayoDownloadResult(CallBackresult[i], CallBackID[i]);
                CallBackID[i]=-1;

                System.out.println("回调下载：" + i);
                break;
            }
        }

        for(int i=0;i<100;i++) {
            // Forwards one pending update result per call, with its success flag, and frees the
            // slot.
            if (updataResult[i] == 1) {
                updataResult[i] = 0;
                systoolsex.sstl_ex.updataResult(isSuccessUpdata[i]);
                break;
            }
        }



        //获取http资源列表数据
        if(systoolsex.httpJsonReslut != null){
            systoolsex.analyticHttpResourceJson(systoolsex.httpJsonReslut);
            systoolsex.httpJsonReslut = null;
        }

        //获取http资源版本信息
        if(systoolsex.hasCheckUdp == 666){
            if(systoolsex.isUDP){//调用接口 获取当前服务器更新的条数
                if(!systoolsex.hasCheckVersion){
                    systoolsex.hasCheckVersion = true;
                    systoolsex.sstl_ex.getUpdataResourceAllCount(0);
                }
            }else{//从http资源中获取信息
                if(!systoolsex.hasCheckVersion){
                    systoolsex.hasCheckVersion = true;
                    systoolsex.getHttpResourceFileVersion();
                }
            }
        }

        // Runs once each time ceshi1 and ceshi2 are both set (ceshi2 comes from reading
        // AllDevices.txt): both flags are cleared, a fixed device-state JSON is passed to
        // handleUdpMessage, and ceshiindex is set to 1.
        if(systoolsex.ceshi1&& systoolsex.ceshi2){
            systoolsex.ceshi1= false;
            systoolsex.ceshi2= false;
            String jsonData = "{ "+
                    "\"RequestId\": \"580d5639-86a8-65c4-2f82-55804c38017a\", "+
                    "\"Success\": 1, "+
                    "\"DeviceId\": \"0001010100000001\", "+
                    "\"DeviceName\": \"0001010100000001\", "+
                    "\"DeviceType\": \"AllDevices\", "+
                    "\"DeviceSecret\": \"DEVICE_SECRET_PLACEHOLDER\", "+
                    "\"DeviceStatus\": \"03-02\", "+
                    "\"ErrorMessage\": \"\", "+
                    "\"method\": \"control\", "+
                    "\"state\": { "+
                    "\"reported\": [{ "+
                    "\"DeviceId\": \"0001010C00000001\", "+
                    "\"DeviceName\": \"AirConditioner01\", "+
                    "\"DeviceType\": \"AirConditioner\", "+
                    "\"DeviceSecret\": \"DEVICE_SECRET_PLACEHOLDER\", "+
                    "\"AirConditioner\": \"open\", "+
                    "\"CurrentModel\": \"Hot\", "+
                    "\"CurrentAirSpeed\": \"SpeedHigh\", "+
                    "\"SettingTempValue\": 25, "+
                    "\"CurrentTempValue\": 42 "+
                    "}, { "+
                    "\"DeviceId\": \"0001012300000001\", "+
                    "\"DeviceName\": \"LightSwitch01\", "+
                    "\"DeviceType\": \"LightSwitch\", "+
                    "\"DeviceSecret\": \"DEVICE_SECRET_PLACEHOLDER\", "+
                    "\"Switch\": \"open\" "+
                    "}, { "+
                    "\"DeviceId\": \"0001012300000002\", "+
                    "\"DeviceName\": \"LightSwitch02\", "+
                    "\"DeviceType\": \"LightSwitch\", "+
                    "\"DeviceSecret\": \"DEVICE_SECRET_PLACEHOLDER\", "+
                    "\"Switch\": \"open\" "+
                    "} ]"+
                    "}} ";
            systoolsex.sstl_ex.handleUdpMessage(jsonData);
            ceshiindex = 1;
        }


    }

    //绘制系统文字到128x128的像素数组  [16385]为文字宽度 [16386]为文字高度
    public static int[] TGRM_drawSysStr(String mstrTitle, int fw, int color, byte type){
        // Type -1 selects font_fontfu and type 0 to 5 selects font_font[type]; values below -1
        // keep the previous typeface, and values above 5 throw.
        if (type == -1) {
            p_font.setTypeface(font_fontfu);
        } else if (type >= 0) {
            p_font.setTypeface(font_font[type]);
        }
        //清空画布
        p_font.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvasTemp.drawPaint(p_font);
        p_font.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // -1 selects the default light grey, and the alpha byte is always forced opaque.
        if (color == -1) {
            color = 0xF0F0F0;
        }
        // fw is a target glyph width from 0 to 255, looked up in the wToFont table; widths below
        // 10 map to text size 0, and the text sits on a baseline one pixel above the table height.
        int tempfontw = wToFont[fw][0];
        p_font.setTextSize(tempfontw);
        p_font.setColor(0xFF000000 | color);
        p_font.setAntiAlias(true);
        p_font.setFilterBitmap(true);
        canvasTemp.drawText(mstrTitle, 0, wToFont[fw][1] - 1, p_font);
        // Copies the pixels row by row with a stride of 128; text wider or taller than 128 pixels
        // is clipped.
        bmp_font.getPixels(mArrayColor, 0, 128, 0, 0, 128, 128);
        mArrayColor[16385] = (int) p_font.measureText(mstrTitle) + 1;
        // Reports 125% of the table height, so a height of 20 gives 25; the shared array is
        // returned and is overwritten by the next call.
        mArrayColor[16386] = wToFont[fw][1] * 125 / 100;
        return mArrayColor;
    }

    /**
     * Maps a target glyph width in pixels to {text size, line height}. Sizes 10 to 255 are
     * measured with the sample glyph, and then, for each width i, the largest size whose glyph
     * fits is stored. Example: if size 30 measures 30 pixels and size 31 measures 31, entry 30
     * holds size 30 with its bounds height plus 3. Widths narrower than the size-10 glyph stay {0,
     * 0}.
     */
    static int[][] wToFont = new int[256][2];
    static void initwToFont(){
        int[][] tempW = new int[256][2];
        Rect rect = new Rect();
        p_font.setTypeface(font_fontfu);
        for (int i = 10; i < 256; i++) {
            p_font.setTextSize(i);
            String strText = "图";
            p_font.getTextBounds(strText, 0, strText.length(), rect);
            tempW[i][0] = (int) p_font.measureText(strText);
            tempW[i][1] = rect.height()+3;
        }

        for (int i = 255; i > 9; i--) {
            for (int j = 255; j > 9; j--) {
                if (tempW[j][0]<=i) {
                    wToFont[i][0] = j;
                    wToFont[i][1] = tempW[j][1];
                    break;
                }
            }
        }
    }

	/**
	 * Thin wrappers over tt_sound; TGRM_releaseSounds does not read its argument and releases
	 * everything.
	 */
	public static void  TGRM_initSounds (String soundname, byte type, short id){
		tt_sound.initSound(soundname, type, id);
	}

	public static void  TGRM_playSounds (int sound, int uLoop){
		tt_sound.play(sound, uLoop);
	}

	public static void  TGRM_stopSounds (int sound){
		tt_sound.stop(sound);
	}

	public static void  TGRM_releaseSounds (int unit){
		tt_sound.release();
	}


    //调用充值方法
    public static void TGRM_Pay(int shopid){
        YayoPay.Paying(shopid);
    }

    //send diy
    public static void  TGRM_sendMessage(String type, String message){
        // Posts message 2 with the type and message in a Bundle; the Handler's case 2 reads both
        // values and does nothing more with them.
        Message m = new Message();
        m.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("message", message);

        m.setData(bundle);
        sstl.systools_Handler.sendMessage(m);
    }

    //网络请求
    public static void TGRM_HttpGet (String url, String func){
        YayoNetwork.postStr(func, url, true);
    }

    public static void TGRM_initMqtt (String port, String serviceAddr, int keepAliveTime, int subscriptionQoS){
    }

    public static void TGRM_returnFunInput()
    {
        // Unlike the other drains, this delivers every queued text in one call, in slot order,
        // each with the input type recorded when it was typed.
        for(int i=0;i<10;i++)
        {
            if(lastinputstrex[i] != null)
            {
                sstl.yayoInput(lastinputstrex[i], lastinputtype[i]);
                lastinputstrex[i] = null;
            }
        }
    }


    public static void TGRM_setWarn (String warnstr){
        Log.w("warnstr", "warnstr:" + warnstr);
    }
    public static void  TGRM_showPrintf (int para){
        System.out.println(para);
    }

    public static void  TGRM_showPrintfStr (String log){
        TTEGLogger.d("TGRM_showPrintfStr",log);
    }

    //调用拨号界面
    public static void TGRM_callPhone (String phoneNo){
        YayoGameMidlet.ygm.callPhone(phoneNo,1);
    }

    public static void TGRM_callBrowser (String url){
        YayoGameMidlet.ygm.callBrowser(url);
    }

    public static int currLanguageId = 0;
    public static void TGRM_setLanguage(int languageId){
        // 0 selects Chinese, and any other id selects English; the id is kept in currLanguageId.
        currLanguageId = languageId;
        if(languageId==0)
            YayoGameMidlet.ygm.initLocaleLanguage(Locale.CHINESE);
        else
            YayoGameMidlet.ygm.initLocaleLanguage(Locale.ENGLISH);
    }

    public static  boolean  isMainPage = true;
    public static void TGRM_setMainPage(int mainPage){
        // 0 marks the main page and any other value clears it.
        if(mainPage == 0)
            isMainPage = true;
        else
            isMainPage = false;
    }

    public static  String lockMac = "";
    public static void TGRM_getLockIdentifier(String lockmac){
        // Stores the MAC and at once queues event 11 with a fixed identifier string, without
        // contacting the lock.
        lockMac = lockmac;
        TTEGLogger.d("TGRM_getLockIdentifier","mac:"+ lockmac);
        sstl.callBackWithStr(11, "IdentifierAndroid", 29);
    }

    public static void TGRM_resigerLockForChannelPwd(String account,String lockMac){
        TTEGLogger.d("TGRM_resigerLockFor","account："+account  +" mac:"+lockMac);
    }

    public static void TGRM_addUserAccount(String account,String lockMac){
        TTEGLogger.d("TGRM_addUserAccount","account:"+account +" lockMac:"+lockMac);

        // The SDK callbacks queue their results instead of calling native code: event 15 carries
        // the channel password on success, and event 16 carries the error code on failure.
        Xiaodi4ApiRequestFactory.Companion.getInstance().getRegisterLockRequest(lockMac, account, false, new OnAddDeviceListener() {
            @Override
            public void addSuccess(@Nullable String lockmac, @Nullable String rootkey, @Nullable String lockSn, @Nullable String lockChannelPassword, @Nullable String lockSoftwareVersion, @Nullable String lockSeid) {
                LogUtils.i("xxx", "lockMac=" + lockmac + ",lockSn=" + lockSn + ",lockSoftwareVersion=" + lockSoftwareVersion + ",lockSeid=" + lockSeid);
                sstl.callBackWithStr(15, lockChannelPassword, 29);
            }

            @Override
            public void addFailure(@Nullable Integer errCode) {
                LogUtils.e("", "errorCode=" + errCode);
                sstl.callBackWithStr(16, "添加失败:"+errCode, 29);
            }
        }).request();
    }

    public static void TGRM_setLockOpen(String lockMac,String openPwd){
        TTEGLogger.d("TGRM_setLockOpen","lockMac:"+lockMac);
       // Only the length is checked, not whether the characters are digits; "00" is appended, so
       // the lock receives 8 bytes. Success queues event 17 and failure queues event 18.
       if(openPwd != null && openPwd.length() == 6){
           XiaodiBleFactory.Companion.getInstance().updateLockOpenPwd_0x30(lockMac, (openPwd+"00").getBytes(), new OnResponseListener() {
               @Override
               public void onSuccess(@Nullable Object o) {
                   TTEGLogger.d("TGRM_setLockOpen","success");
                   sstl.callBackWithStr(17, "", 29);
               }

               @Override
               public void onFail(int i) {
                   TTEGLogger.d("TGRM_setLockOpen","onFail:"+i);
                   sstl.callBackWithStr(18, "设置密码失败:"+i, 29);
               }
           });
       }else {
           YayoGameMidlet.showMsseage("请输入6位数字密码");
       }

    }

    public static void TGRM_LockOpen(String lockMac,String channelPwd,String account){
        TTEGLogger.d("TGRM_LockOpen","lockMac:"+lockMac +" account:"+account);

        // Event 19 is queued on success and event 20, with the error code, on failure; the empty
        // string and false are passed unchanged to the SDK.
        Xiaodi4ApiRequestFactory.Companion.getInstance().getOpenLockRequest(lockMac,
                channelPwd, account, false, "",
                new OnOpenListener() {
                    @Override
                    public void openSuccess(@NotNull Object obj) {
                        sstl.callBackWithStr(19, "", 29);

                    }

                    @Override
                    public void openFail(int errorCode) {
                        sstl.callBackWithStr(20, "开锁失败:"+errorCode, 29);
                    }

                }
        ).request();
    }

    //调用初始化
    public static boolean hasInitLockSDK = false;
    public static void TGRM_InitLockSDK(){
        // The flag makes BLELoader.init run only once per process, however often this is called.
        if(!hasInitLockSDK){
            BLELoader.init();
            hasInitLockSDK = true;
        }

    }

    public static void TGRM_generateTempSecretKey(String mac){
        // Expects exactly 60 bytes, read as ten 6-byte passwords, and queues event 38 with them as
        // a quoted, comma-separated list in brackets. A null or wrongly sized reply and an SDK
        // failure both queue event 37.
        XiaodiBleFactory.Companion.getInstance().generateTempSecretKey_0x3F(mac, new OnResponseListener() {
            @Override
            public void onSuccess(Object o) {
                Log.i("", "success");

                //返回10个6位临时密码
                byte[] data = (byte[])o;
                if(data != null && data.length == 10 *6){
                    StringBuilder returnStr = new StringBuilder();
                    returnStr.append("[");
                    {
                        byte[] tempPsw = new byte[6];
                        System.arraycopy(data, 0, tempPsw, 0, 6);
                        returnStr.append("\"" + new String(tempPsw) + "\"");
                    }
                    for(int i=1; i<10; i++){
                        byte[] tempPsw = new byte[6];
                        System.arraycopy(data, i*6, tempPsw, 0, 6);
                        returnStr.append(", \"" + new String(tempPsw) + "\"");
                    }
                    returnStr.append("]");
                    sstl.callBackWithStr(38, returnStr.toString(), 29);
                }else{
                    sstl.callBackWithStr(37, "生成临时开锁密码失败:000", 29);
                }
            }

            @Override
            public void onFail(int i) {
                Log.e("", "errorCode=" + i);
                sstl.callBackWithStr(37, "生成临时开锁密码失败:"+i, 29);
            }
        });
    }

    public static void  TGRM_getVersion(){
        // Queues event 1 with the current version string, so the engine receives it on the next
        // TGRM_returnFunNet.
        systools.sstl.callBackWithStr(1, systoolsex.getcurrVersion(), 38);
    }

    public static List<String> mBleMsgList = new ArrayList<String>();

    /**
     * Joins the buffered messages with newlines and prefixes the UTF-8 byte order mark EF BB BF.
     * The result is written to ttmsg.txt directly under tt_tfPath, overwriting the old file. The
     * buffer is replaced with a new empty list whether the save succeeds or not.
     */
    public static void saveBleMsg(){
        YayoGameMidlet.showMsseage("开始保存报文数据");
        try{
            String saveFile = "";
            int size = mBleMsgList.size();
            for(int i=0;i<size;i++){
                saveFile += mBleMsgList.get(i)+"\n";
            }

            byte[] saveByte= saveFile.getBytes("UTF-8");
            byte[] csvByte = new byte[saveByte.length+3];
            csvByte[0] = (byte)0xef;
            csvByte[1] = (byte)0xbb;
            csvByte[2] = (byte)0xbf;
            System.arraycopy(saveByte, 0, csvByte, 3, saveByte.length);

            long nowTime = System.currentTimeMillis();
            String faleName = "ttmsg.txt";

            boolean result = TGRM_saveFileToPath(csvByte, "", faleName);
            if(result)
                YayoGameMidlet.showMsseage("报文已保存到"+tt_tfPath+faleName);
            else
                YayoGameMidlet.showMsseage("报文保存失败");
            mBleMsgList = new ArrayList<String>();
        }catch(Exception e){
            YayoGameMidlet.showMsseage("报文保存失败");
            mBleMsgList = new ArrayList<String>();
        }
    }

    public static void TGRM_checkNewVersion(int showTank){
        // 0 hides and 1 shows the "already latest" message; any other value keeps the previous
        // setting.
        if(showTank==0){
            tankuang = false;
        }else if(showTank==1){
            tankuang = true;
        }

        try {
            // Posts {"currVersion", "system":"Android"} to updateUrl with a 5000 ms timeout.
            // Volley delivers the reply on the main thread, where needUpdate == 1 opens the update
            // dialog; errors are only logged.
            String url = updateUrl;
            RequestQueue mQueue = Volley.newRequestQueue(YayoGameMidlet.ygm);

            JSONObject json = new JSONObject();
            json.put("currVersion", systoolsex.getcurrVersion());
            json.put("system", "Android");

            JsonObjectRequest req = new JsonObjectRequest(url, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TTEGLogger.d("response", response.toString());
                            try {
                                final JSONObject responseJson = new JSONObject(response.toString());
                                if(responseJson.has("needUpdate") && responseJson.getInt("needUpdate") == 1){//有更新包
                                    YayoGameMidlet.ygm.runOnUiThread(new Runnable(){
                                        public void run() {
                                            try {
                                                YayoGameMidlet.onShowNewVersionDialog(responseJson.getInt("needUpdate"), responseJson.getString("updateUrl"));
                                            } catch (JSONException e) {

                                            }
                                        }
                                    });
                                }else{//已经是最新版本
                                    if(tankuang)
                                        YayoGameMidlet.showMsseage("当前是最新版本");
                                }
                            } catch (JSONException e) {

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TTEGLogger.w("error in response", "Error: " + error.getMessage());
                        }
                    }
            );

            req.setRetryPolicy(new DefaultRetryPolicy(5*1000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mQueue.add(req);
        } catch (Exception e) {

        }
    }

    public static void TGRM_showLargePhoto(String imgUrl){
        Log.d("TGRM_showLargePhoto",imgUrl);
        // Passes the URL to ShowImageActivity as the extra "imgUrl".
        Intent intent = new Intent(YayoGameMidlet.ygm, ShowImageActivity.class);
        intent.putExtra("imgUrl",imgUrl);
        YayoGameMidlet.ygm.startActivity(intent);
    }

    public static boolean tankuang = false;
    public static String updateUrl = "https://update.example/app/update/checkUpdate";


    /**
     * A GLSurfaceView with an OpenGL ES 2.0 context that converts touches into the static pointer
     * slots.
     */
    public static class YayoOpenGl3D extends GLSurfaceView{
        public YayoOpenGl3D(Context context) {
            super(context);
            setEGLContextClientVersion(2);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            return new MyInputConnection(this, false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Handles at most 10 pointers. Slot j stands for the pointer's index, while mouseID
            // keeps its id. A slot is written only while free, so between two drains only the
            // first down, move or up per slot survives. On a down, every pointer with a free down
            // slot is recorded, not only the new one.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            int x,y;
            int pointerCount = event.getPointerCount();
            int ID = -1;
            if(pointerCount > 10) pointerCount = 10;
            for(int j = 0; j < pointerCount; j++){
                x = (int) event.getX(j);
                y = (int) event.getY(j);
                ID = event.getPointerId(j);
                switch (action) {
                    case MotionEvent.ACTION_DOWN://按下
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if(mdx[j]==-1)
                        {
                            mdx[j]=x;
                            mdy[j]=y;
                            mouseID[j] = ID;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE://滑动
                        if (mmx[j]==-1)
                        {
                            mmx[j] = x;
                            mmy[j] = y;
                            mouseID[j] = ID;
                        }
                        break;
                    case MotionEvent.ACTION_UP://抬起
                    case MotionEvent.ACTION_POINTER_UP:
                        // Only the pointer at getActionIndex is lifted, so the other pointers in
                        // the same event do not produce an up.
                        if(mux[j]==-1 && j == event.getActionIndex())
                        {
                            mux[j]=x;
                            muy[j]=y;
                            mouseID[j] = ID;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }


        class MyInputConnection extends BaseInputConnection {

            public MyInputConnection(YayoOpenGl3D targetView, boolean fullEditor) {
                super(targetView, fullEditor);
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                Log.i("ime", "sendKeyEvent()" + event.getKeyCode());
                return true;
            }
        }
    }


    public void onClick(DialogInterface dialog, int which){}
    /**
     * Builds a new dialog on each call. The watcher sends every non-empty change to lastinputstrex
     * and then clears the field; the empty change caused by clearing is ignored. Queued text is
     * dropped when all 10 slots are full.
     */
    public static void onShowPromptDialog() {

        etDialog = new EditTextDialog(tt_activity,R.style.Dialog);
        etDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Dismissal sends key code 9 only if the dialog was still marked open, so closing
                // paths that already cleared inputIsShow do not send it twice.
                if(inputIsShow){
                    inputIsShow = false;
                    kdCode = 9;
                    editViewoldY = 0;//初始化
                }
            }
        });

        etDialog.setCanceledOnTouchOutside(false);
        etDialog.show();
        mTextView = etDialog.editText;
        mTextView.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().equals(""))
                    return;
                for(int i=0;i<10;i++)
                {
                    if(lastinputstrex[i] == null)
                    {
                        lastinputstrex[i] = s.toString();
                        lastinputtype[i] = input_type;
                        break;
                    }
                }
                mTextView.setText("");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void afterTextChanged(Editable s){}
        });
        mTextView.setOnKeyListener(onKeyListener);
        mTextView.setFocusable(true);
        mTextView.requestFocus();
        mTextView.setKeyListener(null);
        if(inputkuang_type==0){
            mTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        }else if(inputkuang_type==1)	{
            mTextView.setInputType(InputType.TYPE_CLASS_TEXT);
            String digists = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            mTextView.setKeyListener(DigitsKeyListener.getInstance(digists));
        }else if(inputkuang_type==2)	{
            mTextView.setInputType(InputType.TYPE_CLASS_PHONE);
        }else if(inputkuang_type==3)	{
            mTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The watcher is already attached, so a non-empty input_str is itself queued to the engine
        // and the field is emptied.
        if(input_str != null)
        {
            int templen = input_str.length();
            if(templen > 0){
                mTextView.setText(input_str);
                mTextView.setSelection(mTextView.getText().length());
            }
        }
        // Shows or hides the keyboard 100 ms later, depending on whether the field took focus.
        sstl.onFocusChange(mTextView.isFocused(), mTextView);
    }

    public static View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hides the keyboard, the field and the dialog on a touch-down, without sending key
            // code 9; returning false lets the touch continue.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                InputMethodManager imm = (InputMethodManager)tt_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive())
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);  //强制隐藏键盘
                mTextView.setVisibility(View.GONE);
                etDialog.hide();
                if(inputIsShow){
                    inputIsShow = false;
                }
            }
            return false;
        }
    };

    private static View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter closes the dialog and sends key code 9; it is handled on both key-down and
            // key-up, since the action is not checked. Delete sends 8 on key-down only.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager)tt_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive())
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);  //强制隐藏键盘
                mTextView.setVisibility(View.GONE);
                etDialog.hide();
                if(inputIsShow){
                    inputIsShow = false;
                }
                kdCode = 9;
                editViewoldY = 0;
                return true;
            }
            else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                kdCode = 8;
            }

            // Other keys return false, so the field's normal key handling still runs.
            return false;
        }
    };


    private void canCloseDialog (DialogInterface dialogInterface, boolean close) {
        try {
            Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // 设置mShowing变量
            field.set(dialogInterface, close);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFocusChange(boolean hasFocus, EditText titleInput) {
        final boolean isFocus = hasFocus;
        final EditText titleInput2 = titleInput;
        // The Handler is created on the calling thread and needs a looper there. A focused field
        // marks the dialog open and shows the keyboard. An unfocused one marks it closed, hides
        // the keyboard and sends key code 9.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)tt_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(isFocus){
                    inputIsShow = true;
                    if(imm != null)  {
                        titleInput2.requestFocus();
                        imm.showSoftInput(titleInput2, 0);
                    }
                    editViewoldY = 0;//重置
                }else{
                    inputIsShow = false;
                    imm.hideSoftInputFromWindow(titleInput2.getWindowToken(), 0);
                    kdCode = 9;
                    editViewoldY = 0;//重置
                }
            }

        }, 100);
    }

    public static void TGRM_vibrator (){
        // Vibrates for 200 ms through YayoGameMidlet.vibrator.
        YayoGameMidlet.vibrator.vibrate(200);
    }

    public static void  TGRM_snapshot (int snapimgIntArray[], int miWidth, int miHeight) {
        // Builds a bitmap from an ARGB int array whose row stride equals miWidth. It is always
        // written to the same file under csv/data, replacing the previous snapshot. That directory
        // is not created here, so the write fails and is caught when it is missing.
        Bitmap snapimg = Bitmap.createBitmap(snapimgIntArray, 0, miWidth, miWidth, miHeight, Bitmap.Config.ARGB_8888);
        File file = new File(tt_tfPath + "csv/data/" + "lorapng" + 0 + ".png");
        FileOutputStream out = null;
        
        try
        {
        	out = new FileOutputStream(file);
        	snapimg.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
    	try 
    	{
    		out.flush();
			out.close();
		}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
	}


}
