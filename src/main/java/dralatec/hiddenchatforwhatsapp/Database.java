/*
 * Stores chat data in a local SQLite database with four tables. Titles holds one row per
 * conversation title with a photo, a counter and a date. Messages holds message rows, which are
 * linked to a title both by the Title text and by idTitle. TempText and OldText are created and
 * dropped but never read or written by any method here. Writer methods insert, update or delete
 * rows, while reader methods run a query and copy each row into Titles or Chats objects by column
 * position. Lookups by title text keep the values of the last matching row when several titles
 * share a name.
 */
package dralatec.hiddenchatforwhatsapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper
{

    public Database(Context context)
    {
        // The database file is named "data" at version 1; raising the version runs onUpgrade,
        // which wipes every table.
        super(context, "data", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Readers fetch these columns by index (0 ID, 1 Title, 2 Photo, 3 Count, 4 date), so a
        // reordered or inserted column must be matched in getAllTitles, getTitleCount,
        // getTitlePhoto, getTitleName and getTitleId.
        db.execSQL("create table Titles(ID integer primary key autoincrement, Title text, Photo BLOB, Count integer, date text)");
        // Columns 0 to 7 map in order onto the Chats constructor arguments; idTitle holds the
        // Titles ID of the owning title, and Photo is text here rather than a BLOB as in Titles.
        db.execSQL("create table Messages(ID integer primary key autoincrement, Title text, Text text, date text, idTitle integer, Photo text, direction text, isGroup text)");
        db.execSQL("create table TempText(line text)");
        db.execSQL("create table OldText(line text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version increase discards all stored titles and messages, because the tables are
        // dropped and recreated empty rather than migrated.
        if (newVersion > oldVersion)
        {
            db.execSQL("Drop table if exists Titles");
            db.execSQL("Drop table if exists Messages");
            db.execSQL("Drop table if exists TempText");
            db.execSQL("Drop table if exists OldText");

            onCreate(db);
        }
    }

    /**
     * ID is not put, so SQLite assigns it and title.ID is ignored; a caller that needs the new id
     * must look it up afterwards, for example with getTitleId.
     */
    void insertTitle(Titles title)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues value = new ContentValues();

        value.put("Title", title.Title);
        value.put("Photo", title.Photo);
        value.put("Count", title.Count);
        value.put("date", title.date);

        db.insert("Titles", null, value);
        // The database is closed after each insert; the next getWritableDatabase or
        // getReadableDatabase call opens it again.
        db.close();
    }

    /**
     * chats.id_tit goes into idTitle, which is the column deleteChatsByTitleId matches on; the
     * message ID comes from autoincrement.
     */
    void insertChat(Chats chats)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues value = new ContentValues();

        value.put("Title", chats.Title);
        value.put("Text", chats.Text);
        value.put("date", chats.date);
        value.put("idTitle", chats.id_tit);
        value.put("Photo", chats.Photo);
        value.put("direction", chats.direction);
        value.put("isGroup", chats.isGroup);

        db.insert("Messages", null, value);
        db.close();
    }

    /**
     * Returns an empty list when the table has no rows; with no ORDER BY the list follows whatever
     * row order SQLite returns.
     */
    ArrayList<Titles> getAllTitles()
    {
        ArrayList<Titles> titles = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor sql = db.rawQuery("select * from Titles", null);

        // moveToFirst is false on an empty result, so control falls through to the close and empty
        // return below.
        if (sql != null && sql.moveToFirst())
        {
            do
            {
                titles.add(new Titles(
                        sql.getInt(0),
                        sql.getString(1),
                        sql.getBlob(2),
                        sql.getInt(3),
                        sql.getString(4)
                ));
            } while (sql.moveToNext());

            sql.close();
            return titles;
        }
        assert sql != null;
        sql.close();
        return titles;
    }

    /**
     * Returns 0 when no title matches or the query throws IllegalArgumentException; with duplicate
     * names the loop keeps the last row, so rows with counts 3 then 5 give 5.
     */
    Integer getTitleCount(String title)
    {
        Integer count = 0;
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("select * from Titles where Title = ?", new String[]{title});
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                count = cursor.getInt(3);
            } while (cursor.moveToNext());

            cursor.close();
        }
        else if (cursor != null)
        {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the Photo blob of the last row with this title, or null when none matches, the query
     * throws, or the stored photo is NULL.
     */
    byte[] getTitlePhoto(String title)
    {
        byte[] photo = null;
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("select * from Titles where Title= ?", new String[]{title});

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                photo = cursor.getBlob(2);
            } while (cursor.moveToNext());

            cursor.close();
        }
        else if (cursor != null)
        {
            try
            {
                cursor.close();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        return photo;
    }

    /**
     * Looks up by primary key, so at most one row matches; returns null when the id is absent.
     */
    String getTitleName(int id_tit)
    {
        String title;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor sql = db.rawQuery("select * from Titles where ID =?", new String[]{String.valueOf(id_tit)});

        if (sql != null && sql.moveToFirst())
        {
            do
            {
                title = sql.getString(1);
            } while (sql.moveToNext());

            sql.close();
        }
        else
        {
            assert sql != null;
            sql.close();
            title=null;
        }
        return title;
    }

    /**
     * Returns null rather than 0 when no title matches, so callers must check before unboxing to
     * int.
     */
    Integer getTitleId(String Title)
    {
        Integer id_title;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor sql = db.rawQuery("select * from Titles where Title= ?", new String[]{Title});

        if (sql != null && sql.moveToFirst())
        {
            do
            {
                id_title = sql.getInt(0);
            } while (sql.moveToNext());

            sql.close();
        }
        else
        {
            assert sql != null;
            sql.close();
            id_title=null;
        }
        return id_title;
    }

    /**
     * Returns messages of every title together, in SQLite's row order.
     */
    ArrayList<Chats> getAllChats()
    {
        ArrayList<Chats> chats = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor sql = db.rawQuery("select * from Messages", null);

        if (sql != null && sql.moveToFirst())
        {
            do
            {
                chats.add(new Chats(
                        sql.getInt(0),
                        sql.getString(1),
                        sql.getString(2),
                        sql.getString(3),
                        sql.getInt(4),
                        sql.getString(5),
                        sql.getString(6),
                        sql.getString(7)
                ));
            } while (sql.moveToNext());

            sql.close();
            return chats;
        }
        assert sql != null;
        sql.close();
        return chats;

    }

    /**
     * Only Photo is selected, so it is read at index 0. Returns null when the row is missing or
     * the photo is NULL, and otherwise returns whatever BitmapFactory decodes from the bytes.
     */
    Bitmap getTitleBitmap(int ID)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectquery = "select Photo  from Titles where ID=" + ID;
        Cursor cursor = db.rawQuery(selectquery, null);
        if (cursor.moveToFirst())
        {
            byte[] image = cursor.getBlob(0);
            if (image != null)
            {
                cursor.close();
                return BitmapFactory.decodeByteArray(image, 0, image.length);
            }

        }
        if (cursor.isClosed())
        {
            return null;
        }
        else
        {
            cursor.close();
        }
        return null;
    }

    /**
     * Filters on the Title text, not on idTitle.
     */
    ArrayList<Chats> getChatsByTitle(String Title)
    {
        ArrayList<Chats> chats = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor sql = db.rawQuery("select * from Messages where Title= ?", new String[]{Title});

        if (sql != null && sql.moveToFirst())
        {
            do
            {
                chats.add(new Chats(
                        sql.getInt(0),
                        sql.getString(1),
                        sql.getString(2),
                        sql.getString(3),
                        sql.getInt(4),
                        sql.getString(5),
                        sql.getString(6),
                        sql.getString(7)
                ));
            } while (sql.moveToNext());

            sql.close();
            return chats;
        }
        assert sql != null;
        sql.close();
        return chats;
    }

    /**
     * Returns a list of at most one message: the final row of the cursor for this title, in
     * SQLite's row order since there is no ORDER BY.
     */
    ArrayList<Chats> getLastChat(String Title)
    {
        ArrayList<Chats> chats = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor sql = db.rawQuery("select * from Messages where Title= ?", new String[]{Title});

        // An empty result skips both branches, so the method returns an empty list.
        if (sql.getCount() > 0)
        {
            if (sql.moveToLast())
            {
                chats.add(new Chats(
                        sql.getInt(0),
                        sql.getString(1),
                        sql.getString(2),
                        sql.getString(3),
                        sql.getInt(4),
                        sql.getString(5),
                        sql.getString(6),
                        sql.getString(7)
                ));
            }
            else
            {
                chats.add(new Chats(
                        sql.getInt(0),
                        sql.getString(1),
                        sql.getString(2),
                        sql.getString(3),
                        sql.getInt(4),
                        sql.getString(5),
                        sql.getString(6),
                        sql.getString(7)
                ));
            }
        }
        sql.close();
        return chats;
    }

    /**
     * A null where clause updates every row, so all titles get Count 0.
     */
    void resetCounts()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // The update is committed only if setTransactionSuccessful is reached; if an exception is
        // thrown first, endTransaction rolls it back.
        db.beginTransaction();
        try
        {
            ContentValues value = new ContentValues();
            value.put("Count", 0);
            db.update("Titles", value, null, null);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Only the date column changes, and the row is matched by title.ID, so the object must carry
     * the database ID, for example one built by getAllTitles.
     */
    void updateTitleDate(Titles title)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            ContentValues value = new ContentValues();
            value.put("date", title.date);
            db.update("Titles", value, "ID = ?", new String[]{String.valueOf(title.ID)});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * A null id becomes the string "null" through String.valueOf, which matches no row, so nothing
     * is updated.
     */
    void updateCount(Integer id, Integer count)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            ContentValues value = new ContentValues();
            value.put("Count", count);
            db.update("Titles", value, "ID = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Messages of the title are not removed here; deleteChatsByTitleId does that.
     */
    void deleteTitle(int id)
    {
        // An id with no row deletes nothing and raises no error.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.delete("Titles", " ID= ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Removes a single message by its own ID and leaves its title row and Count unchanged.
     */
    void deleteChat(int id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            db.delete("Messages", " ID= ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Matches on idTitle, so it removes exactly the messages inserted with that id_tit, whatever
     * their Title text.
     */
    void deleteChatsByTitleId(int id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // While the database is open, getWritableDatabase returns that same object, so this
            // delete runs inside the transaction begun above.
            this.getWritableDatabase().delete("Messages", " idTitle= ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Closes the helper's open database when the object is garbage collected, which happens at no
     * fixed time.
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
}
