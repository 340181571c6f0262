/*
 * Base activity that requests runtime permissions in one batch. checkPermissions filters out those
 * already granted and requests the rest under one request code. The result callback then shows at
 * most one short toast.
 */
package com.application.permissions;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.syrifen.resource.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：子类调用 checkPermissions，未授予的权限一次申请；有被拒绝的则提示 permission_fail
 */
public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    protected void checkPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing is requested when all are granted, so no result callback follows in that case.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, such as a subclass's own, get only the super call.
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Stops at the first refusal, so one toast appears however many were denied; an empty
        // grantResults, as an interrupted request gives, shows nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, AppResources.IntResources.permission_fail, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
