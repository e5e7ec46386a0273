package com.dradario.relaxoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The control bar of CustomPlayerView. Playback buttons, time bar and time texts are media3's;
 * the bars are shown, hidden and laid out by StyledPlayerControlViewLayoutManager, and the
 * movement button opens a popup menu with a submenu of movement timers.
 */
public class StyledPlayerControlView extends PlayerControlView {
    public final StyledPlayerControlViewLayoutManager layoutManager;
    public final View movementButton;
    public final RecyclerView movementView;
    public final PopupWindow movementWindow;
    // The same window under the name the submenu rows dismiss it by.
    public final PopupWindow popupWindow;
    public final MovementMenuAdapter menuAdapter;
    public final MovementTimerAdapter movementAdapter;
    public final int popupMargin;
    public int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;

    public StyledPlayerControlView(Context context) {
        this(context, null);
    }

    public StyledPlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledPlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, attrs);
        // media3's own timer and animations stay off; the layout manager below does both.
        super.setShowTimeoutMs(0);
        super.setAnimationEnabled(false);
        layoutManager = new StyledPlayerControlViewLayoutManager(this);

        popupMargin = getResources().getDimensionPixelSize(R.dimen.exo_settings_offset);
        movementView = new RecyclerView(context);
        movementView.setLayoutManager(new LinearLayoutManager(context));
        movementView.setBackgroundColor(0xEE202020);
        menuAdapter = new MovementMenuAdapter(getResources().getStringArray(R.array.control_movement_titles));
        movementAdapter = new MovementTimerAdapter(getResources().getStringArray(R.array.control_movement_timers));
        movementWindow = new PopupWindow(movementView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow = movementWindow;
        movementButton = findViewById(R.id.movement_button);
        if (movementButton != null) {
            movementButton.setOnClickListener(v -> showSubmenu(menuAdapter, movementButton));
        }
        addOnLayoutChangeListener(new LayoutChangeListener(2, this));
    }

    @Override
    public void show() {
        // media3's constructor may call this before the layout manager exists.
        if (layoutManager == null) {
            super.show();
            return;
        }
        layoutManager.show();
    }

    @Override
    public void hide() {
        // media3's constructor may call this before the layout manager exists.
        if (layoutManager == null) {
            super.hide();
            return;
        }
        layoutManager.hide();
    }

    @Override
    public void hideImmediately() {
        // media3's constructor may call this before the layout manager exists.
        if (layoutManager == null) {
            super.hideImmediately();
            return;
        }
        layoutManager.hideImmediately();
    }

    /** Fully visible only while all bars show, not while only the progress bar is left. */
    @Override
    public boolean isFullyVisible() {
        if (layoutManager == null) {
            return super.isFullyVisible();
        }
        return layoutManager.uxState == StyledPlayerControlViewLayoutManager.UX_STATE_ALL_VISIBLE && isVisible();
    }

    @Override
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        if (layoutManager != null && isVisible()) {
            layoutManager.resetHideCallbacks();
        }
    }

    @Override
    public void setAnimationEnabled(boolean animationEnabled) {
        if (layoutManager != null) {
            layoutManager.animationEnabled = animationEnabled;
        }
    }

    @Override
    public boolean isAnimationEnabled() {
        return layoutManager == null || layoutManager.animationEnabled;
    }

    /** Makes the view visible through media3, which tells the player view's listeners. */
    void showController() {
        super.show();
    }

    /** Hides the view through media3, which tells the player view's listeners. */
    void hideController() {
        super.hideImmediately();
    }

    /** Opens the popup above the bar with the given rows, at the right edge of the bar. */
    public void showSubmenu(RecyclerView.Adapter<?> adapter, View anchor) {
        movementView.setAdapter(adapter);
        movementWindow.dismiss();
        movementView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        movementWindow.setWidth(Math.min(movementView.getMeasuredWidth(), getWidth() - popupMargin * 2));
        movementWindow.setHeight(Math.min(movementView.getMeasuredHeight(), getHeight() - popupMargin * 2));
        int xOffset = getWidth() - movementWindow.getWidth() - popupMargin;
        int yOffset = -movementWindow.getHeight() - popupMargin;
        movementWindow.showAsDropDown(this, xOffset, yOffset);
        layoutManager.removeHideCallbacks();
    }

    /** Keeps an open popup anchored at the bar's right edge when the bar changes size. */
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if ((right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) && movementWindow.isShowing()) {
            int xOffset = getWidth() - movementWindow.getWidth() - popupMargin;
            int yOffset = -movementWindow.getHeight() - popupMargin;
            movementWindow.update(v, xOffset, yOffset, -1, -1);
        }
    }

    private TextView newRow(ViewGroup parent) {
        TextView row = new TextView(parent.getContext());
        int padding = Utils.dpToPx(12);
        row.setPadding(padding * 2, padding, padding * 2, padding);
        row.setTextColor(0xFFFFFFFF);
        row.setFocusable(true);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    public final class MovementViewHolder extends RecyclerView.ViewHolder {
        public final StyledPlayerControlView controlView = StyledPlayerControlView.this;
        public final TextView titleText;

        public MovementViewHolder(TextView itemView) {
            super(itemView);
            titleText = itemView;
        }
    }

    /** The popup's first level: row 0 opens the movement timers, any other row closes it. */
    public final class MovementMenuAdapter extends RecyclerView.Adapter<MovementViewHolder> {
        public final String[] titles;

        MovementMenuAdapter(String[] titles) {
            this.titles = titles;
        }

        @NonNull
        @Override
        public MovementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MovementViewHolder(newRow(parent));
        }

        @Override
        public void onBindViewHolder(@NonNull MovementViewHolder holder, int position) {
            holder.titleText.setText(titles[position]);
            holder.itemView.setOnClickListener(new ViewClickHandler(1, holder));
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }

    /** The movement timers submenu; choosing a row closes the popup. */
    public final class MovementTimerAdapter extends RecyclerView.Adapter<MovementViewHolder> {
        public final StyledPlayerControlView controlView = StyledPlayerControlView.this;
        public final String[] labels;

        MovementTimerAdapter(String[] labels) {
            this.labels = labels;
        }

        @NonNull
        @Override
        public MovementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MovementViewHolder(newRow(parent));
        }

        @Override
        public void onBindViewHolder(@NonNull MovementViewHolder holder, int position) {
            holder.titleText.setText(labels[position]);
            holder.itemView.setOnClickListener(new MenuItemClickListener(this, position, 3));
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }
    }
}
