/*
 * Creates a new contact or edits an existing one, depending on the "Contact", "LinphoneAddress"
 * and "Address" fragment arguments read in onCreateView. The form holds names, organization and
 * one inflated row per number; each row's spinner picks work or mobile. Done is enabled only while
 * a first or last name is present, and saveData writes these rows back into the contact. A photo
 * goes through pickImage (or the storage-only chooser after a permission result), then a crop
 * activity, then editContactPicture, which keeps the scaled PNG bytes until saveData stores them.
 */
package org.linphone.newstyle.contact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneContact;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.newstyle.util.Utility;

public class AddContactFragment extends Fragment {
    /**
     * Request code for the crop activity's result; a result with this code is decoded into the
     * contact picture.
     */
    private static final int ADD_PHOTO = 1337;
    /**
     * Request code for the camera-or-gallery chooser's result; a result with this code is passed
     * on to the crop activity.
     */
    private static final int CROP_PHOTO = 1338;
    /**
     * Passed as outputX and outputY on the camera intent.
     */
    private static final int PHOTO_SIZE = 720;

    private Context mContext;
    private ImageView mPhotoImageView;
    private ImageView mCameraBtn;
    private EditText mFirstNameEdit;
    private EditText mLastNameEdit;
    private EditText mOrgEdit;
    private View mDelete;
    /**
     * PNG bytes of the picked and scaled picture; they stay null until a picture is chosen, and
     * saveData only sets a photo when they are present.
     */
    private byte[] photoToAdd;
    private ImageView mDoneBtn;
    private LinphoneContact mContact;
    /**
     * Points at the temp photo file that the camera intent writes to. onActivityResult falls back
     * on it when the result carries no bitmap and no URI.
     */
    private Uri pickedPhotoForContactUri;
    private String mAddress; // for call log use
    private String mLinphoneAddress; // for call log use
    private boolean isCallLogNew = false; // for call log new contact use
    private boolean isCallLogContactExist = false; // for call log existing contact use
    private LayoutInflater mLayoutInflater;
    private LinearLayout mPhoneLayout;
    /**
     * Spinner choices: index 0 is work and index 1 is mobile. addPhoneView selects by this index
     * and saveData maps it back to the company flag.
     */
    private String[] mTypeList = new String [2];
    // save add phoneByNumber
    private List<View> mPhoneViewList = new ArrayList<>();
    private View mAddMore;

    /**
     * Keeps Done enabled only while at least one of the first and last name fields has text. Only
     * these two fields are watched, so the organization field never changes the button.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(mFirstNameEdit.getText().toString()) &&
                TextUtils.isEmpty(mLastNameEdit.getText().toString())) {
                mDoneBtn.setEnabled(false);
            } else {
                mDoneBtn.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.cancel_btn) {
                getActivity().finish();
            } else if (id == R.id.done_btn) {
                // Repeats the name check because the button state could still be stale, and
                // returns without saving when both names are empty.
                if (TextUtils.isEmpty(mFirstNameEdit.getText().toString()) &&
                    TextUtils.isEmpty(mLastNameEdit.getText().toString())) {
                    return;
                }
                saveData();
                // RESULT_OK tells the caller that the contact changed; cancel finishes without
                // setting a result.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else if (id == R.id.delete_view) {
                deleteData();
            } else if (id == R.id.contact_picture) {

            } else if (id == R.id.camera_btn) {
                // Both camera and storage permissions are needed, because the camera writes its
                // photo to a file in external storage.
                if (Utility.hasPermission(mContext, Manifest.permission.CAMERA) && Utility.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    pickImage();
                } else {
                    getPermission();
                }
            } else if (id == R.id.add_phone_layout) {
                addPhoneView(0, "");
            } else if (id == R.id.delete) {
                // The delete icon's tag is the row it belongs to, set in addPhoneView. Removing
                // the row from both the layout and the list keeps it out of saveData.
                View row = (View) v.getTag();
                mPhoneLayout.removeView(row);
                mPhoneViewList.remove(row);
            }
        }
    };

    public AddContactFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_contact, container, false);
        mContext = getActivity();
        mLayoutInflater = inflater;

        // No arguments means a blank new contact. A contact with "LinphoneAddress" means a number
        // from the call log is added to that contact. No contact but an "Address" means a new
        // contact prefilled from the call log.
        if (getArguments() == null) {
            mContact = null;
        } else {
            mContact = (LinphoneContact) getArguments().getSerializable("Contact");
            if (mContact != null) {
                // The serialized contact is refreshed before its fields fill the form.
                mContact.refresh();
                if (getArguments().getString("LinphoneAddress") != null) {
                    isCallLogContactExist = true;
                    mLinphoneAddress = getArguments().getString("LinphoneAddress");
                }
            } else {
                if (getArguments().getString("Address") != null) {
                    isCallLogNew = true;
                    mAddress = getArguments().getString("Address");
                }
            }
        }

        ActionBar supportActionBar = ((AppCompatActivity) mContext).getSupportActionBar();
        View actionBar = inflater.inflate(R.layout.actionbar_favorites, null);
        supportActionBar.setCustomView(actionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled(true);
        ImageView cancelBtn = actionBar.findViewById(R.id.cancel_btn);
        mDoneBtn = actionBar.findViewById(R.id.done_btn);
        cancelBtn.setOnClickListener(mOnClickListener);
        mDoneBtn.setOnClickListener(mOnClickListener);
        // Starts disabled. Filling the name fields below for an existing contact fires the text
        // watcher, which re-enables it.
        mDoneBtn.setEnabled(false);

        TextView title = actionBar.findViewById(R.id.title);
        title.setText(R.string.add_contact);

        mPhotoImageView = view.findViewById(R.id.contact_picture);
        mCameraBtn = view.findViewById(R.id.camera_btn);
        mFirstNameEdit = view.findViewById(R.id.first_name_edit);
        mLastNameEdit = view.findViewById(R.id.last_name_edit);
        mOrgEdit = view.findViewById(R.id.org_edit);
        mDelete = view.findViewById(R.id.delete_view);

        // These views ignore touches while another window covers them.
        mFirstNameEdit.setFilterTouchesWhenObscured(true);
        mLastNameEdit.setFilterTouchesWhenObscured(true);
        mOrgEdit.setFilterTouchesWhenObscured(true);
        mDelete.setFilterTouchesWhenObscured(true);
        mPhotoImageView.setFilterTouchesWhenObscured(true);
        mCameraBtn.setFilterTouchesWhenObscured(true);

        mPhoneLayout = view.findViewById(R.id.phone_layout);
        mAddMore = view.findViewById(R.id.add_phone_layout);

        mTypeList[0] = getString(R.string.work);
        mTypeList[1] = getString(R.string.mobile);

        mCameraBtn.setOnClickListener(mOnClickListener);
        mDelete.setOnClickListener(mOnClickListener);
        mPhotoImageView.setOnClickListener(mOnClickListener);
        mAddMore.setOnClickListener(mOnClickListener);

        mFirstNameEdit.addTextChangedListener(mTextWatcher);
        mLastNameEdit.addTextChangedListener(mTextWatcher);

        // A new contact always starts with one work row, holding the call-log address when there
        // is one. Delete is hidden because there is nothing saved to delete yet.
        if (mContact == null) {
            mDelete.setVisibility(View.GONE);
            if (isCallLogNew) {
                addPhoneView(0, mAddress);
                // Both call-log flags are cleared after use, so they act only on this first build
                // of the view.
                isCallLogNew = false;
            } else {
                addPhoneView(0, "");
            }
        } else if (mContact != null) {
            // Delete is hidden when the form was opened only to add a call-log number to this
            // contact.
            mDelete.setVisibility(isCallLogContactExist ? View.GONE : View.VISIBLE);
            mFirstNameEdit.setText(mContact.getFirstName());
            mLastNameEdit.setText(mContact.getLastName());
            mOrgEdit.setText(mContact.getOrganization());
            //add every phone numbers to its view/spinner separately
            for(LinphoneNumberOrAddress numberOrAddress : mContact.getNumbersOrAddresses()) {
                //String cut the sip prefix from address
                String num = Utility.getSipNumber(numberOrAddress.getValue());
                // Company numbers load as work rows and other non-SIP numbers as mobile rows. SIP
                // addresses get no row.
                if (numberOrAddress.isCompanyNumber()) {
                    // work number
                    addPhoneView(0, num);
                } else {
                    if (numberOrAddress.isSIPAddress()) {
                        // sip address
                        continue;
                    } else {
                        // gsm number
                        addPhoneView(1, num);
                    }
                }
            }

            if (isCallLogContactExist) {
                // if a new call to a existing contact sip email, add it to current contact
                addPhoneView(0, mLinphoneAddress);
                isCallLogContactExist = false;
            }

            // The photo shown is, in order: the contact's own bitmap, then its photo or thumbnail
            // URI, then the default profile drawable.
            if (mContact.hasPhoto()) {
                Bitmap bitmap = mContact.getPhoto();
                if (bitmap != null) {
                    mPhotoImageView.setImageBitmap(bitmap);
                } else {
                    LinphoneUtils.setImagePictureFromUri(mContext, mPhotoImageView, mContact.getPhotoUri(),
                            mContact.getThumbnailUri(), R.drawable.icon_contact_personal_profile_image);
                }
            } else {
                mPhotoImageView.setImageResource(R.drawable.icon_contact_personal_profile_image);
            }
        }

        Utility.hideInputMethod(mFirstNameEdit);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath = null;
        Bitmap bitmap = null;

        // An ADD_PHOTO result carries the cropped file's path under "output-path". The bitmap is
        // still null here, so editContactPicture decodes that file.
        if (requestCode == ADD_PHOTO && resultCode == Activity.RESULT_OK) {
            imagePath = data.getStringExtra("output-path");
            editContactPicture(imagePath, bitmap);
        } else if (requestCode == CROP_PHOTO && resultCode == Activity.RESULT_OK) {
            // The CROP_PHOTO result is tried in order: a bitmap in the "data" extra, a content
            // URI, the camera's output file, then the temp file if it exists.
            if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                try {
                    // The returned bitmap is written as JPEG at quality 90 to the temp file, and
                    // the file is then cropped in place, so the input and output paths are the
                    // same.
                    bitmap = (Bitmap) data.getExtras().get("data");
                    File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_photo_name));
                    file.createNewFile();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] bitmapData = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bitmapData);
                    fos.flush();
                    fos.close();
                    cropPicture(file.getPath(), file.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                // A gallery image is cropped into the temp file, so the original image is not
                // overwritten.
                File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.temp_photo_name));
                imagePath = getImagePath(uri);
                // A picture whose path cannot be read is not cropped.
                if (imagePath != null) {
                    cropPicture(imagePath, file.getPath());
                }
            } else if (pickedPhotoForContactUri != null) {
                // The camera wrote its photo to this file through EXTRA_OUTPUT, so it is cropped
                // in place.
                String path = pickedPhotoForContactUri.getPath();
                cropPicture(path, path);
            } else {
                File file = new File(Environment.getExternalStorageDirectory(),getString(R.string.temp_photo_name));
                if (file.exists()) {
                    // The URI is set from the temp file when it was not kept, as when the chooser
                    // was started from the permission result.
                    pickedPhotoForContactUri = Uri.fromFile(file);
                    String path = pickedPhotoForContactUri.getPath();
                    cropPicture(path, path);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveData() {
        String firstName = mFirstNameEdit.getText().toString();
        String lastName = mLastNameEdit.getText().toString();
        String org = mOrgEdit.getText().toString();
        Spinner spinner;
        EditText editText;

        // A new contact is only created at save time, so cancelling never creates one.
        if(mContact == null) {
            mContact = LinphoneContact.createContact();
        }

        mContact.setOrganization(org);

        // remove previous contact record which has no label(type) when edit contact
        for(LinphoneNumberOrAddress numberOrAddress : mContact.getNumbersOrAddresses()){
            // Each entry read back from the contact is passed for removal, with its value and
            // company flag, before the rows below are added back.
            mContact.removeNumberOrAddress(new LinphoneNumberOrAddress("", false,
                    numberOrAddress.isCompanyNumber(), numberOrAddress.getValue()));
        }

        // add multi phone number/ sip address to contact
        for (View item : mPhoneViewList) {
            spinner = item.findViewById(R.id.spinner);
            editText = item.findViewById(R.id.edittext);
            String number = editText.getText().toString();

            // Rows with empty text are skipped. Spinner position 0 saves a company (work) number
            // and position 1 a non-company one.
            if (!TextUtils.isEmpty(number)) {
                int pos = spinner.getSelectedItemPosition();
                if (pos == 0) {
                    mContact.addOrUpdateNumberOrAddress(new LinphoneNumberOrAddress(number, false, true));
                } else if (pos == 1) {
                    mContact.addOrUpdateNumberOrAddress(new LinphoneNumberOrAddress(number, false, false));
                }
            }
        }

        if (photoToAdd != null) {
            mContact.setPhoto(photoToAdd);
        }
        // Names are set last, just before save, after numbers, organization and photo.
        mContact.setFirstNameAndLastName(firstName, lastName);
        mContact.save();
    }

    private void deleteData() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.delete_contact_title)
                .setMessage(R.string.delete_contact_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete_contact_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only runs on the positive button; the cancel button just closes the
                        // dialog.
                        mContact.delete();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                })
                .create()
                .show();
    }

    private void pickImage() {
        // The URI is reset and then pointed at the temp photo file, so a stale path from an
        // earlier pick is never used.
        pickedPhotoForContactUri = null;
        List<Intent> intentList = new ArrayList<>();
        Intent pickerIntent = null;
        Intent takePhotoIntent = null;

        takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        pickedPhotoForContactUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),getString(R.string.temp_photo_name)));

        // Crop-style extras ride along on the capture intent. The size is PHOTO_SIZE square, and
        // return-data false asks for the photo in the EXTRA_OUTPUT file, not the result intent.
        takePhotoIntent.putExtra("outputX", PHOTO_SIZE);
        takePhotoIntent.putExtra("outputY", PHOTO_SIZE);
        takePhotoIntent.putExtra("aspectX", 0);
        takePhotoIntent.putExtra("aspectY", 0);
        takePhotoIntent.putExtra("scale", true);
        takePhotoIntent.putExtra("return-data", false);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, pickedPhotoForContactUri);

        intentList.add(takePhotoIntent);

        pickerIntent = new Intent();
        pickerIntent.setType("image/*");
        pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        // The gallery picker is the chooser's main intent and the camera intent is offered as an
        // extra initial option. Whichever the user picks returns under CROP_PHOTO.
        Intent chooserIntent = Intent.createChooser(pickerIntent, getString(R.string.image_picker_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

        startActivityForResult(chooserIntent, CROP_PHOTO);
    }

    /**
     * The first query's column 0 holds a document id, and the text after its last colon is taken
     * as the MediaStore _ID, e.g. "image:42" gives "42". A query that yields no row or no such
     * column gives null, and the cursor is closed either way.
     */
    public String getImagePath(Uri uri) {
        String path = null;
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        try {
            cursor.moveToFirst();
            String documentId = cursor.getString(0);
            // lastIndexOf gives -1 when there is no colon, so an id like "42" is kept whole (index
            // -1 + 1 = 0).
            documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
            cursor.close();

            // The second query looks up that _ID among external images and reads the file path
            // from the DATA column.
            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{documentId}, null);
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        } catch (Exception e) {
            // keep null when the picture's path cannot be read
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    private void cropPicture(String imagePath, String outputPath) {
        // Starts the crop activity with a 1:1 aspect ratio. Its result comes back under ADD_PHOTO
        // with the output path.
        final Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", imagePath);
        intent.putExtra("output-path", outputPath);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, ADD_PHOTO);
    }

    private void editContactPicture(String path, Bitmap bitmap) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
        }

        Bitmap scaledBitmap;
        // The target side length comes from the contacts provider's largest display-photo size. If
        // that size cannot be read (-1), an unscaled copy is made.
        int size = getThumbnailSize();
        if (size > 0) {
            // Scales to a square of that size without filtering, so a non-square image is
            // stretched. With a size of 720, a 1080x720 image becomes 720x720.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        } else {
            scaledBitmap = Bitmap.createBitmap(bitmap);
        }
        // A copy of the same size may be the source itself, which must stay usable.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 does not lower the quality.
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);

        mPhotoImageView.setImageBitmap(scaledBitmap);
        // Only kept for now; the bytes reach the contact when saveData runs.
        photoToAdd = out.toByteArray();
    }

    private int getThumbnailSize() {
        int maxSize = -1;
        ContentResolver resolver = getActivity().getContentResolver();
        // Asks ContactsContract for the maximum display-photo dimension. The answer is in column 0
        // of the first row.
        Cursor c = resolver.query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[]{ ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
        try {
            c.moveToFirst();
            maxSize = c.getInt(0);
        } catch (Exception e) {
            // keep -1 when the size cannot be read
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return maxSize;
    }

    private void addPhoneView(int position, String phoneNumber) {
        // Each row is inflated without a parent and then added both to the layout and to
        // mPhoneViewList, which saveData reads.
        View view = mLayoutInflater.inflate(R.layout.contact_number_add, null);
        Spinner spinner = view.findViewById(R.id.spinner);
        spinner.setAdapter(new ArrayAdapter<String>(mContext ,R.layout.spinner_item, mTypeList));
        spinner.setSelection(position);
        ImageView deleteBtn = view.findViewById(R.id.delete);
        deleteBtn.setTag(view);
        deleteBtn.setOnClickListener(mOnClickListener);
        EditText editText = view.findViewById(R.id.edittext);
        // An empty or null number leaves the field blank, so addPhoneView(0, "") adds an empty
        // work row.
        if (!TextUtils.isEmpty(phoneNumber)) {
            editText.setText(phoneNumber);
        }
        mPhoneLayout.addView(view);
        mPhoneViewList.add(view);
    }

    /**
     * Requests only the permissions still missing. Runtime requests exist from Android M (API 23),
     * so older versions request nothing here.
     */
    private void getPermission() {
        ArrayList<String> permissionArray = new ArrayList<>();

        if (!Utility.hasPermission(mContext, Manifest.permission.CAMERA)) {
            permissionArray.add(Manifest.permission.CAMERA);
        }
        if (!Utility.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        String[] permissions = permissionArray.toArray(new String[permissionArray.size()]);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, Utility.PERMISSIONS_REQUEST_LAUNCH_APP);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // With both permissions granted, the full camera-or-gallery chooser opens. With storage
        // only, a gallery-only chooser opens under the same CROP_PHOTO code. Without storage
        // nothing happens.
        if (requestCode == Utility.PERMISSIONS_REQUEST_LAUNCH_APP && permissions.length != 0) {
            if (Utility.hasPermission(mContext, Manifest.permission.CAMERA) &&
                    Utility.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                pickImage();
            } else if (Utility.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Intent pickerIntent = new Intent();
                pickerIntent.setType("image/*");
                pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent chooserIntent = Intent.createChooser(pickerIntent, getString(R.string.image_picker_title));
                startActivityForResult(chooserIntent, CROP_PHOTO);
            }
        }
    }
}
