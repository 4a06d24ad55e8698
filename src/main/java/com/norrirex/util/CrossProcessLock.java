/*
 * Serializes work across separate JVM processes by holding an exclusive operating-system lock on a
 * shared file. acquire polls tryLock every 250 ms until the timeout passes and keeps the channel
 * open while the lock is held. release closes that channel, and a shutdown hook calls release so
 * the lock is dropped when the JVM exits. main holds the lock for a given number of seconds.
 */
package com.norrirex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class CrossProcessLock {

    private final File file;
    /**
     * Milliseconds that acquire keeps retrying; zero or a negative value makes acquire fail at
     * once with an IOException.
     */
    private final long timeout;
    /**
     * Non-null while this instance holds the lock; both acquire and release decide what to do by
     * checking it.
     */
    private FileLock fileLock = null;

    public CrossProcessLock(final File file, final long timeout) {
        this.file = file;
        this.timeout = timeout;
        // The hook keeps this instance referenced for the JVM's lifetime and releases the lock on
        // normal shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                release();
            }
        });
    }
    
    public void acquire() throws IOException, InterruptedException {
        // A second call while the lock is already held does nothing and returns normally.
        if (this.fileLock == null && this.timeout > 0) {
            long dropDeadTime = System.currentTimeMillis() + this.timeout;
            // the file stays open while the lock is held: closing it releases the lock
            RandomAccessFile raf = new RandomAccessFile(this.file, "rw");
            try {
                FileChannel fileChannel = raf.getChannel();
                // With a timeout of 5000 the loop tries about 20 times, 250 ms apart; tryLock
                // returns null while another process holds the lock.
                while (System.currentTimeMillis() < dropDeadTime) {
                    this.fileLock = fileChannel.tryLock();
                    if (this.fileLock != null) {
                        break;
                    }
                    Thread.sleep(250);
                }
            } finally {
                // The file is closed here only on failure; on success its channel is closed later
                // by release.
                if (this.fileLock == null) {
                    raf.close();
                }
            }
        }
        
        if (this.fileLock == null) {
            throw new IOException(String.format("Failed acquiring lock on %s after %d ms.", this.file, this.timeout));
        }
    }
    
    public void release() {
        try {
            if (this.fileLock != null) {
                this.fileLock.release();
                // Closing the channel also closes the file opened in acquire, and clearing the
                // field lets acquire be called again.
                this.fileLock.channel().close();
                this.fileLock = null;
            }
        } catch (IOException e) {
        }
    }
    
    public static void main(String[] args) throws IOException, InterruptedException {
        
	  Calendar cal = Calendar.getInstance();
	  Timestamp ts = new Timestamp(0);
	  cal.setTimeInMillis(ts.getTime());
	  Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	  cal2.setTimeInMillis(ts.getTime());
		
	  cal2.getTime();  
		  
        // args[0] is the number of one-second sleeps spent holding the lock, so a second copy
        // started meanwhile waits up to five seconds.
        int i = Integer.parseInt(args[0]);
        
        CrossProcessLock lock = new CrossProcessLock(new File("C:\\Temp\\CrossProcessLock.lock"), 5000L);
        
        try {
            lock.acquire();
            for (int j = 0; j < i; j++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            lock.release();
        }
    }
}
