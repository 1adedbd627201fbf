package cn.mivolia.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and answers through the activity's methods annotated
 * {@code @PermissionGranted(code)} or {@code @PermissionDenied(code)}. Permissions that are held
 * already are not asked for; when all are held the granted method runs at once. The activity
 * hands its onRequestPermissionsResult to {@link #onRequestPermissionsResult}.
 */
public class PermissionHelper {
    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionHelper permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void send() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            dispatch(activity, true, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    /**
     * Calls the granted method for the code when every permission was granted, else the denied
     * one (also when the request was cancelled and no results came).
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        dispatch(activity, granted, requestCode);
    }

    private static void dispatch(Activity activity, boolean granted, int requestCode) {
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                PermissionGranted onGranted = method.getAnnotation(PermissionGranted.class);
                PermissionDenied onDenied = method.getAnnotation(PermissionDenied.class);
                if (granted ? onGranted != null && onGranted.value() == requestCode
                        : onDenied != null && onDenied.value() == requestCode) {
                    try {
                        method.setAccessible(true);
                        method.invoke(activity);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    return;
                }
            }
        }
    }
}
