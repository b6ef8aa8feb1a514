package com.chinamobile.iot.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.chinamobile.iot.smarthome.application.AndRouterApplication;

import java.io.File;

/**
 * Hands the downloaded APK to the system installer and closes: the "filePath" extra, or the
 * self-update file kept in AndRouterApplication.newFile when there is no extra.
 */
public class InstallApkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filePath = getIntent().getStringExtra("filePath");
        File apkFile = filePath != null ? new File(filePath) : AndRouterApplication.appInstance.newFile;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
