/*
 * Shows whitelisted apps in a RecyclerView, one row per item with the app's icon and a delete
 * button. Each bind looks up the package's launcher activity through the PackageManager and builds
 * an AppItem from it to draw the icon. The item list is the caller's own reference. A delete
 * removes the entry from that same list and refreshes every row. It then asks the hosting
 * AppTimeLimitActivity, when the context is one, to refresh its save button, and finally calls the
 * optional DeleteListener.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.data.AppItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import java.util.List;

public class AppItemAdapter extends RecyclerView.Adapter{

    public interface DeleteListener {
        void onDelete();
    }

    /**
     * Stored by reference, so a delete in this adapter also shrinks the caller's list.
     */
    private List<WhiteListAppItem> items;
    private Context context;
    private DeleteListener deleteListener;
    private PackageManager packageManager;

    public AppItemAdapter(Context context, List<WhiteListAppItem> items,DeleteListener deleteListener) {
        this.items = items;
        this.context = context;
        // Fetched once here, because every bind queries it.
        this.packageManager = context.getPackageManager();
        this.deleteListener = deleteListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The cast holds because onCreateViewHolder always returns createAppViewHolder's
        // AppViewHolder.
        bindItem((AppViewHolder) holder, pos);
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. The parent is still
        // passed so the row's XML layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(view);
    }

    public void bindItem(AppViewHolder holder, final int position) {
        WhiteListAppItem appItem = items.get(position);
        // The icon comes from the package's launcher activity, using the first match that
        // queryIntentActivities returns. An app with none (e.g. uninstalled) shows no icon.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(appItem.getPkgName());
        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        Log.d("AppItemAdapter", "onBindViewHolder: pkgname: "+ appItem.getPkgName());
        if (apps.isEmpty()) {
            holder.appIcon.setImageBitmap(null);
        } else {
            ResolveInfo resolveInfo = apps.get(0);
            AppConfig appConfig = ServiceLocator.getInstance().getAppConfig(2);
            // A fresh AppItem is built on every bind, so the icon is produced again each time a
            // row is rebound.
            AppItem appItemModel = new AppItem(context, resolveInfo, appConfig);
            holder.appIcon.setImageBitmap(appItemModel.getItemIcon(context));
        }
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index captured at bind time. notifyDataSetChanged right after
                // rebinds every row, so the rows that remain get listeners with their new indexes.
                items.remove(position);
                notifyDataSetChanged();
                // Only an AppTimeLimitActivity host gets its save button refreshed. Any other
                // context skips this step and relies on the listener alone.
                if(context instanceof AppTimeLimitActivity) {
                    ((AppTimeLimitActivity)context).updateSaveButton();
                }
                if(deleteListener != null) {
                    deleteListener.onDelete();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {

        ImageView appIcon, deleteButton;

        public AppViewHolder(View itemView) {
            super(itemView);
            appIcon = ((ImageView) itemView.findViewById(R.id.app_icon));
            deleteButton = ((ImageView) itemView.findViewById(R.id.delete_iv));
        }
    }
}
