/*
 * Answers name and photo questions about a phone number by querying the contacts provider's
 * phone-lookup URI. Both questions go through lookup, which returns one column of the first match
 * or null. The public methods turn that null into a fallback: "unknown" for the name, the launcher
 * icon for getContactPhoto, and null for the raw bitmap. Any failure to read contacts or the photo
 * stream is logged and treated as no match, so none of these methods throws.
 */
package polis.app.callrecorder.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.R;

/**
 * Looks up a phone number in the phone's contacts
 */
public class ContactResolver {

    /**
     * Used for the content resolver, resources and drawables.
     */
    private final Context context;

    public ContactResolver(Context context) {
        this.context = context;
    }

    /**
     * @return the contact's display name, or "unknown" when no contact matches or the contacts
     * can't be read
     */
    public String getContactName(String number) {
        String name = lookup(number, PhoneLookup.DISPLAY_NAME);
        return name == null ? "unknown" : name;
    }

    /**
     * @return the contact's photo, or the app's icon as a placeholder when there is none
     */
    public Drawable getContactPhoto(String number) {
        Bitmap bitmap = getContactPhotoBitmap(number);
        if (bitmap == null) {
            // The fallback covers a contact without a photo as well as a photo that failed to
            // load.
            return ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * @return the contact's photo, or null when there is none
     */
    public Bitmap getContactPhotoBitmap(String number) {
        // A photo is looked up separately from the name, so a contact without a photo URI yields
        // null here.
        String photo = lookup(number, PhoneLookup.PHOTO_URI);
        if (photo == null) {
            return null;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(photo));
            try {
                // decodeStream returns null for data it cannot decode, which callers treat the
                // same as no photo.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The finally block closes the stream even when decoding fails.
                in.close();
            }
        } catch (Exception e) {
            // Covers a missing or unreadable photo file and a null stream.
            Logger.log("ContactResolver", e.toString());
            return null;
        }
    }

    // The first matching contact's column, or null
    private String lookup(String number, String column) {
        // Encoding keeps characters such as spaces or '#' inside one path segment;
        // KeepRecordTest's fake provider reads that segment back to match "555".
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // The resolver can return null instead of a cursor, for example when no provider
            // answers.
            if (cursor == null) {
                return null;
            }
            try {
                // Only the first row counts, so when several contacts share the number the first
                // one the provider returns wins.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // No READ_CONTACTS permission or no contacts provider
            Logger.log("ContactResolver", e.toString());
            return null;
        }
    }
}
