/*
 * Static logging hooks that take two message strings or an exception.
 */
package jp.elvario.meminfo;

public class LogUtil {

    public static void logMessage( String msg1, String msg2 ){
    }

    public static void logException( Exception e ){
    }

}
