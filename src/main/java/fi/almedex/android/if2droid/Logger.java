/*
 * Process-wide singleton logger. write stamps each message with the current time and prints it to
 * standard output; once init has opened debuglog.txt in the given directory, write also appends
 * the message there with a DEBUG marker. Both methods are synchronized on the single instance, so
 * a write never interleaves with a reopen.
 */
package fi.almedex.android.if2droid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public class Logger{
    private final static Logger inst = new Logger();

    protected static FileOutputStream debugOs;

    private Logger() {
    }


    public synchronized void write(String msg) {

        Date date= new Date();
        long time = date.getTime();
        Timestamp ts = new Timestamp(time);
        System.out.println(ts + " " + msg);
        if (debugOs != null) {
            String msgD = ts+" DEBUG: " + msg + "\n";
            try {
                debugOs.write((msgD ).getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized FileOutputStream init(File filesDir) {
        try {
            File fileD = new File(filesDir, "debuglog.txt");
            if(debugOs!=null){
                debugOs.close();
            }
            // Deleting before opening in append mode means each init starts with an empty file.
            fileD.delete();
            debugOs = new FileOutputStream(fileD, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return debugOs;
    }

    public static Logger getInstance() {
        return inst;
    }
}
