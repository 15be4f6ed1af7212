/*
 * Shares files from two folders in the app's cache, camera and documents, through content URIs.
 * file() turns a URI into a canonical file only for an exact folder/name shape, and query,
 * openFile and getType answer the resolver from that name. Document files open read-only, while
 * camera files can also be opened for writing. insert, update and delete always throw.
 */
package com.telbevik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Minimal ContentProvider for the app's private camera and document cache only. */
public final class PrivateFileProvider extends ContentProvider {
  private File file(Uri uri) throws FileNotFoundException {
    try {
      List<String> part = uri.getPathSegments();
      // Accepts exactly "<folder>/<name>", where the name uses only letters, digits, "_" or "-"
      // and one allowed extension. For example, "camera/shot_1.jpg" passes, but
      // "documents/a.b.pdf" fails because of the extra dot.
      if (part.size() != 2 || (!part.get(0).equals("camera") && !part.get(0).equals("documents")) || !part.get(1).matches("[A-Za-z0-9_-]+\\.(jpg|png|webp|pdf)")) throw new FileNotFoundException();
      File root = new File(getContext().getCacheDir(), part.get(0)).getCanonicalFile();
      File target = new File(root, part.get(1)).getCanonicalFile();
      // The canonical parent must be the canonical folder itself, so a name that resolves through
      // a link elsewhere is refused.
      if (!root.equals(target.getParentFile())) throw new FileNotFoundException();
      return target;
    } catch (IOException e) { throw new FileNotFoundException(); }
  }
  @Override public boolean onCreate() { return true; }
  /**
   * Chosen by suffix alone: any name not ending in .pdf, .png or .webp is reported as image/jpeg.
   */
  @Override public String getType(Uri uri) {
    String n = uri.getLastPathSegment();
    if (n == null) return "application/octet-stream";
    if (n.endsWith(".pdf")) return "application/pdf";
    return n.endsWith(".png") ? "image/png" : (n.endsWith(".webp") ? "image/webp" : "image/jpeg");
  }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    // The projection is ignored; the cursor always has one row with name and size. Any failure
    // returns null.
    try { File f = file(uri); MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}); c.addRow(new Object[] {f.getName(), f.length()}); return c; }
    catch (Exception e) { return null; }
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than "r" is allowed only under camera. It opens write-only with create and
    // truncate, even when "rw" is asked for.
    File f = file(uri); if (!mode.equals("r") && !uri.getPathSegments().get(0).equals("camera")) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(f, mode.equals("r") ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
  }
  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
}
