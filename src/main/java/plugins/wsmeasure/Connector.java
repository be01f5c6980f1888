/*
 * Copies selected folders under "userdata" to a remote SSH server, either as one zip archive sent
 * with SCP (mode 1) or file by file over SFTP (mode 2). All settings live in static fields. The
 * setters parse and check raw strings, fall back to defaults and log any bad value. readConfig
 * loads stored variables through those setters, writeConfig stores them back, and displayConfig
 * pushes them to the UI fields. trigger reloads the settings, checks the schedule unless forced,
 * lets only one run proceed at a time, and can delete the chart folder after a successful
 * transfer. log keeps the last 200 messages in a ring shown newest first.
 */
package plugins.wsmeasure;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3FileAttributes;
import ch.ethz.ssh2.SFTPv3FileHandle;

import com.hsyco.SSHutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Connector {
    
    /**
     * Compared with each source path so the charts folder is not added twice when the whole
     * userdata folder is already a source.
     */
    private final static File USERDATA_FILE = new File("userdata");
    /**
     * Added as an extra source when chart data is enabled and not already covered; trigger deletes
     * it after a transfer that reports success.
     */
    private final static File USERDATA_CHARTS_FILE = new File("userdata/charts");
    /**
     * null disables scheduling, 0 means every day, -1..-7 mean Sunday..Saturday (the negated
     * Calendar.DAY_OF_WEEK value), and 1..31 mean a day of the month.
     */
    private static Integer schedulerDay = null;
    /**
     * null disables scheduling, -1 means every hour, and 0..23 means that hour only.
     */
    private static Integer schedulerHour = null;
    /**
     * Entries are resolved under "userdata" and kept without duplicates; null when unset or
     * rejected.
     */
    private static Vector<File> sourcePaths = null;
    private static String destinationHost = null;
    private static int destinationPort = 22;
    private static String destinationPassword = null;
    private static String destinationPath = null;
    private static String destinationUser = null;
    /**
     * 0 disables transfers, 1 selects scpPipe, 2 selects sftpPipe.
     */
    private static int transferMode = 0;
    private static boolean dataAndChartData = false;
    /**
     * Holds the last 200 log lines; logRingPointer is the slot the next message is written to.
     */
    private static String[] logRing = new String[200];
    private static int logRingPointer = 0;
    /**
     * Read and written only while holding the Connector.class lock, so two runs cannot overlap.
     */
    private static Boolean runSemaphore = false;
    
    /**
     * Inverse of setDay, so writeConfig stores a string that setDay parses back to the same value,
     * e.g. -2 gives "mon" and 15 gives "15".
     */
    private static String getDay(){
        if( schedulerDay == null  ){
            return "";
        }else{
            switch( schedulerDay  ){
                case 0: return "*";
                case -1: return "sun";
                case -2: return "mon";
                case -3: return "tue";
                case -4: return "wed";
                case -5: return "thu";
                case -6: return "fri";
                case -7: return "sat";
                default: return schedulerDay.toString();
            }
        }
    }
    /**
     * Case and surrounding spaces are ignored, e.g. " Mon " gives -2 and "15" gives 15. A number
     * outside 0..31 or any unparsable text is caught, clears the schedule and is logged.
     */
    static void setDay( String day ){
        try{
            if( day == null  ){ schedulerDay = null; return; } 
            final String d = day.trim().toLowerCase();
            if( d.length() == 0 ){ schedulerDay = null; return; }
            if( d.equals("*") ) { schedulerDay = 0; return; }
            if( d.equals("mon") ){ schedulerDay = -2; return; }
            if( d.equals("tue") ){ schedulerDay = -3; return; }
            if( d.equals("wed") ){ schedulerDay = -4; return; }
            if( d.equals("thu") ){ schedulerDay = -5; return; }
            if( d.equals("fri") ){ schedulerDay = -6; return; }
            if( d.equals("sat") ){ schedulerDay = -7; return; }
            if( d.equals("sun") ){ schedulerDay = -1; return; }
            // "0" parses to 0 and means every day, the same as "*"; a negative number such as "-3"
            // is rejected by the range check below rather than read as a weekday.
            schedulerDay = Integer.parseInt( d );
            if( schedulerDay < 0 || schedulerDay > 31  ){ throw new IllegalArgumentException(); }
        }catch( Exception e ){
            schedulerDay = null;
            log("transfer day error: "+day);
        }
    }
    private static String getHour(){
        if( schedulerHour == null  ){
            return "";
        }else{
            switch( schedulerHour  ){
                case -1: return "*";
                default: return schedulerHour.toString();
            }
        }
    }
    /**
     * "*" stores -1 (every hour) and "7" stores 7. "24" or any non-number is caught, clears the
     * hour and is logged, which also stops scheduled runs.
     */
    static void setHour( String hour ){
        try{
            if( hour == null  ){ schedulerHour = null; return; }
            final String h = hour.trim();
            if( h.length() == 0 ){ schedulerHour = null; return; }
            if( h.equals("*") ) { schedulerHour = -1; return;}
            schedulerHour = Integer.parseInt( h );
            if( schedulerHour < 0 || schedulerHour > 23  ){ throw new IllegalArgumentException(); }
        }catch( Exception e ){
            schedulerHour = null;
            log("transfer hour error: "+hour);
        }
    }
    /**
     * Any ".." anywhere in the string rejects the whole list. Otherwise entries are split on
     * commas, trimmed and placed under "userdata", and repeats are dropped, e.g. "logs, data
     * ,logs" gives userdata/logs and userdata/data.
     */
    static void setSourcePaths( String paths ){
        Vector<File> v = new Vector<File>();
        try{
            if( paths != null ){
                if( paths.contains("..") ){ 
                    sourcePaths = null;
                    // The throw is caught below, which clears the list again and logs the full
                    // input.
                    log("source paths error: contains \"..\""); throw new IllegalArgumentException(); 
                }
                final String[] parts = paths.split(",");
                for( int i=0; i<parts.length; i++ ){
                    final File f = new File("userdata", parts[i].trim());
                    if( !v.contains(f) ){ v.add(f); }
                }
                sourcePaths = v;
            }else{
                    sourcePaths = null;
            }
        }catch( Exception e ){
            sourcePaths = null;
            log("source paths error: "+paths);
        }
    }
    static void setDestinationHost( String host ){
        if( host == null ){ destinationHost = null; return; }
        if( host.trim().length() == 0 ){ destinationHost = null; return; }
        destinationHost = host.trim();
    }
    /**
     * Blank input gives the default 22; a non-number or a value outside 1..65534 also falls back
     * to 22 and is logged.
     */
    static void setDestinationPort( String port ){
        try{
            if( port == null || port.trim().length() == 0 ){ destinationPort = 22; return; }
            destinationPort = Integer.parseInt( port );
            if( destinationPort <= 0 || destinationPort > 65534  ){ throw new IllegalArgumentException(); }
        }catch( Exception e ){
            destinationPort = 22;
            log("destination host error: "+port);
        }
    }
    static void setDestinationPassword( String password ){
        if( password == null ){ destinationPassword = null; return; }
        if( password.trim().length() == 0 ){ destinationPassword = null; return; }
        destinationPassword = password.trim();
    }
    /**
     * Stored as given, without trimming or checks; the transfer methods expand the %date, %day,
     * %dow and %hour placeholders in it at run time.
     */
    static void setDestinationPath( String path ){
        destinationPath = path;
    }
    static void setDestinationUser( String user ){
        if( user == null ){ destinationUser = null; return; }
        if( user == null || user.trim().length() == 0 ){ destinationUser = null; return; }
        destinationUser = user.trim();
    }
    /**
     * Any value outside 0..2 or unparsable text resets the mode to 0, which disables transfers.
     */
    static void setTransferMode( String mode ){
        try{
            if( mode == null ){ transferMode = 0; return; }
            int m = Integer.parseInt( mode.trim() );
            if( m < 0 || m > 2 ){ throw new IllegalArgumentException(); }
            transferMode = m;
        }catch( Exception e ){
            transferMode = 0;
            log("transfer mode error: "+mode);
        }
    }
    static void setDataAndChartData( String enabled ){
        // Boolean.parseBoolean gives true only for "true" in any case; null or any other text
        // gives false.
        dataAndChartData = Boolean.parseBoolean( enabled );
    }
    /**
     * readConfig runs first so every call acts on the stored settings. imperative skips both the
     * schedule and the required-settings check.
     */
    static void trigger( boolean imperative ){
        boolean deleteChartFiles = false;
        readConfig();
        if( imperative || triggerTimeAndConfigurationCheck() ){
            // The check and the set happen under one lock, so a second concurrent call logs "skip"
            // and returns without transferring.
            synchronized( Connector.class ){
                if( runSemaphore ){
                    log("skip");
                    return;
                }
                runSemaphore = true;
            }
            try{
                if( dataAndChartData ){
                    DataProcessor.charts();
                }
                switch( transferMode ){
                    case 1: deleteChartFiles = scpPipe(); break;
                    case 2: deleteChartFiles = sftpPipe(); break;
                    default: break;
                }
            }finally{
                // Runs even when chart generation or a transfer throws, so a failure cannot block
                // every later run.
                synchronized( Connector.class ){ runSemaphore = false; }
            }
            // Chart files are removed only when they were included and the selected transfer
            // reported success. A failed run keeps them for the next attempt.
            if( deleteChartFiles && dataAndChartData ){
                user.delete( USERDATA_CHARTS_FILE );
            }
        }
    }
    /**
     * Loads and shows the settings, then fills the cipher and MAC fields with one name per line.
     */
    static void init(){
        readConfig();
        displayConfig();
        user.uiSet("xconnector.ciphers", "value", getAvailableCiphers().replaceAll(",", "\n"));
        user.uiSet("xconnector.macs", "value", getAvailableMACs().replaceAll(",", "\n"));
    }
    /**
     * Only fields present in the map change a setting; the others keep their current values. The
     * result is then stored and shown again.
     */
    static void userSubmit( final String session, final String uid, final HashMap<String, String> fields ){
        String s;
        if(( s = fields.get("xconnector.host") ) != null ) setDestinationHost( s );
        if(( s = fields.get("xconnector.port") ) != null ) setDestinationPort( s );
        if(( s = fields.get("xconnector.user") ) != null ) setDestinationUser( s );
        
        if( ( s = fields.get("xconnector.password") ) != null ){
            // true when the field contains only '*' characters
            boolean isPasswordPlaceholder = true;
            for( int i=0; i< s.length(); i++ ){
                if( s.charAt(i) != '*' ){
                    isPasswordPlaceholder = false;
                    break;
                }
            }
            // The password field shows one '*' per character, so a non-empty all-'*' value is
            // taken as the masked value and leaves the password unchanged. An empty value is
            // passed on and clears the password.
            if( ! (isPasswordPlaceholder && s.length() != 0 ) ){
                setDestinationPassword( s );
            }
        }
        
        if(( s = fields.get("xconnector.mode") ) != null ) setTransferMode( s );
        if(( s = fields.get("xconnector.includedc") ) != null ) setDataAndChartData( s );
        if(( s = fields.get("xconnector.source.paths") ) != null ) setSourcePaths( s );
        if(( s = fields.get("xconnector.destination") ) != null ) setDestinationPath( s );
        if(( s = fields.get("xconnector.day") ) != null ) setDay( s );
        if(( s = fields.get("xconnector.hour") ) != null ) setHour( s );
        
        writeConfig();
        displayConfig();
        
        log("configuration saved");
    }
    
    /**
     * Writes each setting to its UI field; the password is shown as one '*' per character.
     */
    private static void displayConfig(){
        user.uiSet("xconnector.day", "value", getDay() );
        user.uiSet("xconnector.hour", "value", getHour() );
        if( sourcePaths != null ){
            final StringBuffer sb = new StringBuffer();
            for( int i=0; i<sourcePaths.size(); i++ ){
                if( i > 0 ) sb.append(", ");
                // relativize strips the "userdata" prefix, e.g. userdata/logs becomes "logs",
                // matching the input format of setSourcePaths.
                sb.append( Paths.get("userdata").relativize( Paths.get(sourcePaths.get(i).getPath()) ).toString() );
            }
            user.uiSet("xconnector.source.paths", "value", sb.toString() );
        }else{
            user.uiSet("xconnector.source.paths", "value", "" );
        }
        user.uiSet("xconnector.host", "value", destinationHost==null ? "": destinationHost );
        user.uiSet("xconnector.port", "value", Integer.toString(destinationPort) );
        user.uiSet("xconnector.password", "value", destinationPassword==null ? "": destinationPassword.replaceAll(".", "*") );
        user.uiSet("xconnector.destination", "value", destinationPath==null ? "": destinationPath );
        user.uiSet("xconnector.user", "value", destinationUser==null ? "": destinationUser );
        user.uiSet("xconnector.mode", "value", Integer.toString(transferMode) );
        user.uiSet("xconnector.includedc", "value", Boolean.toString(dataAndChartData) );
    }
    
    /**
     * Each stored value goes through its setter, so stored values get the same checks and defaults
     * as form input.
     */
    private static void readConfig(){
        setDay( user.varGet("connectorday!") );
        setHour( user.varGet("connectorhour!") );
        setSourcePaths( user.varGet("connectorsourcepaths!") );
        setDestinationHost( user.varGet("connectorhost!") );
        setDestinationPort( user.varGet("connectorport!") );
        setDestinationPassword( user.varGet("connectorpassword!") );
        setDestinationPath( user.varGet("connectordestinationpath!") );
        setDestinationUser( user.varGet("connectoruser!") );
        setTransferMode( user.varGet("connectormode!") );
        setDataAndChartData( user.varGet("connectordc!") );
    }
    
    /**
     * Uses the same formats as displayConfig, but stores the password itself rather than a mask.
     */
    private static void writeConfig(){
        user.varSet("connectorday!", getDay() );
        user.varSet("connectorhour!", getHour() );
        if( sourcePaths != null ){
            final StringBuffer sb = new StringBuffer();
            for( int i=0; i<sourcePaths.size(); i++ ){
                if( i > 0 ) sb.append(", ");
                sb.append( Paths.get("userdata").relativize( Paths.get(sourcePaths.get(i).getPath()) ).toString() );
            }
            user.varSet("connectorsourcepaths!", sb.toString() );
        }else{
            user.varSet("connectorsourcepaths!", "" );
        }
        user.varSet("connectorhost!", destinationHost==null ? "": destinationHost );
        user.varSet("connectorport!", Integer.toString(destinationPort) );
        user.varSet("connectorpassword!", destinationPassword==null ? "": destinationPassword );
        user.varSet("connectordestinationpath!", destinationPath==null ? "": destinationPath );
        user.varSet("connectoruser!", destinationUser==null ? "": destinationUser );
        user.varSet("connectormode!", Integer.toString(transferMode) );
        user.varSet("connectordc!", Boolean.toString(dataAndChartData) );
    }
    
    /**
     * Returns the cipher names joined by commas and upper-cased, or an empty string if the lookup
     * throws.
     */
    private static String getAvailableCiphers(){
        final StringBuffer sb = new StringBuffer();
        try{
            final String ciphers[] = ch.ethz.ssh2.Connection.getAvailableCiphers();
            for( int i=0; i<ciphers.length; i++ ){
                if( i>0 ) sb.append(',');
                sb.append(ciphers[i]);
            }
            return sb.toString().toUpperCase();
        }catch( Exception e ){
        }
        return "";
    }
    private static String getAvailableMACs(){
        final StringBuffer sb = new StringBuffer();
        try{
            final String macs[] = ch.ethz.ssh2.Connection.getAvailableMACs();
            for( int i=0; i<macs.length; i++ ){
                if( i>0 ) sb.append(',');
                sb.append(macs[i]);
            }
            return sb.toString().toUpperCase();
        }catch( Exception e ){
        }
        return "";
    }
    
    /**
     * Each message goes to the message log and into the ring. The UI field is then rebuilt from
     * the whole ring, newest first.
     */
    private static void log( String text ){
        final long now = Calendar.getInstance().getTimeInMillis();
        final DateFormat df = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss");
        final String message = df.format(now)+" "+text+"\r\n"; 
        final StringBuffer sb = new StringBuffer();
        user.messageLog("CONNECTOR: "+text);
        synchronized( logRing ){
            logRing[logRingPointer] = message;
            for( int i=0; i<logRing.length && logRing[i]!=null; i++ ){
                // Walks backwards from the newest slot and wraps around, e.g. with the pointer at
                // 0, i = 1 reads slot 199. Until the ring is full, the loop stops at the first
                // empty slot, so only written entries are shown.
                sb.append( logRing[ ( ( logRingPointer-i )>=0 ?  logRingPointer-i : logRing.length + logRingPointer-i  ) ] );
            }
            // Advances the pointer and wraps from 199 back to 0, so the oldest entry is
            // overwritten next.
            logRingPointer = ( logRingPointer==logRing.length-1 ?  0 : logRingPointer+1 );
            user.uiSet("xconnector.log", "value", sb.toString() );
        }
    }
    /**
     * Returns true for every call made during an hour that matches both the day and the hour, and
     * only when a host, user, password, destination path and a non-zero mode are set and there is
     * something to send.
     */
    private static boolean triggerTimeAndConfigurationCheck(){
        try{
            final Calendar now = Calendar.getInstance();
            if( schedulerDay == null ){ return false; }
            if( schedulerDay < 0 ){
                // Negated weekday codes line up with Calendar, e.g. -2 (mon) matches
                // Calendar.MONDAY, which is 2.
                if( -schedulerDay != now.get( Calendar.DAY_OF_WEEK ) ){ return false; }
            }else{
                // 0 passes on any day; a positive value must equal today's day of month.
                if( schedulerDay > 0 && schedulerDay != now.get( Calendar.DAY_OF_MONTH ) ){ return false; }
            }
            if( schedulerHour == null  ){ return false; }
            if( schedulerHour >= 0 && schedulerHour != now.get( Calendar.HOUR_OF_DAY ) ){ return false; }
            if( ( sourcePaths == null && ! dataAndChartData ) || 
                destinationHost == null ||
                destinationPassword == null || 
                destinationPath == null || 
                destinationUser == null ||
                transferMode == 0
            ){
                return false;
            }
        }catch( Exception e ){
            return false;
        }
        return true;
    }
    /**
     * Expands the placeholders in the destination, connects, makes sure the destination folder
     * exists, then creates the remote folders and uploads new or changed files. Returns true only
     * if no exception occurred.
     */
    private static boolean sftpPipe() {
        final long now = System.currentTimeMillis();
        SSHutil ssh = null;
        Connection conn = null;
        SFTPv3Client client = null;
        SFTPv3FileAttributes attr = null;
        
        log("synchronization starting (sftp)");
        
        try {
            
            String dest = new String(destinationPath);
            
            // %date becomes yyyyMMddHHmm, %day the two-digit day of month, %dow the lower-cased
            // short weekday name in the default locale and %hour the two-digit 24-hour hour, e.g.
            // "backup/%dow" becomes "backup/mon".
            if( dest.contains("%date")  ){
                final DateFormat df = new SimpleDateFormat ("yyyyMMddHHmm");
                dest = dest.replace("%date", df.format( now ) );
            }
            if( dest.contains("%day")   ){
                final DateFormat df = new SimpleDateFormat ("dd");
                dest = dest.replace("%day", df.format( now ) );
            }
            if( dest.contains("%dow")   ){
                final DateFormat df = new SimpleDateFormat ("E");
                dest = dest.replace("%dow", df.format( now ).toLowerCase() );
            }
            if( dest.contains("%hour")  ){
                final DateFormat df = new SimpleDateFormat ("HH");
                dest = dest.replace("%hour", df.format( now ) );
            }
            
            ssh = new SSHutil();
            conn = ssh.connect( destinationHost, destinationPort, destinationUser, destinationPassword );
            client = new SFTPv3Client(conn);
            
            // check destination
            try{ attr = client.stat(dest); }catch( Exception e ){
                client.mkdir( dest, 0755 );
                attr = client.stat(dest);
            }
            if( attr == null || ! attr.isDirectory() ){
                log("failed to write (sftp) to server: "+destinationHost+". Destination ("+dest+") is not a directory");
                return false;
            }
            
            final boolean addCharts;
            // The charts folder is added only when chart data is enabled, the folder exists, and
            // no source is already userdata itself or userdata/charts.
            if( dataAndChartData && USERDATA_CHARTS_FILE.isDirectory() ){
                boolean dcchk = true;
                for( int i=0; i<sourcePaths.size() && dcchk; i++ ){
                    final File f = sourcePaths.elementAt( i );
                    if( f.equals( USERDATA_CHARTS_FILE ) || f.equals( USERDATA_FILE ) ){
                        dcchk = false;
                    }
                }
                addCharts = dcchk;
            }else{
                addCharts = false;
            }
            
            File[] source;
            if( addCharts ){
                // The array is large enough, so toArray fills its first slots and the last slot is
                // then set to the charts folder.
                source = new File[ sourcePaths.size() + 1 ];
                source = sourcePaths.toArray(source);
                source[ sourcePaths.size() ] = USERDATA_CHARTS_FILE;
            }else{
                // A zero-length array makes toArray allocate an array of exactly the list's size.
                source = new File[ 0 ];
                source = sourcePaths.toArray(source);
            }
            
            // Folders are created first so every remote parent exists before a file is written
            // into it.
            sftpCreateAllDirectoriesFromSource( source, dest, client );
            sftpCreateAllFilesFromSource( source, dest, client );
            
            log("synchronization completed (sftp)");
            
        } catch (Exception e) {
            log("generic (sftp) exception: "+e.getLocalizedMessage());
            return false;
        } finally {
            // client or ssh may still be null if the run failed before they were created; errors
            // while closing are ignored.
            try{ client.close(); }catch(Exception e){}
            try{ ssh.disconnect(); }catch(Exception e){}
        }
        return true;
    }
    /**
     * Recursively recreates each source directory under destinationRoot, using its path relative
     * to "userdata"; a source that is not a directory is skipped, since sftpCreateAllFilesFromSource
     * sends it. A non-directory already at a remote path ends this level only.
     */
    private static void sftpCreateAllDirectoriesFromSource( final File[] d, final String destinationRoot, final SFTPv3Client client ) throws Exception {
                
        SFTPv3FileAttributes attr = null;
        for( int i=0; i<d.length; i++ ){
            if( ! d[i].isDirectory() ){ continue; }
            final String localDirPathname = Paths.get("userdata").relativize( Paths.get(d[i].getPath()) ).toString();
            // E.g. source userdata/logs with root "backup" gives "backup/logs".
            final String remoteDirPathname = new File( destinationRoot, localDirPathname ).toString();
            
            if( remoteDirPathname.length() > 0 ){
                try{ attr = client.stat(remoteDirPathname); }catch( Exception e ){
                    client.mkdir( remoteDirPathname, 0755 );
                    attr = client.stat(remoteDirPathname);
                }
                if( attr == null || ! attr.isDirectory() ){
                    log("failed to write (sftp) to server: "+destinationHost+". Destination ("+destinationPath+") is not a directory");
                    return;
                }
            }

            sftpCreateAllDirectoriesFromSource( new File("userdata", localDirPathname ).listFiles( directoryFilefilter ), destinationRoot, client );
        }
    }
    /**
     * Uploads each regular file whose name does not start with a dot and recurses into every other
     * entry, so hidden folders are still walked. A transfer error propagates to sftpPipe and ends
     * the run.
     */
    private static void sftpCreateAllFilesFromSource( final File[] source, final String destinationRoot, final SFTPv3Client client ) throws Exception {
        
        final int FILEBUFFER = 2048;
            
        File sourceElement;
        final byte[] data = new byte[FILEBUFFER];
        SFTPv3FileHandle remoteFile = null;
        BufferedInputStream is = null;
        
        for( int i=0; i<source.length; i++ ){
            
            sourceElement = source[i];
            
            if( sourceElement.isFile() ){
                
                if( sourceElement.getName().startsWith(".") ){ continue; }
                
                try{
                    
                    final String localFilePathname = Paths.get("userdata").relativize( Paths.get(sourceElement.getPath()) ).toString();
                    final String remoteFilePathname = new File( destinationRoot, localFilePathname ).toString();
                    final File localFile = new File( "userdata", localFilePathname );
                
                    // if ( new file || modified file ) => transfer
                    boolean write;
                    try{
                        final SFTPv3FileAttributes remoteFileAttr = client.stat( remoteFilePathname );
                        // The remote mtime is in seconds and lastModified in milliseconds, hence
                        // the /1000. A file is sent when the remote copy is older or its size
                        // differs, e.g. local 1000500 ms gives 1000 s, so a remote mtime of 999
                        // causes an upload.
                        write = ( remoteFileAttr.mtime.intValue() < (localFile.lastModified()/1000) ) || ( remoteFileAttr.size.longValue() != localFile.length() );
                    }catch( IOException ioe ){
                        // file not found
                        write = true;
                    }
                    if( write ){

                        // Truncating first means shorter new content leaves no old trailing bytes
                        // on the server.
                        client.createFileTruncate( remoteFilePathname );
                        remoteFile = client.openFileRW( remoteFilePathname );
                        is = new BufferedInputStream( new FileInputStream( localFile ), FILEBUFFER );
                        int counter = 0;
                        int len;
                        while( ( len = is.read( data, 0, FILEBUFFER ) ) != -1 ){
                            // counter is the remote offset, so each chunk is written right after
                            // the previous one.
                            client.write( remoteFile, counter, data, 0, len );
                            counter += len;
                        }
                    }
                }finally{
                    // Errors while closing are ignored; a read or write error still reaches the
                    // caller.
                    try{ is.close(); }catch(Exception e){};
                    try{ client.closeFile(remoteFile); }catch(Exception e){};
                }
            }else{
                sftpCreateAllFilesFromSource( sourceElement.listFiles(), destinationRoot, client );
            }
        }
    }
    /**
     * Zips every source, plus the charts folder when it qualifies, into .tmp/userdata.zip, expands
     * the destination placeholders and uploads the archive with SSHutil.put. Returns false on any
     * exception or when put reports failure.
     */
    private static boolean scpPipe(){

        File TMPDIR = new File(".tmp");
        final long now = System.currentTimeMillis();
        
        File data = null;
        FileOutputStream fos = null;
        ZipOutputStream zout = null;
        SSHutil ssh = null;
        
        log("transfer starting (scp)");        
        // prepare tmp directory
        if( ! TMPDIR.isDirectory() ){
            // .tmp is created relative to the working directory on first use.
            TMPDIR.mkdir();
            // Writable for the owner only.
            TMPDIR.setWritable(true,true);
        }
        try{
            data = new File( TMPDIR, "userdata.zip" );
            fos = new FileOutputStream( data );
            zout = new ZipOutputStream( new BufferedOutputStream( fos ) );

            final boolean addCharts;
            if( dataAndChartData && USERDATA_CHARTS_FILE.isDirectory() ){
                boolean dcchk = true;
                for( int i=0; i<sourcePaths.size() && dcchk; i++ ){
                    final File f = sourcePaths.elementAt( i );
                    if( f.equals( USERDATA_CHARTS_FILE ) || f.equals(USERDATA_FILE) ){
                        dcchk = false;
                    }
                }
                addCharts = dcchk;
            }else{
                addCharts = false;
            }
            
            // Each source uses its parent as the base, so entry names keep the source folder name,
            // e.g. userdata/logs/a.txt becomes "logs/a.txt".
            for( int i=0; i<sourcePaths.size(); i++ ){
                // the zip related exceptions are captured locally to give the largest
                // possible chance to place something in the archive
                try{
                    zip( zout, sourcePaths.get(i), sourcePaths.get(i).getParentFile(), null );
                }catch( Exception e ){
                    log("error while processing ["+sourcePaths.get(i)+"]: "+e.getLocalizedMessage() );
                }
            }
            if( addCharts ){
                try{
                    zip( zout, USERDATA_CHARTS_FILE, USERDATA_CHARTS_FILE.getParentFile(), null );
                }catch( Exception e ){
                    log("error while processing ["+USERDATA_CHARTS_FILE+"]: "+e.getLocalizedMessage() );
                }
           }
            
            // The archive is closed before upload so the file on disk is complete; the second
            // close in finally has its error ignored.
            zout.close();
            
            String dest = new String(destinationPath);
            
            if( dest.contains("%date")  ){
                final DateFormat df = new SimpleDateFormat ("yyyyMMddHHmm");
                dest = dest.replace("%date", df.format( now ) );
            }
            if( dest.contains("%day")   ){
                final DateFormat df = new SimpleDateFormat ("dd");
                dest = dest.replace("%day", df.format( now ) );
            }
            if( dest.contains("%dow")   ){
                final DateFormat df = new SimpleDateFormat ("E");
                dest = dest.replace("%dow", df.format( now ).toLowerCase() );
            }
            if( dest.contains("%hour")  ){
                final DateFormat df = new SimpleDateFormat ("HH");
                dest = dest.replace("%hour", df.format( now ) );
            }
            
            // ".zip" is appended unless already present in any case, e.g. "backup/%dow" becomes
            // "backup/mon.zip".
            if( ! dest.toLowerCase().endsWith(".zip") ){ dest = dest+".zip"; }
            
            ssh = new SSHutil();
            ssh.connect( destinationHost, destinationPort, destinationUser, destinationPassword );
            // The put result alone decides whether the run counts as successful and the chart
            // folder may be deleted.
            boolean put_ok = ssh.put( data.getAbsolutePath(), dest );
            ssh.disconnect();
            
            if( put_ok ){
                
                log("transfer completed (scp)");
                
            }else{
                log("failed to write (scp) remote file to : "+dest+" on server: "+destinationHost );
                return false;
            }
            
        }catch( Exception e ){
            log("generic (scp) exception: "+e.getLocalizedMessage());
            return false;
        }finally{
            // Either may still be null, or already closed, when the run ends early.
            try{ zout.close(); }catch(Exception e){}
            try{ ssh.disconnect(); }catch(Exception e){}
        }
        
        return true;
    }
    
    /**
     * Accepts directories only; used when recursing through remote folder creation.
     */
    static FileFilter directoryFilefilter = new FileFilter(){
        public boolean accept( final File file ){
            return file.isDirectory();
        }
    };
    /**
     * Adds the regular files under path to out, naming entries relative to basepath. It returns at
     * once for a non-directory, for folders named lost+found or starting with "~" or ".", and for
     * folders whose canonical path matches an exclude entry.
     */
    static void zip( final ZipOutputStream out, final File path, final File basepath, final String exclude[] ) throws Exception {
        final int FILEBUFFER = 2048;
        String canonical = null;
        final String basename = basepath!=null ? basepath.getPath() : "";
        // "." is allowed as a folder name even though it starts with a dot.
        if( path.isDirectory() && 
            !path.getName().equals("lost+found") &&
            ( !path.getName().startsWith(".")    || path.getName().equals(".")  ) &&
            !path.getName().startsWith("~") 
        ){
            canonical = path.getCanonicalPath();
            // looking for match on exclusion list
            if( canonical != null && exclude != null ){
                for( int i=0; i<exclude.length; i++ ){
                        if( canonical.equals( new File(exclude[ i ] ).getCanonicalPath()) ) return;
                }
            }
        }else{ return; }
        final File[] files = path.listFiles();
        int counter;
        final byte[] data = new byte[FILEBUFFER];
        
        for( int i=0; i<files.length; i++ ){
            if( files[i].isFile() && 
                !files[i].getName().startsWith(".") && 
                !files[i].getName().startsWith("~") && 
                !files[i].getPath().equals("./hsyco.jar") && 
                !files[i].getPath().startsWith("./hs_err_pid")
            ){
                counter = 0;
                final BufferedInputStream source = new BufferedInputStream(  new FileInputStream( files[i] ), FILEBUFFER );
                try{
                    String entryname = files[i].getPath();
                    // Strips basepath plus its separator, e.g. basename "userdata" and path
                    // "userdata/logs/a.txt" give entry "logs/a.txt".
                    if( basename.length() > 0 && entryname.startsWith(basename) ) entryname = entryname.substring( basename.length()+1 );
                    out.putNextEntry( new ZipEntry( entryname ) );
                    while( ( counter = source.read( data, 0 , FILEBUFFER ) ) != -1 ){
                        out.write( data, 0, counter );
                    }
                }finally{
                    source.close();
                }
            }else{
                // Receives subfolders and also the skipped files; a skipped file returns at the
                // top because it is not a directory.
                zip( out, files[i], basepath, exclude );
            }
        }

    }

}
