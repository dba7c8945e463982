/*
 * Backs the history RecyclerView, where each entry is a video card or, when its id is "add", a
 * banner ad. The field holds the caller's own list, so list order is display order. Tapping a card
 * opens the saved ID.mp4 from the app's external Movies folder through a FileProvider content URI,
 * with read permission granted to the viewer.
 */
package com.elnerio.tiksaver;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class VideoHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final ArrayList<TiktokPost> videos;

    public VideoHistoryAdapter(Context context, ArrayList<TiktokPost> videos) {
        this.mContext = context;
        this.videos = videos;
    }

    @Override
    public int getItemViewType(int position) {
        //Banner rows (1) for the "add" entries that MainActivity puts after each video
        return "add".equals(videos.get(position).getId()) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            // Each banner holder loads its ad once, when created; a recycled banner holder is not
            // reloaded, because onBindViewHolder returns early for it.
            AdView adView = new AdView(mContext);
            adView.loadAd(new AdRequest.Builder().build());
            view = adView;
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_video, parent, false);
        }
        // A plain anonymous holder is enough because views are looked up by id on every bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Banner rows have no post data to bind.
        if (getItemViewType(position) == 1) return;
        final TiktokPost post = videos.get(position);
        View view = holder.itemView;
        Glide.with(mContext).load(post.getThumbnail()).into((ImageView) view.findViewById(R.id.videoThumbnail));
        ((TextView) view.findViewById(R.id.videoUserName)).setText(post.getUserName());
        ((TextView) view.findViewById(R.id.videoCaption)).setText(post.getCaption());
        // The new listener replaces the one left on a recycled view, so a tap always opens the
        // post bound last.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open the saved video through MyFileProvider
                File video = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES), post.getId() + ".mp4");
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", video), "video/mp4")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }
}
