package net.mivorio.dev524178.app504308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The long-press ringtone entries of the three screens, as a user meets them, with the service
 * run as the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RingtoneServiceTest.MediaStoreStandIn store;

    @Before
    public void setUp() {
        store = RingtoneServiceTest.MediaStoreStandIn.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Activity start(Class<? extends Activity> screen) throws Exception {
        AppHost.bindAudioService();
        AppHost.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Settles for 1500 ms, then polls for up to 30000 ms, because the list may still be
        // filling in after setup.
        AppHost.settle(1500);
        AppHost.runUntil("the list shows", () -> rowOf(activity, AudioItem.Type.ASSET) >= 0
                && rowOf(activity, AudioItem.Type.STREAM) >= 0, 30000);
        return activity;
    }

    /** The row of the screen's first track of this kind. */
    private static int rowOf(Activity activity, AudioItem.Type type) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Returns -1 when there is no adapter yet or no row of that type.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the row; returns its context menu dialog. */
    private static AlertDialog longPress(Activity activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Scrolling and then laying the recycler out makes it bind a view holder for the row;
        // otherwise an off-screen row has no holder to long-press.
        recycler.scrollToPosition(row);
        recycler.layout(0, 0, recycler.getWidth(), recycler.getHeight());
        recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long-press opens the context menu as an AlertDialog, which is taken as the latest
        // dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each entry's text is taken with String.valueOf of the adapter item, so entries can
            // be compared with menu labels.
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    private static void choose(Activity activity, int row, String entry) {
        AlertDialog menu = longPress(activity, row);
        // indexOf gives -1 when the entry is missing, and the assertion message then names the
        // entry that was not offered.
        int position = entries(menu).indexOf(entry);
        assertTrue(entry + " offered", position >= 0);
        ListView list = menu.getListView();
        // A null view is enough here: performItemClick still calls the dialog's item listener with
        // the position and id.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * type is the RingtoneManager sound type to read back, and flag is the media store column that
     * must be true for it.
     */
    private void setsFromMenu(Class<? extends Activity> screen, String entry, int type, String flag) throws Exception {
        Activity activity = start(screen);
        // An asset row is used because a stream row would be refused.
        choose(activity, rowOf(activity, AudioItem.Type.ASSET), entry);
        // The storage permission is asked for, and granted as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first permission the screen asks for must be external storage write access.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Hands the grant back to the activity just as the system's permission dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The service works on its own thread; under Robolectric its first run can take seconds.
        AppHost.runUntil("the sound is set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 30000);

        // Reads back the row that the new default sound URI points at. The copied file is named
        // chime.wav.
        ContentValues row = store.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(true, row.getAsBoolean(flag));
        assertTrue(row.getAsString("_data").endsWith("/chime.wav"));
    }

    /** Without the write-settings grant the explanation comes first; its Cancel drops the request. */
    private void writeSettingsCancelDropsRequest(Class<? extends Activity> screen) throws Exception {
        Activity activity = start(screen);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings grant appear missing, so choosing the entry shows
        // the explanation dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(activity, rowOf(activity, AudioItem.Type.ASSET), "Set as alarm sound");

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The explanation dialog's message text must match the screen's string resource.
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from settings with the grant after all: the dropped request does not come back.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers an OK result with request code 50, as a return from another screen would, now
        // that both grants are in place.
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);

        // Nothing follows the cancel: no activity or service is started, and no alarm sound is
        // set.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** A live stream and unmounted storage are refused with a toast; no phone, no ringtone entry. */
    private void refuses(Class<? extends Activity> screen) throws Exception {
        Activity activity = start(screen);
        // Granting storage first means the refusal comes from the stream check, not from a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(activity, rowOf(activity, AudioItem.Type.STREAM), "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification entry is refused by a toast before any service
        // starts, as the next check confirms.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, rowOf(activity, AudioItem.Type.ASSET), "Set as notification sound");
        assertEquals("Unable to set the notification sound: external storage is not mounted.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone on the device, the menu leaves out the ringtone entry altogether.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(longPress(activity, rowOf(activity, AudioItem.Type.ASSET))).contains("Set as ringtone"));
    }

    @Test
    public void audio74762SetsTheRingtone() throws Exception {
        // Each screen is checked against a different sound type, so together the three tests cover
        // ringtone, notification and alarm.
        setsFromMenu(Audio74762.class, "Set as ringtone", RingtoneManager.TYPE_RINGTONE, "is_ringtone");
    }

    @Test
    public void audio74763SetsTheNotificationSound() throws Exception {
        setsFromMenu(Audio74763.class, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION, "is_notification");
    }

    @Test
    public void audio74765SetsTheAlarmSound() throws Exception {
        setsFromMenu(Audio74765.class, "Set as alarm sound", RingtoneManager.TYPE_ALARM, "is_alarm");
    }

    @Test
    public void audio74762WriteSettingsCancelDropsTheRequest() throws Exception {
        writeSettingsCancelDropsRequest(Audio74762.class);
    }

    @Test
    public void audio74763WriteSettingsCancelDropsTheRequest() throws Exception {
        writeSettingsCancelDropsRequest(Audio74763.class);
    }

    @Test
    public void audio74765WriteSettingsCancelDropsTheRequest() throws Exception {
        writeSettingsCancelDropsRequest(Audio74765.class);
    }

    @Test
    public void audio74762Refuses() throws Exception {
        refuses(Audio74762.class);
    }

    @Test
    public void audio74763Refuses() throws Exception {
        refuses(Audio74763.class);
    }

    @Test
    public void audio74765Refuses() throws Exception {
        refuses(Audio74765.class);
    }
}
