/*
 * Shows a vertical list of do-not-disturb schedule cards backed by one ArrayList of DNDSchedule.
 * The caller hands that list in through setDataSchedules, and every add, remove and card edit then
 * changes it in place. Adds and removes end in refresh, which discards the adapter and installs a
 * new one, so every card is rebuilt and rebound from the list. Card edits come up from
 * SchedulingCardView through the adapter, replace the entry at the card's position and are passed
 * on to OnCardScheduleUpdateListener. Removals go through a confirmation dialog and are reported
 * to OnRemoveCardListener.
 */
package org.linphone.newstyle.settings.comp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.linphone.R;
import org.linphone.newstyle.common.IntLst;
import org.linphone.newstyle.datamodel.ModelDNDState;
import org.linphone.newstyle.datamodel.ModelDNDState.DNDSchedule;

public class SchedulingCardListView extends RecyclerView {

    private static final ArrayList<DNDSchedule> EMPTY = new ArrayList<>();

    private SchedulingCardAdapter              mAdapter;
    private OnCardScheduleUpdateListener       mOnCardScheduleUpdateListener;
    /**
     * Starts as an empty list so that size, isEmpty and the adapter work before setDataSchedules
     * runs; after that call it is the caller's own list, not a copy.
     */
    private ArrayList<DNDSchedule>             mData             = new ArrayList<>();
    private OnRemoveCardListener               mOnRemoveCardListener;
    private Context                            mCtx;
    private boolean                            mIsViewEnabled    = true;

    public SchedulingCardListView(Context context) {
        super(context);
        init(context);
    }

    public SchedulingCardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SchedulingCardListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context) {
        init(context, null);
    }

    /**
     * Every constructor ends here; the LinearLayoutManager, which lays cards out vertically, must
     * be set before any adapter can show cards.
     */
    private void init(Context context, AttributeSet attrs) {
        mCtx = context;
        setHasFixedSize(true);
        setNestedScrollingEnabled(false);
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Keeps the reference itself, so later adds, removes and edits also change the caller's list.
     * The first call creates the adapter and later calls rebuild it through refresh.
     */
    public void setDataSchedules(ArrayList<DNDSchedule> data) {
        mData = data;

        if (mAdapter == null) {
            initAdapter();
        } else {
            refresh();
        }
    }

    public ArrayList<DNDSchedule> getScheduleDataList() {
        return mData;
    }

    public void enableView(boolean enable) {
        mIsViewEnabled = enable;
    }

    public boolean isEmpty() {
        return mData.isEmpty();
    }

    public int size() {
        return mData.size();
    }

    /**
     * Concatenates each card's enabled days and applies distinct() before converting. For example,
     * cards enabling {1,2} and {2,3} put 1, 2, 2, 3 into the list before that step. With no cards,
     * nothing is added.
     */
    public int[] getUnionEnableDays() {
        IntLst lst = IntLst.of();
        for (DNDSchedule item : mData) {
            lst.addAll(item.getEnableDays());
        }

        return lst.distinct().toIntArray();
    }

    /**
     * Starts from DNDWeekDaysView.ALL_DAYS and removes every day that some card enables, leaving
     * the days no card covers.
     */
    public int[] getIntersectionDisableDays() {
        return IntLst.of(DNDWeekDaysView.ALL_DAYS)
            .removeAll(
                    IntLst.of(getUnionEnableDays())
            ).toIntArray();
    }

    public void addCard() {
        DNDSchedule schedule = ModelDNDState.build().defaultSchedule();
        mData.add(schedule);
        refresh();
    }

    /**
     * Same as addCard(), but the default schedule's days are replaced by enableDays before the
     * card is appended.
     */
    public void addCard(int[] enableDays) {
        DNDSchedule schedule = ModelDNDState.build().defaultSchedule();
        schedule.setEnableDays(enableDays);
        mData.add(schedule);
        refresh();
    }

    /**
     * Nothing changes until the positive button is pressed. The index is fixed when the dialog
     * opens, and Cancel or dismissing the cancelable dialog leaves the list untouched.
     */
    public void interactiveRemoveCard(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setCancelable(true);
        builder.setMessage(R.string.activity_settings_dnd_confirm_to_delete)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeCard(index);
                    Toast.makeText(mCtx, R.string.activity_settings_dnd_schedule_deleted,
                            Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { }
            });
        builder.create().show();
    }

    /**
     * Runs after mData.remove, so the count it reports is the number of cards left.
     */
    private void onCardRemove(int index, boolean isOk) {
        if (mOnRemoveCardListener != null) mOnRemoveCardListener.onRemove(isOk, index, mData.size());
    }

    /**
     * Returns early on an empty list. Example: with three cards, removeCard(1) leaves two, the
     * listener receives (true, 1, 2), and the rebuild moves the former third card to position 1.
     */
    public void removeCard(int index) {
        if (mData.size() <= 0) return;

        mData.remove(index);
        onCardRemove(index, true);
        refresh();
    }

    /**
     * Removes the last card. On an empty list size()-1 is -1, but the early return in
     * removeCard(int) stops before that index is used.
     */
    public void removeCard() {
        removeCard(mData.size() - 1);
    }

    /**
     * Installing a new adapter makes every card view be created and bound again, so the positions
     * and remove callbacks match the list after inserts and removals.
     */
    public void refresh() {
        mAdapter = null;
        initAdapter();
    }

    public void initAdapter() {
        setAdapter(mAdapter = new SchedulingCardAdapter());
        mAdapter.notifyDataSetChanged();
    }

    public void setOnRemoveCardListener(OnRemoveCardListener l) {
        mOnRemoveCardListener = l;
    }

    public void setOnCardScheduleUpdateListener(OnCardScheduleUpdateListener l) {
        mOnCardScheduleUpdateListener = l;
    }

    /**
     * Reads mData on every bind instead of holding its own copy, and writes card edits straight
     * back into it.
     */
    private class SchedulingCardAdapter extends RecyclerView.Adapter<SchedulingCardViewHolder> {
        SchedulingCardAdapter() {
        }

        /**
         * Guards the getters below: a null mData or a negative index makes them return their
         * defaults.
         */
        private boolean isInvalidIndex(int index) {
            return mData == null || index > mData.size() || index < 0;
        }

        private int[] safeGetEnableDays(int index) {
            if (isInvalidIndex(index)) {
                return new int[0];
            }

            return mData.get(index).getEnableDays();
        }

        private String safeGetStartTime(int index) {
            if (isInvalidIndex(index)) {
                return ModelDNDState.DEFAULT_START_TIME;
            }

            return mData.get(index).getStartTime();
        }

        private String safeGetEndTime(int index) {
            if (isInvalidIndex(index)) {
                return ModelDNDState.DEFAULT_END_TIME;
            }

            return mData.get(index).getEndTime();
        }

        @Override
        public SchedulingCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup.LayoutParams param = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            SchedulingCardView sdv = new SchedulingCardView(parent.getContext());
            sdv.setLayoutParams(param);
            // viewType is 0 here because the adapter declares no view types; the actual position
            // is set in onBindViewHolder.
            sdv.setPosition(viewType);
            // Replaces the edited entry in place. Removing and then inserting at pos keeps the
            // other cards in order, so editing position 1 of [A,B,C] gives [A,B',C]. No refresh
            // follows.
            sdv.setOnCardStateUpdateListener((data, pos) -> {
                mData.remove(pos);
                mData.add(pos, data);

                if (mOnCardScheduleUpdateListener != null) {
                    mOnCardScheduleUpdateListener.onUpdate(pos, data);
                }
            });

            return new SchedulingCardViewHolder(sdv);
        }

        @Override
        public void onBindViewHolder(final SchedulingCardViewHolder holder, final int pos) {
            holder.item.setEnableDays(safeGetEnableDays(pos));
            holder.item.setStartTime(safeGetStartTime(pos));
            holder.item.setEndTime(safeGetEndTime(pos));
            holder.item.setPosition(pos);

            // Reads the holder's position when the button is clicked, not when the card was bound.
            holder.item.setOnRemoveClickListener(() -> {
                interactiveRemoveCard(
                        holder.getAdapterPosition()
                );
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class SchedulingCardViewHolder extends RecyclerView.ViewHolder {

        private SchedulingCardView item;

        public SchedulingCardViewHolder(SchedulingCardView itemView) {
            super(itemView);
            item = itemView;
        }

    }

    public interface OnCardScheduleUpdateListener {
        public void onUpdate(int pos, DNDSchedule data);
    }

    /**
     * isOk is true in the only call made here; itemCount is the number of cards remaining.
     */
    public interface OnRemoveCardListener {
        public void onRemove(boolean isOk, int pos, int itemCount);
    }
}
