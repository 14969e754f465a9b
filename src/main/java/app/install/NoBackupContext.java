/*
 * Context wrapper that redirects database file operations to an "installplus-room" folder under
 * the no-backup files directory. The constructor creates the folder. databaseList, deleteDatabase,
 * getDatabasePath and both openOrCreateDatabase overloads resolve names against it. Every other
 * Context call goes to the wrapped context.
 */
package app.install;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

// Keeps the SDK's databases in the no-backup files directory.
public final class NoBackupContext extends ContextWrapper {
      public final File dbDir;

      public NoBackupContext(Context base) {
         super(base);
         File d = new File(base.getNoBackupFilesDir(), "installplus-room");
         // mkdirs returns false when the folder already exists, and its result is not checked.
         d.mkdirs();
         this.dbDir = d;
      }

      @Override
      public String[] databaseList() {
         String[] names = this.dbDir.list();
         // File.list returns null when the folder is missing or unreadable; callers then get an
         // empty array instead of null.
         return names != null ? Arrays.copyOf(names, names.length) : new String[0];
      }

      @Override
      public boolean deleteDatabase(String name) {
         // Returns false when no file with that name exists in the folder.
         return (new File(this.dbDir, name)).delete();
      }

      @Override
      public File getDatabasePath(String name) {
         return new File(this.dbDir, name);
      }

      @Override
      public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
         // Maps the Context mode bits (write-ahead logging, no localized collators) onto SQLiteDatabase open flags.
         int base = (mode & 8) != 0 ? 805306368 : 268435456;
         // E.g. mode 24 has both bits set, giving the first base OR 16; mode 0 gives the second
         // base unchanged.
         int flags = (mode & 16) != 0 ? base | 16 : base;
         File file = new File(this.dbDir, name);
         // Opens by absolute path inside dbDir, so the name never resolves against the default
         // databases folder.
         SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), factory, flags, errorHandler);
         return database;
      }

      @Override
      public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
         // This overload passes a null error handler.
         return this.openOrCreateDatabase(name, mode, factory, (DatabaseErrorHandler)null);
      }
   }
