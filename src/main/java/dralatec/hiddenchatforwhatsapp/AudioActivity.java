/*
 * Builds the voice-note list once, in onCreate. addFiles walks the folder tree into voiceNotes,
 * the list is sorted by modification time, and each file then becomes a name/date row. A tapped
 * row's position indexes voiceNotes directly, so the sort must come before the rows are built and
 * voiceNotes must not change after that. At most one MediaPlayer lives in player: play releases
 * the previous one before making the next, and onDestroy releases the last.
 */
package dralatec.hiddenchatforwhatsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the messenger's voice notes (its Voice Notes folder and the dated folders inside it),
 * newest first, and plays the one tapped. "audio_activity" in "Preferences" is true while this
 * screen is in front.
 */
public class AudioActivity extends AppCompatActivity
{
    SharedPreferences preferences;
    /**
     * Sorted newest first, and row positions index into it, so it must keep the order the rows
     * were built in.
     */
    ArrayList<File> voiceNotes;
    /**
     * Null until the first tap and again after onDestroy; otherwise it is the player of the note
     * tapped last.
     */
    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        setSupportActionBar(findViewById(R.id.audio_toolbar));
        getSupportActionBar().setTitle(R.string.voice_notes);
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        voiceNotes = new ArrayList<>();
        addFiles(new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes"));
        // Sorts by lastModified, descending. When f2 is older, compare returns -1, so f1 goes
        // first; times 2000 and 1000 end up as 2000, 1000. Comparing the values directly avoids
        // overflow from casting a long difference to int.
        Collections.sort(voiceNotes, new Comparator<File>()
        {
            @Override
            public int compare(File f1, File f2) {
                return f2.lastModified() < f1.lastModified() ? -1 : f2.lastModified() == f1.lastModified() ? 0 : 1;
            }
        });

        List<Map<String, String>> rows = new ArrayList<>();
        for (File file : voiceNotes) {
            Map<String, String> row = new HashMap<>();
            row.put("name", file.getName());
            // Uses the default locale's date-and-time format.
            row.put("date", DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
            rows.add(row);
        }

        ListView list = findViewById(R.id.audio_list);
        // Shown in place of the list when no notes were found, which includes a missing folder.
        list.setEmptyView(findViewById(R.id.audio_empty));
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "date"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(voiceNotes.get(position));
            }
        });
    }

    /**
     * Collects the files of a folder and of the folders inside it. A missing folder adds nothing.
     */
    private void addFiles(File folder)
    {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing path, a path that is not a folder, or a folder that
        // can't be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(file);
            }
            else {
                voiceNotes.add(file);
            }
        }
    }

    /**
     * Releasing before replacing keeps a single player alive. If the file can't be read, the
     * IOException is printed and the new, unstarted player stays in player.
     */
    private void play(File file)
    {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            // prepare is synchronous, so start only runs once the file is ready to play.
            player.prepare();
            player.start();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Set on every return to the front, not only on first creation, and cleared in onPause, so
        // the flag follows whether this screen is visible.
        preferences.edit().putBoolean("audio_activity", true).apply();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        preferences.edit().putBoolean("audio_activity", false).apply();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
