/*
 * Lets the user paste a link, fetch its post details in a background service, preview the result
 * and download it, while keeping a history list of past downloads. Typing or pasting a full URL
 * calls startJob, which locks the input and starts FetchDownloadUrlService. The service's reply
 * arrives as a local "POST_DATA" broadcast that fills the shared post field and the preview. The
 * download button hands post to Helper and prepends it to the history list. A DownloadManager
 * completion broadcast, received only between onResume and onPause, then refreshes the history tab
 * and resets the home screen.
 */
package com.elnerio.tiksaver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.elnerio.tiksaver.view.EditTextGoogleSansRegular;
import com.elnerio.tiksaver.view.SquareImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; the download completion receiver checks it for
     * null before touching any view.
     */
    private Context mContext;

    private EditTextGoogleSansRegular input;
    private LinearLayout contentHome;
    private RelativeLayout contentHistory;
    private LinearLayout contentPost;
    private LinearLayout contentHowTo;
    private TextView cardMainHeading;
    private ImageView pasteOrClear;
    private ProgressBar jobProgress;
    private TextView postUserName;
    private ImageView postThumbnail;
    private TextView postCaption;
    private TextView tabHomeText;
    private TextView tabHistoryText;
    private View tabIndicatorHome;
    private View tabIndicatorHistory;
    private TextView actionBuy;

    private RecyclerView historyRecycler;
    private LinearLayout emptyViewHistory;

    private VideoHistoryAdapter adapter;
    /**
     * The same list object is given to VideoHistoryAdapter, so edits made here show up after
     * notifyDataSetChanged. It holds two entries per saved post: the post, then a TiktokPost built
     * from "add".
     */
    private ArrayList<TiktokPost> videos;

    /**
     * Most recent fetch result, replaced on every "POST_DATA" broadcast, possibly with null. The
     * thumbnail, download and copy-caption buttons each null-check it before use.
     */
    private TiktokPost post;

    /**
     * Clean up on close
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must run before mContext is cleared, since it passes mContext. It pairs with the
        // registration in onCreate.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myDownloadLinkReceiver);
        mContext = null;
    }

    /**
     * On Create
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Registered for the whole create-to-destroy lifetime, unlike downloadCompleteReceiver,
        // which follows onResume and onPause.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myDownloadLinkReceiver, new IntentFilter("POST_DATA"));

        //Google Ad Module
        MobileAds.initialize(this.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //Get the Layout
        setContentView(R.layout.activity_main);

        //Make for deep transparent status bar
        Window window = getWindow();
        // Reads the current window attributes, clears the translucent-status bit and writes them
        // back; the decor view flags below then let content draw under the status bar.
        WindowManager.LayoutParams attributes = window.getAttributes();
        // clears FLAG_TRANSLUCENT_STATUS flag:
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(attributes);
        // lay the content out behind the status bar
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        //Glide stuff
        SquareImageView headerBg = findViewById(R.id.headerBg);
        Glide.with(this).load(R.drawable.background_top).into(headerBg);

        //Link input
        input = findViewById(R.id.linkEditText);
        pasteOrClear = findViewById(R.id.pasteOrClear);
        jobProgress = findViewById(R.id.jobProgress);

        //Links
        cardMainHeading = findViewById(R.id.cardMainHeading);
        contentHowTo = findViewById(R.id.contentHowTo);
        contentPost = findViewById(R.id.contentPost);
        postUserName = findViewById(R.id.postUserName);
        postThumbnail = findViewById(R.id.postThumbnail);
        postCaption = findViewById(R.id.postCaption);

        //Navigation
        tabHomeText = findViewById(R.id.tabHomeText);
        tabHistoryText = findViewById(R.id.tabHistoryText);
        tabIndicatorHome = findViewById(R.id.tabIndicatorHome);
        tabIndicatorHistory = findViewById(R.id.tabIndicatorHistory);
        contentHome = findViewById(R.id.contentHome);
        contentHistory = findViewById(R.id.contentHistory);

        //History
        historyRecycler = findViewById(R.id.historyRecycler);
        emptyViewHistory = findViewById(R.id.emptyViewHistory);
        actionBuy = findViewById(R.id.actionBuy);

        //Update things
        setHomeLayout(0);
        // Starts on the home tab showing the how-to card, with no post preview.
        setActiveTab(0);

        //Do some job
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // getText() may return null on an EditText, so the null case is treated as empty
                // text.
                String lineEntered = input.getText() != null ? input.getText().toString() : "";
                // The icon mirrors the click action at the paste-or-clear button: a paste icon
                // when the field is empty, a clear icon otherwise.
                pasteOrClear.setImageDrawable(ContextCompat.getDrawable(mContext, lineEntered.isEmpty() ? R.drawable.ic_library_books_accent_24dp : R.drawable.ic_block_red_24dp));
                // matches() requires the whole text to be a URL, so partial typing does nothing.
                // This fires on every change, including the setText calls made by paste.
                if (Patterns.WEB_URL.matcher(lineEntered).matches()) startJob();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Get the history
        //Add history to videos and origin
        ArrayList<TiktokPost> videoHistory = Helper.getVideoHistory(mContext);
        videos = new ArrayList<>();
        // Walks the stored history backwards so the newest entry comes first. Example: stored [A,
        // B, C] becomes [C, add, B, add, A, add].
        for (int i = videoHistory.size() - 1; i >= 0; i--) {
            videos.add(videoHistory.get(i));
            videos.add(new TiktokPost("add")); //Add an empty entry after each video
        }

        //Setup the recycler
        adapter = new VideoHistoryAdapter(mContext, videos);
        historyRecycler.setLayoutManager(new LinearLayoutManager(mContext));
        historyRecycler.setAdapter(adapter);
        // The recycler and the empty view are always set as opposites; the same pair of lines is
        // repeated wherever videos changes.
        historyRecycler.setVisibility(videos.isEmpty() ? View.GONE : View.VISIBLE);
        emptyViewHistory.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);

        //Set actions
        pasteOrClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty()) {
                    //Paste
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    //Checks if clipboard has data
                    if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription() != null && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) && clipboard.getPrimaryClip() != null) {
                        // Only plain-text clips reach this point, and only the first item of the
                        // clip is used.
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                        // Setting the text fires onTextChanged, so a pasted URL starts the fetch
                        // with no further tap.
                        input.setText(item.getText().toString());
                    }
                } else {
                    //Clear
                    input.setText("");
                    // Clearing the field alone does not hide the preview, so the home card is
                    // switched back to the how-to view explicitly.
                    setHomeLayout(0);
                }
            }
        });
        postThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the post's original URL in whatever app handles ACTION_VIEW for it.
                if (post != null && post.getOriginalUrl() != null)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(post.getOriginalUrl())));
            }
        });
        findViewById(R.id.buttonDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a post whose fetch produced a download URL can be downloaded.
                if (post != null && post.getDownloadUrl() != null) {
                    Helper.downloadTiktokPost(mContext, post);
                    Helper.saveVideoInHistory(mContext, post);
                    // The "add" entry is inserted first and then the post, both at index 0, so the
                    // pair keeps the post-then-"add" order. Example: [A, add] becomes [B, add, A,
                    // add].
                    videos.add(0, new TiktokPost("add"));
                    videos.add(0, post);
                    // The history list is updated right away, before the download finishes; the
                    // completion receiver only refreshes and switches tabs.
                    adapter.notifyDataSetChanged();
                    historyRecycler.setVisibility(videos.isEmpty() ? View.GONE : View.VISIBLE);
                    emptyViewHistory.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
        findViewById(R.id.buttonCopyCaption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caption is copied as plain text under the label "simple text".
                if (post != null && post.getCaption() != null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text", post.getCaption());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, R.string.copied, Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.tabHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(0);
            }
        });
        findViewById(R.id.tabHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(1);
            }
        });
        // The buy action is always hidden on this screen.
        actionBuy.setVisibility(View.GONE);

        //Banner
        AdView mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);
        // A default request with no targeting; the banner is made visible before the load.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * WhatToShowOnHome
     *
     * @param n int
     */
    private void setHomeLayout(int n) {
        // 0 shows the how-to card; any other value shows the post preview and the "ready" heading.
        cardMainHeading.setText(n == 0 ? R.string.download_how_to : R.string.download_ready);
        contentPost.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
        contentHowTo.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Tabs menu
     *
     * @param n int
     */
    private void setActiveTab(int n) {
        // 0 selects home; any other value selects history. The indicator visibility set here is
        // read back by onBackPressed as the current tab.
        tabIndicatorHome.setVisibility(n == 0 ? View.VISIBLE : View.INVISIBLE);
        tabIndicatorHistory.setVisibility(n == 0 ? View.INVISIBLE : View.VISIBLE);
        tabHomeText.setTextColor(ContextCompat.getColor(mContext, n == 0 ? R.color.tab_color_active : R.color.tab_color_inactive));
        tabHistoryText.setTextColor(ContextCompat.getColor(mContext, n == 0 ? R.color.tab_color_inactive : R.color.tab_color_active));
        contentHome.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        contentHistory.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Its important to register onResume
     * Unregister
     */

    @Override
    protected void onResume() {
        super.onResume();
        // Removed in onPause, so a download that completes while the activity is paused is
        // never handled.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(downloadCompleteReceiver);
    }

    /**
     * Normal back press, but go to home first
     */
    @Override
    public void onBackPressed() {
        // An invisible home indicator means the history tab is showing, so back first returns to
        // home instead of leaving.
        if (tabIndicatorHome.getVisibility() == View.INVISIBLE) setActiveTab(0);
        else super.onBackPressed();
    }

    /**
     * Enable/Disable input field
     *
     * @param b boolean
     */
    private void setupInput(boolean b) {
        // While disabled, the progress bar replaces the paste-or-clear button, so the user can
        // neither edit nor clear during a fetch.
        input.setEnabled(b);
        jobProgress.setVisibility(b ? View.GONE : View.VISIBLE);
        pasteOrClear.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Reponce Receiver
     */
    private BroadcastReceiver myDownloadLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Input is re-enabled on every reply, including ones that carry no usable post.
            setupInput(true);
            //Assign the downloaded data to the Parcelable TiktokPost obj.
            post = intent.getParcelableExtra("data");
            if (post != null && post.getDownloadUrl() != null) {
                setupPostView();
            }
        }
    };

    /**
     * Update the UI status
     */
    private void setupPostView() {
        // The thumbnail is center-cropped and then given corners with a 16-pixel radius.
        Glide.with(MainActivity.this)
                .load(post.getThumbnail())
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
                .into(postThumbnail);
        postUserName.setText(post.getUserName());
        postCaption.setText(post.getCaption());
        setHomeLayout(1);
    }

    /**
     * Start the Background service
     */
    private void startJob() {
        // The input is locked before the RUNNING check, so it stays locked until a "POST_DATA"
        // broadcast arrives.
        setupInput(false);
        // A static flag on the service prevents a second fetch from starting while one is in
        // progress.
        if (!FetchDownloadUrlService.RUNNING) {
            FetchDownloadUrlService.startFetchDownloadUrlService(mContext, input.getText().toString());
        }
    }

    /**
     * onDownloadComplete
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The filter already limits this receiver to ACTION_DOWNLOAD_COMPLETE; the action is
            // still checked before use.
            if (intent != null && intent.getAction() != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                DownloadManager downloadManager = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager != null) {
                    //Check if this download is previous download
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    long prefsRequestId = Helper.getDownloadRequestId(ctxt);
                    if (id == prefsRequestId) {
                        //Its current download. Get the status
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(prefsRequestId);
                        // Filtering by one id yields at most one row, so only the first row is
                        // read.
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            final int status = c.getInt(columnIndex);
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                // Guards against a broadcast delivered after onDestroy cleared
                                // mContext.
                                if (mContext != null) {
                                    adapter.notifyDataSetChanged();
                                    historyRecycler.setVisibility(videos.isEmpty() ? View.GONE : View.VISIBLE);
                                    emptyViewHistory.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                                    // Setting empty text fires onTextChanged, which restores the
                                    // paste icon and, since "" is not a URL, starts no job.
                                    input.setText("");
                                    setHomeLayout(0);
                                    setActiveTab(1);
                                    // The new post was inserted at index 0 by the download button,
                                    // so this scrolls to it.
                                    historyRecycler.scrollToPosition(0);
                                    Toast.makeText(mContext, R.string.download_success, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Closed whether or not a row was found or the status was successful.
                        c.close();
                    }
                }
            }
        }
    };
}
