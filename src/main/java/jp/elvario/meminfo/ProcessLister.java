/*
 * Builds a snapshot of running processes by scanning the numeric entries of /proc, taking each
 * one's name from its cmdline and its real uid from its status file. listProcesses drives the loop
 * and calls the two private readers. Either reader throws IOException when a file has vanished or
 * lacks what it needs, and that drops only the one process. Nothing is kept between calls.
 */
package jp.elvario.meminfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running processes from /proc. Every call returns a new list.
 */
public class ProcessLister {

    /**
     * Every field is set before an entry is added to the list, so callers never see these
     * defaults.
     */
    public static class ProcessEntry {
        public int pid = 0;
        public String packageName = null;
        public int uid = 0;
    }

    /**
     * Every numeric folder of /proc is a process. A process with an empty cmdline (a kernel
     * thread) or that ends while it is read is left out.
     */
    public static List<ProcessEntry> listProcesses() {

        List<ProcessEntry> list = new ArrayList<ProcessEntry>();
        // listFiles gives null when /proc is missing or unreadable, and the method then returns an
        // empty list instead of throwing.
        File[] dirs = new File("/proc").listFiles();
        if( dirs == null ) return list;

        for( File dir : dirs ){
            // The whole name must be digits, so entries such as "self" or "meminfo" are skipped.
            if( !dir.getName().matches("\\d+") ) continue;
            try {
                String name = readProcessName(new File(dir, "cmdline"));
                if( name.length() == 0 ) continue;

                ProcessEntry entry = new ProcessEntry();
                entry.pid = Integer.parseInt(dir.getName());
                // An app's process is named after its package, with ":name" for its extra
                // processes, so the package name ends at the first ':'.
                int colon = name.indexOf(':');
                // For example, "a.b:svc" gives "a.b", and a name with no ':' is kept whole.
                entry.packageName = (colon < 0) ? name : name.substring(0, colon);
                // A status file with no Uid line also throws IOException, so that process is
                // skipped just like one that has ended.
                entry.uid = readUid(new File(dir, "status"));
                list.add(entry);
            } catch (IOException e) {
                // The process ended while it was read.
            }
        }
        return list;
    }

    /**
     * The first argument of the cmdline, which ends at the first NUL byte.
     */
    private static String readProcessName( File cmdline ) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(cmdline), 256);
        try {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            int c;
            // read gives 0 at a NUL and -1 at the end, and the loop stops at either, so an empty
            // cmdline yields "". Bytes above 0x7F come back as 128 to 255 and are kept.
            while ( (c = in.read()) > 0 ) {
                name.write(c);
            }
            // Only the collected bytes up to the NUL are decoded, as UTF-8.
            return name.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The first number of the "Uid:" line of status: the real uid.
     */
    private static int readUid( File status ) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(status), 1024);
        try {
            String line;
            while ( (line = reader.readLine()) != null ) {
                if( line.startsWith("Uid:") ){
                    // For example, "Uid:\t1000\t1001\t1000\t1000" becomes "1000\t1001\t1000\t1000"
                    // after substring and trim, and the split on whitespace keeps "1000".
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } finally {
            reader.close();
        }
        // Reached only when the file ends without a Uid line.
        throw new IOException("no Uid line in " + status);
    }
}
