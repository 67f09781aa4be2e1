/*
 * Backs a list of apps with an ArrayList of ItemInformation: addItem appends entries, and getView
 * draws each row from its item's icon and Status. A row shows the installed mark, a progress bar
 * styled for installing, downloading or waiting, or neither. Its label switches between the app
 * name and a status string. Rows are recycled, so every status branch sets the visibility of both
 * the mark and the bar. addItem does not notify the list, so the caller has to call
 * notifyDataSetChanged before new rows appear.
 */
package com.obtatec.supergou.addapplication;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtatec.supergou.R;
import com.obtatec.supergou.utils.LogUtils;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {
    
    private static final String TAG = "AppListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Stays null after the no-argument constructor, which getCount reports as 0; the context
     * constructor starts it empty.
     */
    public ArrayList<ItemInformation> mItemInformation;
    
    public AppListAdapter() {
    }

    public AppListAdapter(Context context,int length) {
        LogUtils.log(TAG, LogUtils.getThreadName());
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mItemInformation = new ArrayList<ItemInformation>();
    }

    @Override
    public int getCount() {
        return mItemInformation != null ? mItemInformation.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItemInformation.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates app_item only when there is no row to reuse, and looks up its four child views on
     * every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.app_item, null);
        }
        ImageView iconview = (ImageView) convertView
                .findViewById(R.id.app_icon);
        TextView nameview = (TextView) convertView.findViewById(R.id.app_name);
        ImageView installview = (ImageView) convertView
                .findViewById(R.id.isinstall);
        ProgressBar progress = (ProgressBar) convertView
                .findViewById(R.id.progress);
        // Determinate mode, so the setProgress values below are drawn as a filled level instead of
        // an animation.
        progress.setIndeterminate(false);
        ItemInformation info = mItemInformation.get(position);
        Bitmap bitmap = info.getmBitmap();
        if (bitmap != null) {
            iconview.setImageBitmap(bitmap);
        } else {
            // Without an icon the default drawable is shown and is also decoded into the item, so
            // later passes and other users of the item find a non-null bitmap.
            iconview.setImageResource(R.drawable.default_icon);
            info.setmBitmap(BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.default_icon));
        }
        Resources res = mContext.getResources();
        if (info.getStatus() == ItemInformation.Status.STATUS_INSTALL) {
            progress.setVisibility(View.GONE);
            installview.setVisibility(View.VISIBLE);
            nameview.setText(info.getmName());
        } else if (info.getStatus() == ItemInformation.Status.STATUS_INSTALLING) {
            installview.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            // Installing shows a completely filled bar in the installing style, labelled with the
            // install string.
            progress.setProgress(100);
            progress.setProgressDrawable(res
                    .getDrawable(R.drawable.progressbar_installing_style));
            nameview.setText(R.string.install);
        } else if (info.getStatus() == ItemInformation.Status.STATUS_LOADING) {
            LogUtils.log(TAG, LogUtils.getThreadName() + "progress:"
                    + info.getProgress());
            installview.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            progress.setProgressDrawable(res
                    .getDrawable(R.drawable.progressbar_loadding_style));
            // The level comes straight from the item's progress field.
            progress.setProgress(info.getProgress());
            nameview.setText(R.string.download);
        } else if (info.getStatus() == ItemInformation.Status.STATUS_PENDING) {
            installview.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            progress.setProgressDrawable(res
                    .getDrawable(R.drawable.progressbar_spendding_style));
            progress.setProgress(0);
            nameview.setText(R.string.wait);
        } else if (info.getStatus() == ItemInformation.Status.STATUS_NO) {
            installview.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            nameview.setText(info.getmName());
        }
        return convertView;
    }

    /**
     * Appends every element of the given list in order, keeping duplicates; the argument must not
     * be null.
     */
    public void addItem(ArrayList<ItemInformation> iteminfolist) {
        int len = iteminfolist.size();
        for (int i = 0; i < len; i++) {
            mItemInformation.add(iteminfolist.get(i));
        }
    }
}
