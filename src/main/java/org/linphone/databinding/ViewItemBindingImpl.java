/*
 * Shows the full name of a ContactItem's contact in the name TextView of view_item. Dirty bit 1
 * marks a new item and bit 2 marks a full invalidation. setItem and invalidateAll set these bits
 * and request a rebind, and executeBindings takes them under a lock. When either bit is set, it
 * walks from item to contact to full name and writes the result. The image and star views are only
 * held for callers; nothing here binds them.
 */
package org.linphone.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import org.linphone.LinphoneContact;
import org.linphone.R;
import org.linphone.newstyle.contact.ContactItem;
import org.linphone.newstyle.util.MaskImageView;

public class ViewItemBindingImpl extends ViewItemBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.contact_item_image, 2);
        sViewsWithIds.put(R.id.contact_item_star, 3);
    }

    private long mDirtyFlags = -1L;

    public ViewItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: 0 root, 1 name, 2 image, 3 star.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ViewItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slot order differs from the constructor's parameter order: image is slot 2, name 1,
        // star 3 and root 0.
        super(bindingComponent, root, 0, ((MaskImageView) (bindings[2])), ((TextView) (bindings[1])), ((ImageView) (bindings[3])), ((LinearLayout) (bindings[0])));
        // Only the name and root carry binding tags, so only their tags are cleared.
        this.contactItemName.setTag(null);
        this.rootView.setTag(null);
        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags with bit 2 alone; the mask 0x3 used in executeBindings still
            // selects it.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0)
                return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean handled = true;
        // Only variable id 1, the item, is accepted; other ids return false.
        if (1 == variableId) {
            setItem(((ContactItem) (variable)));
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void setItem(@Nullable ContactItem Item) {
        this.mItem = Item;
        synchronized (this) {
            // OR keeps any pending invalidation; for example flags of 2 become 3.
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing the flags under the lock means changes made during binding
            // schedule another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ContactItem iItem = mItem;
        LinphoneContact iItemContact = null;
        java.lang.String iItemContactFullName = null;

        if ((dirtyFlags & 0x3L) != 0) {

            // Each step is checked for null, so a null item or a null contact leaves the name
            // null, and null is what gets passed to the TextView.
            if (iItem != null) {

                iItemContact = iItem.contact;
            }

            if (iItemContact != null) {

                iItemContactFullName = iItemContact.getFullName();
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.contactItemName, iItemContactFullName);
        }
    }
}
