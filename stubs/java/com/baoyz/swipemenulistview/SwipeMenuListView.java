// Stand-in for SwipeMenuListView (com.baoyz:swipemenulistview is not served by any registry here): a plain
// ListView. Instead of a swipe, a long press on a row shows the row's menu (built with the SwipeMenuCreator)
// in a small dialog; tapping an item hands it to the OnMenuItemClickListener.
package com.baoyz.swipemenulistview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (menuCreator == null) return false;
            showMenu(position);
            return true;
        });
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    /** Picks item index of the menu of the row at adapter position position, as a swipe and a tap would. */
    private boolean selectMenuItem(int position, int index) {
        SwipeMenu menu = buildMenu();
        return onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(position, menu, index);
    }

    private SwipeMenu buildMenu() {
        SwipeMenu menu = new SwipeMenu();
        if (menuCreator != null) menuCreator.create(menu);
        return menu;
    }

    private void showMenu(final int position) {
        SwipeMenu menu = buildMenu();
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(row).create();
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            ImageView button = new ImageView(getContext());
            button.setBackground(item.getBackground());
            if (item.getIcon() != 0) button.setImageResource(item.getIcon());
            button.setScaleType(ImageView.ScaleType.CENTER);
            int size = item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
            row.addView(button, new LinearLayout.LayoutParams(size, size));
            final int index = i;
            button.setOnClickListener(v -> {
                dialog.dismiss();
                selectMenuItem(position, index);
            });
        }
        dialog.show();
    }
}
