/*
 * Collects system memory figures by running cat on /proc/meminfo and scanning its output line by
 * line. For each line whose label matches one of six names, every non-digit character is stripped
 * and the remaining digits are parsed into the matching field. The fields belong to a single
 * MemInfo held by the reader, and that object is returned. The kernel reports these values in kB.
 */
package jp.elvario.meminfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MemInfoReader {

    /**
     * Created once and reused, so each readMemInfo call overwrites fields in place and returns the
     * same object; fields whose lines are not found keep their earlier values.
     */
    private MemInfo info = null;

    public MemInfoReader(){
        info = new MemInfo();
    }

    public class MemInfo {
        public long memTotal = 0L;
        public long memFree = 0L;
        public long active = 0L;
        public long inactive = 0L;
        public long swapTotal = 0L;
        public long swapFree = 0L;
    }

    public MemInfo readMemInfo() {

        try {
            Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

            String line;
            while ( (line = reader.readLine()) != null) {
                if( line.contains("MemTotal:") ){
                    // For example, "MemTotal:  3867520 kB" becomes "3867520"; any digits in a
                    // label would be joined onto the number.
                    String str = line.replaceAll("\\D+","");
                    info.memTotal = Long.parseLong(str);
                } else if( line.contains("MemFree:") ){
                    String str = line.replaceAll("\\D+","");
                    info.memFree = Long.parseLong(str);
                } else if( line.contains("Active:") ){
                    String str = line.replaceAll("\\D+","");
                    info.active = Long.parseLong(str);
                } else if( line.contains("Inactive:") ){
                    String str = line.replaceAll("\\D+","");
                    info.inactive = Long.parseLong(str);
                } else if( line.contains("SwapTotal:") ){
                    String str = line.replaceAll("\\D+","");
                    info.swapTotal = Long.parseLong(str);
                } else if( line.contains("SwapFree:") ){
                    String str = line.replaceAll("\\D+","");
                    info.swapFree = Long.parseLong(str);
                }
            }
            reader.close();
            process.destroy();
        } catch (IOException e) {
            // On an I/O failure the stack trace is printed and the object is still returned,
            // partly filled or holding earlier values.
            e.printStackTrace();
        }
        return info;
    }
}
