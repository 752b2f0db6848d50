/*
 * Static helpers that turn thread dumps, stack traces, exception chains, memory snapshots and
 * transaction properties into nested maps and lists with short string keys, ready for a JSON
 * serializer. assembleToMap is the main entry point. For each thread it fills a map through
 * assembleThreadBlock and adds frames from assembleFrameBlock. When extended info is requested, it
 * also adds the thread's active master transaction, through the ITransactionSerializerService
 * found in the OSGi bundle context, and a lock list from assembleLockBlock. LinkedHashMaps keep
 * keys in insertion order, so the output field order follows the put calls.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;
import org.osgi.service.component.ComponentContext;

public abstract class AConversionTools {
	/**
	 * Get the given property from the transaction
	 *
	 * @param transaction the transaction to get te property from
	 * @param txnProperty the name of the property to get
	 * @param secure if true then get the secure property of the transaction
	 * @return the value or the empty string
	 */
	public static String getTransactionProperty(BaseTransaction transaction, String txnProperty, boolean secure) {
		// A PathException from either lookup is swallowed, so a bad path, a missing property and a
		// null value all come back as "".
		try {
			if (secure) {
				final Object property = transaction.getSecurePropertyUnsafe(txnProperty);
				if (property != null) {
					return property.toString();
				} else {
					return "";
				}
			} else {
				final Object property = transaction.getProperty(txnProperty);
				if (property == null) {
					return "";
				} else {
					return property.toString();
				}
			}
		} catch (BaseTransaction.PathException ignored) {
		}
		return "";
	}

	/**
	 * The keys are short names for free, max, used, used percent and total, kept in this order by
	 * the LinkedHashMap.
	 */
	public static Map<String, Object> memSnapshotToMap(MemorySnapshot ms) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("free", ms.getFree());
		map.put("max", ms.getMax());
		map.put("used", ms.getUsed());
		map.put("usedp", ms.getUsedPercent());
		map.put("tot", ms.getTotal());
		return map;
	}

	/**
	 * Returns null, not an empty list, when the transaction trapped nothing. Otherwise it walks
	 * the cause chain outermost first, so index 0 is the trapped throwable and each later entry is
	 * its cause.
	 */
	public static List<Map<String, Object>> mapThrowables(final BaseTransaction txn) {
		Throwable currentThrowable = txn.getTrappedThrowable();
		if (txn.getTrappedThrowable() == null) {
			return null;
		}
		final List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		while (currentThrowable != null) {
			// Get some properties from the Throwable
			// Build the frame objects
			final Map<String, Object> throwableMap = new LinkedHashMap<String, Object>();
			throwableMap.put("type", currentThrowable.getClass().getName());
			throwableMap.put("message", currentThrowable.getMessage());
			final List<Map<String, Object>> frameList = assembleFrameBlock(
					currentThrowable.getStackTrace());
			throwableMap.put("stack", frameList);
			resultList.add(throwableMap);
			currentThrowable = currentThrowable.getCause();
		}
		return resultList;

	}

	/**
	 * "sf" is left out when the file name is unknown, and "ln" when the line number is negative.
	 * For example, a native frame reports -2, so its map holds only "cn", "n" and "mn".
	 */
	public static List<Map<String, Object>> assembleFrameBlock(final StackTraceElement[] stack) {
		final List<Map<String, Object>> frameList = new ArrayList<Map<String, Object>>(stack.length);
		for (StackTraceElement element : stack) {
			final Map<String, Object> frame = new LinkedHashMap<String, Object>();
			frame.put("cn", element.getClassName());
			frame.put("n", element.isNativeMethod());
			frame.put("mn", element.getMethodName());
			if (element.getFileName() != null) {
				frame.put("sf", element.getFileName());
			}
			if (element.getLineNumber() >= 0) {
				frame.put("ln", element.getLineNumber());
			}
			frameList.add(frame);
		}
		return frameList;
	}


	/**
	 * Delegates to the single-thread overload for each entry and keeps the collection's iteration
	 * order in the returned list.
	 */
	@IgnoreJRERequirement
	public static List<Map<String, Object>> assembleToMap(Collection<ExtendedThreadInfo> infos,
			final Set<Long> deadlocks,
			final boolean useExtendedThreadInfo, final ITransit transit, final short flagOptions, final ComponentContext componentContext, final IProfiler profiler, final boolean obfuscationEnabled) {
		List<Map<String, Object>> threadArray = new ArrayList<Map<String, Object>>(infos.size());
		for (ExtendedThreadInfo extendedThreadInfo : infos) {
			threadArray.add(assembleToMap(extendedThreadInfo, deadlocks, useExtendedThreadInfo, transit, flagOptions, componentContext, profiler, obfuscationEnabled));
		}
		return threadArray;
	}

	@IgnoreJRERequirement
	public static Map<String, Object> assembleToMap(ExtendedThreadInfo extendedThreadInfo, final Set<Long> deadlocks,
			final boolean useExtendedThreadInfo, final ITransit transit, final short flagOptions, final ComponentContext componentContext, final IProfiler profiler, final boolean obfuscationEnabled) {
		Map<String, Object> threadMap = new LinkedHashMap<String, Object>();

		assembleThreadBlock(extendedThreadInfo, threadMap, deadlocks, useExtendedThreadInfo, profiler);

		final StackTraceElement[] frames = extendedThreadInfo.getStackTrace();
		threadMap.put("s", assembleFrameBlock(frames));

		if (useExtendedThreadInfo) {
			Thread thread = extendedThreadInfo.getThread();
			final MonitorInfo[] monitors = extendedThreadInfo.threadInfo().getLockedMonitors();
			final LockInfo[] ownables = extendedThreadInfo.threadInfo().getLockedSynchronizers();
			final LockInfo lockInfo = extendedThreadInfo.threadInfo().getLockInfo();
			// The identity hash of the lock the thread is waiting on, or 0 when it waits on none.
			// assembleLockBlock uses it to leave that lock out of the held-lock list.
			int hash = 0;
			if (lockInfo != null) {
				hash = lockInfo.getIdentityHashCode();
			}
			Object blocker = null;
			if (thread != null) {
				final BaseTransaction tran = transit.getActiveMasterTransaction(thread);
				// A flagOptions of -1 turns transaction output off, and a NASCENT transaction is
				// skipped. The thread must be live, because both the transaction lookup and the
				// park blocker need the Thread object.
				if (tran != null && tran.getStatus() != ETransactionStatus.NASCENT && flagOptions != -1) {
					threadMap.put("txns", assembleTransactionBlock(tran, componentContext, obfuscationEnabled, flagOptions));
				}
				blocker = LockSupport.getBlocker(thread);
			}
			threadMap.put("l", assembleLockBlock(monitors, ownables, blocker, hash));
		}
		return threadMap;
	}

	@IgnoreJRERequirement
	public static Map<String, Object> assembleTransactionBlock(BaseTransaction tran, final ComponentContext componentContext, boolean obfuscationEnabled, short flags) {
		ITransactionSerializerService tss = OSGIServiceFinder.findServiceSafe(ITransactionSerializerService.class, componentContext.getBundleContext());
		final Map<String, Object> options = new HashMap<String, Object>();
		if (obfuscationEnabled) {
			options.put("OPT_OBFUSCATE", null);
		}
		// Tests bit 3 (value 8): flags 9 (binary 1001) gives true, while flags 4 (binary 0100)
		// gives false.
		final boolean recursively = (flags & 1 << 3) == 1 << 3;
		List<Map<String, Object>> result = tss.serialize(Collections.singletonList(tran), recursively, -1, options);
		// Exactly one transaction was passed in, so only the first serialized entry is returned.
		return result.get(0);
	}

	@IgnoreJRERequirement
	static void assembleThreadBlock(ExtendedThreadInfo extendedThreadInfo, final Map<String, Object> threadMap,
			final Set<Long> deadlocks,
			final boolean useExtendedThreadInfo, IProfiler profiler) {
		// The capture time in epoch milliseconds, taken when this map is built rather than when
		// the ThreadInfo was sampled.
		threadMap.put("time", new Date().getTime());
		ThreadInfo threadInfo = extendedThreadInfo.threadInfo();

		long ownerId = threadInfo.getLockOwnerId();
		String ownerThread = threadInfo.getLockOwnerName();
		String ownerType;
		Object lockHash;
		// With extended info, the lock type and identity hash come from LockInfo. Without it,
		// ownerType holds the ThreadInfo lock name string and lockHash stays null, so "loth" is
		// stored as null.
		if (useExtendedThreadInfo) {
			final LockInfo lockInfo = threadInfo.getLockInfo();
			if (lockInfo != null) {
				ownerType = lockInfo.getClassName();
				lockHash = lockInfo.getIdentityHashCode();
			} else {
				ownerType = null;
				lockHash = null;
			}

			threadMap.put("cput", extendedThreadInfo.getCpuTime());
			threadMap.put("usrt", extendedThreadInfo.getUserTime());

			long allocatedBytes = ThreadUtils.getThreadAllocatedBytes(threadInfo.getThreadId());
			// A result of -1 from ThreadUtils is left out of the map instead of being written.
			if (allocatedBytes != -1) {
				threadMap.put("allocb", allocatedBytes);
			}
		} else {
			ownerType = threadInfo.getLockName();
			lockHash = null;
		}

		// ThreadInfo reports -1 when no thread owns the lock this thread is blocked on, so "loid"
		// appears only when an owner exists.
		if (threadInfo.getLockOwnerId() > -1) {
			threadMap.put("loid", ownerId);
		}
		if (ownerThread != null) {
			threadMap.put("lotn", ownerThread);
		}
		if (ownerType != null) {
			threadMap.put("lot", ownerType);
			threadMap.put("loth", toHexString(lockHash));
		}
		long tid = threadInfo.getThreadId();
		threadMap.put("ts", threadInfo.getThreadState().toString());
		threadMap.put("tid", tid);

		// The "dl" marker is present only for threads in the deadlock set. A null set means no
		// thread is marked.
		if (deadlocks != null && deadlocks.contains(threadInfo.getThreadId())) {
			threadMap.put("dl", 1);

		}

		threadMap.put("na", threadInfo.isInNative());
		threadMap.put("n", threadInfo.getThreadName());

		// ThreadInfo gives -1 for these times when thread contention monitoring is not enabled.
		// The counts are always filled.
		threadMap.put("bt", threadInfo.getBlockedTime());
		threadMap.put("bc", threadInfo.getBlockedCount());

		threadMap.put("wt", threadInfo.getWaitedTime());
		threadMap.put("wc", threadInfo.getWaitedCount());

		Thread thread = extendedThreadInfo.getThread();
		if (thread != null) {
			threadMap.put("d", thread.isDaemon());
			threadMap.put("p", thread.getPriority());
			threadMap.put("h", toHexString(thread.hashCode()));
			ThreadGroup threadGroup = thread.getThreadGroup();
			if (threadGroup != null) {
				threadMap.put("gp", threadGroup.getName());
			}
		}

		// The profiler is optional. A thread it knows is given "pid" as a one-element list.
		if(profiler != null){
			String fullId = profiler.getFullProfilerIdForThread(tid);
			if (fullId != null) {
				threadMap.put("pid", Arrays.asList(fullId));
			}
		}
	}

	/**
	 * Lists held locks as "M" for object monitors with their stack depth, "O" for ownable
	 * synchronizers, and "P" for the park blocker. Any entry whose identity hash equals hash is
	 * skipped. For example, with hash 0x1a2b, a monitor with that hash is left out and the others
	 * are kept.
	 */
	@IgnoreJRERequirement
	static List<Map<String, Object>> assembleLockBlock(final MonitorInfo[] monitors,
			final LockInfo[] ownables, final Object blocker, final int hash) {
		List<Map<String, Object>> lockList = new ArrayList<Map<String, Object>>(
				monitors.length + ownables.length);
		for (MonitorInfo monitor : monitors) {
			if (monitor.getIdentityHashCode() != hash) { // Skip the lock the thread is waiting on
				Map<String, Object> lock = new LinkedHashMap<String, Object>();
				lock.put("lt", "M");
				lock.put("sf", monitor.getLockedStackDepth());
				lock.put("lcn", monitor.getClassName());
				lock.put("lh", toHexString(monitor.getIdentityHashCode()));
				lockList.add(lock);

			}
		}

		for (LockInfo ownable : ownables) {
			if (ownable.getIdentityHashCode() != hash) { // Skip the lock the thread is waiting on
				Map<String, Object> lock = new LinkedHashMap<String, Object>();
				lock.put("lt", "O");
				lock.put("lcn", ownable.getClassName());
				lock.put("lh", toHexString(ownable.getIdentityHashCode()));
				lockList.add(lock);
			}
		}

		if (blocker != null && System.identityHashCode(blocker) != hash) { // Skip the lock the thread is waiting on
			Map<String, Object> lock = new LinkedHashMap<String, Object>();
			lock.put("lt", "P");
			lock.put("lcn", blocker.getClass().getName());
			lock.put("lh", toHexString(System.identityHashCode(blocker)));
			lockList.add(lock);

		}
		return lockList;
	}

	/**
	 * Formats Integers only, so 255 gives "0xff" and -1 gives "0xffffffff". Any other type,
	 * including null, gives null.
	 */
	public static String toHexString(Object o) {
		if (o instanceof Integer) {
			return "0x" + Integer.toHexString((int) o);
		} else {
			return null;
		}
	}

	/**
	 * Builds an option map with each argument as a key and null as its value. Duplicate arguments
	 * collapse into one key.
	 */
	public static <T> Map<T, Object> mapFromList(final T... options) {
		final Map<T, Object> returnMap = new HashMap<T, Object>();
		for (final T option : options) {
			returnMap.put(option, null);
		}
		return returnMap;
	}
}
