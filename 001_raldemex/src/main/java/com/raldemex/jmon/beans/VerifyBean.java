package com.raldemex.jmon.beans;

import com.raldemex.jmon.internal.ApplicationInfo;
import com.raldemex.jmon.internal.ApplicationVerificationException;
import com.raldemex.jmon.internal.JMon;
import com.raldemex.jmon.internal.JMonApplication;
import com.raldemex.jmon.internal.JMonInternalException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A simple class which allows an application which supports JavaBeans to 
 * easily provide verification facilities for JMon applications.
 * 
 */
public class VerifyBean {
	// The name of this program, for inclusion in error messages
    protected static final String PROGNAME =
        "VerifyBean";
    
    /** Product name */
    protected static final String PRODUCTNAME = "Raldemex";

    /** Program version */
    protected static final String VERSION = "10.15.4.1.560848";

    /** Program copyright notice */
    protected static final String COPYRIGHT = "Copyright (c) 2013-2023 Example Vendor GmbH and/or Example Vendor \nCorp., and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor.";

    private static final boolean DEFAULT_VERBOSE = false;
    /**
     * Also the value that setApplicationURL substitutes for null.
     */
    private static final String DEFAULT_APPLICATION_URL = "file:";
    
    // Names of our bound properties
    public static final String PROPERTY_VERBOSE =
        "verbose";
    public static final String PROPERTY_APPLICATION_URL =
        "applicationURL";
        
    // Command-line argument info, when run as an application.
    protected static boolean s_verbose = DEFAULT_VERBOSE;
    /**
     * Set by parseCommandLine and read only by main.
     */
    protected static String s_filename = null;
    
    // Logger used to output Verify messages.
    protected static final Logger logger =
        Logger.getLogger();

    // Support for notifying property change listeners of bound properties.
    protected transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);

    protected boolean verbose =
        DEFAULT_VERBOSE;
        
    /**
     * This initialiser can throw MalformedURLException, which is why every constructor declares
     * throws Exception.
     */
    protected URL applicationURL =
        new URL(DEFAULT_APPLICATION_URL);
        
    /**
     * Default constructor for this class, which makes the bean immediately
     * usable after setting the JMon archive's name and location.
     * @exception Exception if the default application URL cannot be created
     */
    public VerifyBean() throws Exception {
    }
    
    
    /**
     * An alternative constructor that makes it easy to set the URL
     * of the JMon archive at the same time as creating the bean.
     */
    public VerifyBean(URL applicationJarURL) throws Exception {
        // this() runs the field initialisers first, so the setter compares against "file:" and
        // fires a change event only if the new URL differs.
        this();
        setApplicationURL(applicationJarURL);
    }

    /**
     * Load the content from the specified URL into a byte array.
     * @param url The URL of a jar file (e.g. file or http).
     */
    private byte[] getContentFromURL(URL url) {
        // Returned unchanged for a null URL or a read failure, so the caller then loads an empty
        // array rather than seeing an exception.
        byte[] content = {};
        if (url != null) {
            ByteArrayOutputStream baos =
                new ByteArrayOutputStream(2048);
            // Read in 2048-byte chunks until end of stream.
            byte[] buf = new byte[2048];
            try {
                BufferedInputStream bis =
                    new BufferedInputStream(url.openStream());
                try {
                    int n;
                    while ((n = bis.read(buf, 0, buf.length)) != -1) {
                        baos.write(buf, 0, n);
                    }
                }
                finally {
                    // Closes the stream even when a read fails. If openStream itself throws, no
                    // stream exists and this is skipped.
                    bis.close();
                }
            }
            catch (IOException ioe) {
                String msg = "VerifyBean.getContentFromURL() - Unable to read data from URL.";
                logger.warn(msg, ioe);
                // The IOException is logged, not rethrown; partial data already read is discarded.
                return content;
            }
            content = baos.toByteArray();
        }
        return content;
    }
    

    /**
     * Attempt to verify the JMon application.  When verbose, details of the
     * application's events and monitors are printed on success.  Verification
     * failures reported by JMon are logged, printed to standard output and rethrown.
     * 
     * @exception  Exception if the application URL is null or there is some unexpected error during processing.
     * @exception  ApplicationVerificationException if verification fails.
     */ 
    public void verify()
        throws Exception, ApplicationVerificationException {
            
        // applicationURL is protected, so a subclass can set it directly and bypass the setter.
        if (this.applicationURL == null) {
            final String msg = "VerifyBean.verify() - Unable to proceed as application URL is null.";
            logger.warn(msg);
            throw new Exception(msg);
        }

        // Each call builds a fresh JMon and application, so earlier verifications leave no state
        // behind.
        JMon jmon = new JMon();
        JMonApplication jmonCL = jmon.createApp();

        try {
            // A JMonInternalException from loading or from reading the info is logged and printed
            // below, then rethrown, so that the caller sees the failure.
            jmonCL.loadApp(getContentFromURL(this.applicationURL));
            // Details are printed only in verbose mode and only after a successful load.
            if (verbose) {
                System.out.println("JMon verification succeeded.");
                ApplicationInfo info =
                    jmonCL.getApplicationInfo();
			    System.out.println("");
                System.out.println("Application name: " + info.getName());
                String[] eventNames = info.getEventNames();
                for (int i = 0; i < eventNames.length; ++i) {
                    System.out.println("    Event name:   " + eventNames[i]);
                }
                String[] monitorNames = info.getMonitorNames();
                for (int i = 0; i < monitorNames.length; ++i) {
                    System.out.println("    Monitor name: " + monitorNames[i]);
                }
            }
        }
        catch (JMonInternalException jmie) {
            String verifyMsg = jmie.getMessage();
            logger.warn("VerifyBean.verify() - Failed verification: " + verifyMsg);
            System.out.println("JMon verification failed: " + verifyMsg);
            throw jmie;
        }
    }
    
    
    /**
     * Using only the supplied filename, attempts to create the URL for
     * this file.  If the filename cannot be accessed, or if the URL
     * cannot be successfully created, the Exception will be thrown.
     * @exception Exception if the filename cannot be accessed, or if
                  the URL cannot be successfully created.
     */
    static URL makeURL(String filename)
        throws Exception {
        URL url = null;
        File file = new File(filename);
        // Checked first so that an unreadable file gets a message distinct from a URL conversion
        // failure.
        if (!file.canRead()) {
            throw new Exception(
                "ERROR - The JMon Application file cannot be read. " +
                "Filename: " + filename);
        }
        try {
            url = file.toURL();
        }
        catch (Exception e) {
            // The replacement exception keeps the filename in its message but not the original
            // cause.
            throw new Exception(
                "ERROR - The JMon Application file name supplied could " +
                "not be converted to a URL. " +
                "Filename: " + filename);
        }
        return url;
    }
           
        
    /**
     * Registers a listener for changes of the bound properties "verbose" and "applicationURL".
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListeners.removePropertyChangeListener(listener);
    }

    // Methods to Get/Set named properties
    // ------------------------------------
    
    /**
     * The URL of the JMon application.
     * @return The value of the property
     */
    public URL getApplicationURL() {
        return applicationURL;
    }
    
    /**
     * The URL of the JMon application.
     * @param newApplicationURLValue The new value for the property
     */
    public void setApplicationURL(URL newApplicationURLValue) {
        // A null URL falls back to "file:", the same value as the default.
        if (newApplicationURLValue == null) {
            logger.info("VerifyBean.setApplicationURL() - new value for applicationURL property is null.  Using \"file:\" instead.");
            try {
                newApplicationURLValue = new URL(DEFAULT_APPLICATION_URL);
            }
            catch (MalformedURLException mue) {
                // We should never reach here as "file:" is always a valid URL
                logger.warn("VerifyBean.setApplicationURL() - failed to change value of applicationURL. Keeping existing value.");
            }
        }
        // URL.sameFile compares URLs ignoring the fragment, so a URL that differs only in its
        // fragment fires no event.
        if (!newApplicationURLValue.sameFile(this.applicationURL)) { 
            URL oldApplicationURL = this.applicationURL;
            this.applicationURL = newApplicationURLValue;
            logger.debug("VerifyBean.setApplicationURL() - new value for applicationURL property is " + this.applicationURL);
            propertyChangeListeners.firePropertyChange(
                PROPERTY_APPLICATION_URL, oldApplicationURL, this.applicationURL);
        }
    }
    
    /**
     * Determines whether additional verbose information should be output.
     * @return The value of the property
     */
    public boolean getVerbose() {
        return verbose;
    }
    
    /**
     * Determines whether additional verbose information should be output.
     * @param newVerboseValue The new value for the property
     */
    public void setVerbose(boolean newVerboseValue) {
        // The event fires only on an actual change; the old and new values are passed as Boolean
        // objects.
        if (newVerboseValue != verbose) { 
            Boolean oldVerbose = (verbose ? Boolean.TRUE : Boolean.FALSE); 
            verbose = newVerboseValue;
            logger.debug("VerifyBean.setVerbose() - new value for verbose property is " + verbose);
            propertyChangeListeners.firePropertyChange(
                PROPERTY_VERBOSE, oldVerbose, (verbose ? Boolean.TRUE : Boolean.FALSE));
        }
    }
    
    
    /**
     * Parses the supplied command-line for arguments and options, and
     * initialises the private fields of this class accordingly.
     * @param args Reference to the original command-line arguments.
     */
    private static void parseCommandLine(String[] args) {
        
        // "-v" sets verbose mode, while "-V" and "-h" print and exit with 0 immediately. Any other
        // token is taken as the filename, and options may come before or after it.
        int i=0;
        
        while (i<args.length) {
            final String arg = args[i++];
            if (arg.equals("-v") || arg.equals("--verbose")) {
                s_verbose = true;
                continue;
            }
            if (arg.equals("-V") || arg.equals("--version")) {
                System.out.println(PRODUCTNAME + " " + PROGNAME + " version " + VERSION);
                System.exit(0);
                continue;
            }
            if (arg.equals("-h") || arg.equals("--help")) {
                printUsage();
                System.exit(0);
                continue;
            }
            // A second non-option token counts as a second filename and exits with -1.
            if (s_filename != null) {
                // we seem to have two filenames
                printUsage();
                System.exit(-1);
            }
            s_filename = arg;
        }
        // Reached only if no non-option token was given.
        if (s_filename == null) {
            // we need at least a filename
            printUsage();
            System.exit(-1);
        }        
        return;
    }
    
    
    private static void printUsage() {
        System.out.println("");
        System.out.println(PRODUCTNAME + " " + PROGNAME + " version " + VERSION);
        System.out.println(COPYRIGHT);
        System.out.println("");
        System.out.println("Usage: java com.raldemex.jmon.beans.VerifyBean [ options ] file");
        System.out.println("");
        System.out.println("Where options include:");
        System.out.println("    -h | --help                This message");
        System.out.println("    -v | --verbose             Be more verbose");
        System.out.println("    -V | --version             Print program version info");
        System.out.println("");
        return;
    }


    /**
     * Main method.  Verifies the JMon application file named on the
     * command line.
     * @param args Reference to original command-line arguments.
     */
    public static void main(String[] args) {
        VerifyBean verifyBean = null;
        // Exits the process on bad arguments, so s_filename is non-null afterwards.
        parseCommandLine(args);
        try {
        	// exception and exitValue -1 caught at top level
        	
            URL appURL = null;
            try {
                appURL = makeURL(s_filename);
            }
            catch (Exception e) {
                System.err.println(
                    "ERROR - The specified file could not be read for verification.");
                // Wrapped so the read failure reaches the outer handler, which sets the exit
                // status to -1.
                throw new ApplicationVerificationException(e);
            }

            try {
                verifyBean = new VerifyBean();
                verifyBean.setVerbose(s_verbose);
                verifyBean.setApplicationURL(appURL);
            }
            catch (Exception e) {
                System.err.println("ERROR - There was a problem creating the VerifyBean.");
                System.err.println(e.toString());
                throw e;
            }

            try {
                verifyBean.verify();
            }
            catch (ApplicationVerificationException ave) {
                System.err.println(
                    "ERROR - There was a problem while attempting to verify the JMon Application.");
                System.err.println(ave.toString());
                throw ave;
            }
            catch (JMonInternalException jmie) {
                System.err.println(
                    "ERROR - There was a problem while attempting to verify the JMon Application.");
                System.err.println(jmie.toString());
                throw jmie;
            }

            logger.debug("VerifyBean.main() - complete.");
        }
        catch (JMonInternalException jmie) {
            // Details were already printed where the exception was caught, so this only sets the
            // exit status.
            System.exit(-1);
        }
        catch (Throwable t) {
            logger.errorWithDebugStackTrace("Error while using VerifyBean: ", t);
            System.err.println("ERROR - There was an unexpected error while using VerifyBean.");
            // The stack trace is printed when the bean was never created or when debug logging is
            // enabled. Every failure path exits with -1.
            if ((verifyBean == null) || logger.debugEnabled()) {
                System.err.println(t);
                t.printStackTrace(System.err);
            }
            System.exit(-1);
        }
    }
    
}
