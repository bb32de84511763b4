/*
 * Checks under Robolectric that the app's manifest defines the C2D message permission as owned by
 * package com.prilevik.game.jump and also grants that permission to the same package.
 */
package com.prilevik.game.jump;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void theAppDeclaresAndUsesItsC2dPermission() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // getPermissionInfo throws NameNotFoundException when the permission is not defined, so a
        // missing definition fails the test here rather than at an assertion.
        PermissionInfo permission = packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("com.prilevik.game.jump", permission.packageName);
        // Defining a permission does not grant it; the package also has to request it in the
        // manifest for this check to pass.
        assertEquals(PackageManager.PERMISSION_GRANTED,
                packageManager.checkPermission(Manifest.permission.C2D_MESSAGE, "com.prilevik.game.jump"));
    }
}
