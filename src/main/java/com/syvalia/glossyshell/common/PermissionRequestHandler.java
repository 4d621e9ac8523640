/*
 * Callback receiving a permission request's code, its permissions and the matching grant results.
 */
package com.syvalia.glossyshell.common;

import androidx.annotation.NonNull;

public interface PermissionRequestHandler {

    void onPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

}
