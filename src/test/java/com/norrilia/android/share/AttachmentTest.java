/*
 * Exercises attachments on a checklist item: picking from the gallery, taking a photo, viewing,
 * downloading, deleting, and the refusals for size and for an unreachable server. Gallery plays
 * the media store, mapping each content Uri's last segment to a file under DCIM. pick writes that
 * file with zero bytes and then hands its Uri back as the gallery's result, so the app reads the
 * file just written. Each upload restarts the Checklist, so every step passes the screen through
 * uploaded and goes on with the new instance. After sync, the server's media list and task are
 * compared with the local state.
 */
package com.norrilia.android.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.norrilia.android.activities.Attachment;
import com.norrilia.android.activities.Checklist;
import com.norrilia.android.api.API;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.controllers.TaskController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

public class AttachmentTest extends ShareTestCase {

    /** The media store: a picture's content Uri names its file in DCIM. */
    public static class Gallery extends Provider {
        static File file(Uri uri) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row carries one value, the file path, so the cursor fits only a one-column
            // projection; MatrixCursor.addRow throws when the counts differ. Selection, args and
            // order are ignored, so every query returns exactly one row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }

        /** A scan of the file at arg gives it back as a file Uri, which the camera writes. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The method and extras are ignored and arg is read as a file path, so every call
            // answers with a file Uri for that path.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
    }

    static void write(File file, int size) throws Exception {
        // Parent directories are created first, since DCIM may not exist yet in the test storage;
        // the file is then filled with size zero bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** Menu Attach, the gallery, and a picture of size bytes picked there. */
    static void pick(Checklist checklist, String name, int size) throws Exception {
        write(Gallery.file(Uri.parse("content://media/" + name)), size);
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attach));
        // Positive chooses the gallery in the attach dialog; the camera step below presses
        // negative.
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        // The gallery request is wrapped in a chooser, so the wanted intent is taken from
        // EXTRA_INTENT before its action and type are checked.
        Intent chooser = shadowOf(checklist).getNextStartedActivityForResult().intent;
        Intent wanted = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", wanted.getAction() + " " + wanted.getType());
        // The result Uri ends in name, so the app's query to Gallery resolves to the file written
        // at the top of this method.
        shadowOf(checklist).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + name)));
    }

    /** After an upload the screen starts itself again; the new one lists the attachments above the items. */
    static Checklist uploaded(Checklist checklist) throws Exception {
        // The old instance must be finishing; the new one is used once its task and list adapter
        // exist.
        final Checklist again = follow(checklist, Checklist.class);
        assertTrue(checklist.isFinishing());
        waitUntil(() -> again.currentTask != null && ((RecyclerView) again.findViewById(R.id.listView)).getAdapter() != null);
        return again;
    }

    static View attachmentRow(Checklist checklist, String filename) throws Exception {
        row(checklist, 0);
        RecyclerView list = (RecyclerView) checklist.findViewById(R.id.listView);
        // Rows without a filename view are skipped. The first row whose filename matches is
        // returned, or null when none does, which the delete step relies on.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.filename);
            if (name != null && filename.equals(name.getText().toString())) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    static WebView view(Checklist checklist, String filename) throws Exception {
        // Tapping the filename opens Attachment, and its browser view is returned so the loaded
        // page or data can be inspected.
        attachmentRow(checklist, filename).findViewById(R.id.filename).performClick();
        return (WebView) follow(checklist, Attachment.class).findViewById(R.id.browser);
    }

    @Test
    public void attachOpenDownloadDeleteAndRefusals() throws Exception {
        // The media-store provider and the read permission are set up so the picked Uri can be
        // read; the second test repeats both.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Checklist checklist = open(startAsNewUser(newEmail()), "Getting started");
        long id = checklist.currentTask.getId();

        // Two gallery uploads of different sizes, each followed by the restart, leave both
        // attachments on the same screen.
        pick(checklist, "holiday.jpg", 2000);
        checklist = uploaded(checklist);
        pick(checklist, "notes.pdf", 3000);
        checklist = uploaded(checklist);
        assertTrue(attachmentRow(checklist, "holiday.jpg") != null && attachmentRow(checklist, "notes.pdf") != null);

        // the camera writes its photo to the file the app names, which is uploaded
        ResolveInfo camera = new ResolveInfo();
        // Registering this activity for ACTION_IMAGE_CAPTURE gives the app a camera to start when
        // negative is pressed.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Shoot";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        checklist.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attach));
        press(alertDialog(), Dialog.BUTTON_NEGATIVE);
        Intent shoot = shadowOf(checklist).getNextStartedActivityForResult().intent;
        // The photo path comes from EXTRA_OUTPUT and the test fills that file itself. The result
        // carries no data, so the upload reads only that file.
        File photo = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(photo, 1500);
        shadowOf(checklist).receiveResult(shoot, Activity.RESULT_OK, null);
        checklist = uploaded(checklist);
        assertNotNull(attachmentRow(checklist, photo.getName()));
        // Gallery picture, document and photo make three media ids on the task.
        assertEquals(3, new TaskController(app()).getTask(id).getMediaIds().size());
        sync();
        // The server entry named holiday.jpg must report the 2000 bytes written, and its id must
        // appear in the server task's medias.
        JsonNode picture = find(server("media", "list").path("medias"), "filename", "holiday.jpg");
        assertEquals(2000, picture.path("size").asInt());
        assertTrue(serverTask("Getting started").path("medias").asText().contains(picture.path("id").asText()));

        // a picture shows in the viewer, and is downloaded from where the server serves it
        WebView shown = view(checklist, "holiday.jpg");
        String url = picture.path("accessURL").asText();
        // A picture is shown from loaded data, not a URL. The page must reference the server's
        // accessURL in a single-quoted src, and that URL must serve all 2000 bytes.
        assertTrue(shadowOf(shown).getLastLoadData().data.contains("src='" + url + "'"));
        assertEquals(2000, new API(app()).loadRemote(url).length());
        ((Toolbar) ((Activity) shown.getContext()).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_download, 0);
        // The download item queues request 0 for the same accessURL and opens a dialog titled
        // Downloading.
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals("Downloading", shadowOf(alertDialog()).getTitle().toString());

        // a document opens in the viewer page, its address given once
        String pdf = find(server("media", "list").path("medias"), "filename", "notes.pdf").path("accessURL").asText();
        // A document is loaded as a URL: the viewer page with the accessURL appended unencoded as
        // its url parameter.
        assertEquals("http://127.0.0.1:8765/pages/attachViewer?url=" + pdf, shadowOf(view(checklist, "notes.pdf")).getLastLoadedUrl());

        // delete
        attachmentRow(checklist, "holiday.jpg").findViewById(R.id.delete).performClick();
        // Confirming removes the row at once and leaves two media ids on the task. After sync the
        // server has neither the media nor its id in the task.
        press(alertDialog(), Dialog.BUTTON_POSITIVE);
        assertNull(attachmentRow(checklist, "holiday.jpg"));
        assertEquals(2, new TaskController(app()).getTask(id).getMediaIds().size());
        sync();
        assertNull(find(server("media", "list").path("medias"), "filename", "holiday.jpg"));
        assertFalse(serverTask("Getting started").path("medias").asText().contains(picture.path("id").asText()));

        // a picture larger than attachments-max-size (5000 KB) is refused
        pick(checklist, "huge.jpg", 5000 * 1024 + 1);
        AlertDialog refused = alertDialog();
        assertEquals("File too large", shadowOf(refused).getTitle().toString());
        press(refused, Dialog.BUTTON_POSITIVE);

        // when the server cannot be reached, the failure says the upload failed
        String prefix = AppConfigManager.getAppConfig(app()).getSettings().put("api-prefix", "http://127.0.0.1:9");
        pick(checklist, "beach.jpg", 1000);
        AlertDialog failed = alertDialog();
        AppConfigManager.getAppConfig(app()).getSettings().put("api-prefix", prefix);
        assertEquals("Upload failed", shadowOf(failed).getTitle().toString());
        assertEquals("The attachment could not be uploaded.", shadowOf(failed).getMessage().toString());
    }

    @Test
    public void aPictureWithAQuoteInItsNameShowsFromItsAddress() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Checklist checklist = open(startAsNewUser(newEmail()), "Getting started");
        // An apostrophe in mum's.jpg would end a single-quoted src attribute if it reached the
        // page as is; the check below requires the whole accessURL between the quotes after
        // decoding.
        pick(checklist, "mum's.jpg", 2000);
        checklist = uploaded(checklist);
        sync();
        String url = find(server("media", "list").path("medias"), "filename", "mum's.jpg").path("accessURL").asText();
        // the web view percent-decodes the page it is given: the address must come out whole
        assertTrue(Uri.decode(shadowOf(view(checklist, "mum's.jpg")).getLastLoadData().data).contains("src='" + url + "'"));
    }
}
