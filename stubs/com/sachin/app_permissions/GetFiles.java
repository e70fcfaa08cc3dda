// Stand-in for the third-party app_permissions plugin's GetFiles (served by no registry): the
// permissions that a package requests, read from the PackageManager.
package com.sachin.app_permissions;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GetFiles {
  public static List<String> getPermissions(PackageManager packageManager, ApplicationInfo applicationInfo)
      throws PackageManager.NameNotFoundException {
    PackageInfo info = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
    return info.requestedPermissions == null ? Collections.emptyList() : Arrays.asList(info.requestedPermissions);
  }
}
