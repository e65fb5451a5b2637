/*
 * Holds one sampled point of a recording: its speed, its time and its latitude and longitude. It
 * writes or reads that point as a long time in milliseconds, a float speed and two doubles, so the
 * reading constructor must consume the fields in the order writeTo emits them; no other location
 * data is kept.
 */
package com.bridemex.radarbot.recorder;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class RecordPoint
{
    Location location;
    float speed;
    Date time;

    public RecordPoint(float speed, Date time, Location location)
    {
        this.speed = speed;
        this.time = time;
        this.location = location;
    }

    public RecordPoint(DataInputStream stream) throws IOException
    {
        time = new Date(stream.readLong());
        speed = stream.readFloat();

        location = new Location("");
        location.setLatitude(stream.readDouble());
        location.setLongitude(stream.readDouble());
    }

    public void writeTo(DataOutputStream stream) throws IOException
    {
        stream.writeLong(time.getTime());
        stream.writeFloat(speed);
        stream.writeDouble(location.getLatitude());
        stream.writeDouble(location.getLongitude());
    }
}
