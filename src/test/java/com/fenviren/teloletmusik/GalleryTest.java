/*
 * Launches the Gallery89272 screen through AppStart and checks every path against the app's own
 * assets. Each grid cell's first pixel must equal that of the decoded asset. Viewing, sharing and
 * setting a wallpaper must all deliver the asset's exact bytes, either through a FileAssetProvider
 * URI or through a copy under Pictures. Context-menu actions go through contextItem, which picks
 * an entry by its string resource and idles the main looper, so the action's intents and inserts
 * exist before the assertions read them.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** Gallery89272 from its launcher entry: grid, view, wallpaper, share, and its options. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder of the photos. The trailing slash lets DIR plus a file name form an asset path,
     * and the same text is the path of the provider URIs checked in assertPhotoBytes.
     */
    private static final String DIR = "Gallery89272/gallery_607654_417767_89272/";

    private Activity gallery;
    private GridView grid;
    private String[] photos;

    /**
     * On a device the copy the gallery writes into Pictures is indexed by the media scanner; the
     * host has none, and its fake media provider takes no file paths. Without it the host records
     * the MediaStore insert the gallery makes for a copy not indexed yet.
     */
    @BeforeClass
    public static void noFakeMediaProvider() {
        // Set for the whole class and cleared again in fakeMediaProviderAgain, so test classes run
        // afterwards still get the fake provider.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void fakeMediaProviderAgain() {
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void launch() {
        gallery = AppStart.launch("Gallery89272");
        grid = (GridView) gallery.findViewById(R.id.gridview);
        // File names in grid order: cell i is expected to show photos[i].
        photos = gallery.getResources().getStringArray(R.array.Gallery89272_photo_files);
    }

    @Test
    public void gridShowsEveryPhotoDecodedFromItsAsset() throws Exception {
        // Every photo must already be laid out as a child of the grid, since cells are read by
        // child index.
        assertEquals(photos.length, grid.getChildCount());
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < photos.length; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            // Cells are filled after the first layout, so this polls up to 200 times at 10 ms,
            // about 2 s, idling the main looper each time. A cell still empty after that makes the
            // next line throw.
            for (int wait = 0; wait < 200 && cell.getDrawable() == null; wait++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            int shown = ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(0, 0);
            // The asset is decoded here independently, so the test compares against the file
            // itself rather than anything the gallery cached.
            int asset = BitmapFactory.decodeStream(gallery.getAssets().open(DIR + photos[i])).getPixel(0, 0);
            assertEquals(photos[i], asset, shown);
            colours.add(shown);
        }
        // Requiring as many distinct colours as photos means a grid showing one photo in several
        // cells cannot pass. Two cells sharing an image would leave the set one short.
        assertEquals(photos.length, colours.size());
    }

    @Test
    public void tapOpensThePhotoThroughTheProvider() throws Exception {
        // Position 2 and id 2 go to the grid's item click listener as a tap on the third cell
        // would.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent must carry the provider URI for that photo, and opening that URI must
        // give the same bytes as the asset.
        assertPhotoBytes(photos[2], view.getData());
    }

    @Test
    public void wallpaperCopiesToPicturesAndStartsTheChooser() throws Exception {
        contextItem(1, R.string.photo_context_menu_wallpaper);
        ShadowContentResolver resolver = shadowOf(gallery.getContentResolver());
        // The first insert recorded after the menu pick is taken to be the gallery's registration
        // of its copy.
        ShadowContentResolver.InsertStatement entry = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getUri());
        File copy = new File(entry.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        // The copy lies in a folder inside Pictures, so the name is checked two levels up from the
        // file.
        assertEquals("Pictures", copy.getParentFile().getParentFile().getName());
        assertArrayEquals(bytes(gallery.getAssets().open(DIR + photos[1])),
                bytes(new FileInputStream(copy)));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attach intent must point into the media collection the copy was inserted into.
        assertTrue(attach.getData().toString().startsWith(entry.getUri().toString()));
    }

    @Test
    @Config(shadows = WallpaperStream.class)
    public void wallpaperIsSetDirectlyWhereNoChooserAnswers() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. That is the case in which the gallery must set the wallpaper
        // itself.
        shadowOf(gallery.getApplication()).checkActivities(true);
        contextItem(3, R.string.photo_context_menu_wallpaper);
        assertArrayEquals(bytes(gallery.getAssets().open(DIR + photos[3])), WallpaperStream.wallpaper);
    }

    /**
     * Takes the wallpaper stream: Robolectric's own WallpaperManager shadow names a class of a later
     * SDK than the host's and cannot load.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperStream {
        /**
         * Static because Robolectric creates the shadow instance. Only this test reads it, after
         * contextItem has run.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which)
                throws IOException {
            // The whole stream is read here, so the stored bytes are everything the gallery passed
            // in.
            wallpaper = bytes(data);
            return 1;
        }
    }

    @Test
    public void shareStartsAChooserWhoseStreamTheProviderOpens() throws Exception {
        contextItem(4, R.string.photo_context_menu_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertPhotoBytes(photos[4], stream);
        // The MIME type declared on the send intent must match what the provider reports for the
        // same URI.
        assertEquals(send.getType(), gallery.getContentResolver().getType(stream));
    }

    @Test
    public void aboutShowsTheAboutBoxAndHomeLeaves() {
        shadowOf(gallery).clickMenuItem(R.id.about);
        // The about box is taken as the most recently shown dialog.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About Telolet Musik", shadowOf(about).getTitle().toString());
        // The home item is the action bar's up button, which must finish the screen.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
    }

    /** Long-presses the cell at position and picks the context menu item titled title. */
    private void contextItem(int position, int title) {
        // Under Robolectric the context menu shows as an AlertDialog whose list holds the item
        // titles. Matching by the string resource's text keeps the test independent of menu order.
        grid.showContextMenuForChild(grid.getChildAt(position));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(gallery.getString(title))) {
                // The click goes through the dialog's list with no view. Idling afterwards lets
                // the chosen action copy, insert and start its activity before the caller checks.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the title text when no entry matches, for example when the menu was built
        // without that item.
        throw new AssertionError("no context menu item " + gallery.getString(title));
    }

    private void assertPhotoBytes(String photo, Uri uri) throws IOException {
        // The provider URI is its authority followed by the asset path, so the provider serves
        // each asset under its own name.
        assertEquals(Uri.parse("content://com.fenviren.teloletmusik.provider.FileAssetProvider/" + DIR + photo), uri);
        assertArrayEquals(bytes(gallery.getAssets().open(DIR + photo)),
                bytes(gallery.getContentResolver().openInputStream(uri)));
    }

    /**
     * Copies the stream in reads of at most 4096 bytes until read returns -1, then closes it. A
     * 10000-byte asset could come as 4096, 4096 and 1808.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
