package com.obtatec.supergou.addapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.obtatec.supergou.R;

import host.Device;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** AddApplication as the launcher opens it for the folder "Shopping", and what its user does on it. */
class AppListScreen {

    final ActivityController<AddApplication> controller;
    final AddApplication activity;
    final GridView grid;

    AppListScreen() {
        controller = Robolectric.buildActivity(AddApplication.class, new Intent()
                .putExtra("superFolderID", 7L).putExtra("superFolderName", "Shopping")).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.applist);
    }

    AppListScreen loaded(int count) throws InterruptedException {
        Device.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getCount() == count);
        return this;
    }

    ItemInformation item(int position) {
        return ((AppListAdapter) grid.getAdapter()).mItemInformation.get(position);
    }

    /** What the grid shows for the item: its text, and whether it is marked installed. */
    String shown(int position) {
        View view = grid.getAdapter().getView(position, null, grid);
        boolean installed = view.findViewById(R.id.isinstall).getVisibility() == View.VISIBLE;
        return ((TextView) view.findViewById(R.id.app_name)).getText() + (installed ? " (installed)" : "");
    }

    void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the item, scrolled into view. */
    void tap(int position) {
        grid.setSelection(position);
        layout();
        View view = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(view, position, position);
    }

    /** Scrolls to the end of the grid and lets it come to rest. */
    void scrollToEnd() {
        grid.setSelection(grid.getCount() - 1);
        layout();
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    View top(int id) {
        return activity.findViewById(R.id.toplayer).findViewById(id);
    }

    String topText(int id) {
        return ((TextView) top(id)).getText().toString();
    }

    boolean topShows(int id) {
        return top(id).getVisibility() == View.VISIBLE;
    }
}
