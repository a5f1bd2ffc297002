package com.telvoro.fuyun;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.telvoro.fuyun.util.CommonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 崩溃捕捉类
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler mInstance;
    // 程序的Context对象
    private Context mContext;
    private volatile boolean isCrashStart;
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private String mCrashFileName;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    /**
     * 单例
     */
    public synchronized static CrashHandler getInstance() {
        if (mInstance == null) {
            synchronized (CrashHandler.class) {
                if (mInstance == null) {
                    mInstance = new CrashHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化
     */
    public void initialize(Context context) {
        mContext = context.getApplicationContext();
        isCrashStart = false;

        // 开启全局异常捕获
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (isCrashStart)
            return;
        isCrashStart = true;
        // 捕捉不到就显示系统处理
        ex.printStackTrace();

        if (!saveCrashAndRestart(ex)) {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }


    }

    /**
     * 保存崩溃信息并打开崩溃窗口
     */
    private boolean saveCrashAndRestart(Throwable ex) {
        boolean flag = false;
        if (ex != null) {
            try {
                String crashText = buildCrashReport(ex);
                mCrashFileName = "crash_" + CommonUtils.currentTimeSeconds();
                CommonUtils.writeAppFile(mCrashFileName, crashText);

                Intent intent = new Intent();
                intent.putExtra("com.telvoro.fuyun.Window_crash", mCrashFileName);
                intent.setClass(mContext, Window_crash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);

                flag = true;
            } catch (Exception e) {

            }
        }

        return flag;
    }

    private String buildCrashReport(Throwable ex) {
        StringBuffer sb = new StringBuffer();

        PackageInfo pi = CrashApplication.getInstance().getOwnPackageInfo();
        if (pi == null)
            return "";

        if (ex == null) {
            sb.append("no exception. Throwable is null\n");

        } else {
            Date now = new Date();
            sb.append("----------------------\n");
            sb.append(mDateFormat.format(now) + "\n");
            sb.append("----------------------\n");
            sb.append("App Version: " + pi.versionName);
            sb.append("_" + pi.versionCode + "\n");

            sb.append("ANDROID_" + android.os.Build.VERSION.RELEASE);
            sb.append(", SDK:");
            sb.append(android.os.Build.VERSION.SDK_INT + "\n");
            sb.append("Vendor: " + Build.MANUFACTURER + "\n");
            sb.append("Models: " + Build.MODEL + "\n");

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            printWriter.close();

            sb.append("----------------------\n" + writer.toString() + "\n");
            StackTraceElement[] elements = ex.getStackTrace();
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    sb.append(elements[i].toString() + "\n");
                }
            }
        }

        return sb.toString();
    }

}
