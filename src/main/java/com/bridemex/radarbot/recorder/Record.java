/*
 * Describes one saved recording by its file name, start date and name, and maps file names to
 * paths in a records folder under the app's private files directory. A record is built either from
 * a name and start date, which derives the file name from that date, or from an existing file
 * name, whose header is read from disk. Records order by start date, and display titles join the
 * formatted date and the name.
 */
package com.bridemex.radarbot.recorder;

import com.radar.germany.R;
import com.bridemex.http.StringUtils;
import com.bridemex.radarbot.RadarApp;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Record implements Comparable<Record>
{
    private Date date;
    private String name;
    public String fileName;

    private static SimpleDateFormat displayFormat = null;
    private static SimpleDateFormat fileNameFormat = null;

    @Override
    public int compareTo(Record r)
    {
        return compareDate(r);
    }

    public Record(String name, Date date)
    {
        fileName = buildFileName(date);
        this.name = name;
        this.date = date;
    }


    /**
     * Reads only the header that the fragment's save writes first: a skipped version byte, the
     * start time in milliseconds and the UTF name. The speeds and points that follow are not read.
     * If the file can't be opened or read, date and name stay null, so getDisplayName returns
     * null.
     */
    public Record(String fileName)
    {
        String path = Record.getPathFor(fileName);
        try
        {
            DataInputStream stream = new DataInputStream( new FileInputStream(path) );
            this.fileName = fileName;
            stream.read(); // version
            long time = stream.readLong();
            date = new Date(time);
            name = stream.readUTF();
            stream.close();
        }
        catch (IOException e)
        {
        }
    }

    public int compareDate(Record r)
    {
        return date.compareTo(r.date);
    }

    public String getDisplayName()
    {
        return formatTitle(name, date);
    }

    /**
     * Returns null unless both the title and the date are present; otherwise the date comes first,
     * then the title.
     */
    public static String formatTitle(String title, Date date)
    {
        String result  = null;
        if ( title != null && date != null )
            result = StringUtils.format("%s - %s", getDisplayFormat().format(date), title);
        return result;
    }

    public static SimpleDateFormat getDisplayFormat()
    {
        // The date pattern comes from a string resource, is read once and is then cached for later
        // calls.
        if ( displayFormat == null )
            displayFormat = new SimpleDateFormat(RadarApp.getAppContext().getString(R.string.date_format), Locale.US);
        return displayFormat;
    }

    public static SimpleDateFormat getFileNameFormat()
    {
        if (fileNameFormat == null)
            fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
        return fileNameFormat;
    }

    public static String buildFileName(Date date)
    {
        return getFileNameFormat().format(date) + ".rec";
    }

    public String getFilePath()
    {
        return Record.getPathFor(fileName);
    }

    public static String getRecordsDir()
    {
        return String.format("%s/records", RadarApp.getAppContext().getFilesDir().toString());
    }

    public static String getPathFor(String fileName)
    {
        return String.format("%s/%s", getRecordsDir(), fileName);
    }

}
