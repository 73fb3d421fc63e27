/*
 * Robolectric tests of the runtime-permission flow, from the host screens through
 * PermissionDialogActivity to PermissionRequester's callback. The dialog receives its permissions
 * in the "RequestPermission" string-array extra and shows one rationale screen per permission not
 * yet held. When it finishes, it returns a "PermResult" boolean array and a "CriticalPermDenied"
 * flag. The requester turns that result, or the system's grant codes, into a callback of pending
 * permissions, permissions and booleans. Each helper idles the main looper after acting, so work
 * the activities post runs before the assertions read views or results.
 */
package com.garderia.invitekaro.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.ContactSelector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Runtime permissions, the rationale screens and the result they hand back. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Builds the dialog through setup, so it is created, started and resumed, with the given
     * permissions in order; an empty varargs gives an empty array.
     */
    private static ActivityController<PermissionDialogActivity> dialog(String... permissions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionDialogActivity.class)
                .putExtra("RequestPermission", permissions);
        ActivityController<PermissionDialogActivity> controller = Robolectric.buildActivity(PermissionDialogActivity.class, intent).setup();
        // Runs whatever the dialog posted while starting, so the first screen is already in place
        // when the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String heading(Activity activity) {
        return ((TextView) activity.findViewById(R.id.permission_heading)).getText().toString();
    }

    /**
     * Presses the screen's task button, which moves to the next permission or finishes after the
     * last one, then runs the posted work.
     */
    private static void next(Activity activity) {
        activity.findViewById(R.id.task_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedWithRationaleOpensOneScreenPerPermissionAndReportsBack() {
        // Only READ_CONTACTS is flagged for a rationale; it is not granted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS, true);
        // Creating ContactSelector2 without contacts access should start the dialog for result
        // with request code 3, asking for contacts alone.
        ContactSelector2 host = Robolectric.buildActivity(ContactSelector2.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertArrayEquals(new String[]{CONTACTS}, started.intent.getStringArrayExtra("RequestPermission"));

        // Nothing is granted here, so neither permission is skipped and the screens follow the
        // given order: storage first, then contacts.
        PermissionDialogActivity screen = dialog(STORAGE, CONTACTS).get();
        assertEquals(screen.getString(R.string.write_external_storage_permission_heading), heading(screen));
        next(screen);
        assertEquals(screen.getString(R.string.contact_permission_heading), heading(screen));
        assertEquals(screen.getString(R.string.contact_permission_rationale),
                ((TextView) screen.findViewById(R.id.permission_rationale)).getText().toString());
        next(screen);
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Both entries are false because neither permission was granted; a default of false is
        // passed, so the flag must be present and true.
        assertArrayEquals(new boolean[]{false, false}, result.getBooleanArrayExtra("PermResult"));
        assertTrue(result.getBooleanExtra("CriticalPermDenied", false));

        // an empty list ends the screen at once
        assertTrue(dialog().get().isFinishing());
    }

    @Test
    public void grantedInSettingsIsSkippedAndCalledBack() {
        // Storage is granted before the dialog starts, so the dialog has no screen for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PermissionDialogActivity screen = dialog(STORAGE, CONTACTS).get();
        // storage is held: the first screen asks for contacts
        assertEquals(screen.getString(R.string.contact_permission_heading), heading(screen));
        // The settings button opens the app-details settings page for this package, expecting a
        // result under request code 6.
        screen.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(6, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.garderia.invitekaro", settings.intent.getDataString());

        // Contacts is granted while the settings page is up, as a user would grant it there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTACTS);
        // The settings page hands back RESULT_CANCELED with no data, yet the dialog still
        // finishes, and its result below reports both permissions as held.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequester requester = new PermissionRequester(host);
        Object[] got = new Object[3];
        requester.setCallback((pending, permissions, results) -> { got[0] = pending; got[1] = permissions; got[2] = results; });
        // Request code 3 is the code the host used to start the dialog; true means the requester
        // handled this result.
        assertTrue(requester.handleActivityResult(3, Activity.RESULT_OK, result));
        // On the dialog-result path the pending argument is null, and the permissions and booleans
        // come from the dialog's result.
        assertNull(got[0]);
        assertArrayEquals(new String[]{STORAGE, CONTACTS}, (String[]) got[1]);
        assertArrayEquals(new boolean[]{true, true}, (boolean[]) got[2]);
        // Handling the result leaves the host activity running.
        assertFalse(host.isFinishing());

        // all held now: a new request calls back at once with the asked permissions
        requester.requestPermissions(new String[]{CONTACTS});
        // Only the pending argument is checked: with every permission held, the requester calls
        // back at once, without opening the dialog or asking the system.
        assertArrayEquals(new String[]{CONTACTS}, (String[]) got[0]);
    }

    @Test
    public void deniedWithoutRationaleAsksTheSystemWithTheFullListAndHandsOnItsAnswer() {
        // Contacts is neither held nor flagged for a rationale here, so the requester asks the
        // system rather than opening the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequester requester = new PermissionRequester(host);
        Object[] got = new Object[3];
        requester.setCallback((pending, permissions, results) -> { got[0] = pending; got[1] = permissions; got[2] = results; });
        requester.requestPermissions(new String[]{STORAGE, CONTACTS});
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The system request uses code 1, which handlePermissionResult must receive to match it.
        assertEquals(1, request.requestCode);
        // The request carries the full list, including storage, which is already held.
        assertArrayEquals(new String[]{STORAGE, CONTACTS}, request.requestedPermissions);

        // the system's answer is handed on as the rationale screens' is
        requester.handlePermissionResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The grant codes map to true for PERMISSION_GRANTED and false for PERMISSION_DENIED, and
        // they reach the same callback shape as the dialog's result.
        assertNull(got[0]);
        assertArrayEquals(new String[]{STORAGE, CONTACTS}, (String[]) got[1]);
        assertArrayEquals(new boolean[]{true, false}, (boolean[]) got[2]);
        assertFalse(host.isFinishing());
    }
}
