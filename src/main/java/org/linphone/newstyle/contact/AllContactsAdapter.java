/*
 * Feeds the contact list with a flat sequence of ContactItem rows, each a HEADER or an ITEM, and
 * inflates a data-bound header or item layout for each row type. The same row list drives two
 * helpers: the fast-scroll index bar, through getSections and getPositionForSection, and the
 * sticky header decoration, through isHeader, getHeaderPositionForItem and bindHeaderData.
 * getSections must run before getPositionForSection, because it is what fills mSectionPositions.
 * Tapping a contact row opens ContactContainerActivity in detail state with that contact attached,
 * and each row's image shows the contact's photo or a personal or company icon.
 */
package org.linphone.newstyle.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.databinding.ViewHeaderBinding;
import org.linphone.databinding.ViewItemBinding;
import org.linphone.newstyle.common.Lst;
import org.linphone.newstyle.util.Utility;

public class AllContactsAdapter extends RecyclerView.Adapter
        implements SectionIndexer, StickyHeaderItemDecoration.StickyHeaderInterface {

    /**
     * Start row of each index-bar section, in the same order as the labels getSections returns; it
     * stays null until getSections first runs.
     */
    private ArrayList<Integer> mSectionPositions;
    /**
     * Rows in display order, headers and contacts mixed; setItems stores the caller's list itself
     * rather than a copy, so later changes to that list show up here.
     */
    private List<ContactItem> items = new ArrayList<>();
    private Context mContext;
    private String headerTitle;

    public AllContactsAdapter(Context context) {
        mContext = context;
    }

    public void setItems(List<ContactItem> newItems) {
        items = newItems;
        // Every new list triggers a full rebind of all visible rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getContactsCount() {
        // Counts only ITEM rows, so the favorite and section headers are excluded; for example
        // HEADER, ITEM, HEADER, ITEM, ITEM gives 3.
        return Lst.of(items).filter(item -> item.type == ContactItem.Type.ITEM).size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type; onCreateViewHolder treats the HEADER ordinal
        // as a header and every other value as a contact row.
        return items.get(position).type.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ContactItem.Type.HEADER.ordinal()) {
            ViewHeaderBinding headerBinding =
                    DataBindingUtil.inflate(
                            LayoutInflater.from(parent.getContext()),
                            R.layout.view_header,
                            parent,
                            false);
            return new HeaderViewHolder(headerBinding);
        } else {
            ViewItemBinding itemBinding =
                    DataBindingUtil.inflate(
                            LayoutInflater.from(parent.getContext()),
                            R.layout.view_item,
                            parent,
                            false);
            return new ItemViewHolder(itemBinding);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatching on the holder's class works because onCreateViewHolder built the holder from
        // this same row's type.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).update(items.get(position));
        } else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).update(items.get(position));
        }
    }

    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        mSectionPositions = new ArrayList<>();
        try {

            for (ContactItem item : items) {
                if (item.type == ContactItem.Type.HEADER) {

                    // When the header text contains the stroke_text string, its final character is
                    // cut off before the label is taken.
                    String alphabet = item.text;
                    if (alphabet.contains(mContext.getString(R.string.stroke_text)))
                        alphabet = alphabet.substring(0, alphabet.length() - 1);

                    // Numeric labels keep up to two characters and others keep one: "12" stays
                    // "12", "123" becomes "12", "7" stays "7", and "Anna" would become "A".
                    String section =
                            alphabet.substring(
                                    0, Utility.isNumber(alphabet) && alphabet.length() > 1 ? 2 : 1);
                    // Labels are compared after upper-casing, so only the first header that yields
                    // a given label adds an entry and a row position.
                    if (!sections.contains(section.toUpperCase())) {
                        sections.add(section.toUpperCase());
                        mSectionPositions.add(items.indexOf(item));
                    }
                }
            }

        } catch (Exception e) {
            // An exception stops the scan, but the labels and positions gathered so far are still
            // returned together, so both lists keep the same length.
            e.printStackTrace();
        }

        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Reads the row recorded by the last getSections call; an index outside that list throws.
        return mSectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    private interface ViewHolderInterface {
        void update(ContactItem item);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder
            implements ViewHolderInterface {

        private ViewHeaderBinding binding;

        public HeaderViewHolder(ViewHeaderBinding b) {
            super(b.getRoot());
            binding = b;
        }

        @Override
        public void update(ContactItem item) {
            binding.setItem(item);
            // Applies the new item at once instead of on the next frame, so a recycled header does
            // not briefly show its old text.
            binding.executePendingBindings();
        }
    }

    /**
     * Non-static so the click listener and the photo loader can reach the adapter's mContext.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {

        private ViewItemBinding binding;

        public ItemViewHolder(ViewItemBinding b) {
            super(b.getRoot());
            binding = b;
        }

        @Override
        public void update(final ContactItem item) {

            binding.setItem(item);

            binding.rootView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Rows without a contact or without a full name ignore taps.
                            if (item.contact != null && item.contact.getFullName() != null) {
                                Intent intent =
                                        new Intent(mContext, ContactContainerActivity.class);
                                // NEW_TASK lets the start succeed when mContext is not an Activity
                                // context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra(
                                        "state",
                                        ContactContainerActivity.ContactContainerState
                                                .CONTACT_DETAIL);
                                Bundle args = new Bundle();
                                // The contact travels inside a Bundle under the key "Contact", and
                                // that Bundle is stored under "bundle"; the receiving screen has
                                // to use the same keys.
                                args.putSerializable("Contact", item.contact);
                                intent.putExtra("bundle", args);
                                mContext.startActivity(intent);
                            }
                        }
                    });

            // When contact is null, the image and the star are left as they were.
            if (item.contact != null) {
                // Image choice order: the in-memory bitmap, then the photo or thumbnail URI with
                // the personal icon as fallback, then the company icon for company contacts, and
                // otherwise the personal icon.
                if (item.contact.hasPhoto()) {
                    Bitmap image = item.contact.getPhoto();
                    if (image != null) {
                        binding.contactItemImage.setImageBitmap(image);
                    } else {
                        LinphoneUtils.setImagePictureFromUri(
                                mContext,
                                binding.contactItemImage,
                                item.contact.getPhotoUri(),
                                item.contact.getThumbnailUri(),
                                R.drawable.icon_personal_profile);
                    }
                } else if (item.contact.isCompanyContacts()) {
                    binding.contactItemImage.setImageResource(R.drawable.icon_company_profile);
                } else {
                    binding.contactItemImage.setImageResource(R.drawable.icon_personal_profile);
                }

                binding.contactItemStar.setVisibility(
                        item.contact.isStarred() ? View.VISIBLE : View.GONE);
            }

            binding.executePendingBindings();
        }
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Walks up from itemPosition to the nearest header at or above it: with rows HEADER, ITEM,
        // ITEM, position 2 returns 0; if no header comes before it, the loop ends at -1 and
        // returns -1.
        int headerPosition = itemPosition;
        do {
            if (this.isHeader(headerPosition)) {
                break;
            }
            headerPosition--;
        } while (headerPosition >= 0);
        return headerPosition;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.view_header;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        // Only header rows set the text; for a contact position the view keeps its previous text.
        if (items.get(headerPosition).type == ContactItem.Type.HEADER) {
            ((TextView) header.findViewById(R.id.header)).setText(items.get(headerPosition).text);
            if (TextUtils.isEmpty(headerTitle)
                    || !TextUtils.equals(headerTitle, items.get(headerPosition).text)) {
                headerTitle = items.get(headerPosition).text;
            }
        }
    }

    @Override
    public boolean isHeader(int itemPosition) {
        // Throws for positions outside the list, so callers must pass valid indices.
        return items.get(itemPosition).type == ContactItem.Type.HEADER;
    }
}
