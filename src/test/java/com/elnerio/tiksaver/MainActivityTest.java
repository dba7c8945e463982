/*
 * Drives MainActivity under Robolectric against a local HttpServer on a free port. The server
 * answers /post with all five og tags, /novideo with only og:title, /thumb.png with a PNG, and
 * anything else with 404. Robolectric only records started services, so fetch() takes the queued
 * intent and calls onHandleIntent on the test thread, pausing the activity around it. Each test
 * gets a fresh activity and server, and Glide loads are awaited by polling the main looper.
 */
package com.elnerio.tiksaver;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * %s becomes base so the thumbnail comes from this server; &amp; checks entity decoding, and
     * og:url's last segment 42 becomes the post id and file name.
     */
    private static final String POST_PAGE = "<meta property=\"og:video\" content=\"https://cdn.test/v.mp4\"><meta property=\"og:image\" content=\"%s/thumb.png\">"
            + "<meta property=\"og:description\" content=\"Tom &amp; Jerry\"><meta property=\"og:title\" content=\"@tom\"><meta property=\"og:url\" content=\"https://video.test/@tom/video/42\">";

    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, read back into base; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path is relative to the working directory, so tests must run from the module
            // root for /thumb.png to be found.
            byte[] body = path.equals("/thumb.png") ? Files.readAllBytes(Paths.get("src/main/res/drawable/background_top.png"))
                    : path.equals("/post") ? String.format(POST_PAGE, base).getBytes()
                    : path.equals("/novideo") ? "<meta property=\"og:title\" content=\"@tom\">".getBytes() : null;
            // A length of -1 sends no body, which the 404 case needs; the service then fails in
            // getInputStream.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // setup() runs create, start, postCreate, resume and visible, so each test starts on a
        // shown activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private String textOf(int id) {
        return text(id).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void idle() {
        // Runs what is queued on the main looper, such as Glide results and broadcast deliveries,
        // which Robolectric's paused looper otherwise leaves pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertImageLoaded(int id) throws InterruptedException {
        ImageView image = activity.findViewById(id);
        // Polls at most 100 times 50 ms, about 5 s, because Glide decodes on its own threads and
        // only then posts to the main looper.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(image.getDrawable());
    }

    /** Puts the link into the field and runs the service that it starts, as Android would, while the user is away */
    private void fetch(String path) {
        // Setting the text alone must start the fetch: the field is disabled and the progress bar
        // shown before the service has run.
        text(R.id.linkEditText).setText(base + path);
        assertFalse(text(R.id.linkEditText).isEnabled());
        assertEquals(VISIBLE, visibility(R.id.jobProgress));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        controller.pause();
        // onHandleIntent runs synchronously here, so the HTTP request and the broadcast are done
        // before resume.
        Robolectric.buildIntentService(FetchDownloadUrlService.class, intent).create().get().onHandleIntent(intent);
        controller.resume();
        // Delivers the broadcast and any posted UI work before the field is checked.
        idle();
        assertTrue(text(R.id.linkEditText).isEnabled());
    }

    private void assertHowToCard() {
        assertEquals(activity.getString(R.string.download_how_to), textOf(R.id.cardMainHeading));
        assertEquals(VISIBLE, visibility(R.id.contentHowTo));
        assertEquals(GONE, visibility(R.id.contentPost));
    }

    private void assertTab(boolean home) {
        // The inactive indicator is INVISIBLE, not GONE, while inactive content is GONE.
        assertEquals(home ? VISIBLE : INVISIBLE, visibility(R.id.tabIndicatorHome));
        assertEquals(home ? INVISIBLE : VISIBLE, visibility(R.id.tabIndicatorHistory));
        int active = activity.getColor(R.color.tab_color_active), inactive = activity.getColor(R.color.tab_color_inactive);
        assertEquals(home ? active : inactive, text(R.id.tabHomeText).getCurrentTextColor());
        assertEquals(home ? inactive : active, text(R.id.tabHistoryText).getCurrentTextColor());
        assertEquals(home ? VISIBLE : GONE, visibility(R.id.contentHome));
        assertEquals(home ? GONE : VISIBLE, visibility(R.id.contentHistory));
    }

    @Test
    public void launchShowsHomeWithHowToCardAndEmptyHistory() throws Exception {
        assertTab(true);
        assertHowToCard();
        assertImageLoaded(R.id.headerBg);
        assertEquals(GONE, visibility(R.id.jobProgress));
        // Before any fetch the progress bar is gone, and with no saved history the empty view
        // replaces the list.
        assertEquals(VISIBLE, visibility(R.id.adView));
        assertEquals(VISIBLE, visibility(R.id.emptyViewHistory));
        assertEquals(GONE, visibility(R.id.historyRecycler));
    }

    @Test
    public void pasteStartsFetchAndClearBringsHowToBack() {
        // With the field empty and nothing on the clipboard, a click leaves the field empty.
        click(R.id.pasteOrClear);
        assertEquals("", textOf(R.id.linkEditText));
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", base + "/post"));
        // With a link on the clipboard the same button pastes it, which starts the service with
        // that link.
        click(R.id.pasteOrClear);
        assertEquals(base + "/post", shadowOf(activity.getApplication()).getNextStartedService().getStringExtra("link"));
        // Once the field holds text the button clears it instead.
        click(R.id.pasteOrClear);
        assertEquals("", textOf(R.id.linkEditText));
        assertHowToCard();
    }

    @Test
    public void tabsSwitchAndBackReturnsHomeFirst() {
        click(R.id.tabHistory);
        assertTab(false);
        // The first back press only leaves the History tab; the second finishes the activity.
        activity.onBackPressed();
        assertTab(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fetchShowsPostThenOpensOriginalAndCopiesCaption() throws Exception {
        fetch("/post");
        assertEquals(activity.getString(R.string.download_ready), textOf(R.id.cardMainHeading));
        assertEquals(VISIBLE, visibility(R.id.contentPost));
        assertEquals("@tom", textOf(R.id.postUserName));
        assertEquals("Tom & Jerry", textOf(R.id.postCaption));
        assertImageLoaded(R.id.postThumbnail);

        click(R.id.postThumbnail);
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Compared as URI strings because Intent does not override equals; the og:url, not the
        // fetched link, is opened.
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.test/@tom/video/42")).toUri(0), open.toUri(0));

        click(R.id.buttonCopyCaption);
        assertEquals("Tom & Jerry", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchFailuresKeepHowToCard() {
        // /novideo yields a post with id "novideo" and no video URL, /missing a 404 and a null
        // post; both must leave the how-to card and re-enable the input.
        fetch("/novideo");
        assertHowToCard();
        fetch("/missing");
        assertHowToCard();
        // Text that is not a link must neither start the service nor disable the field.
        text(R.id.linkEditText).setText("not a link");
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(text(R.id.linkEditText).isEnabled());
    }

    @Test
    public void downloadEnqueuesSavesAndCompletes() {
        DownloadManager downloadManager = activity.getSystemService(DownloadManager.class);
        // With no post fetched yet, the download button must enqueue nothing.
        click(R.id.buttonDownload);
        assertEquals(0, shadowOf(downloadManager).getRequestCount());

        fetch("/post");
        click(R.id.buttonDownload);
        // Looking the request up by the stored id checks that Helper saved the id DownloadManager
        // returned.
        long id = Helper.getDownloadRequestId(activity);
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
        assertEquals("https://cdn.test/v.mp4", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Movies/42.mp4"));
        assertEquals("42", Helper.getVideoHistory(activity).get(0).getId());
        // Two rows: the video and the banner entry MainActivity adds after it.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.historyRecycler)).getAdapter().getItemCount());
        assertEquals(GONE, visibility(R.id.emptyViewHistory));

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion for another id, here id + 1, must be ignored, so the post stays shown.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle();
        assertEquals(VISIBLE, visibility(R.id.contentPost));
        // The matching completion clears the link, brings back the how-to card, switches to
        // History and toasts success.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals("", textOf(R.id.linkEditText));
        assertHowToCard();
        assertTab(false);
        assertEquals(activity.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsStoredVideosNewestFirstAndOpensThem() {
        Helper.saveVideoInHistory(activity, new TiktokPost("1", "@old", null, null, null, null));
        Helper.saveVideoInHistory(activity, new TiktokPost("2", "@new", null, null, null, null));
        // A new activity reads both saved entries from preferences; shown newest first with a
        // banner after each, that makes 4 rows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.historyRecycler);
        // Measured and laid out by hand so the RecyclerView creates its holders; 2000 px of height
        // fits all four rows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView instanceof AdView);
        TextView newest = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.videoUserName);
        TextView oldest = recycler.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.videoUserName);
        assertEquals("@new @old", newest.getText() + " " + oldest.getText());

        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp4", open.getType());
        // 2 is the id of the newest post at position 0; the movies segment comes from the
        // provider's path configuration.
        assertEquals("content://com.elnerio.tiksaver.provider/movies/2.mp4", open.getDataString());
        // Masked because other flags may be set as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
