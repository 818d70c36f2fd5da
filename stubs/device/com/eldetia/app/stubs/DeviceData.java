/*
 * Stand-in for the phone's contacts, call log and SMS providers, which Robolectric's device lacks:
 * one provider for the three authorities, holding in SQLite what the launcher or a test inserts,
 * and serving each contact's vCard by its lookup key.
 */
package com.eldetia.app.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class DeviceData extends ContentProvider {
  private SQLiteDatabase db;

  public static DeviceData install() {
    DeviceData provider = Robolectric.setupContentProvider(DeviceData.class, ContactsContract.AUTHORITY);
    ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
    ShadowContentResolver.registerProviderInternal(Telephony.Sms.CONTENT_URI.getAuthority(), provider);
    return provider;
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (contact_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, vcard TEXT)");
    db.execSQL("CREATE TABLE calls (date INTEGER, number TEXT, type INTEGER, duration INTEGER)");
    db.execSQL("CREATE TABLE sms (date INTEGER, address TEXT, type INTEGER, body TEXT)");
    return true;
  }

  private static String table(Uri uri) {
    if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) return "contacts";
    if (uri.getAuthority().equals(CallLog.AUTHORITY)) return "calls";
    return "sms";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    // Every path under one authority reads the same table, and grouping arguments are dropped,
    // unlike the platform providers, which serve different data per path.
    return db.query(table(uri), projection, selection, args, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    String vcard;
    try {
      vcard = DatabaseUtils.stringForQuery(db, "SELECT vcard FROM contacts WHERE lookup = ?", new String[] { uri.getLastPathSegment() });
      File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
      Files.write(file.toPath(), vcard.getBytes(StandardCharsets.UTF_8));
      return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    } catch (Exception e) {
      throw new FileNotFoundException(uri + ": " + e.getMessage());
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Changes nothing and reports zero rows, unlike the platform call log and SMS providers, which
    // apply updates.
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Deletes nothing and reports zero rows, whereas the platform providers remove matching rows.
    return 0;
  }
}
