package com.raldemex.util;

import com.raldemex.util.concurrent.RaldemexThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * <p>
 * JVM operations like shutdown hooks, stack traces, manifests and memory usage.
 * Intended only to be used for general purpose APIs like this one, not by
 * end user application/plugin code.
 * </p>
 */
public class JVMUtil {

	private static final Logger logger = Logger.getLogger(JVMUtil.class);
	
	/**
	 * Set the system property com.raldemex.util.DISABLE_SHUTDOWN_HOOKS=true to
	 * disable all JVMUtil shutdown hook support.
	 */
	private static boolean DISABLE_SHUTDOWN_HOOKS = Boolean.getBoolean("com.raldemex.util.DISABLE_SHUTDOWN_HOOKS");
	
	JVMUtil() {}

	/*
	 * A single JVM shutdown hook thread that runs all registered hooks in
	 * the order they were added.
	 */
	final static Thread HOOK_THREAD = new RaldemexThread("RaldemexShutdownHookThread", false, false) {
		// Runs as the single JVM shutdown hook. It calls every runnable stored in hooks in
		// insertion order, one after another on this thread.
		@Override public void call() throws Exception {
			logger.debug("Raldemex shutdown hooks - starting");
			List<Map.Entry<Runnable, String>> items = new ArrayList<>();
			// The entries are copied under the lock so that the hooks run without holding it. A
			// hook may then call addShutdownHook or removeShutdownHook without blocking, and
			// without changing the map while it is being iterated.
			synchronized (hooks) {
				for (Map.Entry<Runnable, String> e: hooks.entrySet()) items.add(e);
				// Clearing the flag stops removeShutdownHook from calling
				// Runtime.removeShutdownHook while shutdown is in progress. The JVM throws
				// IllegalStateException for that call.
				hookAdded = false;
			}
			// The first three entries can always be read here, because there are more than ten.
			if (items.size() > 10) logger.warn("Raldemex shutdown hook has "+items.size()+" hooks to execute: "
					+items.get(0)+", "+items.get(1)+", "+items.get(2)+", ...");
			for (Map.Entry<Runnable, String> e: items) {
				logger.debug("Raldemex shutdown hook - "+e.getValue()+" ("+e.getKey()+")");
				// Each hook is isolated, so an Exception from one is logged and the remaining
				// hooks still run. An Error is not caught and ends this thread.
				try {
					e.getKey().run();
				} catch (Exception ex) {
					logger.warn("Exception while running shutdown hook for '"+e.getValue()+"': ", ex);
				}
			}
			
			
			logger.debug("Raldemex shutdown hooks - done ("+items.size()+" hooks registered)");
		}
	};

	/**
	 * <p>
	 * Adds <code>runnable</code> to a system-wide list of methods that must be
	 * called if the JVM is shutdown.
	 * </p>
	 * <p>
	 * <b>CAUTION</b>: In any shutdown situation (a CTRL_C style hard-exit being
	 * received by the container), the code in <code>runnable</code> is not
	 * guaranteed to execute (only when the application shutdowns gracefully).
	 * The JVM API only guarantees that the Shutdown Hooks are started, and not
	 * that they will finish, depending on the system load and capabilities. It
	 * is best if all <code>runnable</code> code is small and quick.
	 * </p>
	 * 
	 * @param runnable	the {@link Runnable} to execute on JVM shutdown. 
	 * @param displayName	a string describing the hook (e.g. class name)
	 * 			for logging. Displayed when logging at debug level.
	 */
	public static void addShutdownHook(final Runnable runnable, final String displayName) {
		// The flag is read once when the class initialises, so setting the property later has no
		// effect. When it is set, hooks are never stored and nothing is registered with the JVM.
		if (DISABLE_SHUTDOWN_HOOKS) return;
		// The hooks monitor guards both hooks and hookAdded.
		synchronized(hooks) {
			// Runtime.addShutdownHook throws if the same thread is registered twice, so the flag
			// ensures it is registered only once.
			if (!hookAdded) {
				Runtime.getRuntime().addShutdownHook(HOOK_THREAD);
			}
			hookAdded  = true;
			// Keys compare with equals and hashCode. Adding the same runnable again only replaces
			// its display name and keeps its original position in the run order.
			hooks.put(runnable, displayName);
		}
	}

	/**
	 * Remove a hook previously added with {@link #addShutdownHook(java.lang.Runnable, java.lang.String)}.
	 * @param runnable  Hook to remove.
	 */
	public static void removeShutdownHook(final Runnable runnable) {
		synchronized(hooks) {
			hooks.remove(runnable);
			// When the last hook is removed, the JVM hook thread is deregistered as well. The next
			// addShutdownHook registers it again.
			if (hookAdded && hooks.isEmpty()) {
				Runtime.getRuntime().removeShutdownHook(HOOK_THREAD);
				hookAdded = false;
			}
		}
	}
	
	private static boolean hookAdded = false;
	/**
	 * The map is in insertion order, which becomes the run order of the hooks.
	 */
	private static final Map<Runnable, String> hooks = new LinkedHashMap<>();
	
	/**
	 * Get the current stack trace for all threads and log at WARN level. Helpful to include in logs when
	 * reporting a condition that could indicate a problem such as slow responsiveness.
	 */
	public static void logStackTrace() {
	    if (logger.warnEnabled()) logger.warn("Stack trace: \n\n"+getStackTraceString("\t"));
	}

	/**
	 * Get the current stack trace for all threads. Helpful to include in logs when
     * reporting a condition that could indicate a problem such as slow responsiveness.
	 * @param linePrefix An optional indentation string that will be put in front of every 
	 * line in the stack trace.
	 */
	public static String getStackTraceString(String linePrefix) {
	    // A null prefix is treated as no indentation.
	    if (linePrefix == null) linePrefix = "";
		StringBuilder result = new StringBuilder();
		try {
			// If this fails, we fall back to a more expensive way to get the same info
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			
			// Find any deadlocks
			long[] deadlocks = bean.findMonitorDeadlockedThreads();
			if (deadlocks != null && deadlocks.length > 0) {
				result.append(linePrefix); result.append("=== Monitor deadlock detected between the following threads: ===");
				for (ThreadInfo ti: bean.getThreadInfo(deadlocks)) {
					result.append("\n");
					result.append(linePrefix);
					// Each deadlocked thread is indented by two prefixes under the heading line.
					result.append(linePrefix); result.append("- "); result.append(ti.toString().trim());
				}
				result.append("\n\n");
			}
			
			
			ThreadInfo[] threadInfo = bean.dumpAllThreads(true, true);
			
			// nice to sort it a bit as the order Java puts them is fairly arbitrary
			Arrays.sort(threadInfo, new Comparator<ThreadInfo>() {
				private boolean isJavaThread(String name) {
					return name.equals("Finalizer") || name.equals("Reference Handler") 
					|| name.equals("Signal Dispatcher") || name.equals("Attach Listener")
					|| name.equals("DestroyJavaVM");
				}
				// Sort order: main first, then threads whose names start with "Raldemex", then the
				// rest, with the listed JVM internal threads last. Within each group, live threads
				// come before TERMINATED ones, and then names compare case-insensitively. For
				// example: main, RaldemexX, worker, Finalizer.
				@Override public int compare(ThreadInfo o1, ThreadInfo o2) {
					if (o1==o2) return 0;
					// push Java threads to the bottom
					int result = (isJavaThread(o1.getThreadName())?1:0) - (isJavaThread(o2.getThreadName())?1:0);
					if (result!=0) return result;
					// put unsuffixed main and "Raldemex" threads at the top
					result = (o1.getThreadName().equals("main")?1:0) - (o2.getThreadName().equals("main")?1:0);
					// The sign is inverted so that a match sorts first, whereas the JVM-thread
					// test above sorts a match last.
					if (result!=0) return -result;
					result = (o1.getThreadName().startsWith("Raldemex")?1:0) - (o2.getThreadName().startsWith("Raldemex")?1:0);
					if (result!=0) return -result;
					
					result = (o1.getThreadState()==Thread.State.TERMINATED?1:0) - (o2.getThreadState()==Thread.State.TERMINATED?1:0);
					if (result!=0) return result; 
					return String.CASE_INSENSITIVE_ORDER.compare(o1.getThreadName(), o2.getThreadName());
				}
			});
			
			// This prefix indents the first line. Every later line gets the prefix through the
			// newlines appended below.
			result.append(linePrefix);
			for (ThreadInfo ti: threadInfo) {
				String tiString = ti.toString();
				// A multi-line ThreadInfo.toString already lists the frames, so only the prefix is
				// inserted after each newline.
				if (tiString.contains("\n"))
					result.append(tiString.replace("\n", "\n"+linePrefix));
				else { 
					// single-line ThreadInfo.toString without frames, so append the stack trace ourselves
					result.append(tiString);
					if (ti.getStackTrace()!=null) {
						for (StackTraceElement line: ti.getStackTrace()) {
							result.append("\n"); result.append(linePrefix);
							result.append("   "); result.append(line.toString());
						}
					}
					result.append("\n");result.append(linePrefix); result.append("\n"); result.append(linePrefix);
				}
			}
			result.append("=== Raldemex product version: rel/10.15.4.x@0d0aa22f7b1 ===");
		} catch (Exception e) {
			logger.debug("Cannot use ThreadMXBean to get stack trace: ", e);
			// If any management call fails, the dump is rebuilt from Thread.getAllStackTraces
			// instead.
			return getLegacyStackTraceString(linePrefix);
		}
		return result.toString();		
	}
	
	private static String getLegacyStackTraceString(String linePrefix) {
		StringBuilder result = new StringBuilder();
		Map<Thread, StackTraceElement[]> st = Thread.getAllStackTraces();
		List<Thread> threads = new ArrayList<>(st.keySet());
		Collections.sort(threads, new Comparator<Thread>() {
			@Override public int compare(Thread o1, Thread o2) {
				if (o1==o2) return 0;
				// push reference handlers and daemons to bottom
				int result = (o1.getClass().getName().startsWith("java.lang.ref.")?1:0) - (o2.getClass().getName().startsWith("java.lang.ref.")?1:0);
				if (result!=0) return result;
				result = (o1.isDaemon()?1:0) - (o2.isDaemon()?1:0);
				if (result!=0) return result;
				
				// sort runnable to top
				result = (o1.getState()!=Thread.State.RUNNABLE?1:0) - (o2.getState()!=Thread.State.RUNNABLE?1:0);
				if (result!=0) return result;
				// and terminated to the bottom
				result = (o1.getState()==Thread.State.TERMINATED?1:0) - (o2.getState()==Thread.State.TERMINATED?1:0);
				if (result!=0) return result;
				
				// otherwise sort by name
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		for (Thread t: threads) {
			// A blank line separates threads, but none is added before the first.
			if (result.length()!=0) result.append("\n\n");
			StackTraceElement[] el = st.get(t);
			result.append(linePrefix);
			result.append('"');
			result.append(t.getName());
			result.append('"');
			result.append(' ');
			
			if (t.isDaemon()) result.append("daemon ");
			result.append("priority="+t.getPriority()+" ");
			result.append("id="+t.getId()+" ");
			result.append(t.getState());
			if (t.isInterrupted()) result.append(" (interrupted)");
			// The class is shown only for Thread subclasses.
			if (t.getClass()!=Thread.class) result.append(" ("+t.getClass().getName()+")");
			for (StackTraceElement line: el) {
				result.append("\n"); result.append(linePrefix); result.append('\t');
				result.append(line.toString());
			}
		}
		result.append("\nRaldemex product version: rel/10.15.4.x@0d0aa22f7b1");
		return result.toString();
	}

	/**
	 * <p>
	 * Attempt to retrieve a classpath string from a {@link ClassLoader}
	 * in preference to using {@link System#getProperty(String)} for the 
	 * <code>java.class.path</code> property.
	 * </p>
	 * <p>
	 * Note that the returned string is unlikely to reflect any VM-specific 
	 * logic that adds classpath entries to the current classloader on startup,
	 * such as VMs automatically looking for loadable classes in jar files
     * beneath a certain directory. 
	 * </p>
	 * 
	 * @param cl The captured classloader of the current class or plugin,
	 *  or <code>null</code>.
	 * @return A descriptive string about the classpath, or an approximation 
	 *  thereof.
	 */
	public static String getClasspathDisplayStringFromClassLoader(final ClassLoader cl) {
		if (cl == null) {
			return "<no classpath specified>";
		} else if (cl instanceof URLClassLoader) {
			URLClassLoader urlcl = (URLClassLoader)cl;
			if (urlcl.getURLs().length == 0) {
				return "<classpath is empty>";
			} else {
				StringBuilder sb = new StringBuilder(
						"classpath with "+urlcl.getURLs().length);
				
				// Gives "classpath with 1 entry:" but "classpath with 3 entries:".
				if (urlcl.getURLs().length == 1) {
					sb.append(" entry:");
				} else {
					sb.append(" entries:");
				}

				for (URL u : urlcl.getURLs()) {
					sb.append("\n\t");
					sb.append(u.toString());
					try {
						// Only file URLs are checked for existence. Other protocols are listed
						// without a check.
						if ("file".equals(u.getProtocol())) {
							File file;
							try {
								// toURI decodes escapes such as %20 into real characters. The
								// getPath fallback keeps them encoded.
								file = new File(u.toURI());
							} catch (URISyntaxException e) {
								// should not happen
								file = new File(u.getPath());
							}

							if (!file.exists()) {
								sb.append(" (warning: path does not exist)");
							}
						}
					} catch (Exception e) {
						// should never happen, but just in case avoid letting
						// plugins fail because of this.
						logger.debug("Failed to process classpath entry "+u+": ", e);
					}
				}
				
				return sb.toString();
			}
		} else {
			return "<unknown class loader "+cl+">";
		}
	}	
	
	/**
	 * <p>
	 * Extracts a JAR's manifest based on a given Class within the specified
	 * Jar file.  The class's resource URL is stripped of one path segment per
	 * package level to find the root, where several spellings of
	 * META-INF/MANIFEST.MF are tried.
	 * </p>
	 * 
	 * @param clazz The class in a JAR to find a manifest for.
	 * @return The manifest that was found for the class's JAR.
	 * @throws IOException If there is a problem trying to find and open the 
	 * 	files involved in retrieving the manifest.
	 */
	static Manifest getManifestForClass(final Class<?> clazz)
			throws IOException {
		String url = clazz.getResource(clazz.getSimpleName() + ".class")
				.toExternalForm();
		// Removes one URL segment for each dot in the class name. For a.b.C loaded from
		// ".../x.jar!/a/b/C.class", two passes leave ".../x.jar!/a".
		for (String className = clazz.getName(); 
				className.contains(".") && url.contains("/"); 
				className = className.substring(0, className.lastIndexOf('.')),
				url = url.substring(0, url.lastIndexOf('/'))) {
		}
		
		// Removes the last package directory, or for a default-package class the file name. In the
		// example above this leaves ".../x.jar!".
		if (url.contains("/"))
			url = url.substring(0, url.lastIndexOf('/'));
		
		// Try several cases of the manifest file name
		
		String[] manifestNameList = new String[] {"/meta-inf/manifest.mf",
			"/meta-inf/MANIFEST.MF", "/meta-inf/Manifest.mf", 
			"/META-INF/MANIFEST.MF"};
		
		// keep the last exception to rethrow if none of the names work
		IOException e = null;
		// The first spelling that opens is returned. If none opens, the IOException from the last
		// attempt is thrown.
		for (String suffix : manifestNameList) {
			logger.debug("Attempting to open manifest with URL: " + url + suffix);
			InputStream is = null;
			try {
				is = new URL(url + suffix).openStream();
				return new Manifest(is);
			} catch (IOException ex) {
				e = ex;
			} finally {
				// The Manifest is fully read before this close runs, because the return value is
				// built first.
				if (is != null) is.close();
			}
		}
		throw e;
	}

	/**
	 * Reads a manifest attribute for the JAR file containing a class.
	 * 
	 * @param clazz The class to read the manifest for.
	 * @param attribute The attribute (case sensitive) to read.
	 * @return The attribute value.
	 * @throws IOException If there is a problem reading the manifest or 
	 * 	finding the required attribute.
	 */
	static String getManifestAttribute(final Class<?> clazz, 
			final String attribute) throws IOException {
		Manifest mf = getManifestForClass(clazz);
		if (mf == null) {
			throw new IOException("Manifest file not found for class '" +
					clazz.getName() + "'");
		}
		// The value is trimmed, and an empty result is reported as a missing attribute.
		String result = StringUtil.safeTrim(mf.getMainAttributes().getValue(attribute));
		if (StringUtil.isEmptyString(result)) {
			throw new IOException("Manifest attribute '" + attribute
					+ "' not found for class '" + clazz.getName() + "'");
		}
		
		return result;
	}
	
	/**
	 * Extracts the Implementation-Version from the package manifest which
	 * contains the passed in Class, falling back to Bundle-Version.
	 * 
	 * @param clazz The class to find the manifest for.
	 * @return The implementation version string.
	 * @throws IOException If any error occured getting or reading the manifest.
	 */
	public static String getManifestImplementationVersion(final Class<?> clazz) throws IOException {
		try {
			return getManifestAttribute(clazz, "Implementation-Version");
		} catch (IOException e1) {
			// fall back to the Bundle-Version attribute
			try {
				// If both attributes fail, the first exception is thrown, so the message names
				// Implementation-Version.
				return getManifestAttribute(clazz, "Bundle-Version");
			} catch (IOException e2) {
				// don't hide the original error
				throw e1;
			}
		}
	}

	private static class RaldemexContainerSecurityManager extends SecurityManager {
		/**
		 * Only permissions named "exitVM", followed by the exit status, are refused. Every other
		 * permission check passes.
		 */
		@Override public void checkPermission(Permission perm) {
			if (perm.getName().startsWith("exitVM")) {
				SecurityException se = new SecurityException("Ignoring request to shutdown JVM from a library or plug-in");
				// also log it, in case the caller ignores the exception
				logger.error("Ignoring request to shutdown JVM from a library or plug-in: ", se);
				throw se;  
			}
		}

		/**
		 * Checks made with an explicit security context are all allowed.
		 */
		@Override public void checkPermission(Permission perm, Object context) {}
	}

	/**
	 * A single shared instance lets disableSystemExit recognise its own manager by identity.
	 */
	private static final SecurityManager RALDEMEX_CONTAINER_SECURITY_MANAGER = new RaldemexContainerSecurityManager();

	/**
	 * Ensures that the call to System.exit() will be ignored and logged if it's unexpectedly made by plugin or library code.
	 * Only logs a warning if another security manager has already been set.
	 */
	public static void disableSystemExit() {
		// Repeated calls are harmless. The manager is installed only when none exists, and a
		// different existing manager is left in place.
		if (System.getSecurityManager()==null) {
			logger.debug("Setting JVM security manager to RaldemexContainerSecurityManager to prevent System.exit");
			System.setSecurityManager(RALDEMEX_CONTAINER_SECURITY_MANAGER);
		} else if (System.getSecurityManager()!=RALDEMEX_CONTAINER_SECURITY_MANAGER) {
			logger.warn("Cannot disable System.exit as a security manager has already been set for this process: "+System.getSecurityManager());
		}
	}
	
	/**
	 * Create a {@link URLClassLoader} from a list of file system locations (jar files or folders of
	 * class files); the file system paths are converted to URLs and a new URLClassLoader created.
	 * 
	 * @param paths list of file paths to create the {@link URLClassLoader} from
	 * @return a {@code URLClassLoader} of the provided {@code paths}
	 * @throws MalformedURLException 
	 */
	public static URLClassLoader createJAPIClassLoader(String[] paths) throws MalformedURLException{
		URL[] urls = new URL[paths.length];
		for(int i = 0; i < paths.length; i++){
			// File.toURI adds a trailing slash for an existing directory. URLClassLoader
			// treats URLs ending in a slash as class folders and the rest as jars.
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		// The new loader's parent is the system class loader.
		URLClassLoader cl = new URLClassLoader(urls);

		logger.debug("Created Raldemex JAPIClassLoader: " + getClasspathDisplayStringFromClassLoader(cl));
		return cl;
	}
	
	/**
	 * Get the current memory used by the JVM in which we are running
	 * @return a map of String/Long values of typed memory requests from the JVM
	 */
	public static Map<String, Long> getJVMMemoryUsage() {
		final Map<String, Long>  mem = new HashMap<>();
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

		mem.put("jvmMemoryHeapUsedBytes", memoryBean.getHeapMemoryUsage().getUsed());
		// The free value is the maximum heap minus used heap, so it includes heap not yet
		// committed.
		mem.put("jvmMemoryHeapFreeBytes", memoryBean.getHeapMemoryUsage().getMax() -
				 				memoryBean.getHeapMemoryUsage().getUsed());
		mem.put("jvmMemoryNonHeapUsedBytes", memoryBean.getNonHeapMemoryUsage().getUsed());

		// Sums the memory used by every platform buffer pool, such as the direct and mapped pools.
		List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
		long usedPool = 0;
		for (BufferPoolMXBean pool : pools) {
			usedPool += pool.getMemoryUsed();
		}
		mem.put("jvmMemoryBufferPoolUsedBytes", usedPool);
		// The total is re-sampled here, so it may differ slightly from the sum of the separate
		// entries.
		mem.put("jvmMemoryAllUsedBytes", memoryBean.getHeapMemoryUsage().getUsed() + 
				memoryBean.getNonHeapMemoryUsage().getUsed() + usedPool);

		// Thread.activeCount is an estimate for the current thread's group only.
		mem.put("jvmNumThreads", Long.valueOf(Thread.activeCount()));

		return mem;
	}
}
